// Host platform stand-in: the languages a user may work in.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW
}
