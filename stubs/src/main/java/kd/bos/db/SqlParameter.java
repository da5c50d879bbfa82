/* Stand-in for the absent platform: a typed SQL parameter value. */
package kd.bos.db;

public class SqlParameter {
    final String name;
    final int dbType;
    final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
