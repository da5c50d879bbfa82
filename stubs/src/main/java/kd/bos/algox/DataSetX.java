/* Stand-in for the absent platform: a distributed-style data set of a job session; every transform returns a new one. */
package kd.bos.algox;

import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

public interface DataSetX {
    DataSetX addFields(Field[] fields, Object[] values);

    DataSetX filter(String expression);

    RowMeta getRowMeta();

    GroupbyDataSetX groupBy(String[] fields);

    JoinDataSetX join(DataSetX other);

    JoinDataSetX leftJoin(DataSetX other);

    DataSetX map(MapFunction function);

    DataSetX orderBy(String[] fields);

    void output(Output output);

    DataSetX reduceGroup(GroupReduceFunction function);

    DataSetX removeFields(String[] fields);

    DataSetX select(String[] fields);

    DataSetX union(DataSetX other);
}
