/*
 * Serves a list of entity fields to a list view as pages of rows. getData narrows the supplied
 * field list by the list's QFilters and turns each remaining field into a blank hrcs_entityfieldmp
 * row. While doing so it records where the preselected field number sits, then cuts out the
 * requested page. The constructor fixes the field list, the node-click flag and the field number
 * to look for. selectIndexStr is set only as a side effect of getData, so getSelectIndexStr is
 * meant to be read after a page has been fetched. An empty source list or an empty page raises a
 * KDBizException instead of returning nothing.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.econtract.EContEntityField;

public class EntityFieldMappingProvider extends ListDataProvider{
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // The helper only supplies blank rows of the hrcs_entityfieldmp shape; no query is made
        // through it.
        HRBaseServiceHelper mappingHelper = new HRBaseServiceHelper("hrcs_entityfieldmp");
        List<DynamicObject> totalListData = Lists.newArrayListWithCapacity(16);
        if (entityFieldList != null && !entityFieldList.isEmpty()) {

            // 感应filter事件，数据过滤在此处处理。
            final List<QFilter> qFilters = getQFilters();
            List<EContEntityField> filteredEntityFieldList;
            // Filters are combined with AND, so a field is kept only if every QFilter accepts it;
            // with no filters the source list is used unchanged.
            if (qFilters!=null && !qFilters.isEmpty()){
                filteredEntityFieldList = entityFieldList.stream().filter(entityFieldItem -> {
                    boolean isShow = true;
                    for(QFilter qFilter:qFilters) {
                        // 一个条件不满足就不进入下一轮。
                        isShow = decideIsShowByFilter(qFilter, entityFieldItem,isShow);
                        if (!isShow){
                            break;
                        }
                    }
                    return isShow;
                }).collect(Collectors.toList());
            }else{
                filteredEntityFieldList = entityFieldList;
            }

            for (int i = 0; i < filteredEntityFieldList.size(); i++) {
                EContEntityField entityField = filteredEntityFieldList.get(i);
                DynamicObject row = mappingHelper.generateEmptyDynamicObject();
                row.set("number", entityField.getNumber());
                row.set("name", entityField.getLocalName());
                row.set("entityname",entityField.getEntityLocalName());
                // The row id is the whole field serialized to JSON, so a selected row carries all
                // of the field's data rather than a plain key.
                row.set("id", SerializationUtils.toJsonString(entityField));
                // selectIndexStr is the index in the filtered list, not in the page. If several
                // rows share the number the last one wins, and it stays unchanged when no row
                // matches.
                if (HRStringUtils.equals(row.getString("number"),selectFieldNumber)){
                    selectIndexStr = String.valueOf(i);
                }
                totalListData.add(row);
            }
            // A tree node click restarts paging from the first row, whatever start the list asked
            // for.
            if (isClickNode()){
                start = 0;
            }
            List<DynamicObject> subList = Lists.newArrayListWithCapacity(16);
            // Example with 25 rows and limit 10: start 10 gives rows 10 to 19. Start 20 falls to
            // the else branch and gives rows 20 to 24, and start 24 takes the single-row case and
            // gives row 24 alone.
            if (start + limit < totalListData.size()) {
                subList = totalListData.subList(start, start+limit);
            }
            else {
                if (totalListData.size()-1 == start){
                    subList.add(totalListData.get(start));
                }else {
                    subList = totalListData.subList(start, totalListData.size());
                }
            }
            DynamicObjectCollection listData = new DynamicObjectCollection();
            subList.forEach(row -> listData.add(row));
            // An empty page, for example when the filters drop every field, is reported as an
            // error message instead of an empty grid.
            if (listData.isEmpty()){
                String msg = ResManager.loadKDString("未搜索到符合条件的字段", "EntityFieldMappingProvider_0",
                        "hrmp-hrcs-formplugin", new Object[0]);
                throw new KDBizException(msg);
            }
            return listData;
        }else {
            String msg = ResManager.loadKDString("未搜索到符合条件的字段", "EntityFieldMappingProvider_0",
                    "hrmp-hrcs-formplugin", new Object[0]);
            throw new KDBizException(msg);
        }
    }

    /**
     * Reads the filter's original value as "key#text". If the key mentions number but not name,
     * only the number is searched; for the reverse, only the local name; otherwise either one.
     * Matching is by substring. Text holding backspace characters is split into alternatives, and
     * any one match accepts the field, replacing the incoming isShow. Plain text can only turn
     * isShow to false, never back to true.
     */
    private boolean decideIsShowByFilter(QFilter qFilter, EContEntityField entityField,boolean isShow) {
        String originValue = (String)qFilter.getOriginValue();
        String[] filterCon = originValue.split("#");
        String value = filterCon[1];
        if (value.contains("\b")){
            String[] valueFinal = value.split("\b");
            for (String singleValue:valueFinal){
                // Example: "number#ab\bcd" accepts a field whose number contains "cd" even though
                // it lacks "ab".
                isShow = false;
                if (filterCon[0].contains("number") && !filterCon[0].contains("name")){
                    if (entityField.getNumber().contains(singleValue)){
                        isShow = true;
                        break; // 单一搜索条件，不进入下一轮
                    }
                }else if (!filterCon[0].contains("number") && filterCon[0].contains("name")){
                    if (entityField.getLocalName().contains(singleValue)){
                        isShow = true;
                        break; // 单一搜索条件，不进入下一轮
                    }
                }else {
                    if (entityField.getNumber().contains(singleValue) || entityField.getLocalName().contains(singleValue)){
                        isShow = true;
                        break;  // 单一搜索条件，不进入下一轮
                    }
                }
            }
        }else{
            if (filterCon[0].contains("number") && !filterCon[0].contains("name")){
                if (!entityField.getNumber().contains(value)){
                    isShow = false;
                }
            }else if (!filterCon[0].contains("number") && filterCon[0].contains("name")){
                if (!entityField.getLocalName().contains(value)){
                    isShow = false;
                }
            }else {
                if (!(entityField.getNumber().contains(value) || entityField.getLocalName().contains(value))){
                    isShow = false;
                }
            }
        }
        return isShow;
    }

    public boolean isClickNode() {
        return isClickNode;
    }

    public void setClickNode(boolean clickNode) {
        isClickNode = clickNode;
    }

    public EntityFieldMappingProvider(List<EContEntityField> entityFieldList,boolean isClickNode,String selectFieldNumber) {
        this.entityFieldList = entityFieldList;
        this.isClickNode = isClickNode;
        this.selectFieldNumber = selectFieldNumber;
    }

    /**
     * Null until getData has found a row whose number equals selectFieldNumber.
     */
    public String getSelectIndexStr() {
        return selectIndexStr;
    }

    private List<EContEntityField> entityFieldList;
    /**
     * Read by getData on every call; setClickNode lets the caller change it between page requests.
     */
    private boolean isClickNode;
    private String selectIndexStr;
    private String selectFieldNumber;
}
