// Host platform stand-in: the bill status field (a text code).
package kd.bos.entity.property;

public class BillStatusProp extends TextProp {
    public BillStatusProp() {
    }

    public BillStatusProp(String name) {
        super(name);
    }
}
