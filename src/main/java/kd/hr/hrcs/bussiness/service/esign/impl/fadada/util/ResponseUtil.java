/*
 * Turns Fadada reply maps into ResponseData and tests for failure.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.util;

import java.util.Map;

import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

/**
 * 法大大接口返回结果工具
 */
public class ResponseUtil {
    /** 法大大接口成功码 */
    private static final String SUCCESS_CODE = "100000";

    /** 无返回或返回失败 */
    public static boolean invokeFail(ResponseData responseData) {
        // A null response counts as a failure, so callers need no separate null check.
        return responseData == null || responseData.isFail();
    }

    /** 将接口应答（code、msg、data）转换为返回结果 */
    public static ResponseData build(Map<String, Object> answer) {
        // Success needs the code to equal the String "100000"; a null, numeric or other code gives
        // failure. msg must be a String or null, or the cast throws.
        return new ResponseData(SUCCESS_CODE.equals(answer.get("code")), (String) answer.get("msg"), answer.get("data"));
    }
}
