/*
 * Plain holder of the five role-template sheets as rows of text, filled through the live
 * collections its getters return and written by RoleTemplateExcelWriter.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 角色权限模板五个页签的数据
 */
public class RoleExcel {
    /**
     * 角色编码、名称、属性、使用范围、维度是否取交集（显示文本）
     */
    private final List<String[]> roleRows = new ArrayList<>(16);
    /**
     * 云、应用、业务对象、权限项名称 -> 拥有该权限项的角色编码
     */
    private final Map<List<String>, Set<String>> funcRows = new LinkedHashMap<>(16);
    /**
     * Role number, function type name, dimension number, dimension name.
     */
    private final List<String[]> dimRows = new ArrayList<>(16);
    /**
     * Role number, entity, permission item, rule.
     */
    private final List<String[]> dataRangeRows = new ArrayList<>(16);
    /**
     * Role number, entity, field, permission text.
     */
    private final List<String[]> fieldRows = new ArrayList<>(16);

    public List<String[]> getRoleRows() {
        return roleRows;
    }

    public Map<List<String>, Set<String>> getFuncRows() {
        return funcRows;
    }

    public List<String[]> getDimRows() {
        return dimRows;
    }

    public List<String[]> getDataRangeRows() {
        return dataRangeRows;
    }

    public List<String[]> getFieldRows() {
        return fieldRows;
    }
}
