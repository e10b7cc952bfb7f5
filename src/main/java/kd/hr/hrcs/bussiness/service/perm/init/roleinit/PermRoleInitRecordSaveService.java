/*
 * Persists one imported role-permission initialisation record. It loads or creates the
 * hrcs_perminitrecord object, rebuilds five role entries from the imported sheets, and attaches
 * each row's validation message by row number. It then saves once. Each call replaces the entries,
 * so re-importing overwrites earlier rows instead of adding to them.
 */
package kd.hr.hrcs.bussiness.service.perm.init.roleinit;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.init.PermInitRecordSaveService;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord.RoleInitModel;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord.RowModel;
import kd.hr.hrcs.common.model.perminit.PermRoleInitValidateBO;

/**
 * 保存角色权限初始化记录：全部导入行替换记录中的角色分录，每行带上校验错误信息
 */
public class PermRoleInitRecordSaveService {

    public static void saveImportData(PermRoleInitRecord record) {
        // An empty record leaves any stored record untouched and runs no query.
        if (record.isEmpty()) {
            return;
        }
        // The same helper loads or creates the record and saves it at the end, so both use one
        // entity.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject initRecord = PermInitRecordSaveService.queryOrNewRecord(helper, record.getRecordId());
        PermRoleInitValidateBO bo = record.getValidateBO();
        // clear hands back the live, emptied collection, so rows from an earlier import are
        // dropped before new ones are added.
        DynamicObjectCollection baseEntry = clear(initRecord, "rolebaseentry");
        for (RoleInitModel role : record.getRoleInitModelList()) {
            DynamicObject entry = baseEntry.addNew();
            entry.set("rbase_number", role.getNumber());
            entry.set("rbase_name", role.getName());
            entry.set("rbase_property", role.getRoleProperty());
            entry.set("rbase_usescope", role.getUseScope());
            entry.set("rbase_isintersection", role.getRoleCBisIntersection());
            // The lookup is by the row's own number, so a row with no validation error gets a null
            // message.
            entry.set("rbase_errormsg", bo.getRoleErrMsgMap().get(role.getRow()));
        }
        // Messages under key 4 are the fallback for function rows with no errors of their own.
        // getOrDefault keeps the later lookup free of a null map.
        Map<Integer, String> headErrors = bo.getFunctionItemErrMsgMap().getOrDefault(4, new TreeMap<>());
        DynamicObjectCollection funcEntry = clear(initRecord, "rolefuncentry");
        for (RowModel func : record.getRows("importRoleFunc")) {
            DynamicObject entry = funcEntry.addNew();
            entry.set("rfunc_rolenumber", func.getRoleNumber());
            // refIds positions 1, 2 and 3 hold the app, entity type and permission item ids. Each
            // non-null id costs one query per row.
            entry.set("rfunc_app", loadRef("bos_devportal_bizapp", func.getRefIds()[1]));
            entry.set("rfunc_entitytype", loadRef("bos_entityobject", func.getRefIds()[2]));
            entry.set("rfunc_permitem", loadRef("perm_permitem", func.getRefIds()[3]));
            Map<Integer, String> rowErrors = bo.getFunctionItemErrMsgMap().get(func.getRow());
            // All messages of a row are joined in map order; for example {1:"A", 3:"B"} gives
            // "A;B".
            String msg = rowErrors == null ? null : String.join(";", rowErrors.values());
            // The fallback key comes from getFuncRoleMap by the row's role number. A missing key
            // yields a null message.
            entry.set("rfunc_errormsg", msg == null ? headErrors.get(record.getFuncRoleMap().get(func.getRoleNumber())) : msg);
        }
        // Values 0 and 1 go to rdim_rolenumber and rdim_functype. The null at index 2 skips a
        // plain copy, because saveRows loads rdim_dimension from refIds[2] instead.
        saveRows(initRecord, "roledimentry", "rdim_", new String[]{"rolenumber", "functype", null}, record, "importRoleDim",
                bo.getDimErrMsgBO().getErrMsgMap());
        saveRows(initRecord, "roledrentry", "rdr_", new String[]{"rolenumber", "entitytype", "permitem", "rule"}, record,
                "importRoleDataRange", bo.getDataRangeInitValidateBO().getErrMsgMap());
        saveRows(initRecord, "rolefpentry", "rfp_", new String[]{"rolenumber", "entitytype", "field", "perm"}, record,
                "importRoleFp", bo.getFieldPermInitValidateBO().getErrMsgMap());
        // One save after all five entries are rebuilt writes the whole record together.
        helper.saveOne(initRecord);
    }

    /**
     * Copies values[i] of each row into prefix + fields[i], skipping null field names, then sets
     * prefix + "errormsg" from errMsgMap by row number. The fields array must not be longer than a
     * row's values.
     */
    private static void saveRows(DynamicObject initRecord, String entryName, String prefix, String[] fields, PermRoleInitRecord record,
                                 String sheetKey, Map<Integer, String> errMsgMap) {
        DynamicObjectCollection entries = clear(initRecord, entryName);
        for (RowModel model : record.getRows(sheetKey)) {
            DynamicObject entry = entries.addNew();
            for (int i = 0; i < fields.length; i++) {
                if (fields[i] != null) {
                    entry.set(prefix + fields[i], model.getValues()[i]);
                }
            }
            // Only the dimension entry needs a loaded reference object rather than a plain value.
            if ("roledimentry".equals(entryName)) {
                entry.set("rdim_dimension", loadRef("hrcs_dimension", model.getRefIds()[2]));
            }
            entry.set(prefix + "errormsg", errMsgMap.get(model.getRow()));
        }
    }

    /**
     * Returns the record's own collection after emptying it, so callers add rows straight into the
     * record.
     */
    private static DynamicObjectCollection clear(DynamicObject initRecord, String entryName) {
        DynamicObjectCollection entries = initRecord.getDynamicObjectCollection(entryName);
        entries.clear();
        return entries;
    }

    /**
     * A null id returns null without a query; otherwise one object is loaded by primary key.
     */
    private static DynamicObject loadRef(String entity, Object id) {
        return id == null ? null : new HRBaseServiceHelper(entity).queryOne(id);
    }
}
