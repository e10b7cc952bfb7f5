/*
 * Scheduled task that exports the users assigned to chosen roles. It reads "roleIds" from the task
 * parameters and gets member-role rows for them from PermHelper. A user-role template writer is
 * then filled from those rows with dimension values requested. The workbook is saved under a dated
 * "user permission" name, and its URL is reported as custom task data under "exportUrl".
 */
package kd.hr.hrcs.formplugin.web.perm.init.task;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.formplugin.web.perm.init.excel.MemberRoleSheet;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermSheetHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.TemplateExcelWriter;

import org.apache.commons.lang3.tuple.Triple;

public class RoleUserExportTask extends AbstractPermTask {

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map,
                          Consumer<Triple<String, Long, Long>> feedbackProgress) throws KDException {
        try {
            // Unlike RoleExportTask, there is no fallback to all roles. A missing "roleIds" entry
            // causes a NullPointerException that the IOException handler does not catch.
            JSONArray roleIds = (JSONArray) map.get("roleIds");
            downloadTemplate(feedbackProgress, roleIds.toArray());
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private void downloadTemplate(Consumer<Triple<String, Long, Long>> feedbackProgress,
                                  Object[] roleIds) throws IOException {
        List<MemberRoleSheet> memberRoleSheetList = PermHelper.getRoleMemberByRoleIds(feedbackProgress, roleIds);
        // true makes the member-role sheet query dimension values for each exported member row.
        TemplateExcelWriter writer = PermSheetHelper.getTemplateExcelWriter(feedbackProgress, memberRoleSheetList, true);
        String prefix = ResManager.loadKDString("用户权限", "PermSheetHelper_59", "hrmp-hrcs-formplugin");
        // This uses the same localized prefix and yyyyMMdd date suffix as the permission-file
        // export, so both produce files with the same name pattern.
        String excelUrl = writer.writeFile(prefix + "_" + HRDateTimeUtils.format(new Date(), DATE_PATTERN));
        HashMap<String, Object> result = Maps.newHashMapWithExpectedSize(3);
        result.put("exportUrl", excelUrl);
        this.feedbackCustomdata(result);
    }
}
