/* Stand-in for the absent platform: ids from one sequence per JVM. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong SEQ = new AtomicLong(Long.getLong("kd.id.start", 10_000_000_000L));

    public static long genLongId() {
        return SEQ.incrementAndGet();
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
