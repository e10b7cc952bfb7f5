/*
 * Reads the records that exclude business objects and apps from HR permission control, and builds
 * the model-type filter for the business-object selector. queryEntityForBidInfo fills the three
 * collections the caller passes in, and buildFilterForF7 chooses between two model-type sets.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 业务对象维度映射的服务。
 */
public class EntityCtrlServiceHelper {

    private EntityCtrlServiceHelper() {
    }

    /**
     * 查询不参与HR权限控制的业务对象和应用。
     * 一行禁用记录给出业务对象及其应用；没有业务对象的行禁用整个应用。
     *
     * @param entities  禁用的业务对象
     * @param apps      禁用的应用
     * @param appEntity 应用下禁用的业务对象
     */
    public static void queryEntityForBidInfo(Set<String> entities, Set<String> apps, Map<String, List<String>> appEntity) {
        // The empty filter array selects every forbid row.
        DynamicObject[] rows = new HRBaseServiceHelper("hrcs_entityforbid").query("entity,app", new QFilter[0]);
        for (DynamicObject row : rows) {
            String entity = row.getString("entity");
            String app = row.getString("app");
            // An empty entity means the whole app is excluded.
            if (HRStringUtils.isEmpty(entity)) {
                apps.add(app);
            } else {
                entities.add(entity);
                // Entities are also grouped by app. A list can repeat an entity that the set holds
                // only once.
                appEntity.computeIfAbsent(app, key -> new ArrayList<>(16)).add(entity);
            }
        }
    }

    /**
     * 业务对象选择框的过滤条件。
     *
     * @param isBill true 时选择单据及基础资料，false 时选择动态表单及报表。
     * @return 模型类型的过滤条件。
     */
    public static QFilter buildFilterForF7(boolean isBill) {
        if (isBill) {
            return new QFilter("modeltype", "in", Arrays.asList("BillFormModel", "BaseFormModel"));
        }
        return new QFilter("modeltype", "in", Arrays.asList("DynamicFormModel", "ReportFormModel"));
    }
}
