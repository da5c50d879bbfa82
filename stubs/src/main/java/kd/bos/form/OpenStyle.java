/* Stand-in for the absent platform: a form's open style. */
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;

    public ShowType getShowType() { return showType; }

    public void setShowType(ShowType showType) { this.showType = showType; }
}
