// Host platform stand-in: a multi-language text.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();

    void setLocaleValue(String value);
}
