/*
 * Adds a list toolbar action that turns the selected dynamic-form dimension records into a SQL
 * script and hands it to the user as a downloaded file. itemClick loads each selected record,
 * generateSql writes DELETE-then-INSERT statements for the header table, its zh_CN language row,
 * the field entry rows and their language rows, and exportSql stores the UTF-8 bytes in the temp
 * file cache and opens the resulting URL.
 */
package kd.hr.hrcs.formplugin.web.perm.dimension;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.hr.util.query.DateTimeUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @Description 动态表单维度的列表界面
 */
public class DynamicFormCtrlListPlugin extends HRDataBaseList {


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        if ("baritem_generatesql".equals(itemKey)) {
            BillList billList = (BillList) getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With nothing selected the click does nothing, and no file or notification is
            // produced.
            if (selectedRows.isEmpty()) {
                return;
            }
            Object[] pkIds = selectedRows.getPrimaryKeyValues();
            // Records are fetched by primary key, so the script follows the map's iteration order
            // rather than the order of the selection.
            Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(pkIds, "hrcs_dynaformctrl");

            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Object, DynamicObject> entry : objs.entrySet()) {
                DynamicObject obj = entry.getValue();
                String itemSql = generateSql(obj);
                if (StringUtils.isNotEmpty(itemSql)) {
                    sb.append(itemSql);
                }
            }

            exportSql(sb.toString().getBytes(StandardCharsets.UTF_8));

        }


    }


    private void exportSql(byte[] sql) {
        // The file name is fixed, so every export downloads under the same name.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("kd_X.X.X_hrcs_dynaformctrl.sql", sql,
                5000);
        getView().openUrl(url);
        getView().showSuccessNotification(
                ResManager.loadKDString("导出成功!", "DynamicFormCtrlListPlugin_1", "hrmp-hrcs-formplugin", new Object[0]),
                Integer.valueOf(5000));
    }

    /**
     * 转义 SQL 字符串字面量中的单引号。
     */
    private static String escapeSql(String value) {
        // Doubles each single quote so the value can sit inside a quoted literal: it's becomes
        // it''s. A null input is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    private String generateSql(DynamicObject obj) {
        Object pkValue = obj.getPkValue();
        String entity = obj.getString("entitytype.id");
        String app = obj.getString("app.id");
        // A record without an entity type or app produces a single space instead of statements.
        if (HRStringUtils.isEmpty(entity) || HRStringUtils.isEmpty(app)) {
            return " ";
        }
        String description = obj.getString("description");
        if (HRStringUtils.isEmpty(description)) {
            // A blank description is written as one space, so the quoted literal is never empty.
            description = " ";
        }
        Date date = obj.getDate("createtime");
        // The creation time is written as both FCREATETIME and FMODIFYTIME, and both FCREATORID
        // and FMODIFIERID are fixed to 1.
        String createTime = DateTimeUtils.format(date, "yyyy-MM-dd HH:mm:ss");

        StringBuilder sql = new StringBuilder();
        // Each INSERT is preceded by a DELETE on the same key, so running the script twice leaves
        // one copy of the header row.
        sql.append("DELETE FROM T_HRCS_DYNAFORMCTRL WHERE FID = ").append(pkValue).append(";\r\n");
        sql.append(
                "INSERT INTO T_HRCS_DYNAFORMCTRL (FID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME, FDESCRIPTION, FAPPID, FENTITYTYPEID) VALUES (");
        sql.append(pkValue).append(", ");
        sql.append("1, ");
        sql.append("{ts'").append(createTime).append("'}, ");
        sql.append("1, ");
        sql.append("{ts'").append(createTime).append("'}, ").append("'");
        sql.append(escapeSql(description)).append("', '");
        sql.append(app).append("', '");
        sql.append(entity).append("'");
        sql.append(");\r\n");

        // Multi-language data
        String mainLangPkId = DBServiceHelper.genStringId();
        sql.append("DELETE FROM T_HRCS_DYNAFORMCTRL_L WHERE FPKID = '").append(mainLangPkId).append("';\r\n");
        sql.append("INSERT INTO T_HRCS_DYNAFORMCTRL_L (FID, FPKID, FLOCALEID, FDESCRIPTION) VALUES (");
        sql.append(pkValue).append(", '");
        sql.append(mainLangPkId).append("', '");
        sql.append("zh_CN', '");
        sql.append(escapeSql(description)).append("');");
        sql.append("\r\n\r\n");

        DynamicObjectCollection collection = obj.getDynamicObjectCollection("entryentity");
        if (collection.size() <= 0) {
            return sql.toString();
        }
        StringBuilder fieldSb = new StringBuilder();
        // One id is fetched per entry row in a single call. fieldIds[index] belongs to row index.
        String[] fieldIds = DBServiceHelper.genStringIds("t_hrcs_dynaformfield_l", collection.size());
        for (int index = 0; index < collection.size(); index++) {
            DynamicObject row = collection.get(index);
            Object entryId = row.get("id");
            sql.append("DELETE FROM T_HRCS_DYNAFORMFIELD WHERE FENTRYID = ").append(entryId).append(";\r\n");
            sql.append(
                    "INSERT INTO T_HRCS_DYNAFORMFIELD (FID, FENTRYID, FSEQ, FPROPKEY, FBDTYPE, FISSYSPRESET, FPROPNAME) VALUES (");
            sql.append(pkValue).append(", ");
            sql.append(entryId).append(", ");
            sql.append(row.getString("seq")).append(", '");
            sql.append(row.getString("propkey")).append("', '");
            // A row without a basedata type is written with a single space as its FBDTYPE.
            sql.append(HRStringUtils.isNotEmpty(row.getString("bdtype.id")) ? row.getString("bdtype.id") : " ")
                    .append("', '");
            // Every exported field row is written with FISSYSPRESET = '1', whatever the row holds.
            sql.append('1').append("', '");
            String propName = row.getString("propname");
            sql.append(escapeSql(propName)).append("');\n");

            String langPkId = fieldIds[index];
            // Language statements are buffered in fieldSb and appended only after all field rows,
            // so every T_HRCS_DYNAFORMFIELD insert comes before the _L inserts.
            fieldSb.append("DELETE FROM T_HRCS_DYNAFORMFIELD_L WHERE FPKID = '").append(langPkId).append("';\r\n");
            fieldSb.append("INSERT INTO T_HRCS_DYNAFORMFIELD_L (FPKID, FENTRYID, FLOCALEID, FPROPNAME) VALUES ('");
            fieldSb.append(langPkId).append("', ");
            fieldSb.append(entryId).append(", '");
            fieldSb.append("zh_CN', '");
            fieldSb.append(escapeSql(propName)).append("');\n");
        }
        sql.append("\r\n\r\n");
        fieldSb.append("\r\n\r\n");
        sql.append(fieldSb);

        return sql.toString();
    }
}
