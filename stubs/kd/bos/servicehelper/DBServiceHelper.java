// Host platform stand-in: ids from the store's counter.
package kd.bos.servicehelper;

import kd.bos.host.Store;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Store.get().genId();
    }

    public static String genStringId() {
        return String.valueOf(genGlobalLongId());
    }

    public static String[] genStringIds(String table, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId();
        }
        return ids;
    }
}
