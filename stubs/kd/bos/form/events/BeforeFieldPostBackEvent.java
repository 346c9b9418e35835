// Stand-in for the platform's event before an edited value reaches the model; its source is the field's control.
package kd.bos.form.events;

public class BeforeFieldPostBackEvent extends CancelEventArgs {
    private final Object value;
    private final int rowIndex;

    public BeforeFieldPostBackEvent(Object control, Object value, int rowIndex) {
        super(control);
        this.value = value;
        this.rowIndex = rowIndex;
    }

    public Object getValue() {
        return value;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
