// Host platform stand-in: a control showing HTML; prints what it is given.
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public void setConent(String content) {
        this.content = content;
        say("html " + content);
    }

    public String getContent() {
        return content;
    }
}
