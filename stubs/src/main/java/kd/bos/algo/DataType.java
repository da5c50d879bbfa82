/* Stand-in for the absent platform: the value types of DataSet fields (singleton constants). */
package kd.bos.algo;

public abstract class DataType {
    public static final DataType BigDecimalType = new Simple("BigDecimal");
    public static final DataType BooleanType = new Simple("Boolean");
    public static final DataType DateType = new kd.bos.algo.datatype.DateType();
    public static final DataType DoubleType = new Simple("Double");
    public static final DataType IntegerType = new Simple("Integer");
    public static final DataType LongType = new Simple("Long");
    public static final DataType StringType = new Simple("String");
    public static final DataType TimestampType = new Simple("Timestamp");

    final String name;

    protected DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    private static final class Simple extends DataType {
        Simple(String name) {
            super(name);
        }
    }
}
