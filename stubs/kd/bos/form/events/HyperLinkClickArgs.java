// Host platform stand-in: the user clicked a hyperlink cell of a list; a plug-in may cancel the default.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final int rowIndex;
    private HyperLinkClickEvent hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
        this(hyperLinkClickEvent.getSource(), hyperLinkClickEvent.getFieldName(), hyperLinkClickEvent.getRowIndex());
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent == null ? new HyperLinkClickEvent(getSource(), fieldName, rowIndex) : hyperLinkClickEvent;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
