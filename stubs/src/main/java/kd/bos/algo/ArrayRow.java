/* Stand-in for the absent platform: a row over an Object[] of a DataSet. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

final class ArrayRow implements Row {
    private final RowMeta meta;
    final Object[] values;

    ArrayRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return Conv.big(get(field));
    }

    @Override
    public Boolean getBoolean(String field) {
        return Conv.bool(get(field));
    }

    @Override
    public Date getDate(String field) {
        return Conv.date(get(field));
    }

    @Override
    public Integer getInteger(String field) {
        return Conv.integer(get(field));
    }

    @Override
    public Long getLong(int index) {
        return Conv.lng(get(index));
    }

    @Override
    public Long getLong(String field) {
        return Conv.lng(get(field));
    }

    @Override
    public String getString(int index) {
        return Conv.str(get(index));
    }

    @Override
    public String getString(String field) {
        return Conv.str(get(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
