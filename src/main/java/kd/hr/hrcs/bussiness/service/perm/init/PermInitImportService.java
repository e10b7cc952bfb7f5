/*
 * Builds the dimension lookup used by both role and user permission initialization imports.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 权限初始化导入的公共数据
 */
public class PermInitImportService {

    /**
     * 维度：角色导入按维度编码，用户导入按维度名称（用户角色页签的维度列以名称为表头）
     *
     * @param forRole 是否角色导入
     * @return 编码或名称 -> 维度id
     */
    public Map<String, Long> getDims(boolean forRole) {
        Map<String, Long> dims = new LinkedHashMap<>(16);
        for (DynamicObject dim : new HRBaseServiceHelper("hrcs_dimension").queryOriginalArray("id,number,name", new QFilter[0])) {
            // Order follows the query. A repeated name or number keeps the id of the later row,
            // e.g. two dimensions with the same name map that name to the second one's id.
            dims.put(dim.getString(forRole ? "number" : "name"), dim.getLong("id"));
        }
        return dims;
    }
}
