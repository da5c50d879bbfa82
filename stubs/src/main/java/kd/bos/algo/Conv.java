/* Stand-in for the absent platform: value conversions shared by rows and expressions. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

public final class Conv {
    private Conv() {
    }

    public static BigDecimal big(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Long lng(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        BigDecimal b = big(v);
        return b == null ? null : b.longValue();
    }

    public static Integer integer(Object v) {
        Long l = lng(v);
        return l == null ? null : l.intValue();
    }

    public static String str(Object v) {
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    static Boolean bool(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return big(v).signum() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date date(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) v);
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new AlgoException("Not a date: " + s);
        }
    }

    /** Converts a value to the given field type; a value that does not convert is kept as it is. */
    static Object to(DataType t, Object v) {
        if (v == null || t == null) {
            return v;
        }
        try {
            switch (t.name) {
                case "BigDecimal": return big(v);
                case "Long": return lng(v);
                case "Integer": return integer(v);
                case "Double": return big(v).doubleValue();
                case "String": return str(v);
                case "Boolean": return bool(v);
                case "Date": return date(v);
                case "Timestamp": return v instanceof Timestamp ? v : new Timestamp(date(v).getTime());
                default: return v;
            }
        } catch (RuntimeException e) {
            return v;
        }
    }

    /** The field type for a Java value. */
    static DataType typeOf(Object v) {
        if (v instanceof Long) {
            return DataType.LongType;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return DataType.IntegerType;
        }
        if (v instanceof Double || v instanceof Float) {
            return DataType.DoubleType;
        }
        if (v instanceof Number) {
            return DataType.BigDecimalType;
        }
        if (v instanceof Boolean) {
            return DataType.BooleanType;
        }
        if (v instanceof Timestamp) {
            return DataType.TimestampType;
        }
        if (v instanceof Date) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }

    /** A key under which equal values (1, 1L, 1.00) group and join together. */
    static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal b = big(v);
            return b.signum() == 0 ? BigDecimal.ZERO : b.stripTrailingZeros();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    /** Compares two non-null values: numbers by value, booleans as 1/0, else dates or text. */
    static int compare(Object a, Object b) {
        if (a instanceof Boolean && !(b instanceof Boolean)) {
            a = big(a);
        }
        if (b instanceof Boolean && !(a instanceof Boolean)) {
            b = big(b);
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return big(a).compareTo(big(b));
            } catch (NumberFormatException e) {
                return str(a).compareTo(str(b));
            }
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return date(a).compareTo(date(b));
            } catch (AlgoException e) {
                return str(a).compareTo(str(b));
            }
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return str(a).compareTo(str(b));
    }
}
