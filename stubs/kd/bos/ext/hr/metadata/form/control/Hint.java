// Host platform stand-in: an HR hint control showing a text; prints what it is given.
package kd.bos.ext.hr.metadata.form.control;

import kd.bos.form.control.Control;

public class Hint extends Control {
    public void setConent(String content) {
        say("hint " + content);
    }
}
