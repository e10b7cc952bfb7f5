/*
 * Scheduled task that exports the user permissions attached to chosen permission files. It reads
 * the "permFileIds" array from the task parameters. PermHelper then supplies member-role rows for
 * those files, and a user-role template writer is filled from them with dimension values
 * requested. The workbook is saved under a dated "user permission" name, and its URL is returned
 * to the caller as custom task data under "exportUrl".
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

public class PermFilesExportTask extends AbstractPermTask {

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map,
                          Consumer<Triple<String, Long, Long>> feedbackProgress) throws KDException {
        try {
            // A missing "permFileIds" entry leaves this null, and the resulting
            // NullPointerException is not caught by the IOException handler below.
            JSONArray permFileIds = (JSONArray) map.get("permFileIds");
            downloadTemplate(feedbackProgress, permFileIds.toArray());
        } catch (IOException e) {
            // Only IOException from writing the file is converted here, into a KDBizException that
            // keeps just the message.
            throw new KDBizException(e.getMessage());
        }
    }

    private void downloadTemplate(Consumer<Triple<String, Long, Long>> feedbackProgress,
                                  Object[] permFileIds) throws IOException {
        List<MemberRoleSheet> memberRoleSheetList = PermHelper.getRoleMemberByPermFileIds(feedbackProgress, permFileIds);
        // true asks the member-role sheet to query dimension values for the rows taken from the
        // files.
        TemplateExcelWriter writer = PermSheetHelper.getTemplateExcelWriter(feedbackProgress, memberRoleSheetList, true);
        String prefix = ResManager.loadKDString("用户权限", "PermSheetHelper_59", "hrmp-hrcs-formplugin");
        // The file name is the localized prefix, an underscore and today's date as yyyyMMdd.
        String excelUrl = writer.writeFile(prefix + "_" + HRDateTimeUtils.format(new Date(), DATE_PATTERN));
        // Only exportUrl is stored, which the caller reads to download the workbook.
        HashMap<String, Object> result = Maps.newHashMapWithExpectedSize(3);
        result.put("exportUrl", excelUrl);
        this.feedbackCustomdata(result);
    }
}
