// Host platform stand-in: an item (field) of an entity's designer metadata.
package kd.bos.metadata.entity;

public class EntityItem<T> {
    private String key;

    public EntityItem(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
