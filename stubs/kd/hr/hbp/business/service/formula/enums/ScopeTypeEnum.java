// HR base library replacement: where a formula function type applies: everywhere, or only in the business apps chosen for it.
package kd.hr.hbp.business.service.formula.enums;

public enum ScopeTypeEnum {
    ALL("1"), CUSTOM("2");

    private final String value;

    ScopeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Whether the scope type is the one that names its own apps; null is not. */
    public static boolean isCustom(String scopeType) {
        return CUSTOM.value.equals(scopeType);
    }
}
