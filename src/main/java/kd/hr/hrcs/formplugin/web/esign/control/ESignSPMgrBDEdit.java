/*
 * Provides a base data field control for picking an e-sign service provider, and marks whichever
 * provider is currently online by appending a localized (启用中) suffix to its name. The constructor
 * records the online provider's id once. getLookUpList answers the client's fuzzy search: it
 * validates the setup, builds rows through getLookUpData and sends them with lookUpListInvokeCus.
 * setItemByIdFromClient handles a pk chosen on the client through setItemValueByID, then notifies
 * the after-F7 listeners. Both paths compare against the same recorded id to decide where the
 * suffix goes.
 */
package kd.hr.hrcs.formplugin.web.esign.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.param.ShowColumn;
import kd.bos.exception.KDBizException;
import kd.bos.filter.helper.BaseDataSearchHelper;
import kd.bos.filter.helper.QueryLookUpdataParameter;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.util.ESignSPMgrUtil;
import kd.hr.hrcs.formplugin.common.HrcsFormpluginRes;

/**
* 功能：自定义基础资料控件（代替baseDataEdit）
*/
public class  ESignSPMgrBDEdit extends BasedataEdit{

    /**
     * Id of the provider reported online by ESignSPMgrUtil, read once when the control is built;
     * it stays null when none is online, and then no item or row gets the suffix.
     */
    private String onlineESignSPPkid;
    private static final String SPAN_TYPE_PLUGIN = "plugin";

    public ESignSPMgrBDEdit() {
        DynamicObject onlineESignSP = ESignSPMgrUtil.getOnlineESignSP();
        if(onlineESignSP != null) {
            this.onlineESignSPPkid = onlineESignSP.getString("id");
        }
    }

    /**
     * Validates the base data setup first, so a blank base entity id or a missing F7 list form
     * throws before any query; null args do nothing, and a null base data type still answers the
     * client, with an empty map.
     */
    @Override
    public void getLookUpList(List<Object> args) {
        this.checkNullException();
        if (args != null) {
            BasedataEntityType dt = (BasedataEntityType)this.getMainEntityType();
            if (null == dt) {
                this.lookUpListInvokeCus(new HashMap<>());
                return;
            }

            this.lookUpListInvokeCus(this.getLookUpData(args, dt));
        }
    }

    /**
     * Handles a pk typed or picked on the client: only the first arg is read and blank values are
     * ignored; after the value is set, the after-F7 listeners get an event for row 0 whose input
     * values hold that pk.
     */
    @Override
    public void setItemByIdFromClient(List<Object> args) {
        if (args != null && StringUtils.isNotBlank(args.get(0))) {
            Object pk = args.get(0);
            this.setItemValueByID(pk, 0, null);
            AfterF7SelectEvent afterF7SelectEvent = new AfterF7SelectEvent(this, "", 0);
            List<Object> inputValues = new ArrayList();
            inputValues.add(args.get(0));
            afterF7SelectEvent.setInputValues(inputValues);
            this.fireAfterF7SelectListeners(afterF7SelectEvent);
        }

    }

    /**
     * Each listener runs inside its own trace span named after its class plus .afterF7Select;
     * try-with-resources closes the span even when the listener throws, and that exception then
     * stops the remaining listeners.
     */
    private void fireAfterF7SelectListeners(AfterF7SelectEvent afterF7SelectEvent) {
        if (this.afterF7SelectListeners != null) {
            for (Object afterF7SelectListener : this.afterF7SelectListeners) {
                AfterF7SelectListener l = (AfterF7SelectListener) afterF7SelectListener;
                try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, l.getClass().getName() + ".afterF7Select")) {
                    l.afterF7Select(afterF7SelectEvent);
                }
            }
        }
    }

    /**
     * Loads the record from hrcs_esignspmgr by pk; when found it is written to the model and sent
     * to the client directly, otherwise the base class handles the pk with the given index and
     * filters.
     */
    @Override
    protected void setItemValueByID(Object pk, int index, List<QFilter> baseQFilters) {
        HRBaseServiceHelper eSignSPMgrService = new HRBaseServiceHelper("hrcs_esignspmgr");
        DynamicObject itemBySearch = eSignSPMgrService.loadSingle(pk);
        if(itemBySearch != null) {
            //服务商名称为启用中的服务商时，添加提示
            if (itemBySearch.getString("id").equals(onlineESignSPPkid)) {
                String suffix = ResManager.loadKDString(
                        "(启用中)",
                        HrcsFormpluginRes.ESignSPMgrBDEdit_1.resId(),
                        "hrmp-hrcs-formplugin",
                        new Object[0]);
                // Only the loaded copy is renamed, so the model and the client both show the
                // suffix, e.g. a name X becomes X followed by the localized (启用中) text.
                itemBySearch.set("name", itemBySearch.getString("name").concat(suffix));
            }
            this.getDataModel().setValue(this.getKey(), itemBySearch);
            // The client value is the pk followed by the name twice, both names already carrying
            // any suffix.
            Object[] returnValue = new Object[] {pk, itemBySearch.getString("name"), itemBySearch.getString("name")};
            this.clientViewProxy.setFieldProperty(this.getKey(), "v", returnValue);
        }else {
            super.setItemValueByID(pk, index, baseQFilters);
        }

    }

    /**
     * Builds the lookup payload: queries one row past the page, marks the online provider, trims
     * to the page, lets fuzzy search listeners rewrite rows, masks sensitive columns, then packs
     * everything for setLookUpListValue; args must hold the search key as a String at index 1.
     */
    private Map<String, Object> getLookUpData(List<Object> args, BasedataEntityType dt) {
        String searchKey = (String)args.get(1);
        int start = 1;
        FuzzySearch setting = this.loadLookUpSetting(dt);
        int top;
        // getCurrentRowIndex gives -1 for fields outside an entry, so only entry row 0 uses the
        // configured page size; header fields and other rows get 50.
        if (this.getCurrentRowIndex() == 0) {
            top = setting.getPageSize();
        } else {
            top = 50;
        }

        List<String> showFields = setting.getComboListFields().stream().map(ShowColumn::getId).distinct().collect(Collectors.toList());
        Map<String, Integer> fieldsIndexMap = new HashMap();
        this.getFieldIndexMap(dt, showFields, fieldsIndexMap);
        String fullSearchKey = searchKey.trim();
        List<String> searchFields = setting.getSearchFields();
        BaseDataSearchHelper.getSearchFilter(fullSearchKey, searchFields, dt.getName());
        ListShowParameter para = this.createAndSetListShowParameter("getLookUpList");
        // Asks for top + 1 rows from offset 0 so the extra row can reveal that more results exist.
        QueryLookUpdataParameter queryLookUpdataParameter = new QueryLookUpdataParameter(dt, searchFields, showFields, fullSearchKey, 0, top + 1, fieldsIndexMap);
        queryLookUpdataParameter.setPara(para);
        queryLookUpdataParameter.setDefaultSort(setting.isDefaultSort());
        BaseDataSearchHelper baseDataSearchHelper = new BaseDataSearchHelper(queryLookUpdataParameter);
        List<Object> allData = baseDataSearchHelper.queryLookUpdata();
        List<Object> queryData = new ArrayList<>();
        boolean hasNext = false;
        if (!allData.isEmpty()) {
            //服务商名称为启用中的服务商时，添加提示
            Iterator iterator = allData.iterator();
            while (iterator.hasNext()) {
                List<Object> item = (List)iterator.next();
                // Each row is a list whose first element is the pk as a String; the suffix is
                // appended to its third element.
                String pkId = (String) item.get(0);
                if (pkId.equals(onlineESignSPPkid)) {
                    String suffix = ResManager.loadKDString(
                            "(启用中)",
                            HrcsFormpluginRes.ESignSPMgrBDEdit_1.resId(),
                            "hrmp-hrcs-formplugin",
                            new Object[0]);
                    item.set(2, item.get(2) + suffix);
                }
            }
            // The query returns at most top + 1 rows; a row beyond top is not shown and sets
            // hasNext. Example: with top 10, 11 rows gives 10 shown and next true, while 10 rows
            // gives all 10 and next false.
            if (allData.size() <= top) {
                top = allData.size();
            } else {
                top = allData.size() - 1;
                hasNext = true;
            }

            // start is fixed at 1, so copying begins at row 0 and stops at the trimmed top.
            for(int i = start - 1; i < top; ++i) {
                queryData.add(allData.get(i));
            }
        }

        // Listeners see the trimmed rows and may replace them through the event; the rows read
        // back from the event are the ones masked and returned.
        if (this.fuzzySearchListeners != null) {
            BasedataFuzzySearchEvent evt = new BasedataFuzzySearchEvent(this, queryData);
            Iterator iterator = this.fuzzySearchListeners.iterator();

            while (iterator.hasNext()) {
                BasedataFuzzySearchListener l = (BasedataFuzzySearchListener)iterator.next();

                try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, l.getClass().getName() + ".handleData")) {
                    l.handleData(evt);
                }
            }

            queryData = evt.getQueryData();
        }

        // Masking is skipped without a model or with no rows; column i of every row is replaced
        // when the i-th combo list field is marked for desensitization for the current language,
        // the FORM scene and the model's data entity.
        if (this.getModel() != null && !queryData.isEmpty()) {
            for(int i = 0; i < setting.getComboListFields().size(); ++i) {
                ShowColumn showColumn = setting.getComboListFields().get(i);
                String field = showColumn.getId();
                if (!StringUtils.isEmpty(field)
                        && PrivacyCenterUtils.isDesensitizeField(dt.findProperty(field), Lang.get().toString(), "FORM", this.getModel().getDataEntity())) {
                    Iterator iterator = queryData.iterator();
                    while (iterator.hasNext()) {
                        Object obj = iterator.next();
                        if (obj instanceof List) {
                            List list = (List)obj;
                            list.set(
                                    i,
                                    PrivacyCenterUtils.getDesensitizeValue(
                                            dt.findProperty(field),
                                            Lang.get().toString(),
                                            "FORM",
                                            this.getModel().getDataEntity(),
                                            list.get(i)));
                        }
                    }
                }
            }
        }

        // Keys the client reads: columns, data rows, next flag, control key, page size, and the
        // original args echoed back.
        Map<String, Object> data = new HashMap();
        data.put("columns", this.createShowColumns(setting, fieldsIndexMap));
        data.put("data", queryData);
        data.put("next", hasNext);
        data.put("k", this.key);
        data.put("size", setting.getPageSize());
        data.put("args", args);
        return data;
    }

    /**
     * Places each combo list column at the position fieldsIndexMap gives it, filling one gap with
     * an empty ShowColumn; columns absent from the map are appended. Example: A mapped to 0 and B
     * to 2 puts A at 0, then index 1 differs from 2, so a blank is added, index becomes 2 and B
     * lands at 2, giving A, blank, B.
     */
    private List<ShowColumn> createShowColumns(FuzzySearch setting, Map<String, Integer> fieldsIndexMap) {
        int index = 0;
        List<ShowColumn> showColumns = new ArrayList<>();
        Iterator iterator = setting.getComboListFields().iterator();
        while(true) {
            while(iterator.hasNext()) {
                ShowColumn showColumn = (ShowColumn)iterator.next();
                if (fieldsIndexMap.containsKey(showColumn.getId())) {
                    Integer i = fieldsIndexMap.get(showColumn.getId());
                    if (i == index) {
                        showColumns.add(fieldsIndexMap.get(showColumn.getId()), showColumn);
                    } else {
                        showColumns.add(new ShowColumn());
                        ++index;
                        if (i == index) {
                            showColumns.add(fieldsIndexMap.get(showColumn.getId()), showColumn);
                        }
                    }
                } else {
                    showColumns.add(showColumn);
                }

                ++index;
            }

            return showColumns;
        }
    }

    /**
     * Fails fast on setup errors: a blank base entity id raises an error carrying the item type
     * name, and a base entity with no F7 list form config raises the localized missing-list
     * message.
     */
    private void checkNullException() {
        if (StringUtils.isBlank(this.getBaseEntityId())) {
            String name = this.getItemTypeName();
            throw new KDBizException(name);
        } else if (FormMetadataCache.getListFormConfig(this.getBaseEntityId()) == null) {
            throw new KDBizException(ResManager.loadKDString("当前基础资料未设计F7列表！",
                    HrcsFormpluginRes.ESignSPMgrBDEdit_2.resId(), "hrmp-hrcs-formplugin", new Object[0]));
        }
    }

    /**
     * Entry fields send the payload through the entry control with the current row index as r;
     * other fields use this control's key with r set to 0.
     */
    private void lookUpListInvokeCus(Map<String, Object> data) {
        if (this.getProperty().getParent() instanceof EntryType) {
            int rowIndex = this.getCurrentRowIndex();
            data.put("r", rowIndex);
            this.clientViewProxy.invokeControlMethod(this.getEntryKey(), "setLookUpListValue", new Object[] {data});
        } else {
            data.put("r", 0);
            this.clientViewProxy.invokeControlMethod(this.key, "setLookUpListValue", new Object[] {data});
        }

    }

    /**
     * Returns -1 unless the bound property sits in an entry, in which case it is that entry's
     * current row index from the model.
     */
    private int getCurrentRowIndex() {
        int rowIndex = -1;
        if (this.isEntryProperty(this.getProperty())) {
            rowIndex = this.getModel().getEntryCurrentRowIndex(this.getProperty().getParent().getName());
        }

        return rowIndex;
    }
}
