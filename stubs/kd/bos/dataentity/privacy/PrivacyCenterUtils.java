// Host platform stand-in: the privacy centre's field masking; the stand-in has no masking rules, so no field is masked.
package kd.bos.dataentity.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PrivacyCenterUtils {
    public static boolean isDesensitizeField(IDataEntityProperty property, String lang, String scene, DynamicObject dataEntity) {
        return false;
    }

    public static Object getDesensitizeValue(IDataEntityProperty property, String lang, String scene, DynamicObject dataEntity, Object value) {
        return value;
    }
}
