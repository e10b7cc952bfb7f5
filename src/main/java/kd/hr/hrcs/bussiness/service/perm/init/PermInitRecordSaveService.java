/*
 * Writes validated user permission rows into an hrcs_perminitrecord, loaded by id or created with
 * that id. Each of the four entry collections is cleared and rebuilt from its sheet's rows, so a
 * save replaces earlier entries rather than merging. When every sheet is empty, nothing is written
 * at all.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.perminit.PermInitRecord;

/**
 * 保存用户权限初始化记录：校验通过的行替换记录中的用户分录
 */
public class PermInitRecordSaveService {

    public static void saveImportData(PermInitRecord record) {
        // With no rows on any sheet, the stored record keeps its earlier entries.
        if (record.getSheetRows().values().stream().allMatch(List::isEmpty)) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject initRecord = queryOrNewRecord(helper, record.getRecordId());
        DynamicObjectCollection roleEntry = initRecord.getDynamicObjectCollection("userroleentry");
        roleEntry.clear();
        // User-role entries take user and role from cells 0 and 2. They take the dates parsed
        // during validation, and the "dims" object as JSON text or an empty string.
        for (JSONObject row : record.getRows("importUserR")) {
            JSONArray cells = row.getJSONArray("cells");
            DynamicObject entry = roleEntry.addNew();
            entry.set("ur_usernumber", cells.getString(0));
            entry.set("ur_rolenumber", cells.getString(2));
            entry.set("ur_startdate", row.getDate("start"));
            entry.set("ur_enddate", row.getDate("end"));
            entry.set("ur_dimvalue", row.containsKey("dims") ? row.getJSONObject("dims").toJSONString() : "");
        }
        // The other sheets map cells by position: cell i goes to prefix plus fields[i], e.g. cell
        // 3 of importUserDr goes to udr_permitem.
        addEntries(initRecord, "userdrentry", "udr_", new String[]{"usernumber", "rolenumber", "entity", "permitem", "rule"},
                record.getRows("importUserDr"));
        addEntries(initRecord, "userbdentry", "ubd_", new String[]{"usernumber", "rolenumber", "entity", "prop", "range"},
                record.getRows("importUserBD"));
        addEntries(initRecord, "userfpentry", "ufp_", new String[]{"usernumber", "rolenumber", "entity", "field", "perm"},
                record.getRows("importUserFp"));
        helper.saveOne(initRecord);
    }

    /**
     * 初始化记录；还没有时新建一条（尚未保存）
     */
    public static DynamicObject queryOrNewRecord(HRBaseServiceHelper helper, Long recordId) {
        DynamicObject initRecord = helper.queryOne(recordId);
        if (initRecord == null) {
            initRecord = helper.generateEmptyDynamicObject();
            // The new record takes the caller's id, so imports with the same record id keep
            // writing the same record.
            initRecord.set("id", recordId);
        }
        return initRecord;
    }

    private static void addEntries(DynamicObject initRecord, String entryName, String prefix, String[] fields, List<JSONObject> rows) {
        DynamicObjectCollection entries = initRecord.getDynamicObjectCollection(entryName);
        entries.clear();
        for (JSONObject row : rows) {
            JSONArray cells = row.getJSONArray("cells");
            DynamicObject entry = entries.addNew();
            // Only as many cells as there are field names are copied; any extra cells are ignored.
            for (int i = 0; i < fields.length; i++) {
                entry.set(prefix + fields[i], cells.getString(i));
            }
        }
    }
}
