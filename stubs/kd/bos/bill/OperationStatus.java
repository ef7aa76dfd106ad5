// Stand-in for the host platform (kd.bos): the constants used.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW
}
