// Host platform stand-in: designer metadata from the metadata files; a form's id is its number.
package kd.bos.metadata.dao;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.hr.metadata.field.HisModelBasedataField;
import kd.bos.host.Metadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {
    /** The application of a form: its metadata's "app". */
    public static String getAppIdByFormId(String formId) {
        JSONObject form = Metadata.form(formId);
        return form == null ? null : form.getString("app");
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return Metadata.form(number) == null ? null : number;
    }

    /** The entity metadata of a form: an item per field; "hisbasedata:<entity>:<selData>" fields are history-model ones. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        JSONObject form = Metadata.form(id);
        if (form == null) {
            return null;
        }
        EntityMetadata metadata = new EntityMetadata();
        JSONObject fields = form.getJSONObject("fields");
        for (Map.Entry<String, Object> field : fields == null ? new JSONObject().entrySet() : fields.entrySet()) {
            String[] spec = String.valueOf(field.getValue()).split(":");
            metadata.getItems().add("hisbasedata".equals(spec[0])
                ? new HisModelBasedataField(field.getKey(), spec.length > 2 ? spec[2] : null)
                : new EntityItem<Object>(field.getKey()));
        }
        return metadata;
    }
}
