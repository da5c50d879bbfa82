/* Stand-in for the absent platform: a set of long indexes. */
package kd.bos.algo.util.bitset;

public interface LongBitSet {
    void set(long index);
}
