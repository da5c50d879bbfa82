/* Stand-in for the absent platform: a form view. */
package kd.bos.form;

public interface IFormView {
    void showForm(FormShowParameter parameter);
}
