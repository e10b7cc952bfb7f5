// Host platform stand-in: a multi-language text holding one language.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        this.value = value;
    }

    /** The text in a language; this stand-in holds one language. */
    public String get(String lang) {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
