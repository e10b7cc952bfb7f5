/*
 * Validates a user permission initialization import. initExcelData groups the parsed rows by sheet
 * into the record. initParams then checks the user-role sheet first and every other sheet
 * afterwards. Each failing row is dropped from the record after its message is logged on that
 * sheet's ImportLogger. The user-role pass fills a set of "user#role" pairs that rows on the
 * custom sheets must match, so the order of these steps matters. Progress reporting is handed to a
 * PermRoleInitImportService built from the same logger and count maps.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.perminit.PermInitRecord;

/**
 * 用户权限初始化的校验：错误按页签记在对应日志的行上，通过的行留在初始化记录中
 */
public class PermInitImportValidateService {
    /**
     * Sheet key of the user-role sheet, used both to pick its rows and its logger.
     */
    private static final String USER_ROLE = "importUserR";
    /**
     * Allowed field-permission texts, also read by PermRoleInitValidateService for role imports.
     */
    static final Set<String> FIELD_PERMS = new HashSet<>(Arrays.asList("不可查看", "不可编辑"));

    /**
     * Loggers by sheet key. Every sheet that still has rows needs an entry here, since failures
     * are logged through get without a null check.
     */
    private final Map<String, ImportLogger> importLoggerMap;
    private final PermRoleInitImportService progress;

    public PermInitImportValidateService(Map<String, ImportLogger> importLoggerMap, Map<String, Integer> countMap, IFormView view) {
        this.importLoggerMap = importLoggerMap;
        this.progress = new PermRoleInitImportService(importLoggerMap, countMap, view);
    }

    /**
     * 按页签分组；解析失败的行（只有errCode）已记在文件日志中，不再处理
     */
    public void initExcelData(PermInitRecord record, List<ImportBillData> rowDataList) {
        for (ImportBillData rowData : rowDataList) {
            JSONObject data = rowData.getData();
            // Rows without a sheet key failed parsing and carry only an error, so they are not
            // grouped.
            if (data.containsKey("sheet")) {
                // The copy adds "row", the Excel start index, so later messages point at the right
                // spreadsheet row.
                JSONObject row = new JSONObject(data);
                row.put("row", rowData.getStartIndex());
                record.getRows(data.getString("sheet")).add(row);
            }
        }
    }

    public void initParams(PermInitRecord record, List<ImportBillData> rowDataList, Long recordId) {
        record.setRecordId(recordId);
        // Filled as a side effect of the user-role removeIf predicate and read by the custom-sheet
        // checks.
        Set<String> userRoles = new HashSet<>(16);
        record.getRows(USER_ROLE).removeIf(row -> !validUserRole(row, userRoles));
        // All sheets other than the user-role one are checked after it, against the pairs it
        // produced.
        for (Map.Entry<String, List<JSONObject>> sheet : record.getSheetRows().entrySet()) {
            if (!USER_ROLE.equals(sheet.getKey())) {
                sheet.getValue().removeIf(row -> !validCustomRow(sheet.getKey(), row, userRoles));
            }
        }
    }

    /**
     * 用户角色：用户工号、角色编码必填且存在，角色须启用，日期格式为yyyy/M/d且生效日期不晚于失效日期
     */
    private boolean validUserRole(JSONObject row, Set<String> userRoles) {
        JSONArray cells = row.getJSONArray("cells");
        // User-role columns read here are 0 for the user number, 2 for the role number, and 4 and
        // 5 for start and end date.
        String userNumber = cells.getString(0);
        String roleNumber = cells.getString(2);
        String msg = null;
        // Checks run in order and only the first failing check's message is logged for a row.
        if (HRStringUtils.isEmpty(userNumber) || HRStringUtils.isEmpty(roleNumber)) {
            msg = ResManager.loadKDString("用户工号和角色编码不能为空。", "PermInitImportValidateService_0", "hrmp-hrcs-business");
        } else if (!exists("bos_user", "number", userNumber)) {
            msg = String.format(ResManager.loadKDString("用户工号“%s”不存在。", "PermInitImportValidateService_1", "hrmp-hrcs-business"), userNumber);
        } else if (!new HRBaseServiceHelper("perm_role").isExists(new QFilter[]{new QFilter("number", "=", roleNumber),
                new QFilter("enable", "=", "1")})) {
            msg = String.format(ResManager.loadKDString("角色编码“%s”不存在或已禁用。", "PermInitImportValidateService_2", "hrmp-hrcs-business"), roleNumber);
        } else {
            try {
                Date start = parseDate(cells.getString(4));
                Date end = parseDate(cells.getString(5));
                // Equal dates pass. If either date is empty, no order check is done.
                if (start != null && end != null && start.after(end)) {
                    msg = ResManager.loadKDString("生效日期不能晚于失效日期。", "PermInitImportValidateService_3", "hrmp-hrcs-business");
                }
                // Parsed dates are kept on the row for PermInitRecordSaveService, which reads
                // "start" and "end".
                row.put("start", start);
                row.put("end", end);
            } catch (ParseException e) {
                msg = ResManager.loadKDString("日期格式应为yyyy/M/d。", "PermInitImportValidateService_4", "hrmp-hrcs-business");
            }
        }
        if (msg != null) {
            importLoggerMap.get(USER_ROLE).log(row.getIntValue("row"), msg);
            return false;
        }
        // The pair key joins user and role number, e.g. user E001 with role R01 gives "E001#R01".
        userRoles.add(userNumber + "#" + roleNumber);
        return true;
    }

    /**
     * 自定义页签：各列必填，用户须在用户角色页签分配了该角色，业务对象须存在，字段权限为不可查看或不可编辑
     */
    private boolean validCustomRow(String sheetKey, JSONObject row, Set<String> userRoles) {
        JSONArray cells = row.getJSONArray("cells");
        String msg = null;
        // Every cell must be non-empty, including columns only some sheets use.
        if (cells.stream().anyMatch(it -> HRStringUtils.isEmpty((String) it))) {
            msg = ResManager.loadKDString("所有列都不能为空。", "PermInitImportValidateService_5", "hrmp-hrcs-business");
        } else if (!userRoles.contains(cells.getString(0) + "#" + cells.getString(1))) {
            msg = ResManager.loadKDString("用户未在“用户角色”页签中分配该角色。", "PermInitImportValidateService_6", "hrmp-hrcs-business");
        } else if (!exists("bos_entityobject", "number", cells.getString(2))) {
            msg = String.format(ResManager.loadKDString("业务对象“%s”不存在。", "PermInitImportValidateService_7", "hrmp-hrcs-business"), cells.getString(2));
        } else if ("importUserFp".equals(sheetKey) && !FIELD_PERMS.contains(cells.getString(4))) {
            msg = ResManager.loadKDString("权限只能为“不可查看”或“不可编辑”。", "PermInitImportValidateService_8", "hrmp-hrcs-business");
        }
        if (msg != null) {
            importLoggerMap.get(sheetKey).log(row.getIntValue("row"), msg);
            return false;
        }
        return true;
    }

    private static boolean exists(String entity, String field, String value) {
        return new HRBaseServiceHelper(entity).isExists(new QFilter(field, "=", value));
    }

    private static Date parseDate(String text) throws ParseException {
        if (HRStringUtils.isEmpty(text)) {
            return null;
        }
        // The pattern accepts one or two digit months and days. Non-lenient parsing makes an
        // impossible day, such as the 30th of February, raise ParseException instead of rolling
        // into March.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/M/d");
        format.setLenient(false);
        return format.parse(text);
    }

    /**
     * 各页签的导入行数和失败行数，以及错误文件地址，写入页面缓存Cached_Import_Logger
     */
    public void feedbackProgress(boolean complete, String errUrl, String allErrUrl) {
        // Delegates to the three-argument overload, which also writes the error-row file address.
        progress.feedbackProgress(complete, errUrl, allErrUrl);
    }
}
