// Host platform stand-in: a label showing a text; a clickable one is a button to the host.
package kd.bos.form.control;

public class Label extends Button {
    private String text;

    public void setText(String text) {
        this.text = text;
        say("text " + text);
    }

    public String getText() {
        return text;
    }
}
