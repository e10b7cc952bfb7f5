// Host platform stand-in: the cache of form metadata; an entity has a list form when the metadata files know it.
package kd.bos.form;

import kd.bos.host.Metadata;

public class FormMetadataCache {
    public static Object getListFormConfig(String entityNumber) {
        return Metadata.form(entityNumber);
    }
}
