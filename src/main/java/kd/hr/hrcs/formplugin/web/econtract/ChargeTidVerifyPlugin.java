/*
 * Runs a dialog that binds a TID to a charge record after the customer's phone is verified by an
 * SMS code. Before binding, the phone and name passed in by the opening form are copied into the
 * model and the countdown is hidden. The "sendcode" operation requests a code and swaps the send
 * button for a 60-second countdown, and onCountDownEnd swaps them back. The "confirm" operation
 * checks the inputs and loads the charge record by the passed id. When bindState is 1 and a TID is
 * already stored, it unbinds that TID before binding the new one. It stores the new TID and
 * returns "success" to the parent. Any failed service call goes through showErrorMessage, which
 * cancels the operation.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.econtract.EcontractChargeServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description // 手机验证码 TID绑定
 */
public class ChargeTidVerifyPlugin extends HRDataBaseEdit implements CountDownListener {

    private static final Log LOGGER = LogFactory.getLog(ChargeTidVerifyPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here is what makes onCountDownEnd fire for the "countdownap" control;
        // without it the send button would stay hidden after the countdown.
        CountDown countdown = this.getView().getControl("countdownap");
        countdown.addCountDownListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String customerPhone = (String)customParams.get("customerPhone");
        String customerName = (String)customParams.get("customerName");
        this.setModelVal("customerPhone", customerPhone);
        this.setModelVal("customerName", customerName);
        // The countdown stays hidden until a code has been sent successfully.
        this.getView().setVisible(false,new String[]{"countdownap"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if ("confirm".equals(operateKey)) {
            // bindState, tid and id come from the opening form's custom parameters, not from the
            // model; only the phone and the code are read from fields.
            Integer bindState = (Integer)getView().getFormShowParameter().getCustomParam("bindState");
            String phone = (String)this.getModelVal("customerPhone");
            String cellphonecode = (String)this.getModelVal("cellphonecode");
            String tid = (String)this.getView().getFormShowParameter().getCustomParam("tid");
            if (HRStringUtils.isEmpty(cellphonecode)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请输入验证码。", "ChargeBindTidPlugin_2",
                        "hrmp-hrcs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The code must be exactly four digits, so "12a4" fails isNumeric and "123" fails the
            // length check.
            if (cellphonecode.length() != 4 || !StringUtils.isNumeric(cellphonecode)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("验证码格式错误，请输入四位数字。", "ChargeBindTidPlugin_4",
                        "hrmp-hrcs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (HRStringUtils.isEmpty(phone)) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("订单手机号不能为空。", "ChargeBindTidPlugin_1",
                        "hrmp-hrcs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (HRStringUtils.isEmpty(tid) || bindState == null) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("TID、绑定状态不能为空。", "ChargeBindTidPlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Object id = getView().getFormShowParameter().getCustomParam("id");
            // origintid is the TID currently stored on the charge record; it decides, together
            // with bindState, whether an unbind is needed first.
            DynamicObject chargeTid = EcontractChargeServiceHelper.getChargeInfo(id);
            String origintid = chargeTid.getString("tid");
            if (1 == bindState && HRStringUtils.isNotEmpty(origintid)) { // 先解绑原tid，再绑定新tid
                LOGGER.info("tid->{}，origintid->{}", tid, origintid);
                JSONObject unbindInfo = EcontractChargeServiceHelper.unBindTid(origintid);
                LOGGER.info("unbindInfo->{}", unbindInfo);
                // Each service reply is read as a JSON object with a boolean "success" and, on
                // failure, a "msg" shown by showErrorMessage.
                boolean success = (boolean)unbindInfo.get("success");
                if (!success) {
                    showErrorMessage(unbindInfo, args);
                    return;
                }
                // The stored TID is cleared as soon as the unbind succeeds. If the following bind
                // fails, the record then shows no TID rather than the one already released.
                EcontractChargeServiceHelper.updateChargeTid(id, "");
                LOGGER.info("tid->{},phone-{}", tid, phone);
                JSONObject bindJson = EcontractChargeServiceHelper.bindTid(tid, phone, cellphonecode);
                LOGGER.info("bindJson->{}", bindJson);
                boolean bindSuccess = (boolean)bindJson.get("success");
                if (!bindSuccess) {
                    showErrorMessage(bindJson, args);
                    return;
                }
                EcontractChargeServiceHelper.updateChargeTid(id, tid);
            } else { // 绑定tid
                LOGGER.info("tid->{},phone-{}", tid, phone);
                JSONObject bindJson = EcontractChargeServiceHelper.bindTid(tid, phone, cellphonecode);
                LOGGER.info("bindJson->{}", bindJson);
                boolean bindSuccess = (boolean)bindJson.get("success");
                if (!bindSuccess) {
                    showErrorMessage(bindJson, args);
                    return;
                }
                EcontractChargeServiceHelper.updateChargeTid(id, tid);
            }
            // This is reached only when every service call succeeded; each failure path has
            // already cancelled the operation and returned.
            getView().returnDataToParent("success");
        } else if ("sendcode".equals(operateKey)) {
            String phone = (String)this.getModelVal("customerPhone");
            if (HRStringUtils.isEmpty(phone)) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("订单手机号不能为空。", "ChargeBindTidPlugin_1",
                        "hrmp-hrcs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            LOGGER.info("phone->{}", phone);
            JSONObject sendCodeJson = EcontractChargeServiceHelper.sendSmsCode(phone);
            LOGGER.info("sendCodeJson->{}", sendCodeJson);
            boolean success = (boolean)sendCodeJson.get("success");
            if (!success) {
                showErrorMessage(sendCodeJson, args);
                return;
            }
            // 验证码已发送，隐藏发送按钮并开始倒计时
            getView().setVisible(false, new String[] {"buttonsendcode"});
            getView().setVisible(true, new String[] {"countdownap"});
            CountDown countdown = getView().getControl("countdownap");
            // The duration is in seconds; the send button reappears only when this countdown ends.
            countdown.setDuration(60);
            countdown.start();
        }
    }

    /**
     * Always cancels the operation; the reply's "msg" is shown only when it is a String, otherwise
     * the cancel is silent.
     */
    private void showErrorMessage(JSONObject jsonObject, BeforeDoOperationEventArgs args) {
        Object msg = jsonObject.get("msg");
        args.setCancel(true);
        if (Objects.nonNull(msg) && msg instanceof String) {
            String errorInfo = (String)msg;
            this.getView().showErrorNotification(errorInfo);
        }
    }

    /**
     * Undoes the visibility swap made after a successful send, so a new code can be requested.
     */
    @Override
    public void onCountDownEnd(CountDownEvent evt) {
        getView().setVisible(true, new String[] {"buttonsendcode"});
        getView().setVisible(false, new String[] {"countdownap"});
    }
}
