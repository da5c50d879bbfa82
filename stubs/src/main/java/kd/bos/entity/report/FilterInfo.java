/* Stand-in for the absent platform: a report's filter items by property name. */
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterInfo {
    private final Map<String, FilterItemInfo> items = new LinkedHashMap<>();

    public FilterItemInfo getFilterItem(String propName) { return items.get(propName); }
}
