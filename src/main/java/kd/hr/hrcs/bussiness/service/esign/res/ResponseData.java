/*
 * Immutable provider call result: a success flag, a message and an untyped payload.
 */
package kd.hr.hrcs.bussiness.service.esign.res;

/**
 * 电子签章服务商接口返回结果
 */
public class ResponseData {
    private final boolean success;
    private final String msg;
    private final Object data;

    public ResponseData(boolean success, String msg, Object data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    /**
     * Only the negated flag is exposed.
     */
    public boolean isFail() {
        return !success;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
