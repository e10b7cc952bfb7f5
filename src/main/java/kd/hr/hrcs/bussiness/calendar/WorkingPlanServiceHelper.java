/*
 * Moves a working-calendar plan's data between the platform plan object, its separate
 * statistics-scope object and a form's data, and builds the inputs for a modal preview. The copy
 * helpers walk fixed arrays of field names, and a boolean argument or the argument order picks the
 * direction. The preview path has three steps: processWorkType, processHoliday and
 * processOtherDays each turn plan data into plain string maps, and getShowForm packs those maps
 * into custom parameters of the preview form. Entry copies clear the target rows first, so copying
 * twice replaces the rows rather than appending to them.
 */
package kd.hr.hrcs.bussiness.calendar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 公共日历（工作日历方案）服务：平台工作日历方案与统计范围的读写、界面与对象间的复制、预览数据
 */
public class WorkingPlanServiceHelper {

    /**
     * 平台工作日历方案
     */
    public static final String ENTITY_WORKING_PLAN = "bd_workingplan";

    /**
     * 工作日历方案的统计范围
     */
    public static final String ENTITY_SCOPE = "hrcs_workingplanscope";

    /**
     * Header fields that copyBasicInfoForWorkingPlan copies one to one, so each name must exist on
     * both the platform plan and the form data.
     */
    private static final String[] BASIC_FIELDS = {"number", "name", "countryid", "startdate", "enddate", "workingtime"};

    /**
     * Scope fields copied in either direction by copyScopeValueForWorkingPlan, so the scope entity
     * and the form must both define every name here.
     */
    private static final String[] SCOPE_FIELDS = {"locationall", "workplace", "orgteamall", "orgteam", "controlscopeall",
        "controlscope", "legalorgall", "legalpersionorg"};

    /**
     * Columns copied for each row of entryentity1; a column left out here is dropped from the
     * target rows, because copyEntry rebuilds the rows.
     */
    private static final String[] OTHER_DAY_FIELDS = {"startdate1", "enddate1", "datetype1", "hours1", "summary1"};

    /**
     * Only the holiday1 reference of each entryentity2 row is copied.
     */
    private static final String[] HOLIDAY_FIELDS = {"holiday1"};

    private WorkingPlanServiceHelper() {
    }

    /**
     * Finds the scope record whose wpid equals the plan id, which links one scope to one platform
     * plan.
     */
    public static DynamicObject loadScopeByWpId(long wpId) {
        return new HRBaseServiceHelper(ENTITY_SCOPE).queryOne(new QFilter("wpid", "=", wpId));
    }

    /**
     * 复制统计范围
     *
     * @param toScope true 从界面到统计范围对象，false 从统计范围对象到界面
     */
    public static void copyScopeValueForWorkingPlan(DynamicObject scope, DynamicObject form, boolean toScope) {
        // A null scope makes the call a no-op, so the result of loadScopeByWpId can be passed
        // straight in; form must not be null.
        if (scope == null) {
            return;
        }
        for (String field : SCOPE_FIELDS) {
            if (toScope) {
                scope.set(field, form.get(field));
            } else {
                form.set(field, scope.get(field));
            }
        }
    }

    /**
     * Loads the full platform plan by primary key.
     */
    public static DynamicObject getWorkingPlanFromPlatform(long wpId) {
        return BusinessDataServiceHelper.loadSingle(wpId, ENTITY_WORKING_PLAN);
    }

    /**
     * Has no direction flag: callers swap target and source to copy the other way.
     */
    public static void copyBasicInfoForWorkingPlan(DynamicObject target, DynamicObject source) {
        for (String field : BASIC_FIELDS) {
            target.set(field, source.get(field));
        }
    }

    /**
     * 复制其他日期与公共假期分录
     *
     * @param toPlatform true 从界面到平台方案，false 从平台方案到界面
     */
    public static void copyEntryForWorkingPlan(DynamicObject target, DynamicObject source, boolean toPlatform, IFormView view) {
        // Both entries are copied the same way in either direction; only the view refresh depends
        // on toPlatform.
        copyEntry(target, source, "entryentity1", OTHER_DAY_FIELDS);
        copyEntry(target, source, "entryentity2", HOLIDAY_FIELDS);
        // view is used only when copying into form data, where it must be refreshed to show the
        // replaced rows; with toPlatform true it is never touched.
        if (!toPlatform) {
            view.updateView("entryentity1");
            view.updateView("entryentity2");
        }
    }

    private static void copyEntry(DynamicObject target, DynamicObject source, String entry, String[] fields) {
        DynamicObjectCollection targetRows = target.getDynamicObjectCollection(entry);
        // Clears the target first so the copy replaces the rows; without this, the old rows would
        // stay and each copy would add duplicates.
        targetRows.clear();
        for (DynamicObject sourceRow : source.getDynamicObjectCollection(entry)) {
            DynamicObject row = targetRows.addNew();
            // seq is set only where the row type has it. addNew has already appended the row, so
            // size() gives its 1-based position: the first row gets 1, the third gets 3.
            if (row.getDynamicObjectType().getProperty("seq") != null) {
                row.set("seq", targetRows.size());
            }
            for (String field : fields) {
                row.set(field, sourceRow.get(field));
            }
        }
    }

    /**
     * Creates a new unsaved plan object, to be filled by the copy helpers and then passed to
     * saveWorkingPlanObj.
     */
    public static DynamicObject newWorkingPlanObj() {
        return BusinessDataServiceHelper.newDynamicObject(ENTITY_WORKING_PLAN);
    }

    public static DynamicObject newScopeObj() {
        return BusinessDataServiceHelper.newDynamicObject(ENTITY_SCOPE);
    }

    /**
     * Persists one plan object through the HR base service of the plan entity.
     */
    public static void saveWorkingPlanObj(DynamicObject wpObj) {
        new HRBaseServiceHelper(ENTITY_WORKING_PLAN).saveOne(wpObj);
    }

    public static void saveScopeObj(DynamicObject scopeObj) {
        new HRBaseServiceHelper(ENTITY_SCOPE).saveOne(scopeObj);
    }

    /**
     * 标准工时的汇总文本，没有工时时为空
     */
    public static String getWorkingHoursStr(IFormView view, String hoursId) {
        // An empty id or "0" means no hours are set, so "" is returned without a load.
        if (HRStringUtils.isEmpty(hoursId) || "0".equals(hoursId)) {
            return "";
        }
        DynamicObject hours = BusinessDataServiceHelper.loadSingle(hoursId, "working_hours");
        // Returns "" when the hours record is missing or has no summary, so callers always get a
        // string.
        return hours == null || hours.getString("hourssummary") == null ? "" : hours.getString("hourssummary");
    }

    /**
     * 预览界面
     */
    public static FormShowParameter getShowForm(Date startDate, Date endDate, Map<String, Object> workTypeMap,
            List<Map<String, String>> holidayList, List<Map<String, String>> otherDayList) {
        // The preview form reads these custom parameters by key: dates as formatted strings, and
        // the other three as the maps built by the process methods.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_workingplanpreview");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("startdate", HRDateTimeUtils.formatDate(startDate));
        parameter.setCustomParam("enddate", HRDateTimeUtils.formatDate(endDate));
        parameter.setCustomParam("worktype", workTypeMap);
        parameter.setCustomParam("holidays", holidayList);
        parameter.setCustomParam("otherdays", otherDayList);
        return parameter;
    }

    /**
     * 标准工作天：开始时间与每天的日期类型、工时
     */
    public static Map<String, Object> processWorkType(DynamicObject workingTime, IFormView view, String startDateTime) {
        // A null working time gives an empty map, so the preview gets neither a start date nor
        // days.
        Map<String, Object> workType = new HashMap<>(4);
        if (workingTime == null) {
            return workType;
        }
        // Reloads the working time by primary key so that its entryentity rows can be read.
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(workingTime.getPkValue(), "working_time");
        List<Map<String, String>> days = new ArrayList<>(7);
        // Builds one map per day row, in row order; the hours become summary text through
        // getWorkingHoursStr.
        for (DynamicObject row : loaded.getDynamicObjectCollection("entryentity")) {
            Map<String, String> day = new HashMap<>(4);
            day.put("day", row.getString("day"));
            day.put("datetype", row.getString("datetype"));
            day.put("hours", getWorkingHoursStr(view, row.getString("hours.id")));
            days.add(day);
        }
        workType.put("startdate", startDateTime);
        workType.put("days", days);
        return workType;
    }

    /**
     * 与预览期间有交集的公共假期
     */
    public static List<Map<String, String>> processHoliday(Date startDate, Date endDate, DynamicObjectCollection holidays) {
        List<Map<String, String>> result = new ArrayList<>(holidays.size());
        for (DynamicObject row : holidays) {
            DynamicObject holiday = row.getDynamicObject("holiday1");
            // Rows with no holiday, or with a holiday missing either date, are skipped.
            if (holiday == null) {
                continue;
            }
            Date from = holiday.getDate("startdate");
            Date to = holiday.getDate("enddate");
            // The overlap test is inclusive. With a preview from day 1 to day 31, a holiday from
            // day 30 to day 33 is kept. A holiday from day 32 to day 34 is dropped because it
            // starts after the end. A holiday that ends exactly on the start day is kept, since
            // before is strict.
            if (from == null || to == null || from.after(endDate) || to.before(startDate)) {
                continue;
            }
            Map<String, String> map = new HashMap<>(4);
            map.put("name", holiday.getString("name"));
            map.put("startdate", HRDateTimeUtils.formatDate(from));
            map.put("enddate", HRDateTimeUtils.formatDate(to));
            result.add(map);
        }
        return result;
    }

    /**
     * 其他日期：期间、日期类型与工时
     */
    public static List<Map<String, String>> processOtherDays(DynamicObjectCollection otherDays, IFormView view) {
        // Unlike holidays, every other-day row is included, with no filter on the preview period.
        List<Map<String, String>> result = new ArrayList<>(otherDays.size());
        for (DynamicObject row : otherDays) {
            Map<String, String> map = new HashMap<>(4);
            map.put("startdate", HRDateTimeUtils.formatDate(row.getDate("startdate1")));
            map.put("enddate", HRDateTimeUtils.formatDate(row.getDate("enddate1")));
            map.put("datetype", row.getString("datetype1"));
            map.put("hours", getWorkingHoursStr(view, row.getString("hours1.id")));
            result.add(map);
        }
        return result;
    }
}
