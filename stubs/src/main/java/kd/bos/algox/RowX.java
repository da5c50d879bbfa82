/* Stand-in for the absent platform: a mutable row of an AlgoX job, read by index with conversions. */
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.Conv;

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
        return Conv.big(values[index]);
    }

    public Date getDate(int index) {
        return Conv.date(values[index]);
    }

    public Integer getInteger(int index) {
        return Conv.integer(values[index]);
    }

    public Long getLong(int index) {
        return Conv.lng(values[index]);
    }

    public String getString(int index) {
        return Conv.str(values[index]);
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
