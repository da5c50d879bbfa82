/* Stand-in for the absent platform: creates sets of long indexes (kept as a hash set of the set indexes). */
package kd.bos.algo.util.bitset;

import java.util.HashSet;
import java.util.Set;

public class BitSetFactory {
    private BitSetFactory() {
    }

    public static LongBitSet createLong() {
        Set<Long> bits = new HashSet<>();
        return bits::add;
    }
}
