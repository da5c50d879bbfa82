package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Null/empty tests. Ids count as empty when null or 0, amounts when null or zero, strings when
 * null or blank, collections, maps and arrays when null or without elements.
 */
public class CadEmptyUtils {

    public static boolean isEmpty(long value) {
        // For primitive ids, 0 is empty.
        return value == 0L;
    }

    public static boolean isEmpty(Long value) {
        return value == null || value.longValue() == 0L;
    }

    public static boolean isEmpty(BigDecimal value) {
        // signum ignores scale, so 0.00 is empty as well as 0.
        return value == null || value.signum() == 0;
    }

    public static boolean isEmpty(String value) {
        // Whitespace-only strings count as empty.
        return value == null || value.trim().isEmpty();
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Object[] value) {
        return value == null || value.length == 0;
    }

    public static boolean isEmpty(DynamicObject value) {
        // Only null counts; the object's fields are never looked at.
        return value == null;
    }

    /**
     * For values whose static type is wider: dispatches on the runtime type; any other non-null
     * value is not empty.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        // Only Long is read as an id here. An Integer 0 passed as Object reaches the last line and
        // is not empty.
        if (value instanceof Long) {
            return isEmpty((Long) value);
        }
        if (value instanceof BigDecimal) {
            return isEmpty((BigDecimal) value);
        }
        if (value instanceof String) {
            return isEmpty((String) value);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        return false;
    }
}
