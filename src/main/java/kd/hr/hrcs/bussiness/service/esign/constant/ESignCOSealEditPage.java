package kd.hr.hrcs.bussiness.service.esign.constant;

/**
 * 企业印章编辑页面常量
 */
public interface ESignCOSealEditPage {
}
