// Host platform stand-in: one parsed row of an import file, queued for the import.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;
    private final Object source;

    public ImportBillData(JSONObject data, int startIndex, int endIndex, Object source) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.source = source;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public Object getSource() {
        return source;
    }

    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }

    @Override
    public String toString() {
        return startIndex + ":" + data;
    }
}
