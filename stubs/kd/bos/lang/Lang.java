// Host platform stand-in: the languages a user may work in.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;

    /** The current user's language. */
    public static Lang get() {
        Lang lang = kd.bos.context.RequestContext.get() == null ? null : kd.bos.context.RequestContext.get().getLang();
        return lang == null ? zh_CN : lang;
    }
}
