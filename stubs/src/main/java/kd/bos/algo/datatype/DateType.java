/* Stand-in for the absent platform: the date field type. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {
    public DateType() {
        super("Date");
    }
}
