/*
 * Holds one user-to-role assignment for the user permission export. PermHelper.getRoleMember sets
 * the scalar fields from the assignment record, and PermHelper.getRole then appends to the three
 * collections, which are exposed live through their getters rather than through setters.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户角色页签的一行：用户、角色、有效期、维度值，以及角色的数据规则和字段权限
 */
public class MemberRoleSheet {
    /**
     * Role id kept as text; PermHelper.getRole parses it with Long.valueOf, so it must hold a
     * number.
     */
    private String roleId;
    private String roleNumber;
    private String roleName;
    /**
     * Property code read from hrcs_role, null when that role record is missing.
     */
    private String roleProperty;
    /**
     * Id of the hrcs_userrolerelat record this row came from.
     */
    private Long userRoleRelatId;
    private String userNumber;
    private String userName;
    private Date validStart;
    private Date validEnd;
    /**
     * 维度名称 -> 维度值
     */
    private final Map<String, String> dimValues = new LinkedHashMap<>(4);
    /**
     * 业务对象、权限项、数据规则
     */
    private final List<String[]> dataRules = new ArrayList<>(4);
    /**
     * 业务对象、字段、权限
     */
    private final List<String[]> fieldPerms = new ArrayList<>(4);

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleProperty() {
        return roleProperty;
    }

    public void setRoleProperty(String roleProperty) {
        this.roleProperty = roleProperty;
    }

    public Long getUserRoleRelatId() {
        return userRoleRelatId;
    }

    public void setUserRoleRelatId(Long userRoleRelatId) {
        this.userRoleRelatId = userRoleRelatId;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getValidStart() {
        return validStart;
    }

    public void setValidStart(Date validStart) {
        this.validStart = validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(Date validEnd) {
        this.validEnd = validEnd;
    }

    /**
     * Returns the live, insertion-ordered map; getRole adds each role dimension name with an empty
     * value only if absent, so a value already set is kept.
     */
    public Map<String, String> getDimValues() {
        return dimValues;
    }

    /**
     * Returns the live list; each entry is entity number, permission item name and rule, appended
     * by getRole.
     */
    public List<String[]> getDataRules() {
        return dataRules;
    }

    /**
     * Returns the live list; each entry is entity, field name and the display text from
     * PermHelper.fieldPerm.
     */
    public List<String[]> getFieldPerms() {
        return fieldPerms;
    }
}
