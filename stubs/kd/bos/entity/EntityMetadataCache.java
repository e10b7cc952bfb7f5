// Host platform stand-in: the entity metadata cache; types come from the metadata files and the run's "entities".
package kd.bos.entity;

import kd.bos.host.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Store.get().type(number);
    }
}
