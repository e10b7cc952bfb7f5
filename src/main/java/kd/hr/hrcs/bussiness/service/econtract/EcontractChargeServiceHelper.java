/*
 * Reads and updates the TID of an e-contract charge record, and passes SMS-code, bind and unbind
 * calls straight to the external charge server.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import com.alibaba.fastjson.JSONObject;

import econtract.charge.ChargeServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 电子合同计费服务：计费订单的TID，及计费中心的短信验证码、TID绑定与解绑。
 */
public class EcontractChargeServiceHelper {

    /**
     * One shared helper for the charge entity, created when the class loads.
     */
    private static final HRBaseServiceHelper CHARGE_HELPER = new HRBaseServiceHelper("hrcs_econtractcharge");

    public static DynamicObject getChargeInfo(Object id) {
        return CHARGE_HELPER.queryOne("id,tid", id);
    }

    public static void updateChargeTid(Object id, String tid) {
        // A charge record with this id must already exist; the load result is used without a null
        // check.
        DynamicObject chargeInfo = CHARGE_HELPER.loadSingle(id);
        chargeInfo.set("tid", tid);
        CHARGE_HELPER.updateOne(chargeInfo);
    }

    /**
     * The server's JSON reply is returned as is, without checks.
     */
    public static JSONObject sendSmsCode(String phone) {
        return ChargeServer.sendSmsCode(phone);
    }

    public static JSONObject bindTid(String tid, String phone, String code) {
        return ChargeServer.bindTid(tid, phone, code);
    }

    public static JSONObject unBindTid(String tid) {
        return ChargeServer.unBindTid(tid);
    }
}
