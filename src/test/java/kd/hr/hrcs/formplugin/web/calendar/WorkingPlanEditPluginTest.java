/*
 * Drives the working plan edit form through RunnerCase scripts against a store seeded by DATA,
 * then checks the messages the runner logged, the form model and the stored records. One test
 * fills in a new plan step by step, with a save that fails followed by a corrected save. One opens
 * plan 100 in edit status, and one fires the holiday F7 event directly on a second holiday row.
 */
package kd.hr.hrcs.formplugin.web.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.formplugin.web.RunnerCase;

class WorkingPlanEditPluginTest {
    /**
     * Country 1 owns holiday 31, and plan 100 belongs to country 2. The hrcs_userdimvalue rows
     * give user 1 only country value 1 on two permission items, matching the country picker filter
     * id in [1] expected below.
     */
    private static final String DATA = "'data':{'bd_country':[{'id':1},{'id':2}],"
        + "'bd_holiday':[{'id':31,'name':'元旦','countryid':1,'startdate':'2024-01-01','enddate':'2024-01-01'}],"
        + "'working_hours':[{'id':11,'hourssummary':'09:00-18:00'}],"
        + "'working_time':[{'id':7,'startdate':'2024-01-01','entryentity':[{'day':'1','datetype':'1','hours':11},{'day':'7','datetype':'3'}]}],"
        + "'hrcs_dimension':[{'id':90,'number':'country'}],"
        + "'hrcs_userdimvalue':[{'user':1,'entity':'hrcs_workingplanquery','permitem':'4715a0df000000ac','dim':90,'value':'1'},"
        + "{'user':1,'entity':'hrcs_workingplanquery','permitem':'47156aff000000ac','dim':90,'value':'1'}],"
        + "'bd_workingplan':[{'id':100,'number':'WP0','countryid':2,'startdate':'2024-01-01','enddate':'2024-12-31','workingtime':7,"
        + "'entryentity1':[{'seq':1,'startdate1':'2024-02-01','enddate1':'2024-02-01','datetype1':'3'}],'entryentity2':[{'seq':1,'holiday1':31}]}],"
        + "'hrcs_workingplanscope':[{'wpid':100,'locationall':true,'orgteamall':true,'controlscopeall':true,'legalorgall':true}],"
        + "'bos_appparam':[{'appid':'15NPDX/GJFOO','org':1,'params':{'workplace':false}}]},'open':'hrcs_workingplan',";

    @Test
    void newPlanIsFilledCheckedPreviewedAndSavedWithItsScope() {
        // The first holiday F7 comes before any country is set, which produces the country error.
        // Answering Yes to the country F7 confirmation clears the chosen holiday, so the saved
        // plan has no entryentity2 rows. Start date 2023-12-01 is earlier than working time 7's
        // start of 2024-01-01, so the first save fails; the second save, after the date is
        // corrected and the preview is shown, succeeds.
        RunnerCase run = new RunnerCase("{" + DATA + "'steps':[{'f7':'holiday1','row':0},{'set':'countryid','value':1},"
            + "{'addrow':'entryentity2'},{'set':'holiday1','value':31,'row':0},{'f7':'countryid'},{'answer':'Yes'},"
            + "{'set':'workingtime','value':7},{'addrow':'entryentity1'},{'set':'datetype1','value':'3','row':0},"
            + "{'set':'datetype1','value':'1','row':0},{'set':'hours1','value':11,'row':0},{'set':'startdate1','value':'2024-02-01','row':0},"
            + "{'set':'enddate1','value':'2024-02-02','row':0},{'set':'workplace','value':[5]},{'set':'locationall','value':true},"
            + "{'set':'orgteamall','value':true},{'set':'controlscopeall','value':true},{'set':'legalorgall','value':true},"
            + "{'set':'number','value':'WP1'},{'set':'startdate','value':'2023-12-01'},{'set':'enddate','value':'2024-12-31'},{'op':'do_save'},"
            + "{'set':'startdate','value':'2024-01-01'},{'op':'do_preview'},{'op':'do_save'}]}");
        assertTrue(run.saw("visible false: locationpanel") && run.saw("error: 国家(country)不能为空，请选择国家。"), run.lines.toString());
        assertTrue(run.saw("confirm: 此操作将删除已填写的公共假期，请确认？"));
        assertTrue(run.saw("show form: bos_listf7 Modal ADDNEW {} callback=null list of bd_country lookup filters [id in [1]]"));
        assertTrue(run.saw("enable false: hours1 row 0") && run.saw("error: 工作日模式开始日期需不晚于公共日历开始日期"));
        // The preview must carry day 1 with the summary of working hours 11, 09:00-18:00, as its
        // hours.
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("show form: hrcs_workingplanpreview Modal")
            && l.contains("days=[{day=1, datetype=1, hours=09:00-18:00}")));
        assertTrue(run.saw("operate log: 保存 | 保存成功 | hrcs_workingplanlist | 15NPDX/GJFOO") && run.saw("close"));
        DynamicObject plan = Store.get().query("bd_workingplan", null, "id desc").get(0);
        assertEquals("09:00-18:00", plan.getDynamicObjectCollection("entryentity1").get(0).getString("summary1"));
        assertEquals(plan.getPkValue(), Store.get().query("hrcs_workingplanscope", null, "id desc").get(0).get("wpid"));
        assertTrue(Store.get().query("bd_workingplan", null, "id desc").get(0).getDynamicObjectCollection("entryentity2").isEmpty());
    }

    @Test
    void planOfAnotherCountryOpensReadOnlyWithItsRows() {
        // Plan 100's country is 2, so the form opens read-only and the save only closes the form
        // without storing a new plan.
        RunnerCase run = new RunnerCase("{" + DATA + "'status':'EDIT','params':{'id':100},'steps':[{'op':'do_save'}]}");
        assertEquals("查看公共日历", run.runner.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue());
        assertTrue(run.saw("enable false: number") && run.saw("enable false: hours1 row 0"), run.lines.toString());
        // The two entry rows come from working time 7, and the holiday row keeps holiday 31.
        assertEquals(2, ((java.util.List<?>) run.value("entryentity")).size());
        assertEquals(31L, run.runner.getView().getModel().getEntryEntity("entryentity2").get(0).getLong("holiday1"));
        assertTrue(run.saw("close") && run.lines.stream().noneMatch(l -> l.startsWith("store: added bd_workingplan")));
    }

    @Test
    void holidayPickerLeavesOutAHolidayAlreadyChosen() {
        RunnerCase run = new RunnerCase("{" + DATA + "'steps':[{'set':'countryid','value':1},{'addrow':'entryentity2'},"
            + "{'set':'holiday1','value':31,'row':0},{'addrow':'entryentity2'}]}");
        FormView view = run.runner.getView();
        Control control = view.getControl("holiday1");
        // Row index 1 is the second holiday row added just before, and the event goes straight to
        // the holiday1 F7 listeners.
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, view.getModel().getDataEntityType().findProperty("holiday1"), 1, new ListShowParameter());
        control.getListeners("f7").forEach(l -> ((BeforeF7SelectListener) l).beforeF7Select(event));
        // QFilter.test returning false shows that the filter built for row 1 excludes holiday 31,
        // which row 0 already holds.
        assertFalse(QFilter.test(Store.get().find("bd_holiday", 31L), event.getCustomQFilters().toArray(new QFilter[0])));
    }
}
