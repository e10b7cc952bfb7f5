/*
 * Validates a public-calendar form before saving. It checks the basic fields and code uniqueness,
 * the holiday entries, the other-date entries and the statistical scopes. Each check stops at the
 * first problem and throws a business exception with a localized message, so one call reports one
 * error. The holiday and other-date checks compare each row with every earlier row through
 * overlap, which treats ranges as inclusive and skips pairs with missing dates.
 */
package kd.hr.hrcs.formplugin.web.calendar;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.calendar.WorkingPlanServiceHelper;

/**
 * 公共日历保存前的校验，不通过时抛出业务异常
 */
public class WorkingPlanCheckUtil {

    private static final String PROJECT = "hrmp-hrcs-formplugin";

    private WorkingPlanCheckUtil() {
    }

    /**
     * 基础信息：必录项、开始日期不晚于结束日期、编码唯一
     */
    public static void checkBasicData(DynamicObject form, Long wpId) {
        if (HRStringUtils.isEmpty(form.getString("number"))) {
            throw new KDBizException(ResManager.loadKDString("请填写编码。", "WorkingPlanCheckUtil_0", PROJECT));
        }
        if (form.getDynamicObject("countryid") == null) {
            throw new KDBizException(ResManager.loadKDString("请选择国家。", "WorkingPlanCheckUtil_1", PROJECT));
        }
        Date startDate = form.getDate("startdate");
        Date endDate = form.getDate("enddate");
        if (startDate == null || endDate == null) {
            throw new KDBizException(ResManager.loadKDString("请填写公共日历的开始日期和结束日期。", "WorkingPlanCheckUtil_2", PROJECT));
        }
        // Equal start and end dates pass; only a start strictly after the end fails. The null
        // check above keeps after() from receiving null.
        if (startDate.after(endDate)) {
            throw new KDBizException(ResManager.loadKDString("公共日历开始日期不能晚于结束日期。", "WorkingPlanCheckUtil_3", PROJECT));
        }
        if (form.getDynamicObject("workingtime") == null) {
            throw new KDBizException(ResManager.loadKDString("请选择工作日模式。", "WorkingPlanCheckUtil_4", PROJECT));
        }
        // Checks that the code is unique. When editing, wpId excludes the record itself so that
        // keeping its own code is not a duplicate; with a null wpId every existing record is
        // checked.
        QFilter filter = new QFilter("number", "=", form.getString("number"));
        if (wpId != null) {
            filter.and(new QFilter("id", "!=", wpId));
        }
        if (new HRBaseServiceHelper(WorkingPlanServiceHelper.ENTITY_WORKING_PLAN).isExists(filter)) {
            throw new KDBizException(ResManager.loadKDString("编码已存在。", "WorkingPlanCheckUtil_5", PROJECT));
        }
    }

    /**
     * 公共假期：不能重复，期间不能重叠
     */
    public static void checkHoliday(DynamicObject form) {
        // Entry rows with no holiday selected are dropped first, so blank rows can neither
        // duplicate nor overlap.
        List<DynamicObject> holidays = form.getDynamicObjectCollection("entryentity2").stream()
                .map(row -> row.getDynamicObject("holiday1")).filter(holiday -> holiday != null).collect(Collectors.toList());
        Set<Object> ids = new HashSet<>(holidays.size());
        for (int i = 0; i < holidays.size(); i++) {
            DynamicObject holiday = holidays.get(i);
            // Set.add returns false for a primary key already seen, so the second occurrence of a
            // holiday raises the error.
            if (!ids.add(holiday.getPkValue())) {
                throw new KDBizException(String.format(ResManager.loadKDString("公共假期“%s”重复。", "WorkingPlanCheckUtil_6", PROJECT),
                        holiday.getString("name")));
            }
            // Dates come from the holiday data itself, not the entry row. Each holiday is compared
            // only with earlier ones, which covers every pair once.
            for (int j = 0; j < i; j++) {
                if (overlap(holiday.getDate("startdate"), holiday.getDate("enddate"), holidays.get(j).getDate("startdate"),
                        holidays.get(j).getDate("enddate"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("公共假期“%1$s”与“%2$s”的日期重叠。", "WorkingPlanCheckUtil_7", PROJECT),
                            holiday.getString("name"), holidays.get(j).getString("name")));
                }
            }
        }
    }

    /**
     * 其他日期：期间必录且不重叠，日期类型不为休息日（3）时须有工时
     */
    public static void checkOtherDay(DynamicObject form) {
        DynamicObjectCollection rows = form.getDynamicObjectCollection("entryentity1");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Date startDate = row.getDate("startdate1");
            Date endDate = row.getDate("enddate1");
            // Row numbers in messages are 1-based (i + 1).
            if (startDate == null || endDate == null || startDate.after(endDate)) {
                throw new KDBizException(String.format(ResManager.loadKDString("其他日期第%d行的开始日期和结束日期须填写，且开始日期不晚于结束日期。",
                        "WorkingPlanCheckUtil_8", PROJECT), i + 1));
            }
            // Date type '3' skips the hours requirement; every other value, including null,
            // requires hours1.
            if (!"3".equals(row.getString("datetype1")) && row.getDynamicObject("hours1") == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("其他日期第%d行须选择标准工时。", "WorkingPlanCheckUtil_9", PROJECT), i + 1));
            }
            for (int j = 0; j < i; j++) {
                // Overlap is inclusive: ranges from day 1 to day 5 and from day 5 to day 9 share
                // day 5 and fail.
                if (overlap(startDate, endDate, rows.get(j).getDate("startdate1"), rows.get(j).getDate("enddate1"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("其他日期第%1$d行与第%2$d行的日期重叠。", "WorkingPlanCheckUtil_10", PROJECT),
                            i + 1, j + 1));
                }
            }
        }
    }

    /**
     * 统计范围：每个范围选择全部或具体的值
     */
    public static void checkScope(DynamicObject form) {
        // Each pair is a select-all flag and the multi-select field it replaces. A scope fails
        // only when its flag is off and its selection is empty.
        String[][] scopes = {{"locationall", "workplace"}, {"orgteamall", "orgteam"}, {"controlscopeall", "controlscope"},
            {"legalorgall", "legalpersionorg"}};
        for (String[] scope : scopes) {
            if (!form.getBoolean(scope[0]) && form.getDynamicObjectCollection(scope[1]).isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("请填写统计范围：选择全部或具体的值。", "WorkingPlanCheckUtil_11", PROJECT));
            }
        }
    }

    /**
     * Two ranges overlap unless one starts after the other ends; any null date gives false.
     */
    private static boolean overlap(Date start, Date end, Date otherStart, Date otherEnd) {
        return start != null && end != null && otherStart != null && otherEnd != null && !start.after(otherEnd) && !otherStart.after(end);
    }
}
