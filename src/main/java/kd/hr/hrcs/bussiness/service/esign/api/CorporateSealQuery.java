package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

/**
 * 企业印章查询接口
 */
public interface CorporateSealQuery {
    /** 校验应用参数（连接测试） */
    ResponseData check(ESignAppInfo appInfo);
}
