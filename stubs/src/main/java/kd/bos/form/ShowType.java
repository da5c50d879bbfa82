/* Stand-in for the absent platform: how a form is shown. */
package kd.bos.form;

public enum ShowType {
    Floating, MainNewTabPage, Modal
}
