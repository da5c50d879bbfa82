/* Stand-in for the absent platform: a mutable row of an AlgoX job, read by index with conversions. */
package kd.bos.algox;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;

public class RowX {
    private final Object[] values;

    public RowX(int fieldCount) {
        values = new Object[fieldCount];
    }

    public RowX copy() {
        RowX r = new RowX(values.length);
        System.arraycopy(values, 0, r.values, 0, values.length);
        return r;
    }

    public Object get(int index) {
        return values[index];
    }

    public BigDecimal getBigDecimal(int index) {
        Object v = values[index];
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public Date getDate(int index) {
        Object v = values[index];
        if (v instanceof LocalDateTime) {
            return java.sql.Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) v);
        }
        return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
    }

    public Integer getInteger(int index) {
        Long l = getLong(index);
        return l == null ? null : l.intValue();
    }

    public Long getLong(int index) {
        Object v = values[index];
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        BigDecimal b = getBigDecimal(index);
        return b == null ? null : b.longValue();
    }

    public String getString(int index) {
        Object v = values[index];
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
