// Stand-in for the platform's bill status.
package kd.bos.bill;

public enum BillOperationStatus {
    EDIT
}
