// Host platform stand-in: a form's configuration as it opens (its caption, from the metadata's "caption").
package kd.bos.form;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private LocaleString caption;

    public FormConfig(String caption) {
        this.caption = new LocaleString(caption);
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
