/*
 * Validates a role permission initialization record sheet by sheet and collects the outcome in a
 * PermRoleInitValidateBO that is also attached to the record. Role basic-info rows are checked
 * first and build the set of role numbers that dimension, data-range and field-permission rows
 * must reference. Function rows resolve app, entity and permission item ids by name. Ids found are
 * written into each RowModel's refIds, and all messages are keyed by Excel row.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord.RoleInitModel;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord.RowModel;
import kd.hr.hrcs.common.model.perminit.PermRoleInitValidateBO;
import kd.hr.hrcs.common.model.perminit.PermRoleInitValidateBO.ErrMsgBO;

/**
 * 角色权限初始化的校验：错误信息按页签和Excel行记入校验结果，查到的基础资料id记在行上
 */
public class PermRoleInitValidateService {
    private static final String MODULE = "hrmp-hrcs-business";

    public PermRoleInitValidateBO validate(PermRoleInitRecord record) {
        PermRoleInitValidateBO bo = new PermRoleInitValidateBO();
        // The result is attached before it is filled, so the record and the caller share the same
        // object.
        record.setValidateBO(bo);
        Set<String> roleNumbers = new HashSet<>(16);
        for (RoleInitModel role : record.getRoleInitModelList()) {
            // Every role row is mapped to its number, whether or not it passes.
            bo.getRoleRowMap().put(role.getRow(), role.getNumber());
            String msg = null;
            // The first occurrence of a number passes and each repeat fails, e.g. R01 on rows 3
            // and 7 flags only row 7. An empty number skips the duplicate check but still runs the
            // others, and only the first failing check's message is kept.
            if (HRStringUtils.isNotEmpty(role.getNumber()) && !roleNumbers.add(role.getNumber())) {
                msg = String.format(ResManager.loadKDString("角色编码“%s”重复。", "PermRoleInitValidateService_0", MODULE), role.getNumber());
            } else if (!PermRoleDataPckService.ROLE_PROPERTY.containsKey(role.getRoleProperty())) {
                msg = ResManager.loadKDString("角色属性只能为“通用角色”或“业务角色”。", "PermRoleInitValidateService_1", MODULE);
            } else if (!PermRoleDataPckService.USE_SCOPE.containsKey(role.getUseScope())) {
                msg = ResManager.loadKDString("使用范围只能为“私有”、“分配”或“公开”。", "PermRoleInitValidateService_2", MODULE);
            } else if (!PermRoleDataPckService.ROLE_BC.containsKey(role.getRoleCBisIntersection())) {
                msg = ResManager.loadKDString("维度是否取交集只能为“是”或“否”。", "PermRoleInitValidateService_3", MODULE);
            }
            if (msg != null) {
                bo.getRoleErrMsgMap().put(role.getRow(), msg);
            }
        }
        if (record.getFuncRoleMap() != null) {
            // Inverts funcRoleMap into column index to role number.
            record.getFuncRoleMap().forEach((number, col) -> bo.getFuncColRoles().put(col, number));
        }
        Map<String, Object> appIds = new HashMap<>(16);
        for (RowModel func : record.getRows("importRoleFunc")) {
            bo.getFuncRowRoles().computeIfAbsent(func.getRow(), k -> new HashSet<>(4)).add(func.getRoleNumber());
            String[] values = func.getValues();
            // App ids are cached per cloud#app pair. HashMap.computeIfAbsent stores nothing for a
            // null result, so a missing app is queried again on every row that names it.
            Object appId = appIds.computeIfAbsent(values[0] + "#" + values[1], k -> idOf("bos_devportal_bizapp",
                    new QFilter("name", "=", values[1]).and(new QFilter("bizcloud.name", "=", values[0]))));
            func.getRefIds()[1] = appId;
            // Entity and permission item are matched by name and queried once per row.
            func.getRefIds()[2] = idOf("bos_entityobject", new QFilter("name", "=", values[2]));
            func.getRefIds()[3] = idOf("perm_permitem", new QFilter("name", "=", values[3]));
            // The first missing item among app, entity and permission item decides the message.
            String msg = appId == null ? notExists("应用", values[1]) : func.getRefIds()[2] == null ? notExists("业务对象", values[2])
                    : func.getRefIds()[3] == null ? notExists("权限项", values[3]) : null;
            // A row with an empty first cell gets no message here, and messages are stored under
            // column key 0.
            if (msg != null && HRStringUtils.isNotEmpty(values[0])) {
                bo.getFunctionItemErrMsgMap().computeIfAbsent(func.getRow(), k -> new HashMap<>(2)).put(0, msg);
            }
        }
        validateRows(record, "importRoleDim", bo.getDimErrMsgBO(), roleNumbers);
        validateRows(record, "importRoleDataRange", bo.getDataRangeInitValidateBO(), roleNumbers);
        validateRows(record, "importRoleFp", bo.getFieldPermInitValidateBO(), roleNumbers);
        return bo;
    }

    /**
     * 维度、数据范围、字段权限：角色须在角色基本信息页签中；功能类型、业务对象须存在；字段权限为不可查看或不可编辑
     */
    private void validateRows(PermRoleInitRecord record, String sheetKey, ErrMsgBO errMsgBO, Set<String> roleNumbers) {
        for (RowModel model : record.getRows(sheetKey)) {
            String[] values = model.getValues();
            errMsgBO.getRowRoleMap().put(model.getRow(), model.getRoleNumber());
            String msg = null;
            // Rows without a role number get no message here; the empty first cell was already
            // logged while reading rows.
            if (HRStringUtils.isEmpty(model.getRoleNumber())) {
                continue;
            } else if (!roleNumbers.contains(model.getRoleNumber())) {
                msg = String.format(ResManager.loadKDString("角色编码“%s”不在“角色基本信息”页签中。", "PermRoleInitValidateService_4", MODULE),
                        model.getRoleNumber());
            } else if ("importRoleDim".equals(sheetKey)) {
                // Dimension rows look up column 1 by name in hbss_hrbucafunc. Data-range and
                // field-permission rows look it up as an entity number, unlike function rows,
                // which match entities by name.
                model.getRefIds()[1] = idOf("hbss_hrbucafunc", new QFilter("name", "=", values[1]));
                msg = model.getRefIds()[1] == null ? notExists("功能类型", values[1]) : null;
            } else {
                model.getRefIds()[1] = idOf("bos_entityobject", new QFilter("number", "=", values[1]));
                msg = model.getRefIds()[1] == null ? notExists("业务对象", values[1]) : null;
                // Field-permission rows also need column 3 to be one of the allowed
                // field-permission texts.
                if (msg == null && "importRoleFp".equals(sheetKey) && !PermInitImportValidateService.FIELD_PERMS.contains(values[3])) {
                    msg = ResManager.loadKDString("权限只能为“不可查看”或“不可编辑”。", "PermRoleInitValidateService_5", MODULE);
                }
            }
            if (msg != null) {
                errMsgBO.getErrMsgMap().put(model.getRow(), msg);
            }
        }
    }

    private static Object idOf(String entity, QFilter filter) {
        // Only the id is loaded; a missing match yields null, which callers treat as not found.
        DynamicObject row = new HRBaseServiceHelper(entity).queryOriginalOne("id", new QFilter[]{filter});
        return row == null ? null : row.get("id");
    }

    private static String notExists(String what, String value) {
        return String.format(ResManager.loadKDString("%1$s“%2$s”不存在。", "PermRoleInitValidateService_6", MODULE), what, value);
    }
}
