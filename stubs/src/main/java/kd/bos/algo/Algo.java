/* Stand-in for the absent platform: entry point of the in-memory DataSet engine. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public abstract class Algo {
    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey) { };
    }

    /** Rows are Object[] in field order; they are copied into memory. */
    public DataSet createDataSet(Iterator<?> rows, RowMeta rowMeta) {
        int n = rowMeta.getFieldCount();
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            Object o = rows.next();
            if (!(o instanceof Object[])) {
                throw new AlgoException(algoKey + ": a row must be an Object[] but is " + o);
            }
            list.add(Arrays.copyOf((Object[]) o, n));
        }
        return new MemDataSet(rowMeta, list);
    }
}
