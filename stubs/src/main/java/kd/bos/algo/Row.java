/* Stand-in for the absent platform: one DataSet row, read by field name or index with conversions. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(int index);

    Object get(String field);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);

    Integer getInteger(String field);

    Long getLong(int index);

    Long getLong(String field);

    String getString(int index);

    String getString(String field);
}
