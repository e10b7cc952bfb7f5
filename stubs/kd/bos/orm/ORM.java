// Host platform stand-in: the object-relational mapper; ids come from the host's store.
package kd.bos.orm;

import kd.bos.host.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Store.get().genId();
    }
}
