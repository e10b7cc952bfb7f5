/*
 * Stores a dependency graph as a JSON list in one text field of an hrcs_hisentitydependent record.
 * loadData turns the field back into HisEntityDependentVO objects. It returns an empty list when
 * the id is null or zero, the record is missing, or the field is empty. saveData parses the
 * incoming JSON array into the same VO list and writes the list back re-serialized. An empty input
 * stores an empty array.
 */
package kd.hr.hrcs.bussiness.service.hismodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.hismodel.HisEntityDependentVO;

/**
 * 实体依赖服务：依赖图以JSON保存在实体依赖记录的dependentdata字段
 */
public class HisEntityDependentService {
    private static final String DATA_FIELD = "dependentdata";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_hisentitydependent");

    /** 记录保存的依赖图，新记录或未保存过时为空 */
    public List<HisEntityDependentVO> loadData(Long id) {
        DynamicObject row = id == null || id == 0L ? null : helper.loadSingle(id);
        String json = row == null ? null : row.getString(DATA_FIELD);
        if (HRStringUtils.isEmpty(json)) {
            return new ArrayList<>(0);
        }
        return SerializationUtils.fromJsonStringToList(json, HisEntityDependentVO.class);
    }

    /** 保存依赖图（自定义控件getAllData返回的JSON数组） */
    public void saveData(Long id, String json) {
        // A missing record makes the save a silent no-op; nothing is created.
        DynamicObject row = helper.loadSingle(id);
        if (row == null) {
            return;
        }
        List<HisEntityDependentVO> graph = HRStringUtils.isEmpty(json) ? new ArrayList<>(0)
                : SerializationUtils.fromJsonStringToList(json, HisEntityDependentVO.class);
        row.set(DATA_FIELD, SerializationUtils.toJsonString(graph));
        helper.saveOne(row);
    }
}
