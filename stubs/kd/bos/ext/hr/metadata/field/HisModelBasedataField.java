// Host platform stand-in: a reference field to history-model base data, with the data version it offers.
package kd.bos.ext.hr.metadata.field;

import kd.bos.metadata.entity.EntityItem;

public class HisModelBasedataField extends EntityItem<Object> {
    private final String selData;

    public HisModelBasedataField(String key, String selData) {
        super(key);
        this.selData = selData;
    }

    public String getSelData() {
        return selData;
    }
}
