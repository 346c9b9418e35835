// Stand-in for the platform's event before an operation runs; its source is the operation.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends CancelEventArgs {
    public BeforeDoOperationEventArgs(Object operate) {
        super(operate);
    }
}
