/*
 * Scheduled task that exports the user permission initialization template. It builds the writer
 * from the roles the current user may view and saves it under a localized title with no date. The
 * download URL is reported as custom task data under "exportUrl". An IOException while writing
 * becomes a KDBizException with its message.
 */
package kd.hr.hrcs.formplugin.web.perm.init.task;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermSheetHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.TemplateExcelWriter;

import org.apache.commons.lang3.tuple.Triple;

public class PermTemplateExportTask extends AbstractPermTask {

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map,
                          Consumer<Triple<String, Long, Long>> feedbackProgress) throws KDException {
        try {
            downloadTemplate(feedbackProgress);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private void downloadTemplate(Consumer<Triple<String, Long, Long>> feedbackProgress) throws IOException {
        // The one-argument variant runs its own role query for the logged-in user and reports
        // progress at 5, 20 and 90 along the way.
        TemplateExcelWriter writer = PermSheetHelper.getTemplateExcelWriter(feedbackProgress);
        String excelUrl = writer.writeFile(ResManager.loadKDString("用户权限初始化模板", "PermInitTemplatePlugin_1", "hrmp-hrcs-formplugin"));
        HashMap<String, Object> result = Maps.newHashMapWithExpectedSize(3);
        result.put("exportUrl", excelUrl);
        this.feedbackCustomdata(result);
    }

}
