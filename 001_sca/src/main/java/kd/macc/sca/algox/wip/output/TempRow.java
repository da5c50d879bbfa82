package kd.macc.sca.algox.wip.output;

import java.util.HashMap;
import java.util.Map;

/**
 * A row of named values kept between calculation steps.
 */
public class TempRow {

    private final Map<String, Object> values;

    public TempRow(Map<String, Object> values) {
        // A null map becomes an empty one. A given map is kept as it is, not copied.
        this.values = values == null ? new HashMap<>(16) : values;
    }

    /**
     * The value of the field, or null when the row does not hold it.
     */
    public Object get(String field) {
        return values.get(field);
    }
}
