/*
 * Writes the report of one initialization record as a five-sheet workbook and sends it to the view
 * for download. For each sheet it takes one entry collection of the record, reads the listed
 * fields of each entry as text, and adds the error column after the template headers.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 角色权限初始化记录的报告：记录中的角色分录及其错误信息，isAll为false时只含出错的行
 */
public class RoleRecordExcelWriter extends RoleTemplateExcelWriter {
    /**
     * Per sheet: the entry collection name comes first, then the fields read in column order; the
     * last field is the error message, which the filter checks.
     */
    private static final String[][] ENTRIES = {
            {"rolebaseentry", "rbase_number", "rbase_name", "rbase_property", "rbase_usescope", "rbase_isintersection", "rbase_errormsg"},
            {"rolefuncentry", "rfunc_rolenumber", "rfunc_app.bizcloud.name", "rfunc_app.name", "rfunc_entitytype.name",
                    "rfunc_permitem.name", "rfunc_errormsg"},
            {"roledimentry", "rdim_rolenumber", "rdim_functype", "rdim_dimension.number", "rdim_dimension.name", "rdim_errormsg"},
            {"roledrentry", "rdr_rolenumber", "rdr_entitytype", "rdr_permitem", "rdr_rule", "rdr_errormsg"},
            {"rolefpentry", "rfp_rolenumber", "rfp_entitytype", "rfp_field", "rfp_perm", "rfp_errormsg"}};
    /**
     * The function sheet uses its own header with a leading role number column, since record
     * entries hold one role per row instead of role columns.
     */
    private static final String[][] HEADS = {ROLE_HEADS, {"角色编码", "云", "应用", "业务对象", "权限项"}, DIM_HEADS,
            DATA_RANGE_HEADS, ROLE_FIELD_HEADS};
    private static final String[] SHEETS = {"角色基本信息", "角色功能权限", "角色维度", "角色数据范围", "角色字段权限"};

    public static void downloadRecordExcel(Long recordId, String recordNumber, boolean isAll, String type, IFormView view) {
        DynamicObject initRecord = new HRBaseServiceHelper("hrcs_perminitrecord").queryOne(recordId);
        if (initRecord == null) {
            throw new KDBizException(ResManager.loadKDString("初始化记录不存在。", "RoleRecordExcelWriter_0", "hrmp-hrcs-formplugin"));
        }
        RoleRecordExcelWriter writer = new RoleRecordExcelWriter();
        for (int i = 0; i < ENTRIES.length; i++) {
            List<String[]> rows = new ArrayList<>(16);
            // The header is the template header plus ERROR_HEAD, so it has as many columns as each
            // row; e.g. rolebaseentry lists six fields, giving five heads plus the error head.
            String[] head = java.util.Arrays.copyOf(HEADS[i], HEADS[i].length + 1);
            head[HEADS[i].length] = ERROR_HEAD;
            rows.add(head);
            for (DynamicObject entry : initRecord.getDynamicObjectCollection(ENTRIES[i][0])) {
                String[] row = new String[ENTRIES[i].length - 1];
                for (int col = 1; col < ENTRIES[i].length; col++) {
                    row[col - 1] = entry.getString(ENTRIES[i][col]);
                }
                // With isAll false only rows whose error text is non-empty are written; the header
                // is always kept, so a record without errors gives header-only sheets.
                if (isAll || HRStringUtils.isNotEmpty(row[row.length - 1])) {
                    rows.add(row);
                }
            }
            writer.addSheet(SHEETS[i], rows);
        }
        try {
            // The file name is recordNumber, an underscore, then type.
            view.download(writer.writeFile(recordNumber + "_" + type));
        } catch (IOException e) {
            // The IOException is rethrown as a KDBizException carrying only its message.
            throw new KDBizException(e.getMessage());
        }
    }
}
