// Host platform stand-in: an HR hint control showing a text; prints what it is given.
package kd.bos.ext.hr.metadata.form.control;

import kd.bos.form.control.Control;

public class Hint extends Control {
    private String content;

    public void setConent(String content) {
        this.content = content;
        say("hint " + content);
    }

    public String getContent() {
        return content;
    }
}
