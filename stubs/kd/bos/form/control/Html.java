// Host platform stand-in: a control showing HTML; prints what it is given.
package kd.bos.form.control;

public class Html extends Control {
    public void setConent(String content) {
        say("html " + content);
    }
}
