/* Stand-in for the absent platform: join builder; on() mutates and returns the receiver. */
package kd.bos.algo;

public interface JoinDataSet {
    DataSet finish();

    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] fields);

    JoinDataSet select(String[] leftFields, String[] rightFields);
}
