// Host platform stand-in: a distributed lock, here an in-memory table of held keys; a run can hold a key first so that others are refused.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {
    private static final Map<String, Object> HELD = new HashMap<>();
    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock createReentrant(String key) {
        return new DLock(key);
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Releases the keys whoever holds them. */
    public static void forceUnlock(String[] keys) {
        for (String key : keys) {
            HELD.remove(key);
        }
    }

    /** Someone else holds the key until clearAll (a run's "locks"). */
    public static void hold(String key) {
        HELD.put(key, "other");
    }

    /** Whether anyone holds the key. */
    public static boolean isHeld(String key) {
        return HELD.containsKey(key);
    }

    public static void clearAll() {
        HELD.clear();
    }

    /** Takes the key unless another holder has it; the in-memory stand-in never waits. */
    public boolean tryLock(long waitMillis) {
        Object owner = HELD.get(key);
        if (owner != null && owner != Thread.currentThread()) {
            return false;
        }
        if (owner == null) {
            HELD.put(key, Thread.currentThread());
            locked = true;
        }
        return true;
    }

    public boolean tryLock() {
        return tryLock(0L);
    }

    public void unlock() {
        if (locked) {
            HELD.remove(key);
            locked = false;
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
