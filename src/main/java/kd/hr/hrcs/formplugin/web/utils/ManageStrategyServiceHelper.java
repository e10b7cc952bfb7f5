/*
 * Static helpers for management strategies: they work out which organizations an administrative
 * org can inherit strategy from, list the strategy type codes that apply to an org, and open the
 * strategy change detail form. getStrategyTypes calls getCanInheritedOrgWithSelf and offers the
 * group type "1" and the company type "2" only when that map holds a group or a company. Strategy
 * types are string codes such as "0", "1", "2", "3", "4", "5" and "7".
 */
package kd.hr.hrcs.formplugin.web.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.HRBUExtServiceHelper;
import kd.hr.hrcs.bussiness.strategy.InitStrategyServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

public class ManageStrategyServiceHelper {
	

	/**
	 * Custom parameter key under which the detail form receives the strategy id.
	 */
	private static final String KEY_STRATEGYID = "strategyId";
	private static final Log LOG = LogFactory.getLog(ManageStrategyServiceHelper.class);
	
	 /***
	  * 当前行政组织可以继承的组织,即自己以及上级集团、公司
	    {0:自己,1:祖先集团,2:具体公司}
	  * @param orgId
	  * @return
	  */
	 public static Map<String, DynamicObject> getCanInheritedOrgWithSelf(Long orgId){
		 // The org is classified by the id of its org type standard. A group maps itself as group
		 // with no company; a company maps itself as company and looks up its ancestor group; any
		 // other org looks up both, and either may be null. The map is empty when the org is not
		 // found.
		 Map<String, DynamicObject> result = new HashMap<>();
		 
			//获取自己
		 DynamicObject org = StrategyServiceHelper.getAdminOrgById(orgId);
		 if (org != null) {
			 result.put("0", org); //自己
			 DynamicObject orgType = org.getDynamicObject("orgtype"); //行政组织类型
			 // Assumes the org has an org type and a type standard; a missing one throws
			 // NullPointerException on the next call.
			 DynamicObject orgTypeStd = orgType.getDynamicObject("adminorgtypestd"); //行政组织类型标准
			 if (ManageStrategyConstants.ID_ORGTYPE_GROUP.equals(orgTypeStd.getLong("id")) ) {
				//如果是集团
				 result.put("1", org); //祖先集团
				 // Key "2" is stored with a null value, so map.get("2") returns null and callers
				 // treat the company as absent.
				 result.put("2", null); //具体公司
			 } else if (ManageStrategyConstants.ID_ORGTYPE_COMPANY.equals(orgTypeStd.getLong("id"))) {
				//如果是公司
				 DynamicObject group = StrategyServiceHelper.getCompanyByAdminOrgId(orgId, true); //祖先集团 允许返回自身
				 LOG.info("getCanInheritedOrgWithSelf() company orgId:{}, group:{}", orgId, (group == null) ? null : group.getLong("id"));
				 result.put("2", org); //具体公司
				 result.put("1", group); //祖先集团
			 } else {
				//其他情况
				 DynamicObject company = StrategyServiceHelper.getOnlyCompanyByAdminOrgId(orgId, true); //具体公司 允许返回自身
				 DynamicObject group = StrategyServiceHelper.getCompanyByAdminOrgId(orgId, true); //祖先集团 允许返回自身
				 LOG.info("getCanInheritedOrgWithSelf() orgId:{}, company:{},group:{}", orgId, (company == null) ? null : company.getLong("id"), (group == null) ? null : group.getLong("id"));
				 result.put("2", company);  //具体公司
				 result.put("1", group);
			 }
		 }
		  
		 return result;
	 }

	public static List<String> getProjStrategyTypes(){
		// A new list on each call, in the fixed order 3, 1, 2, 4.
		List<String> strategyTypes = Lists.newArrayListWithCapacity(3);
		strategyTypes.add("3");
		strategyTypes.add("1");
		strategyTypes.add("2");
		strategyTypes.add("4");
		return strategyTypes;
	}
	 
	 /**根据行政组织，业务对象，业务类型，获取权限策略类型
	  * @param org
	  * @param orgForm
	  * @param businessObjectId
	  * @param businessTypeId
	  * @return
	  */
	public static List<String> getStrategyTypes(DynamicObject org, Long orgForm, Long businessObjectId,Long businessTypeId) {
		// "3" and "7" are offered to every org.
		List<String> strategyTypes = new ArrayList<>();
		strategyTypes.add("3"); //名称
		strategyTypes.add("7"); //扩展策略
		DynamicObject orgType = (DynamicObject)org.get("orgtype");  //行政组织类型
		//获取当前行政组织类型标准ID
		Long orgTypeId = orgType.getLong("adminorgtypestd.id");
		//获取当前组织id
		Long orgId = org.getLong("id");
		//非根组织
		if (orgId.longValue() != HRBUExtServiceHelper.getRootHROrg().getLong("id")) {
			//全局没有上级策略
			strategyTypes.add("0"); //上级策略
			// "0" and "5" are offered only when the org's id differs from the root HR org's id.
			strategyTypes.add("5");
		}
		//处理集团策略 ，公司策略
		DynamicObject parent = (DynamicObject)org.get("parent");
		// An org with no parent is never offered the group or company types.
		if (parent != null) {
			Map<String,DynamicObject> map = getCanInheritedOrgWithSelf(orgId);
			LOG.info("======= getStrategyTypes() map:{},org:{},orgTypeNumber:{}", map, orgId, orgTypeId);
			// This compares the type standard id, as getCanInheritedOrgWithSelf does, so a group
			// or company is not offered its own strategy.
			if (map.get("1") != null && !ManageStrategyConstants.ID_ORGTYPE_GROUP.equals(orgTypeId)) {
				strategyTypes.add("1"); //"集团策略"
			}
			if (map.get("2") != null && !ManageStrategyConstants.ID_ORGTYPE_COMPANY.equals(orgTypeId)) {
				strategyTypes.add("2"); //公司策略
			}
		}
		//添加业务类型策略
		//获取当前控制对象的人事业务类型定义,如果有人事业务类型策略
		Map<Long, List<Long>> bussType2HROrgMap = HRBUExtServiceHelper.getHROrgByIds(Lists.newArrayList(org.getLong("id")));
		LOG.info("ManageStrategyServiceHelper.getStrategyTypes()," +
						"bussType2HROrgMap-key:{}", bussType2HROrgMap.keySet());
		//指定了业务类型时,直接判断是否含有
		boolean flag ;
		// A nonzero businessTypeId checks only that type. Zero requires every real business type
		// of the business object to be mapped: with types A and B but only A mapped, "4" is left
		// out. An empty type array passes allMatch, so "4" is added.
		if (0L != businessTypeId) {
			flag = bussType2HROrgMap.containsKey(businessTypeId);
		} else {
			//如果含有真实业务类型,只要有一个不开启了人事业务类型,就不添加该策略
			DynamicObject[] allBusinessTypeReals = InitStrategyServiceHelper.getAllBusinessTypeReal(orgForm,new Long[]{businessObjectId});
			flag =  Arrays.stream(allBusinessTypeReals).allMatch(
					dy -> bussType2HROrgMap.containsKey(dy.getLong("bussinesstype.id")));
		}
		if (flag) {
			strategyTypes.add("4");
		}
		LOG.info("getStrategyTypes() result:{}", strategyTypes);
		return strategyTypes;
	}
	
	/***
	 * 显示权限策略调整的明细界面
	 * @param view
	 * @param strategyId 权限策略ID
	 * @param formId 明细界面表单标识
	 */
   public static void doShowChangeDetailForm(IFormView view, Long strategyId,
			String formId) {
	   
	   // Opens the form as a modal in add-new status, passing the strategy id under
	   // KEY_STRATEGYID.
	   FormShowParameter formShowParameter = new FormShowParameter();
	   formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
	   formShowParameter.setStatus(OperationStatus.ADDNEW);
	   formShowParameter.setFormId(formId);
	   formShowParameter.setCustomParam(KEY_STRATEGYID, strategyId);
       view.showForm(formShowParameter);
    }
}
