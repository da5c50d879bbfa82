/* Stand-in for the absent platform: a single-pass set of rows with relational operations. */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    DataSet addField(String expression, String alias);

    @Override
    void close();

    DataSet copy();

    DataSet distinct();

    DataSet executeSql(String sql);

    DataSet filter(String expression);

    RowMeta getRowMeta();

    GroupbyDataSet groupBy(String[] groupFields);

    boolean hasNext();

    boolean isEmpty();

    @Override
    Iterator<Row> iterator();

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType joinType);

    JoinDataSet leftJoin(DataSet other);

    Row next();

    DataSet orderBy(String[] fields);

    DataSet removeFields(String... fields);

    DataSet select(String fields);

    DataSet select(String[] fields);

    DataSet union(DataSet other);

    DataSet union(DataSet[] others);

    DataSet where(String expression);
}
