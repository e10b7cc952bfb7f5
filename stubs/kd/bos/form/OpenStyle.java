// Host platform stand-in: how and where a form is shown.
package kd.bos.form;

import java.io.Serializable;

public class OpenStyle implements Serializable {
    private static final long serialVersionUID = 1L;
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;
    private String inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    /**
     * Keeps only the css text here, while the platform's OpenStyle keeps the StyleCss object
     * itself.
     */
    public void setInlineStyleCss(StyleCss css) {
        this.inlineStyleCss = css == null ? null : css.toString();
    }

    @Override
    public String toString() {
        return showType + (targetKey == null ? "" : "@" + targetKey);
    }
}
