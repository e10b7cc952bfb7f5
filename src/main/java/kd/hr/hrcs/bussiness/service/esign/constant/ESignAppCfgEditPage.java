package kd.hr.hrcs.bussiness.service.esign.constant;

/**
 * 电子签章应用配置页面常量
 */
public interface ESignAppCfgEditPage {
    /** 需去除首尾空白的表头字段 */
    String[] needClearBlankFields = {"appid", "appsecret", "serverurl"};
    /** 需去除首尾空白的扩展参数分录字段 */
    String[] needClearBlankEntryFields = {"key", "value"};
}
