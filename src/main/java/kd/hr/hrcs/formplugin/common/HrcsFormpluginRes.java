/*
 * Resource ids for localized strings; resId returns the constant's name unchanged.
 */
package kd.hr.hrcs.formplugin.common;

/**
 * 表单插件多语言资源编码
 */
public enum HrcsFormpluginRes {
    ESignAppCfgEdit_1,
    ESignAppCfgEdit_2,
    ESignAppCfgEdit_3,
    ESignSPMgrEdit_1,
    ESignSeaAuthEdit_1,
    ESignSPMgrBDEdit_1,
    ESignSPMgrBDEdit_2;

    public String resId() {
        return name();
    }
}
