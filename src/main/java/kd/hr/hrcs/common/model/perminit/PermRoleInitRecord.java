/*
 * Holds one role-permission import. It keeps the role basic-info rows as RoleInitModel and the
 * rows of the other sheets as RowModel, keyed by sheet key. It also keeps the role-to-column map
 * of the function-permission sheet and the validation result. The record id is fixed at
 * construction, and the collections are filled in place through the getters. Each RowModel has a
 * refIds array parallel to its cell values, and validation fills it with the ids it looks up.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 角色权限初始化记录：角色基本信息，以及功能权限、维度、数据范围、字段权限的行
 */
public class PermRoleInitRecord {
    private final Long recordId;
    private final List<RoleInitModel> roleInitModelList = new ArrayList<>(16);
    /**
     * 页签key -> 行
     */
    private final Map<String, List<RowModel>> sheetRows = new LinkedHashMap<>(4);
    /**
     * 角色编码 -> 功能权限页签的列
     */
    private Map<String, Integer> funcRoleMap;
    private PermRoleInitValidateBO validateBO;

    public PermRoleInitRecord(Long recordId) {
        this.recordId = recordId;
    }

    public Long getRecordId() {
        return recordId;
    }

    public List<RoleInitModel> getRoleInitModelList() {
        return roleInitModelList;
    }

    /**
     * Returns the live list for the sheet key and creates an empty one on first access, so asking
     * for a sheet registers it in the map even if no rows are ever added.
     */
    public List<RowModel> getRows(String sheetKey) {
        return sheetRows.computeIfAbsent(sheetKey, k -> new ArrayList<>(16));
    }

    /**
     * True only when there are no role rows and every registered sheet list is empty. Sheets
     * registered by getRows without rows still count as empty, and with no sheets at all allMatch
     * yields true.
     */
    public boolean isEmpty() {
        return roleInitModelList.isEmpty() && sheetRows.values().stream().allMatch(List::isEmpty);
    }

    public Map<String, Integer> getFuncRoleMap() {
        return funcRoleMap;
    }

    public void setFuncRoleMap(Map<String, Integer> funcRoleMap) {
        this.funcRoleMap = funcRoleMap;
    }

    public PermRoleInitValidateBO getValidateBO() {
        return validateBO;
    }

    public void setValidateBO(PermRoleInitValidateBO validateBO) {
        this.validateBO = validateBO;
    }

    /**
     * 角色基本信息页签的一行
     */
    public static class RoleInitModel {
        private final int row;
        private final String number;
        private final String name;
        private String roleProperty;
        private String useScope;
        private String roleCBisIntersection;

        public RoleInitModel(int row, String number, String name) {
            this.row = row;
            this.number = number;
            this.name = name;
        }

        public int getRow() {
            return row;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public String getRoleProperty() {
            return roleProperty;
        }

        public void setRoleProperty(String roleProperty) {
            this.roleProperty = roleProperty;
        }

        public String getUseScope() {
            return useScope;
        }

        public void setUseScope(String useScope) {
            this.useScope = useScope;
        }

        public String getRoleCBisIntersection() {
            return roleCBisIntersection;
        }

        public void setRoleCBisIntersection(String roleCBisIntersection) {
            this.roleCBisIntersection = roleCBisIntersection;
        }
    }

    /**
     * 其他页签的一行：所属角色、单元格值，以及校验时查到的基础资料id
     */
    public static class RowModel {
        private final int row;
        private final String roleNumber;
        private final String[] values;
        private final Object[] refIds;

        /**
         * The values array is kept by reference, not copied. refIds gets the same length, so
         * refIds[i] belongs to values[i]. A null values array throws NullPointerException here.
         */
        public RowModel(int row, String roleNumber, String[] values) {
            this.row = row;
            this.roleNumber = roleNumber;
            this.values = values;
            this.refIds = new Object[values.length];
        }

        public int getRow() {
            return row;
        }

        public String getRoleNumber() {
            return roleNumber;
        }

        public String[] getValues() {
            return values;
        }

        /**
         * Returns the array itself, so writing an element updates this row; entries stay null
         * until something sets them.
         */
        public Object[] getRefIds() {
            return refIds;
        }
    }
}
