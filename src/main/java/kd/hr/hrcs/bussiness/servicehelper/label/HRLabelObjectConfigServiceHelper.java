/*
 * Reads label-object settings: its main join entity, and the BASEDATA fields on that entity that
 * can serve as scope factors.
 */
package kd.hr.hrcs.bussiness.servicehelper.label;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 打标对象配置：关联实体和打标范围可选字段
 */
public class HRLabelObjectConfigServiceHelper {

    /**
     * 可作打标范围圈定维度的因子：打标对象主实体上的基础资料字段
     */
    public static List<Long> getConditionFieldIds(Long lblObjId) {
        List<Long> ids = new ArrayList<>();
        // A null id, or an object without a main entity, gives an empty list and skips the field
        // query.
        DynamicObject mainEntity = lblObjId == null ? null : getJoinEntity(lblObjId);
        if (mainEntity == null) {
            return ids;
        }
        // Fields must belong to this label object, sit on the main entity's number and have value
        // type BASEDATA.
        for (DynamicObject field : new HRBaseServiceHelper("hrcs_lblobjectfield").query("id", new QFilter[] {
            new QFilter("labelobjectid", "=", lblObjId), new QFilter("entitynumber", "=", mainEntity.getString("entitynumber")),
            new QFilter("valuetype", "=", "BASEDATA")})) {
            ids.add(field.getLong("id"));
        }
        return ids;
    }

    /**
     * 打标对象关联的主实体（entitynumber），没有时为null
     */
    public static DynamicObject getJoinEntity(Long lblObjId) {
        DynamicObject lblObj = new HRBaseServiceHelper("hrcs_labelobject").queryOne(lblObjId);
        if (lblObj == null) {
            return null;
        }
        // The first join entity flagged ismain is returned.
        for (DynamicObject joinEntity : lblObj.getDynamicObjectCollection("joinentity")) {
            if (joinEntity.getBoolean("ismain")) {
                return joinEntity;
            }
        }
        return null;
    }
}
