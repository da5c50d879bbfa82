/* Stand-in for the absent platform: named locks held in this process (not re-entrant). */
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;

public abstract class DLock implements AutoCloseable {
    private static final ConcurrentHashMap<String, DLock> HELD = new ConcurrentHashMap<>();

    private final String key;
    private final String description;

    protected DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static DLock create(String lockKey, String description) {
        return new DLock(lockKey, description) { };
    }

    /** Takes the lock if no one holds it. */
    public boolean tryLock() {
        return HELD.putIfAbsent(key, this) == null || HELD.get(key) == this;
    }

    /** Releases the lock if this instance holds it. */
    @Override
    public void close() {
        HELD.remove(key, this);
    }
}
