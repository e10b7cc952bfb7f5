// Host platform stand-in: a column shown in a lookup's drop-down list.
package kd.bos.entity.param;

public class ShowColumn {
    private String id;

    public ShowColumn() {
    }

    public ShowColumn(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
