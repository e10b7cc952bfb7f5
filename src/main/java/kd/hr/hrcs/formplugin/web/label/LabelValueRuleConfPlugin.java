/*
 * Hosts one embedded value-rule sub-form per label object, each in its own tab, and on the
 * "saverule" operation checks every tab's formula before returning them to the parent form.
 * afterCreateNewData copies the opener's custom parameters into the page cache. createDynamic then
 * builds one tab page per label object id, and showForms opens a sub-form into each tab, recording
 * the child page ids under "valueRuleId". beforeDoOperation uses that map through getValueRuleView
 * and getFuncView to reach each formula view. It parses each formula and trial-runs it with sample
 * values from getDefaultValue; any accumulated error cancels the operation.
 */
package kd.hr.hrcs.formplugin.web.label;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.hr.hbp.business.service.function.FunctionSubPageService;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelServiceHelper;
import kd.hr.hrcs.common.constants.label.LabelValueRuleConstants;

public class LabelValueRuleConfPlugin extends HRBaseDataCommonEdit implements LabelValueRuleConstants {
	private static final Log LOGGER = LogFactory.getLog(LabelValueRuleConfPlugin.class);
	/**
	 * Shared by every instance for rule lookups; showForms declares a local helper of the same
	 * name for the scene lookup, which shadows this field there.
	 */
	private static final LabelServiceHelper labelServiceHelper = new LabelServiceHelper();
	private static final String TAB_AP = "tabap";
	FunctionSubPageService functionSubPageService = new FunctionSubPageService();

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// "label" and "labelvalue" arrive as Long ids, and "labelobject" as a Base64-serialized
		// list of DynamicObject; "expression" and "index" are strings that are cached unchanged.
		Long labelId = (Long) formShowParameter.getCustomParam("label");
		List<DynamicObject> labelObjectList= (List<DynamicObject>) SerializationUtils
				.deSerializeFromBase64(formShowParameter.getCustomParam("labelobject"));
		Long lblValueId = (Long) formShowParameter.getCustomParam("labelvalue");
		//新增打标时，如果没有选择任何对象，弹窗不出现
		if(labelObjectList.size() ==0){
			return;
		}
		getPageCache().put("label", labelId == null ? null :labelId.toString());
		getPageCache().put("expression", (String)formShowParameter.getCustomParam("expression"));
		getPageCache().put("index", (String)formShowParameter.getCustomParam("index"));
		// The raw Base64 string is cached so beforeDoOperation can deserialize the same list
		// again.
		getPageCache().put("labelobject", (String)formShowParameter.getCustomParam("labelobject"));
		getPageCache().put("labelvalue", lblValueId == null ? null : lblValueId.toString());
		// Order matters: the tab pages must exist before showForms opens sub-forms that target
		// them by key.
		createDynamic(labelObjectList);
		showForms(labelObjectList, lblValueId);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		if(evt.getSource() instanceof AbstractOperate){
			AbstractOperate op = (AbstractOperate) evt.getSource();
			String operateKey = op.getOperateKey();
			if ("saverule".equals(operateKey)) {
				List<DynamicObject> labelObjectList = (List<DynamicObject>) SerializationUtils
						.deSerializeFromBase64(getPageCache().get("labelobject"));
				StringBuilder errMsg = new StringBuilder();

				// Payload returned to the parent as JSON, {"expr": {labelObjectId: parse result},
				// "index": cached index}.
				Map<String, Object> data = Maps.newHashMapWithExpectedSize(16);
				Map<String, Map<String, Object>> exprMap = Maps.newHashMapWithExpectedSize(labelObjectList.size());
				// 获取缓存中的场景id
				String sceneJson = getPageCache().get("scene");
				Map<String, Long> sceneMap = null;
				if (!HRStringUtils.isEmpty(sceneJson)) {
					sceneMap = (Map<String, Long>) SerializationUtils.fromJsonString(sceneJson, Map.class);
				}
				// 打标对象多个，界面拆了几个tabpage出来；根据tabpage中的打标对象id，获取不同的公式控件。并依次执行公式解析与保存
				for(DynamicObject labelObject: labelObjectList){
					long lblObjId = labelObject.getLong("id");
					// On failure the parse appends to errMsg and returns null; the loop keeps
					// going, so errors from all tabs are gathered into one message.
					Map<String, Object> resultMap = parseFunctionExpr(lblObjId, errMsg);
					if (resultMap != null) {
						exprMap.put(lblObjId + "", resultMap);// {lblobjid:exprDta}

						String expr = (String) resultMap.get("expr");// 表达式
						IFormView valueRuleView = getValueRuleView(lblObjId);
						// The cached scene map was JSON-serialized, so its keys are strings; a
						// label object with no relation row gets a null scene id here.
						Long sceneId = sceneMap == null ? Long.valueOf(0L) : sceneMap.get(lblObjId + "");
						// 第1步：获取公式函数变量名称和类型-从公式方案中获得取数类变量
						Map<String, String> paramNameAndTypeMap = getParamNameAndTypeMap(lblObjId, sceneId);
						// 第2步：组合公式在解析变量时所需的参数
						Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(paramNameAndTypeMap.size());
						// 判断类型，赋值
						paramNameAndTypeMap.forEach((key, value) -> paramMap.put(key, getDefaultValue(value)));
						// The executor class name is read from the value-rule sub-form's own page
						// cache, so each tab is run with that page's executor.
						functionSubPageService.preExecuteExpr(expr, paramMap, errMsg,
								(String) valueRuleView.getPageCache().get("functionExecuteServiceClassName"));
					}
				}

				// Any error shows a single tip and cancels the operation, so nothing is returned
				// and the form stays open.
				if (errMsg.length() != 0) {
					this.getView().showTipNotification(errMsg.toString());
					evt.setCancel(true);
					return;
				}
				data.put("expr", exprMap);
				data.put("index", getPageCache().get("index"));
				this.getView().returnDataToParent(SerializationUtils.toJsonString(data));
				this.getView().close();
			}
		}
	}

	/**
	 * Each tab page key is the label object id as a string; showForms uses the same string as the
	 * target key for that object's sub-form.
	 */
	private void createDynamic(List<DynamicObject> labelObjectList) {
		Tab tab = this.getView().getControl("tabap");
		//所有tabPage放到list中
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(10);
		for(DynamicObject labelObject: labelObjectList){
			TabPageAp tabPageAp = new TabPageAp();
			tabPageAp.setKey(labelObject.getString("id"));
			String labelObjectName = labelObject.getString("name");
			tabPageAp.setName(new LocaleString(labelObjectName));
			// 内部新增控件
			Map<String, Object> tabPageMap = tabPageAp.createControl();
			tabPageMap.put(labelObjectName, tabPageAp);
			items.add(tabPageMap);
		}
		// 将list中所有tabpage添加到页签容器
		tab.addControls(items);
		// get(0) cannot fail here, because afterCreateNewData returns before this point on an
		// empty list.
		getPageCache().put("lastTab", labelObjectList.get(0).getString("id"));

	}

	private void showForms(List<DynamicObject> labelObjectList, Long lblValueId) {
		List<Long> lblObjIdList= labelObjectList.stream().map(lblObj ->lblObj.getLong("id")).collect(Collectors.toList());
		Map<Long, DynamicObject> lblVRGroup =null;
		if(lblValueId != null){
			//打标值规则，有则赋值
			DynamicObject[] lblVRs=labelServiceHelper.listVRByLabelValueIdAndObjectIdList(lblValueId, lblObjIdList);
			lblVRGroup = Arrays.stream(lblVRs).collect(Collectors.toMap(
					lblVR -> lblVR.getLong("labelobject.id"),
					lblVR -> lblVR
			));
		}
		//公式方案：先获取打标中已经配置的公式方案
		String exprCacheMapJson= getPageCache().get("expression");
		Map<String, String> exprCacheMap=null;
		if(!HRStringUtils.isEmpty(exprCacheMapJson)){
			exprCacheMap =(Map<String, String>)SerializationUtils.fromJsonString(exprCacheMapJson, Map.class);
		}

		//场景方案：根据打标ID获取各打标对象的场景方案
		String labelIdStr = getPageCache().get("label");
		Map<Long, Long> sceneMap = null;
		if(!HRStringUtils.isEmpty(labelIdStr)){
			LabelServiceHelper labelServiceHelper = new LabelServiceHelper();
			DynamicObject[] labelObjectRelCollection = labelServiceHelper.getLabelObjectRelCollection(Long.parseLong(labelIdStr));
			// Maps each label object id to its brmscene id; a duplicate label object id in the
			// relations makes toMap throw IllegalStateException.
			sceneMap = Arrays.stream(labelObjectRelCollection).collect(Collectors.toMap(
					labelObjectRel -> labelObjectRel.getLong("labelobject.id"),
					labelObjectRel -> labelObjectRel.getLong("brmscene.id")));
			// Serializing turns the Long keys into strings, which is why beforeDoOperation looks
			// scenes up with lblObjId + "".
			getPageCache().put("scene", SerializationUtils.toJsonString(sceneMap));
		}

		Map<String, String> valueRulePageMap = Maps.newHashMapWithExpectedSize(16);
		//遍历打标对象界面，分别展示tabCont
		for(Long lblObjId : lblObjIdList){
			BaseShowParameter showParameter = new BaseShowParameter();
			showParameter.setFormId("hrcs_labelvaluerule");
			// 沿用当前页面的状态
			showParameter.setStatus(this.getView().getFormShowParameter().getStatus());
			// 设置在容器中打开
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);
			// 设置需要显示在哪个容器中
			showParameter.getOpenStyle().setTargetKey(lblObjId.toString());
			//传递参数到打标值子规则页面，用于公式取数
			showParameter.setCustomParam("labelobject", lblObjId);
			showParameter.setCustomParam("scene",sceneMap == null ? null: sceneMap.get(lblObjId));
			showParameter.setCustomParam("expression",exprCacheMap == null ? null: exprCacheMap.get(lblObjId.toString()));
			// A primary key is set only when a saved rule exists for this object; otherwise the
			// sub-form opens without one.
			if(lblVRGroup != null && lblVRGroup.get(lblObjId) != null){
				showParameter.setPkId(lblVRGroup.get(lblObjId).getLong("id"));
			}
			this.getView().showForm(showParameter);
			// The page id is read after showForm and kept so getValueRuleView can fetch this child
			// view later.
			valueRulePageMap.put(lblObjId.toString(),showParameter.getPageId());

		}
		getPageCache().put("valueRuleId",SerializationUtils.toJsonString(valueRulePageMap));
	}

	/**
	 * Reads the displayed formula from the tab's function view, parses it, and returns the parse
	 * result with bracket-free display text, or null when the formula is empty or parsing reports
	 * an error.
	 */
	private Map<String, Object> parseFunctionExpr(Long lblObjId, StringBuilder errMsg) {
		IFormView functionView = getFuncView(lblObjId);
		// 获取展示公式
		String expr=(String) functionView.getModel().getValue("displayfunctiontext");
		if(HRStringUtils.isEmpty(expr)) {
			errMsg.append(ResManager.loadKDString("表达式不能为空，请检查。", "LabelValueRuleConfPlugin_2","hrmp-hrcs-formplugin"));
			return null;
		}
		// 数据对象 解析公式时 生成可选的人员信息字段
		Map<String, Object> resultMap = functionSubPageService.parseFunctionExpr(errMsg, expr, functionView.getPageCache().get("fields"));
		// errMsg is shared across the loop in beforeDoOperation, so an error from an earlier tab
		// also makes this return null.
		if (resultMap == null || errMsg.length() != 0) {
			return null;
		}
		// 简单处理展示公式
		expr = expr.replaceAll("\\[", "").replaceAll("]", "");
		resultMap.put("displayfunctiontext", expr);
		return resultMap;
	}

	/**
	 * Two-step lookup: first the value-rule child view, then the function view whose page id that
	 * child cached under "functionViewPageId".
	 */
	private IFormView getFuncView(Long lblObjId){
		IFormView valueRuleView = getValueRuleView(lblObjId);
		String funcViewPageId = valueRuleView.getPageCache().get("functionViewPageId");
		return valueRuleView.getView(funcViewPageId);
	}

	private IFormView  getValueRuleView(Long lblObjId){
		String valueRulePageIdJson =getPageCache().get("valueRuleId");
		// "valueRuleId" is written only by showForms, so this works only after afterCreateNewData
		// has opened the sub-forms.
		Map<String,String> valueRulePageIdMap=(Map<String,String>)SerializationUtils.fromJsonString(valueRulePageIdJson, Map.class);
		return   getView().getView(valueRulePageIdMap.get(lblObjId.toString()));
	}

	private Map<String, String> getParamNameAndTypeMap(Long objectId, Long sceneId) {
		// Builds a map from fieldNumber to valueType; if two fields share a number, the later one
		// wins.
		List<Map<String, Object>> fieldList = LabelServiceHelper.getFieldList(objectId, sceneId);
		Map<String, String> fieldTypeMap = Maps.newHashMapWithExpectedSize(fieldList.size());
		for (Map<String, Object> field : fieldList) {
			fieldTypeMap.put((String) field.get("fieldNumber"), (String) field.get("valueType"));
		}
		return fieldTypeMap;
	}

	/**
	 * INTEGER and BIGDECIMAL both yield the Integer 1, DATETIME yields the formula text "NOW()",
	 * and any other type yields null.
	 */
	private Object getDefaultValue(String type) {
		Object result = null;
		switch (DataTypeEnum.of(type)) {
			case INTEGER:
			case BIGDECIMAL:
				result = 1;
				break;
			case DATETIME:
				result = "NOW()";
				break;
			case STRING:
				result = "\"testString\"";
				break;
			case BOOLEAN:
				result = Boolean.TRUE;
				break;
			case LONG:
				result = 0L;
				break;
			default:
				break;
		}
		return result;
	}

}
