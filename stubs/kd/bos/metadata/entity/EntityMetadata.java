// Host platform stand-in: an entity's designer metadata: its items.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata {
    private final List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
