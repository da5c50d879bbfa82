/* Stand-in for the absent platform: one report filter item (name and value). */
package kd.bos.entity.report;

public class FilterItemInfo {
    private final String propName;
    private final Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public Object getValue() { return value; }
}
