package kd.hr.hrcs.bussiness.service.esign.util;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 电子签章实体的数据服务
 */
public class ESignDBServiceUtil {
    /** 服务商 */
    public static final HRBaseServiceHelper eSignSPMgrService = new HRBaseServiceHelper("hrcs_esignspmgr");
    /** 应用配置 */
    public static final HRBaseServiceHelper eSignAppCfgService = new HRBaseServiceHelper("hrcs_esignappcfg");
    /** 企业印章 */
    public static final HRBaseServiceHelper eSignCOSealService = new HRBaseServiceHelper("hrcs_esigncoseal");
    /** 印章跨企业授权 */
    public static final HRBaseServiceHelper eSignSealAuthService = new HRBaseServiceHelper("hrcs_esignsealauth");
    /** 企业授权 */
    public static final HRBaseServiceHelper eSignCOAuthService = new HRBaseServiceHelper("hrcs_esigncoauth");
    /** 企业 */
    public static final HRBaseServiceHelper corporateService = new HRBaseServiceHelper("hrcs_corporate");
}
