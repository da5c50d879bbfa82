/* Stand-in for the absent platform: the ordered fields of a DataSet; names are matched ignoring case. */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName().toLowerCase(), i);
        }
    }

    public Field getField(int index) {
        return fields[index];
    }

    public String getFieldAlias(int index) {
        return fields[index].getName();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean throwIfMissing) {
        Integer i = index.get(name.trim().toLowerCase());
        if (i == null && throwIfMissing) {
            throw new AlgoException("Field " + name + " not found in " + String.join(",", getFieldNames()));
        }
        return i == null ? -1 : i;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    @Override
    public String toString() {
        return String.join(",", getFieldNames());
    }
}
