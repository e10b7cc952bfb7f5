/*
 * Gathers the data for a user-permission export. getRoleMember turns each matching user-role
 * assignment into a MemberRoleSheet, reports progress, and passes the list to getRole. getRole
 * queries each role's dimensions, data rules and field permissions and appends them to that same
 * row. The two public member entry points differ only in filtering by permission file or by role.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 用户权限导出数据：角色的维度（hrcs_roledimension）、数据规则、字段权限（hrcs_rolefield），以及角色成员
 */
public class PermHelper {

    /**
     * 补充每个角色的数据规则和字段权限；withDims为true时补充角色使用的维度（值为空）
     */
    public static List<MemberRoleSheet> getRole(Consumer<Triple<String, Long, Long>> feedbackProgress,
                                                List<MemberRoleSheet> memberRoleSheetList, boolean withDims) {
        // The helpers are created once and reused for every row, but each row still runs its own
        // three queries, so a role shared by several users is queried once per user.
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_roledimension");
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hrcs_roledatarule");
        HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("hrcs_rolefield");
        for (MemberRoleSheet sheet : memberRoleSheetList) {
            QFilter[] byRole = new QFilter[]{new QFilter("role", "=", Long.valueOf(sheet.getRoleId()))};
            // Dimension names with empty values act as placeholder columns, and putIfAbsent keeps
            // one entry per name.
            if (withDims) {
                for (DynamicObject dim : dimHelper.query(byRole)) {
                    sheet.getDimValues().putIfAbsent(dim.getString("dimension.name"), "");
                }
            }
            for (DynamicObject rule : ruleHelper.query(byRole)) {
                sheet.getDataRules().add(new String[]{rule.getString("entitytype.number"),
                        rule.getString("permitem.name"), rule.getString("rule")});
            }
            for (DynamicObject field : fieldHelper.query(byRole)) {
                sheet.getFieldPerms().add(new String[]{field.getString("entitytype"), field.getString("fieldname"), fieldPerm(field)});
            }
        }
        // Returns the same list it was given, with its rows filled in place.
        return memberRoleSheetList;
    }

    /**
     * 字段权限的显示文本：禁止查询为“不可查看”，只禁止编辑为“不可编辑”
     */
    static String fieldPerm(DynamicObject field) {
        // A ban on reading wins: with both flags true the text is 不可查看, with only isbanwrite true
        // it is 不可编辑, and with neither it is an empty string.
        if ("true".equals(field.getString("isbanread"))) {
            return "不可查看";
        }
        return "true".equals(field.getString("isbanwrite")) ? "不可编辑" : "";
    }

    public static List<MemberRoleSheet> getRoleMemberByPermFileIds(Consumer<Triple<String, Long, Long>> feedbackProgress,
                                                                   Object[] permFileIds) {
        return getRoleMember(feedbackProgress, new QFilter("permfile", "in", permFileIds));
    }

    public static List<MemberRoleSheet> getRoleMemberByRoleIds(Consumer<Triple<String, Long, Long>> feedbackProgress,
                                                               Object[] roleIds) {
        return getRoleMember(feedbackProgress, new QFilter("role", "in", roleIds));
    }

    /**
     * 每个用户与角色的分配关系一行，按角色编码、用户工号排序
     */
    private static List<MemberRoleSheet> getRoleMember(Consumer<Triple<String, Long, Long>> feedbackProgress, QFilter filter) {
        List<MemberRoleSheet> list = new ArrayList<>(16);
        HRBaseServiceHelper hrRoleHelper = new HRBaseServiceHelper("hrcs_role");
        // Ordered by role number then user number, so rows of one role are adjacent.
        for (DynamicObject relat : new HRBaseServiceHelper("hrcs_userrolerelat")
                .query("id", new QFilter[]{filter}, "role.number,permfile.user.number")) {
            MemberRoleSheet sheet = new MemberRoleSheet();
            sheet.setUserRoleRelatId(relat.getLong("id"));
            sheet.setUserNumber(relat.getString("permfile.user.number"));
            sheet.setUserName(relat.getString("permfile.user.name"));
            sheet.setRoleId(relat.getString("role.id"));
            sheet.setRoleNumber(relat.getString("role.number"));
            sheet.setRoleName(relat.getString("role.name"));
            // One extra lookup per assignment fetches the role property; a missing hrcs_role
            // record leaves the property null.
            DynamicObject hrRole = hrRoleHelper.queryOriginalOne("property", relat.get("role.id"));
            sheet.setRoleProperty(hrRole == null ? null : hrRole.getString("property"));
            sheet.setValidStart(relat.getDate("validstart"));
            sheet.setValidEnd(relat.getDate("validend"));
            list.add(sheet);
        }
        // Sends the progress triple (parsing text, 100, 20) once all assignments are read, before
        // the per-role queries.
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin"), 100L, 20L));
        return getRole(feedbackProgress, list, true);
    }
}
