// Host platform stand-in: a button; its operation key comes from the form metadata's "operations".
package kd.bos.form.control;

public class Button extends Control {
    private String operationKey;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void setText(String text) {
        say("text " + text);
    }
}
