/* Stand-in for the absent platform: join builder of DataSetX; on() mutates and returns the receiver. */
package kd.bos.algox;

public interface JoinDataSetX {
    JoinDataSetX on(String leftField, String rightField);

    DataSetX select(String[] leftFields, String[] rightFields);
}
