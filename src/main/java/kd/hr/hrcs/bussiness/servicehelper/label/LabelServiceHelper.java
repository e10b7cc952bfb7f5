/*
 * Queries label data: the formula variables of a label object, the value rules on given objects,
 * and the label-object relations of a label.
 */
package kd.hr.hrcs.bussiness.servicehelper.label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 标签：打标值规则、打标对象关系和公式取数字段
 */
public class LabelServiceHelper {

    /**
     * 打标对象的因子，作为公式变量：fieldNumber、fieldName、valueType（DataTypeEnum）；场景不另外限定因子
     */
    public static List<Map<String, Object>> getFieldList(Long lblObjId, Long sceneId) {
        // Fields come back ordered by id, so the variable list keeps a stable order.
        DynamicObject[] fields = new HRBaseServiceHelper("hrcs_lblobjectfield").query("fieldnumber,fieldname,valuetype",
            new QFilter[] {new QFilter("labelobjectid", "=", lblObjId)}, "id");
        List<Map<String, Object>> fieldList = new ArrayList<>(fields.length);
        for (DynamicObject field : fields) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("fieldNumber", field.getString("fieldnumber"));
            // The name is taken in the current locale's value.
            map.put("fieldName", field.getLocaleString("fieldname").getLocaleValue());
            map.put("valueType", field.getString("valuetype"));
            fieldList.add(map);
        }
        return fieldList;
    }

    /**
     * 打标值在各打标对象上的规则，每个对象至多一条
     */
    public DynamicObject[] listVRByLabelValueIdAndObjectIdList(Long labelValueId, List<Long> lblObjIds) {
        // Only id and labelobject are read, limited to the given value id and object id list.
        return new HRBaseServiceHelper("hrcs_labelvaluerule").query("id,labelobject", new QFilter[] {
            new QFilter("labelvalue", "=", labelValueId), new QFilter("labelobject", "in", lblObjIds)});
    }

    /**
     * 标签关联的打标对象（及其场景），每个对象一条
     */
    public DynamicObject[] getLabelObjectRelCollection(long labelId) {
        // Keyed by label object id with putIfAbsent over rows ordered by id, so the lowest-id
        // relation per object wins. For example, rows 5 (object 1), 6 (object 1) and 7 (object 2)
        // give 5 and 7.
        Map<Long, DynamicObject> rels = new LinkedHashMap<>();
        for (DynamicObject rel : new HRBaseServiceHelper("hrcs_labelobjectrel").query("labelobject,brmscene",
            new QFilter[] {new QFilter("label", "=", labelId)}, "id")) {
            rels.putIfAbsent(rel.getLong("labelobject.id"), rel);
        }
        return rels.values().toArray(new DynamicObject[0]);
    }
}
