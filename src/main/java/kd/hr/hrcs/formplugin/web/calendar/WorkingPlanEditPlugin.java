/*
 * Drives the edit form of a public working calendar plan, keyed by the custom parameter "id",
 * where a missing or non-positive id means a new plan. preOpenForm may downgrade EDIT to VIEW from
 * the user's country permission and then sets the caption. beforeBindData shows or hides scope
 * panels from app parameters and, for an existing plan, copies its scope, basic info and entries
 * into the form model through WorkingPlanServiceHelper. afterBindData and propertyChanged keep the
 * standard-day entry, the other-day hours and the "all" scope flags consistent, and F7 lookups on
 * country and holiday are filtered. Saving runs inside beforeDoOperation: it validates, copies the
 * form into the plan and scope objects, saves them, logs, cancels the platform operation and
 * closes the view.
 */
package kd.hr.hrcs.formplugin.web.calendar;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.log.ModifyDirtyManager;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.common.model.DimValueResultWithSub;
import kd.hr.hbp.common.model.DimValueSubInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.calendar.WorkingPlanServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.DimService;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRBizPermServiceHelper;

/**
 * WebForm界面插件
 * 工作日历方案的编辑器插件
 */
public class WorkingPlanEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * 绑定数据事件
     *
     * @param evt
     */
    @Override
    public void beforeBindData(EventObject evt) {
        // The base class binds first, so the panel visibility and copied values set below are
        // applied on top of its work.
        super.beforeBindData(evt);

        // Reads cached app parameters for the current request's org; each scope key is expected to
        // hold a Boolean, and a null map leaves all four panels as designed.
        Map<String, Object> paramsMap = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("15NPDX/GJFOO", RequestContext.get().getOrgId()));

        if (paramsMap != null) {
            // showChooseScope ignores values that are not Boolean, so an absent key keeps that
            // panel's designed visibility.
            showChooseScope("locationpanel", paramsMap.get("workplace"));
            showChooseScope("orgteampanel", paramsMap.get("orgteam"));
            showChooseScope("controlscopepanel", paramsMap.get("controlscope"));
            showChooseScope("legalorgpanel", paramsMap.get("legalpersionorg"));
        }

        // 表单新增时不需要给字段赋值
        Object id = this.getView().getFormShowParameter().getCustomParam("id");
        // 如果id为null则表示是新增界面
        if (null != id) {
            // 表单是编辑界面
            long wpId = Long.parseLong(id.toString());
            // A zero or negative id is handled like a new form: nothing is loaded and number stays
            // editable.
            if (wpId > 0) {
                // 新增时不从平台库中获取基础信息和录入信息
                // 加载统计范围
                DynamicObject scopeDy = WorkingPlanServiceHelper.loadScopeByWpId(wpId);
                // Scope values are copied with the flag false here; the save branch of
                // beforeDoOperation calls the same helper with true before saving the scope
                // object.
                WorkingPlanServiceHelper.copyScopeValueForWorkingPlan(scopeDy, this.getModel().getDataEntity(), false);

                // 加载基础信息和录入信息
                DynamicObject wpObj = WorkingPlanServiceHelper.getWorkingPlanFromPlatform(wpId);
                // The argument order is the reverse of the save branch: here the form entity is
                // first and the stored plan second, so stored values flow into the form.
                WorkingPlanServiceHelper.copyBasicInfoForWorkingPlan(this.getModel().getDataEntity(true), wpObj);
                WorkingPlanServiceHelper.copyEntryForWorkingPlan(this.getModel().getDataEntity(true), wpObj, false, this.getView());

                // 进入编辑界面，编号不可修改
                this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
                // Must run after copyEntryForWorkingPlan, because it reads the entryentity1 rows
                // just filled to lock hours1 where datetype1 is "3".
                this.setEnableByOtherDays();
            }
        }
    }

    /**
     * 弹出界面操作
     *
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The base class handles the event first; the status change below only applies to an
        // existing plan opened for edit.
        super.preOpenForm(e);
        // 判断单据状态，是可编辑还是可查看
        Object id = e.getFormShowParameter().getCustomParam("id");
        // Same id rule as beforeBindData: only a positive id refers to a stored plan.
        if (null != id) {
            long wpId = Long.parseLong(id.toString());
            if (wpId > 0) {
                OperationStatus status = e.getFormShowParameter().getStatus();
                // Only EDIT is checked; ADDNEW and VIEW open unchanged.
                if (OperationStatus.EDIT.equals(status)) {
                    DynamicObject wpObj = WorkingPlanServiceHelper.getWorkingPlanFromPlatform(wpId);
                    String appId = MetadataDao.getAppIdByFormId(MetadataDao.getIdByNumber("hrcs_workingplanquery", MetaCategory.Form));
                    Long dimId = DimService.getDimIdByNumber("country");
                    // Fetches the country dimension values the current user holds on
                    // hrcs_workingplanquery for the given permission item string.
                    DimValueResultWithSub result = HRBizPermServiceHelper.getEntityDimValueWithSub(RequestContext.get().getCurrUserId(), appId, "hrcs_workingplanquery", "4715a0df000000ac", dimId);
                    // isAll means no country restriction, so the form stays editable.
                    if (!result.isAll()) {
                        Set<DimValueSubInfo> dimValues = result.getDimValues();
                        Object value = wpObj.get("countryid.id");
                        // Compares as strings. Example: plan country id 1001 and user values
                        // {"1001","1002"} finds a match and keeps EDIT; user values {"1002"} finds
                        // none, so fail is true.
                        boolean fail = dimValues.stream().noneMatch(dimValue -> dimValue.getValue().equals(value.toString()));
                        if (fail) {
                            // Changing the status before the form opens makes it read-only for a
                            // plan whose country is outside the user's permission.
                            e.getFormShowParameter().setStatus(OperationStatus.VIEW);
                        }
                    }
                }
            }
        }
        // Runs after the possible downgrade, so a downgraded form gets the view caption.
        setCaption(e.getFormShowParameter());
    }

    /**
     * 根据参数控制统计范围面板是否可见
     *
     * @param flexPanelId
     * @param isShow
     */
    private void showChooseScope(String flexPanelId, Object isShow) {
        // A non-Boolean value, including null, leaves visibility unchanged.
        if (isShow instanceof Boolean) {
            this.getView().setVisible((Boolean) isShow, flexPanelId);
        }
    }

    /**
     * 注册过滤子单据查询界面操作
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit countryEdit = (BasedataEdit) getView().getControl("countryid");
        // This plugin filters country lookups and may replace them with a confirmation in
        // beforeF7Select.
        countryEdit.addBeforeF7SelectListener(this);

        BasedataEdit holidayEdit = (BasedataEdit) getView().getControl("holiday1");
        // Holiday rows use the same listener, branching on the property name.
        holidayEdit.addBeforeF7SelectListener(this);

    }

    /**
     * 为国家和公共假期的F7选择添加过滤条件
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if ("holiday1".equals(name)) {
            DynamicObject country = this.getModel().getDataEntity().getDynamicObject("countryid");
            // Throws so the holiday lookup cannot open before a country is chosen, since the
            // filter below needs its id.
            if (country == null) {
                throw new KDBizException(ResManager.loadKDString("国家(country)不能为空，请选择国家。", "WorkingPlanFormPlugin_4", "hrmp-hrcs-formplugin"));
            }
            // Collects ids of holidays already picked in entryentity2, skipping rows whose
            // holiday1 is empty.
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity2");
            List<Long> holidayIdList = Lists.newArrayListWithExpectedSize(dynamicObjectCollection.size());
            dynamicObjectCollection.forEach(row -> {
                DynamicObject holiday = row.getDynamicObject("holiday1");
                if (holiday != null) {
                    holidayIdList.add(holiday.getLong("id"));
                }
            });
            QFilter filter = new QFilter("countryid", "=", country.getLong("id"));
            // Matches holidays of the chosen country or with no country (null or 0). A second filter
            // drops ids already used in entryentity2, so the same holiday can't be picked twice.
            filter.or(new QFilter("countryid", "is null", null)).or(new QFilter("countryid", "=", 0));
            // Both custom filters are added to the lookup, so a holiday must satisfy the country
            // condition and not already be listed.
            e.addCustomQFilter(filter);
            e.addCustomQFilter(new QFilter("id", "not in", holidayIdList));
        } else if ("countryid".equals(name)) {
            // Returns null when the user has unrestricted country permission, in which case no
            // filter is added.
            QFilter filterByCountry = this.getFilterByCountry();
            if (filterByCountry != null) {
                e.addCustomQFilter(filterByCountry);
            }
            // May cancel this lookup and show a confirmation instead; after OK the country list is
            // reopened from confirmCallBack.
            this.confirmCountryChange(e);
        }
    }

    private void confirmCountryChange(BeforeF7SelectEvent e) {
        DynamicObjectCollection holidays = this.getModel().getEntryEntity("entryentity2");
        // Only the first row's holiday1 is examined: if that row is empty, the lookup opens
        // directly without confirmation.
        if (holidays != null && !holidays.isEmpty() && holidays.get(0).getDynamicObject("holiday1") != null) {
            ConfirmCallBackListener confirmListener = new ConfirmCallBackListener("countryIdChangeCheck", this);
            this.getView().showConfirm(ResManager.loadKDString("此操作将删除已填写的公共假期，请确认？", "WorkingPlanFormPlugin_20", "hrmp-hrcs-formplugin"),
                    MessageBoxOptions.OKCancel, confirmListener);
            // Cancelling the built-in selection keeps the country unchanged until the user
            // confirms that holidays will be deleted.
            e.setCancel(true);
        }
    }

    /**
     * Builds row indexes 0 to rowCount-1, e.g. 3 gives {0,1,2}, so deleteEntryRows removes every
     * row.
     */
    private int[] getIntArray(int rowCount) {
        int[] intArray = new int[rowCount];
        for (int i = 0; i < intArray.length; i++) {
            intArray[i] = i;
        }
        return intArray;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBack = evt.getCallBackId();

        // The numeric result is compared with MessageBoxResult.Yes below.
        int result = evt.getResult().getValue();
        if (HRStringUtils.equals(callBack, "countryIdChangeCheck")) {
            // Choosing Cancel leaves both the holidays and the country as they were.
            if (result == MessageBoxResult.Yes.getValue()) {
                // 用户选择为“确定”后
                // 清空假期
                int rowCount = this.getModel().getEntryRowCount("entryentity2");
                if (rowCount > 0) {
                    // Clears all holiday rows, since they were filtered by the old country.
                    this.getModel().deleteEntryRows("entryentity2", getIntArray(rowCount));
                }

                // 跳转到国家弹出页面，加载过滤条件
                ListShowParameter fsp = ShowFormHelper.createShowListForm("bd_country", false, 0, true);
                CloseCallBack closeCallBack = new CloseCallBack();
                // Ties the returned selection to the countryid control, taking the place of the F7
                // cancelled in confirmCountryChange.
                closeCallBack.setControlKey("countryid");
                fsp.setCloseCallBack(closeCallBack);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                ListFilterParameter listFilterParameter = fsp.getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                // Applies the same permission filter as the direct lookup, so the reopened list
                // shows no extra countries.
                QFilter filterByCountry = this.getFilterByCountry();
                if (filterByCountry != null) {
                    qFilters.add(filterByCountry);
                }
                this.getView().showForm(fsp);
            }
        }
    }

    /**
     * 属性值改变操作
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            case "workingtime":
                // The standard-day entry is cleared first; a null working time leaves it empty.
                this.getModel().deleteEntryData("entryentity");
                if (newValue != null) {
                    DynamicObject workingTime = (DynamicObject) newValue;
                    showEntryRow(workingTime);
                }
                break;
            case "datetype1":
                // seq is the 1-based row number; the helpers subtract one to get the row index.
                this.processOtherWorkingHours(newValue, e.getChangeSet()[0].getDataEntity().getInt("seq"));
                break;
            case "hours1":
                this.processSummary1(newValue, e.getChangeSet()[0].getDataEntity().getInt("seq"));
                break;
            // The "all" flags and their multi-select fields are kept mutually exclusive: ticking
            // "all" clears the selection, and choosing items unticks "all".
            case "locationall":
                this.cleanMulBaseData("workplace", newValue);
                break;
            case "orgteamall":
                this.cleanMulBaseData("orgteam", newValue);
                break;
            case "controlscopeall":
                this.cleanMulBaseData("controlscope", newValue);
                break;
            case "legalorgall":
                this.cleanMulBaseData("legalpersionorg", newValue);
                break;
            case "workplace":
                this.setAllFalse("locationall", newValue);
                break;
            case "orgteam":
                this.setAllFalse("orgteamall", newValue);
                break;
            case "controlscope":
                this.setAllFalse("controlscopeall", newValue);
                break;
            case "legalpersionorg":
                this.setAllFalse("legalorgall", newValue);
                break;
            default:
                break;
        }

    }

    /**
     * 校验标准工作天的开始日期不能晚于当前数据
     */
    private void checkWorkTimeStartDate() {
        // Checked on save after WorkingPlanCheckUtil's checks; a thrown exception stops the save
        // before anything is written.
        Date startDate = (Date) this.getModel().getValue("startdate");
        DynamicObject workingTime = (DynamicObject) this.getModel().getValue("workingtime");
        Date date = workingTime.getDate("startdate");
        // A working time without its own start date passes the check.
        if (date == null) {
            return;
        }
        // Equal dates pass; a working-time start one day after the plan start throws.
        if (date.after(startDate)) {
            throw new KDBizException(ResManager.loadKDString("工作日模式开始日期需不晚于公共日历开始日期",
                    "WorkingPlanFormPlugin_21", "hrmp-hrcs-formplugin"));
        }
    }

    /**
     * 处理其他工作时间
     */
    private void processOtherWorkingHours(Object newValue, int seq) {
        // String.valueOf turns null into "null", which falls to the else branch and re-enables
        // hours1.
        String dataType = String.valueOf(newValue);
        DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity1");
        if ("3".equals(dataType)) {
            // seq 2 maps to entry index 1.
            DynamicObject currentRow = entry.get(seq - 1);
            currentRow.set("hours1", null);
            // 删除汇总
            currentRow.set("summary1", null);
            // Refreshes the grid so the cleared hours and summary show before the rows are locked.
            this.getView().updateView("entryentity1");

            // Relocks hours1 on every row of type "3", not only the changed row.
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject row = entry.get(i);
                if ("3".equals(row.get("datetype1"))) {
                    this.getView().setEnable(Boolean.FALSE, i, "hours1");
                }
            }
        } else {
            // Any other type unlocks hours1 for the changed row only.
            this.getView().setEnable(Boolean.TRUE, seq - 1, "hours1");
        }
    }

    /**
     * 标准工时改变后，将对应汇总做调整
     *
     * @param newValue
     * @param seq
     */
    private void processSummary1(Object newValue, int seq) {
        // The summary copies hourssummary from the chosen hours record; clearing the hours clears
        // the summary.
        DynamicObject hours = (DynamicObject) newValue;
        if (hours == null) {
            this.getModel().setValue("summary1", null, seq - 1);
        } else {
            this.getModel().setValue("summary1", hours.getString("hourssummary"), seq - 1);
        }
    }

    /**
     * 删除多选基础资料的值
     *
     * @param mulBaseData
     * @param newValue
     */
    private void cleanMulBaseData(String mulBaseData, Object newValue) {
        // Only a true value clears; false or null keeps the selection.
        boolean isClear = newValue instanceof Boolean && (Boolean) newValue;
        if (isClear) {
            // 删除多选框的数据
            this.getModel().setValue(mulBaseData, null);
            this.getView().updateView(mulBaseData);
        }
    }

    private void setAllFalse(String setAll, Object newValue) {
        DynamicObjectCollection baseDatas = (DynamicObjectCollection) newValue;
        // An empty or null selection leaves the "all" flag as it is.
        if (newValue != null && !baseDatas.isEmpty()) {
            // 已选择具体数据时取消全选
            this.getModel().setValue(setAll, Boolean.FALSE);
            this.getView().updateView(setAll);
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Runs on each bind, so the standard-day entry mirrors the chosen working_time record
        // rather than earlier rows.
        Object value = this.getModel().getValue("workingtime");
        if (value != null) {
            showEntryRow((DynamicObject) value);
        }
    }

    /**
     * 将标准工时天的值显示到行信息里
     *
     * @param value
     */
    private void showEntryRow(DynamicObject value) {
        // Loads the working_time record by primary key to read its entryentity rows.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(value.getPkValue(), "working_time");
        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
        TableValueSetter vs = new TableValueSetter();
        vs.addField("day");
        vs.addField("datetype");
        vs.addField("hours");
        vs.addField("summary");
        for (DynamicObject object : collection) {
            String hoursId = object.getString("hours.id");
            String workHours = WorkingPlanServiceHelper.getWorkingHoursStr(this.getView(), hoursId);
            // Each row carries day, date type, the hours id and the hours text built by
            // WorkingPlanServiceHelper.
            vs.addRow(object.getString("day"), object.getString("datetype"), hoursId, workHours);
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.getDataEntity().getDataEntityState().setFromDatabase(true);
        int rowCount = model.getEntryRowCount("entryentity");
        // Existing rows are removed before the batch insert so repeated calls do not duplicate
        // days.
        if (rowCount > 0) {
            model.deleteEntryRows("entryentity", getIntArray(rowCount));
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        this.getView().updateView("entryentity");
    }

    /**
     * 界面操作事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        // Only form operations are handled; other sources pass through unchanged.
        if (!(args.getSource() instanceof FormOperate)) {
            return;
        }

        FormOperate formOp = (FormOperate) args.getSource();
        String operateKey = formOp.getOperateKey();
        // 预览操作
        if ("do_preview".equals(operateKey)) {
            openPreviewForm();
            // 由于预览不需要走后续校验，直接把单据设置为取消
            args.setCancel(true);
        } else if ("do_save".equals(operateKey)) {
            // 获取界面数据
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 工作日历方案id
            Long wpId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
            // Writes the plan id into wpid before validation; it is null for a new plan.
            getModel().setValue("wpid", wpId);

            // 基础信息校验
            WorkingPlanCheckUtil.checkBasicData(dataEntity, wpId);

            // 校验其他信息页面是否含有重叠日期等信息
            WorkingPlanCheckUtil.checkHoliday(dataEntity);
            // Each WorkingPlanCheckUtil check signals a failure by throwing, which stops the save
            // at that step.
            WorkingPlanCheckUtil.checkOtherDay(dataEntity);

            // 校验统计范围内容是否填写
            WorkingPlanCheckUtil.checkScope(dataEntity);
            // Last check before anything is persisted.
            this.checkWorkTimeStartDate();

            DynamicObject wpObj;
            // 保存基础信息与录入信息
            if (wpId != null && wpId != 0L) {
                // An existing plan is reloaded so the form values overwrite its stored fields.
                wpObj = WorkingPlanServiceHelper.getWorkingPlanFromPlatform(wpId);
            } else {
                // 新建工作日历方案对象
                wpObj = WorkingPlanServiceHelper.newWorkingPlanObj();
            }

            // Argument order is reversed from beforeBindData: the form entity is the source, and
            // the entry copy runs with the flag true.
            WorkingPlanServiceHelper.copyBasicInfoForWorkingPlan(wpObj, dataEntity);
            WorkingPlanServiceHelper.copyEntryForWorkingPlan(wpObj, dataEntity, true, this.getView());
            wpObj.set("modifytime", new Date());
            ModifyDirtyManager modifyDirtyManager = new ModifyDirtyManager();
            // Change logs are written from the modified plan object before saveWorkingPlanObj
            // runs.
            modifyDirtyManager.init(wpObj.getDynamicObjectType(), new DynamicObject[]{wpObj}, "save");
            modifyDirtyManager.batchInsertLog(new DynamicObject[]{wpObj});
            WorkingPlanServiceHelper.saveWorkingPlanObj(wpObj);
            DynamicObject scopeObj = null;

            // 保存统计范围内容
            if (wpId != null && wpId > 0) {
                scopeObj = WorkingPlanServiceHelper.loadScopeByWpId(wpId);
            }
            // A new plan, or one without a stored scope, gets a fresh scope object.
            if (scopeObj == null) {
                scopeObj = WorkingPlanServiceHelper.newScopeObj();
            }
            // 把界面上的数据转换到对象当中
            WorkingPlanServiceHelper.copyScopeValueForWorkingPlan(scopeObj, this.getModel().getDataEntity(), true);
            // Links the scope to the saved plan's primary key.
            scopeObj.set("wpid", wpObj.getPkValue());

            WorkingPlanServiceHelper.saveScopeObj(scopeObj);
            // The plugin has already saved, so the platform operation is cancelled.
            args.setCancel(true);
            String operateName = ResManager.loadKDString("保存", "RoleFuntionAssignEdit_6", "hrmp-hrcs-formplugin");
            String operateDesc = ResManager.loadKDString("保存成功", "RoleFuntionAssignEdit_5", "hrmp-hrcs-formplugin");
            OperateLogService.commonWriteLog(operateName, operateDesc, "hrcs_workingplanlist", "15NPDX/GJFOO");
            // Closing ends editing; no further save can run on this view.
            this.getView().close();
        }
    }

    /**
     * 打开预览界面
     */
    private void openPreviewForm() {
        Date startDate = (Date) this.getModel().getValue("startdate");
        Date endDate = (Date) this.getModel().getValue("enddate");
        // Preview does nothing unless both dates are set.
        if (startDate == null || endDate == null) {
            return;
        }
        // The start date is passed to the work-type helper as a formatted string.
        String startDateStr = HRDateTimeUtils.format(startDate, "yyyy-MM-dd HH:mm:ss");
        Map<String, Object> workTypeMap = this.processWorkType(startDateStr);
        List<Map<String, String>> holidayList = this.processHoliday(startDate, endDate);
        List<Map<String, String>> otherDayList = this.processOtherDays();
        // The helper builds the preview form from the date range and the three prepared lists.
        FormShowParameter formShowParameter = WorkingPlanServiceHelper.getShowForm(startDate, endDate, workTypeMap, holidayList, otherDayList);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 将标准工时天转成单据上的值
     *
     * @param startDateFull
     * @return
     */
    private Map<String, Object> processWorkType(String startDateFull) {
        DynamicObject workingTime = getModel().getDataEntity().getDynamicObject("workingtime");

        // Delegates to the helper with the form's working time and view.
        return WorkingPlanServiceHelper.processWorkType(workingTime, this.getView(), startDateFull);
    }

    /**
     * 公共假期
     */
    private List<Map<String, String>> processHoliday(Date startDate, Date endDate) {
        DynamicObjectCollection holidays = this.getModel().getEntryEntity("entryentity2");

        // Passes the date range and the holiday rows to the helper.
        return WorkingPlanServiceHelper.processHoliday(startDate, endDate, holidays);
    }

    /**
     * 其他日期
     */
    private List<Map<String, String>> processOtherDays() {
        DynamicObjectCollection otherDays = this.getModel().getEntryEntity("entryentity1");

        // Passes the other-day rows and the view to the helper.
        return WorkingPlanServiceHelper.processOtherDays(otherDays, this.getView());
    }

    private void setEnableByOtherDays() {
        // Same locking rule as processOtherWorkingHours, applied once to rows loaded from a stored
        // plan.
        DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity1");
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);
            if ("3".equals(row.get("datetype1"))) {
                this.getView().setEnable(Boolean.FALSE, i, "hours1");
            }
        }
    }

    private void setCaption(FormShowParameter formShowParameter) {
        OperationStatus status = formShowParameter.getStatus();
        LocaleString captionLocaleString = formShowParameter.getFormConfig().getCaption();
        String caption = captionLocaleString.getLocaleValue();
        // Statuses other than these three keep the configured caption.
        switch (status) {
            case ADDNEW:
                caption = ResManager.loadKDString("新增公共日历", "WorkingPlanEditPlugin_0", "hrmp-hrcs-formplugin");
                break;
            case EDIT:
                caption = ResManager.loadKDString("修改公共日历", "WorkingPlanEditPlugin_1", "hrmp-hrcs-formplugin");
                break;
            case VIEW:
                caption = ResManager.loadKDString("查看公共日历", "WorkingPlanEditPlugin_2", "hrmp-hrcs-formplugin");
                break;
            default:
                break;
        }
        captionLocaleString.setLocaleValue(caption);
        // The edited caption is written back to the form config so the opened form shows it.
        formShowParameter.getFormConfig().setCaption(captionLocaleString);
    }

    private QFilter getFilterByCountry() {
        String appId = MetadataDao.getAppIdByFormId(MetadataDao.getIdByNumber("hrcs_workingplanquery", MetaCategory.Form));
        Long dimId = DimService.getDimIdByNumber("country");
        DimValueResultWithSub result = HRBizPermServiceHelper.getEntityDimValueWithSub(RequestContext.get().getCurrUserId(), appId, "hrcs_workingplanquery", "47156aff000000ac", dimId);
        if (result.isAll()) {
            return null;
        }
        // Dimension values are parsed as longs; a null value becomes 0L.
        Set<Long> countryIdSet = result.getDimValues().stream().map(dimValueSubInfo -> {
            if (dimValueSubInfo.getValue() != null) {
                return Long.valueOf(dimValueSubInfo.getValue());
            }
            return 0L;
        }).collect(Collectors.toSet());
        // Example: values {"1001","1002"} give a filter id in {1001,1002}.
        return new QFilter("id", "in", countryIdSet);
    }
}
