// Host platform stand-in: the type of a base-data entity.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }
}
