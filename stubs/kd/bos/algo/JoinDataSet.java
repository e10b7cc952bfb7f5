// Host platform stand-in: a join of two data sets being built (on, select, finish).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private String leftKey;
    private String rightKey;
    private String[] fields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftKey = leftField;
        this.rightKey = rightField;
        return this;
    }

    public JoinDataSet select(String[] selectFields) {
        this.fields = selectFields;
        return this;
    }

    /** Every left row once per matching right row, or once with the right fields null; a field is taken from the left side first. */
    public DataSet finish() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> l : left.rows) {
            List<Map<String, Object>> matches = new ArrayList<>();
            for (Map<String, Object> r : right.rows) {
                if (Objects.equals(String.valueOf(l.get(leftKey)), String.valueOf(r.get(rightKey)))) {
                    matches.add(r);
                }
            }
            if (matches.isEmpty()) {
                matches.add(new LinkedHashMap<>());
            }
            for (Map<String, Object> r : matches) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String f : fields) {
                    row.put(f, l.containsKey(f) ? l.get(f) : r.get(f));
                }
                rows.add(row);
            }
        }
        return new DataSet(rows);
    }
}
