/* Stand-in for the absent platform: a named, typed DataSet column (equal by name and type). */
package kd.bos.algo;

import java.util.Objects;

public class Field {
    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Field && ((Field) o).name.equalsIgnoreCase(name) && ((Field) o).dataType == dataType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name.toLowerCase(), dataType);
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
