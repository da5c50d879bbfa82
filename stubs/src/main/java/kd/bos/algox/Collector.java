/* Stand-in for the absent platform: receives the rows a GroupReduceFunction emits. */
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
