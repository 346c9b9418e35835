// Stand-in for the platform's list cell hyperlink event.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEventArgs {
    private final String fieldName;

    public HyperLinkClickArgs(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
