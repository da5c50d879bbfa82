/* Stand-in for the absent platform: converts values to the Java type of a property kind. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Values {
    private Values() {
    }

    /** Value converted to the Java type of the kind; unknown kinds keep the value. */
    public static Object coerce(String kind, Object v) {
        if (v == null || kind == null) {
            return v;
        }
        switch (kind) {
            case "text":
            case "enum":
                return v instanceof Boolean ? ((Boolean) v ? "1" : "0")
                        : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
            case "dec":
                return toDecimal(v);
            case "int":
                return v instanceof Integer ? v : (int) toLong(v);
            case "long":
            case "ref":
                return v instanceof Long ? v : (v instanceof DynamicObject ? v : (Object) toLong(v));
            case "bool":
                return toBool(v);
            case "date":
            case "datetime":
                return toDate(v);
            default:
                return v;
        }
    }

    /** The value a column keeps: empty or null text is kept as a single space, as the module's SQL expects. */
    public static Object stored(String kind, Object v) {
        Object c = coerce(kind, v);
        return "text".equals(kind) && c == null ? " " : c;
    }

    /** A column's value as read: text kept as a single space is null again. */
    public static Object read(String kind, Object v) {
        return "text".equals(kind) && " ".equals(v) ? null : coerce(kind, v);
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] formats = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String f : formats) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                return fmt.parse(s);
            } catch (ParseException e) {
                // next format
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** The value a new row holds for a property of the kind. */
    public static Object initial(String kind) {
        switch (kind) {
            case "text":
            case "enum":
                return "";
            case "dec":
                return BigDecimal.ZERO;
            case "int":
                return 0;
            case "long":
                return 0L;
            case "bool":
                return Boolean.FALSE;
            default:
                return null;
        }
    }
}
