// Host platform stand-in: entity metadata, from the metadata files and the run's "entities".
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Store.get().type(entityNumber);
    }
}
