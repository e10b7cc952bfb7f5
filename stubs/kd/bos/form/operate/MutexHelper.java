// Host platform stand-in: the data mutexes a page takes (entity, data id, operation), held as in-memory locks; a run's "locks" can hold one first as "mutex/<entity>/<operation>/<data id>".
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dlock.DLock;
import kd.bos.form.IFormView;

public class MutexHelper {
    private static final Map<String, List<DLock>> PAGES = new HashMap<>();

    public static String key(String entityKey, Object dataId, String operationKey) {
        return "mutex/" + entityKey + "/" + operationKey + "/" + dataId;
    }

    /** Takes the mutex for the page; false with the reason in errInfo when another holder has it. */
    public static boolean require(IFormView view, String entityKey, Object dataId, String operationKey, boolean isStrict, StringBuilder errInfo) {
        DLock lock = DLock.create(key(entityKey, dataId, operationKey));
        if (!lock.tryLock()) {
            errInfo.append("data ").append(dataId).append(" of ").append(entityKey).append(" is locked for ").append(operationKey);
            return false;
        }
        PAGES.computeIfAbsent(view.getPageId(), k -> new ArrayList<>()).add(lock);
        return true;
    }

    /** Whether anyone holds the mutex. */
    public static boolean isLocked(String entityKey, Object dataId, String operationKey) {
        return DLock.isHeld(key(entityKey, dataId, operationKey));
    }

    /** Forgets the pages' mutexes, as a new run starts with none. */
    public static void clearAll() {
        PAGES.clear();
    }

    /** Releases every mutex the page holds. */
    public static void release(IFormView view) {
        List<DLock> locks = PAGES.remove(view.getPageId());
        if (locks != null) {
            locks.forEach(DLock::unlock);
        }
    }
}
