// Outside server replacement: the charge (billing) service's SMS codes and TID bindings, kept in memory for one run.
package econtract.charge;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Console;

public final class ChargeServer {
    private static final Map<String, String> CODES = new HashMap<>();
    private static final Map<String, String> BOUND = new HashMap<>();

    private ChargeServer() {
    }

    /** Starts a run: no codes sent; the TIDs already bound, as {tid: phone}. */
    public static void reset(JSONObject bound) {
        CODES.clear();
        BOUND.clear();
        if (bound != null) {
            for (String tid : bound.keySet()) {
                BOUND.put(tid, bound.getString(tid));
            }
        }
    }

    /** Sends a four-digit code by SMS; the same phone gets the same code within a run. */
    public static JSONObject sendSmsCode(String phone) {
        if (phone == null || !phone.matches("1\\d{10}")) {
            return answer(false, "invalid phone number " + phone);
        }
        String code = String.format("%04d", new Random(phone.hashCode()).nextInt(10000));
        CODES.put(phone, code);
        Console.say("sms " + phone + ": " + code);
        return answer(true, null);
    }

    public static JSONObject bindTid(String tid, String phone, String code) {
        if (code == null || !code.equals(CODES.get(phone))) {
            return answer(false, "wrong or expired verification code");
        }
        if (BOUND.containsKey(tid)) {
            return answer(false, "TID " + tid + " is already bound");
        }
        CODES.remove(phone);
        BOUND.put(tid, phone);
        return answer(true, null);
    }

    public static JSONObject unBindTid(String tid) {
        if (BOUND.remove(tid) == null) {
            return answer(false, "TID " + tid + " is not bound");
        }
        return answer(true, null);
    }

    private static JSONObject answer(boolean success, String msg) {
        JSONObject answer = new JSONObject();
        answer.put("success", success);
        if (msg != null) {
            answer.put("msg", msg);
        }
        return answer;
    }
}
