/*
 * Turns the parsed rows of a role permission initialization import into a PermRoleInitRecord.
 * Read-time problems go into maps the caller supplies. Role basic-info rows become RoleInitModel
 * entries. Function-permission rows fan out into one RowModel per role column ticked with "√".
 * Rows of the other sheets become one RowModel keyed by their first cell. The static maps
 * translate template display text into stored codes and also give PermRoleInitValidateService the
 * allowed values. roleSet, given at construction, holds the role numbers that function-sheet
 * header cells must match.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.perminit.ExcelCellInfo;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord.RoleInitModel;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord.RowModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 角色权限初始化：把导入行组装成初始化记录
 */
public class PermRoleDataPckService {
    /**
     * 模板显示文本 -> 编码
     */
    public static final Map<String, String> ROLE_PROPERTY = new LinkedHashMap<>(2);
    public static final Map<String, String> USE_SCOPE = new LinkedHashMap<>(3);
    public static final Map<String, String> ROLE_BC = new LinkedHashMap<>(2);

    static {
        // Insertion order is kept, so the maps list values in template order.
        ROLE_PROPERTY.put("通用角色", "0");
        ROLE_PROPERTY.put("业务角色", "1");
        USE_SCOPE.put("私有", "0");
        USE_SCOPE.put("分配", "1");
        USE_SCOPE.put("公开", "2");
        ROLE_BC.put("否", "0");
        ROLE_BC.put("是", "1");
    }

    private final Set<String> roleSet;

    public PermRoleDataPckService(Set<String> roleSet) {
        this.roleSet = roleSet;
    }

    /**
     * 把导入行组装成初始化记录。读取时发现的问题：必填列为空记入logMap（页签key -> 行 -> 信息），
     * 功能权限页签中不在角色基本信息里的角色列记入colErrorMap（表头行 -> 列与信息），
     * 不存在的维度编码记入dimErrorMap；roleMap记录各页签出现的角色编码。
     */
    public PermRoleInitRecord getExcelRowData(List<ImportBillData> rowDataList, Long recordId, Map<String, Map<Integer, String>> logMap,
                                              Map<String, Integer> funcRoleMap, Map<Integer, List<Pair<Integer, String>>> colErrorMap,
                                              Table<String, Integer, List<ExcelCellInfo>> headerTb, Map<String, Set<String>> roleMap,
                                              Map<Integer, String> dimErrorMap, List<ExcelCellInfo> roleFunList) {
        PermRoleInitRecord record = new PermRoleInitRecord(recordId);
        record.setFuncRoleMap(funcRoleMap);
        // Each role column in the function sheet's header must name a role in roleSet. Errors are
        // grouped by header row as column-and-message pairs.
        for (ExcelCellInfo roleCell : roleFunList) {
            if (!roleSet.contains(roleCell.getValue())) {
                colErrorMap.computeIfAbsent(roleCell.getRow(), k -> new ArrayList<>(4)).add(Pair.of(roleCell.getCol(),
                        String.format(ResManager.loadKDString("角色编码“%s”不在“角色基本信息”页签中。", "PermRoleDataPckService_0",
                                "hrmp-hrcs-business"), roleCell.getValue())));
            }
        }
        String emptyMsg = ResManager.loadKDString("必填列不能为空。", "PermRoleDataPckService_1", "hrmp-hrcs-business");
        for (ImportBillData rowData : rowDataList) {
            JSONObject data = rowData.getData();
            String sheetKey = data.getString("sheet");
            // Rows without a sheet key failed parsing and are skipped.
            if (sheetKey == null) {
                continue;
            }
            int row = rowData.getStartIndex();
            String[] values = data.getJSONArray("cells").toJavaList(String.class).toArray(new String[0]);
            // Required leading columns are 3 for importRoleDim, 4 for importRoleFunc and all
            // columns otherwise. For example, a dimension row with an empty fourth cell is not
            // logged here.
            int required = "importRoleDim".equals(sheetKey) ? 3 : "importRoleFunc".equals(sheetKey) ? 4 : values.length;
            for (int col = 0; col < required; col++) {
                // Only the first empty required cell is logged, once per row, and the row is still
                // assembled below.
                if (HRStringUtils.isEmpty(values[col])) {
                    logMap.computeIfAbsent(sheetKey, k -> new LinkedHashMap<>(16)).put(row, emptyMsg);
                    break;
                }
            }
            if ("importRoleList".equals(sheetKey)) {
                // Columns 2 to 4 are kept as display text; the validator checks them against the
                // static maps' keys.
                RoleInitModel model = new RoleInitModel(row, values[0], values[1]);
                model.setRoleProperty(values[2]);
                model.setUseScope(values[3]);
                model.setRoleCBisIntersection(values[4]);
                record.getRoleInitModelList().add(model);
                addRole(roleMap, sheetKey, values[0]);
            } else if ("importRoleFunc".equals(sheetKey)) {
                for (Map.Entry<String, Integer> role : funcRoleMap.entrySet()) {
                    // funcRoleMap maps role number to column index. A row ticked under two roles
                    // yields two RowModels sharing the same values, and the length check skips
                    // columns the row lacks.
                    if (role.getValue() < values.length && "√".equals(values[role.getValue()])) {
                        record.getRows(sheetKey).add(new RowModel(row, role.getKey(), values));
                        addRole(roleMap, sheetKey, role.getKey());
                    }
                }
            } else {
                RowModel model = new RowModel(row, values[0], values);
                if ("importRoleDim".equals(sheetKey)) {
                    // dimId was resolved before this step. A non-empty code without an id is
                    // reported; an empty code is left to the required-column check.
                    model.getRefIds()[2] = data.getLong("dimId");
                    if (HRStringUtils.isNotEmpty(values[2]) && model.getRefIds()[2] == null) {
                        dimErrorMap.put(row, String.format(ResManager.loadKDString("维度编码“%s”不存在。", "PermRoleDataPckService_2",
                                "hrmp-hrcs-business"), values[2]));
                    }
                }
                record.getRows(sheetKey).add(model);
                addRole(roleMap, sheetKey, values[0]);
            }
        }
        return record;
    }

    private static void addRole(Map<String, Set<String>> roleMap, String sheetKey, String roleNumber) {
        // Empty role numbers are not recorded for their sheet.
        if (HRStringUtils.isNotEmpty(roleNumber)) {
            roleMap.computeIfAbsent(sheetKey, k -> new HashSet<>(16)).add(roleNumber);
        }
    }

    /**
     * 显示文本转编码；不认识的文本原样返回，由校验报错
     */
    public String getUseScope(String text) {
        // Known texts map to codes, e.g. "公开" gives "2"; unknown text comes back unchanged.
        return USE_SCOPE.getOrDefault(text, text);
    }

    public String getRoleBc(String text) {
        return ROLE_BC.getOrDefault(text, text);
    }

    public String getRoleProperty(String text) {
        return ROLE_PROPERTY.getOrDefault(text, text);
    }
}
