package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hrcs.bussiness.service.esign.bo.SealAuthInfo;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

/**
 * 印章跨企业授权接口
 */
public interface AcrossCorporateAuth {
    /** 当前应用的免验证签场景码 */
    String getCurBusinessId();

    /** 获取印章免验证签授权页面地址 */
    ResponseData getSealFreeSignUrl(SealAuthInfo sealAuthInfo);
}
