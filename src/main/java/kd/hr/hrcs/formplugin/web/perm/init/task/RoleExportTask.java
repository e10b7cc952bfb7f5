/*
 * Scheduled task that exports role permission data. It takes the role ids from the "roleIds"
 * parameter, or every perm_role id when that parameter is missing or empty. PermRoleSheetHelper
 * loads a RoleExcel for those ids, and the role template writer fills its five sheets from it. The
 * workbook is saved under a dated "role permission" name, and its URL is reported as custom task
 * data under "exportUrl".
 */
package kd.hr.hrcs.formplugin.web.perm.init.task;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermRoleSheetHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermSheetHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.RoleExcel;
import kd.hr.hrcs.formplugin.web.perm.init.excel.RoleTemplateExcelWriter;

import org.apache.commons.lang3.tuple.Triple;

public class RoleExportTask extends AbstractPermTask {

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map,
                          Consumer<Triple<String, Long, Long>> feedbackProgress) throws KDException {
        try {
            JSONArray jsonArray = (JSONArray) map.get("roleIds");
            String[] roleIds;
            // A null or empty id list exports all roles instead of failing.
            if (null == jsonArray || jsonArray.isEmpty()) {
                roleIds = getRoleIds();
            } else {
                // Each element is converted with toString, so a numeric id such as 123 becomes
                // "123".
                roleIds = jsonArray.stream().map(Object::toString).toArray(String[]::new);
            }
            downloadTemplate(feedbackProgress, roleIds);
        } catch (Exception exception) {
            // Any exception, including runtime ones, is wrapped in a KDBizException with error
            // code "hrmp-hrcs-formplugin.export-role" and the original cause and message.
            throw new KDBizException(exception, new ErrorCode("hrmp-hrcs-formplugin.export-role", exception.getMessage()), exception.getMessage());
        }
    }

    private void downloadTemplate(Consumer<Triple<String, Long, Long>> feedbackProgress,
                                  String[] roleIds) throws IOException {
        RoleExcel roleExcel = PermRoleSheetHelper.getRole(feedbackProgress, roleIds);
        RoleTemplateExcelWriter writer = PermSheetHelper.getRoleTemplateExcelWriter(feedbackProgress, roleExcel);
        String prefix = ResManager.loadKDString("角色权限", "PermSheetHelper_96", "hrmp-hrcs-formplugin");
        // The name is the localized prefix, an underscore and today's date in yyyyMMdd form.
        String excelUrl = writer.writeFile(prefix + "_" + HRDateTimeUtils.format(new Date(), DATE_PATTERN));
        HashMap<String, Object> result = Maps.newHashMapWithExpectedSize(3);
        result.put("exportUrl", excelUrl);
        this.feedbackCustomdata(result);
    }

    /**
     * The empty filter array applies no condition, so every perm_role id is returned as a string.
     */
    private String[] getRoleIds() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
        return serviceHelper.queryOriginalCollection("id", new QFilter[0])
                .stream()
                .map(it -> it.getString("id"))
                .toArray(String[]::new);
    }
}
