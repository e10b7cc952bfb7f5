package kd.hr.hrcs.bussiness.service.esign.constant;

/**
 * 印章跨企业授权页面常量
 */
public interface ESignSealAuthEditPage {
}
