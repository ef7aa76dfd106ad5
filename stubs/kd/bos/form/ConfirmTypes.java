// Stand-in for the host platform (kd.bos): the constants used.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
