// Host platform stand-in: the state of a row: whether it was read from the database and which fields the business changed.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;
    private boolean bizChanged;
    private long[] bizChangeFlags = new long[0];

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    public void setBizChangeFlags(long[] bizChangeFlags) {
        this.bizChangeFlags = bizChangeFlags;
    }
}
