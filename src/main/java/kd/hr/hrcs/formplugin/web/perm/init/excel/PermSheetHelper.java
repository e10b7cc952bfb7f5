/*
 * Builds the Excel writers behind the permission-initialization exports: a user-role template, its
 * demo, a role template and its demo. The user-role path first looks up the roles the current user
 * may view. It keeps the enabled ones, sorted by number, and hands that list to
 * PermHelper.getRole. Whatever comes back is given to a TemplateExcelWriter, which adds four
 * sheets in a fixed order. Progress goes to a consumer of (stage label, total, completed) triples
 * whose total is always 100, so the completed value reads as a percentage. The role writers take
 * an optional RoleExcel, and the demo writers are filled without queried role data.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.HRRolePermHelper;

import org.apache.commons.lang3.tuple.Triple;

public class PermSheetHelper {
    private static final Log LOGGER = LogFactory.getLog(PermSheetHelper.class);
    private static final int COL_WIDTH_NUM = 192;

    /**
     * 获取模板excel的内容
     */
    public static TemplateExcelWriter getTemplateExcelWriter(Consumer<Triple<String, Long, Long>> feedbackProgress) {
        // Reports the parsing stage at 5 of 100 before any query runs, so the task shows movement
        // before the role lookup starts.
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin", new Object[0]), 100L, 5L));
        // Dimension values are requested here (true) while loading roles, but the writer below is
        // built with false.
        List<MemberRoleSheet> memberRoleSheetList = getUserRole(feedbackProgress, true);
        LOGGER.info("Complete getUserRole.");
        return getTemplateExcelWriter(feedbackProgress, memberRoleSheetList, false);
    }

    /**
     * Adds the sheets in the order user roles, custom-role data rules, custom-role base-data scope
     * and custom-role field permissions. Only the member-role sheet receives queryDimValue, and
     * every sheet reads the same list. Progress jumps to 90 of 100 before writing starts.
     */
    public static TemplateExcelWriter getTemplateExcelWriter(Consumer<Triple<String, Long, Long>> feedbackProgress, List<MemberRoleSheet> memberRoleSheetList, boolean queryDimValue) {
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("下载中", "PermSheetHelper_63", "hrmp-hrcs-formplugin", new Object[0]), 100L, 90L));
        TemplateExcelWriter writer = new TemplateExcelWriter();
        writer.addMemberRoleSheet(ResManager.loadKDString("用户角色", "PermSheetHelper_1", "hrmp-hrcs-formplugin", new Object[0]), memberRoleSheetList, feedbackProgress, queryDimValue);
        writer.addCustomRoleDataRuleSheet(ResManager.loadKDString("用户自定义角色数据规则", "PermSheetHelper_2", "hrmp-hrcs-formplugin", new Object[0]), memberRoleSheetList, feedbackProgress);
        writer.addCustomRoleBaseDataDataScopePropertySheet(ResManager.loadKDString("用户自定义角色基础资料数据范围", "PermSheetHelper_3", "hrmp-hrcs-formplugin", new Object[0]), memberRoleSheetList, feedbackProgress);
        writer.addCustomRolePropertyPermSheet(ResManager.loadKDString("用户自定义角色字段权限", "PermSheetHelper_4", "hrmp-hrcs-formplugin", new Object[0]), memberRoleSheetList, feedbackProgress);
        return writer;
    }

    /**
     * 生成Demo示范模板的内容
     */
    public static DemoExcelWriter getDemoExcelWriter() {
        // Uses the same four sheet titles and resource keys as the template writer, but supplies
        // no role list, progress consumer or dimension flag.
        DemoExcelWriter writer = new DemoExcelWriter();
        writer.addMemberRoleSheet(ResManager.loadKDString("用户角色", "PermSheetHelper_1", "hrmp-hrcs-formplugin", new Object[0]));
        writer.addCustomRoleDataRuleSheet(ResManager.loadKDString("用户自定义角色数据规则", "PermSheetHelper_2", "hrmp-hrcs-formplugin", new Object[0]));
        writer.addCustomRoleBaseDataDataScopePropertySheet(ResManager.loadKDString("用户自定义角色基础资料数据范围", "PermSheetHelper_3", "hrmp-hrcs-formplugin", new Object[0]));
        writer.addCustomRolePropertyPermSheet(ResManager.loadKDString("用户自定义角色字段权限", "PermSheetHelper_4", "hrmp-hrcs-formplugin", new Object[0]));
        return writer;
    }

    /**
     * 角色模板内容
     */
    public static RoleTemplateExcelWriter getRoleTemplateExcelWriter(Consumer<Triple<String, Long, Long>> feedbackProgress) {
        // Passes null for the RoleExcel, so each role sheet is added without exported role data.
        return getRoleTemplateExcelWriter(feedbackProgress, null);
    }

    /**
     * Adds five sheets in a fixed order: basic info, function permissions, dimensions, data range
     * and field permissions. Each one receives the same RoleExcel, which may be null. Progress is
     * set to 90 of 100 before the sheets are built.
     */
    public static RoleTemplateExcelWriter getRoleTemplateExcelWriter(Consumer<Triple<String, Long, Long>> feedbackProgress, RoleExcel roleExcel) {
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("下载中", "PermSheetHelper_63", "hrmp-hrcs-formplugin", new Object[0]), 100L, 90L));
        RoleTemplateExcelWriter writer = new RoleTemplateExcelWriter();
        writer.addRoleSheet(ResManager.loadKDString("角色基本信息", "PermSheetHelper_89", "hrmp-hrcs-formplugin", new Object[0]), roleExcel);
        writer.addFunctionItemSheet(ResManager.loadKDString("角色功能权限", "PermSheetHelper_92", "hrmp-hrcs-formplugin", new Object[0]), roleExcel);
        writer.addDimSheet(ResManager.loadKDString("角色维度", "PermSheetHelper_93", "hrmp-hrcs-formplugin", new Object[0]), roleExcel);
        writer.addDataRangeSheet(ResManager.loadKDString("角色数据范围", "PermSheetHelper_94", "hrmp-hrcs-formplugin", new Object[0]), roleExcel);
        writer.addFieldPermSheet(ResManager.loadKDString("角色字段权限", "PermSheetHelper_95", "hrmp-hrcs-formplugin", new Object[0]), roleExcel);
        return writer;
    }

    /**
     * 角色模板demo内容
     */
    public static RoleTemplateDemoExcelWriter getRoleDemoExcelWriter() {
        HRBaseServiceHelper hrFunHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
        // Only system-preset functions (issyspreset = "1") are loaded, keyed by number with the
        // name as value. Collectors.toMap throws IllegalStateException if two such records share a
        // number.
        Map<String, String> allFunMap = Arrays.stream(hrFunHelper.query("number,name", new QFilter[]{new QFilter("issyspreset", "=", "1")}))
                .collect(Collectors.toMap(it -> it.getString("number"), it -> it.getString("name")));
        RoleTemplateDemoExcelWriter writer = new RoleTemplateDemoExcelWriter(allFunMap);
        writer.addRoleSheet(ResManager.loadKDString("角色基本信息", "PermSheetHelper_91", "hrmp-hrcs-formplugin", new Object[0]));
        writer.addFunctionItemSheet(ResManager.loadKDString("角色功能权限", "PermSheetHelper_92", "hrmp-hrcs-formplugin", new Object[0]));
        writer.addDimSheet(ResManager.loadKDString("角色维度", "PermSheetHelper_93", "hrmp-hrcs-formplugin", new Object[0]));
        writer.addDataRangeSheet(ResManager.loadKDString("角色数据范围", "PermSheetHelper_94", "hrmp-hrcs-formplugin", new Object[0]));
        writer.addFieldPermSheet(ResManager.loadKDString("角色字段权限", "PermSheetHelper_95", "hrmp-hrcs-formplugin", new Object[0]));
        return writer;
    }

    /**
     * 获取当前登录用户可查看的已启用角色
     *
     * @return List<MemberRoleSheet>
     */
    private static List<MemberRoleSheet> getUserRole(Consumer<Triple<String, Long, Long>> feedbackProgress, boolean queryDimValue) {
        long currUserId = RequestContext.get().getCurrUserId();
        // Restricts the hrcs_role query to the role ids that HRRolePermHelper reports as viewable
        // by the logged-in user.
        QFilter filter = new QFilter("id", "in", HRRolePermHelper.queryViewableRoles(currUserId));
        List<MemberRoleSheet> memberRoleSheetList = new ArrayList<>(10);
        // 查询该用户有权限的角色
        HRBaseServiceHelper hrHelper = new HRBaseServiceHelper("hrcs_role");
        DataSet hrRole = hrHelper.queryDataSet(PermSheetHelper.class.getName() + ".getTemplateExcelWriter.hrcs_role", "id,property", new QFilter[]{filter});
        HRBaseServiceHelper sysHelper = new HRBaseServiceHelper("perm_role");
        // perm_role is read without a filter. The join below then limits it to the ids already
        // selected from hrcs_role.
        DataSet sysRole = sysHelper.queryDataSet(PermSheetHelper.class.getName() + ".getTemplateExcelWriter.perm_role", "id,name,number,enable");
        // In the left join, a hrcs_role row with no matching perm_role id gets a null enable and
        // is dropped by the enable = '1' filter. Rows that survive are sorted by role number, so
        // the sheet lists roles in number order.
        DataSet result = hrRole.leftJoin(sysRole)
                .on("id", "id")
                .select(new String[]{"id", "number", "name", "property", "enable"})
                .finish()
                .where("enable = '1'")
                .orderBy(new String[]{"number"});
        // The finally block closes the joined result first and then both source datasets, even if
        // reading a row fails.
        try {
            while (result.hasNext()) {
                Row row = result.next();
                MemberRoleSheet memberRoleSheet = new MemberRoleSheet();
                // The id is read as a string, so MemberRoleSheet carries role ids as text.
                memberRoleSheet.setRoleId(row.getString("id"));
                memberRoleSheet.setRoleNumber(row.getString("number"));
                memberRoleSheet.setRoleName(row.getString("name"));
                memberRoleSheet.setRoleProperty(row.getString("property"));
                memberRoleSheetList.add(memberRoleSheet);
            }
        } finally {
            result.close();
            sysRole.close();
            hrRole.close();
        }
        // Moves progress to 20 of 100 once the role rows are loaded, before PermHelper.getRole
        // does its further work.
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin", new Object[0]), 100L, 20L));
        return PermHelper.getRole(feedbackProgress, memberRoleSheetList, queryDimValue);
    }
}
