// Host platform stand-in: a label showing a text; a click on it reaches its click listeners, with no operation of its own.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
        say("text " + text);
    }

    public String getText() {
        return text;
    }
}
