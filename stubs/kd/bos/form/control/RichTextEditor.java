// Host platform stand-in: a rich text editor; keeps its text, prints what a plug-in sets, and takes the user's text from the client.
package kd.bos.form.control;

import java.util.List;

public class RichTextEditor extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        say("richtext " + text);
    }

    /** The client sends the text the user wrote (args: text). */
    public void textChanged(List<Object> args) {
        text = args == null || args.isEmpty() || args.get(0) == null ? null : args.get(0).toString();
    }
}
