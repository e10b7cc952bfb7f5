// HR base library replacement: one permitted value of a permission dimension.
package kd.hr.hbp.common.model;

public class DimValueSubInfo {
    private final String value;

    public DimValueSubInfo(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
