// Host platform stand-in: the bill status field (a text code).
package kd.bos.entity.property;

public class BillStatusProp extends TextProp {
    private Object defValue;

    public BillStatusProp() {
    }

    public BillStatusProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return defValue == null ? super.getDefaultValue() : defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }
}
