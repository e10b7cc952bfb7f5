/*
 * Holds DATA, one script data fragment that the role tests splice into their scripts; the class
 * has no behaviour and cannot be instantiated. Tests vary it with String.replace on exact
 * substrings. Rewording a row, such as R1's enable and issystem pair or its usescope and
 * createadmingrp pair, can therefore stop a replacement from matching without any error.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

/** The roles, admin groups and function permission catalogue that the role editors' tests share. */
final class RoleCase {
    /**
     * Group 62 (G1!G2) sits under group 61 (G1) by longnumber; user 1001 belongs to 61 and user
     * 1002 to 62. Role R1 holds one function detail and an assign scope for group 62. P2 relates
     * to P1, and R2 only supplies a name already in use.
     */
    static final String DATA = "'bos_user':[{'id':1001,'name':'管理员'},{'id':1002,'name':'张三'}],"
        + "'perm_admingroup':[{'id':61,'name':'集团','longnumber':'G1','level':1},{'id':62,'name':'华东','longnumber':'G1!G2','level':2}],"
        + "'perm_useradmingroup':[{'user':1001,'usergroup':61},{'user':1002,'usergroup':62}],"
        + "'hrcs_hrcloud':[{'id':1}],'bos_devportal_bizcloud':[{'id':1,'name':'HR云','sequence':1}],"
        + "'bos_devportal_bizapp':[{'id':11,'name':'通用服务','bizcloud':1}],"
        + "'perm_entitypermitem':[{'app':'11','entity':'hrcs_rolequery','entityname':'角色查询','permitem':'P1','permitemname':'查看'},"
        + "{'app':'11','entity':'hrcs_rolequery','entityname':'角色查询','permitem':'P2','permitemname':'分配','relatepermitem':'P1'},"
        + "{'app':'11','entity':'ent1','entityname':'员工','permitem':'P1','permitemname':'查看'}],"
        + "'perm_role':[{'id':'R1','number':'R001','name':'角色一','roletype':'1,2','enable':'1','issystem':false,'modifier':1001,'modifytime':'2024-01-02'},"
        + "{'id':'R2','number':'R002','name':'角色乙','enable':'1'}],"
        + "'hrcs_role':[{'id':'R1','property':'1','isintersection':'0','usescope':'1','createadmingrp':61}],"
        + "'hrcs_roleassignscope':[{'roleid':'R1','admingroup':62,'ismodifiable':'1'}],"
        + "'perm_rolepermdetail':[{'role':'R1','app':'11','entity':'hrcs_rolequery','permitem':'P1'}]";

    private RoleCase() {
    }
}
