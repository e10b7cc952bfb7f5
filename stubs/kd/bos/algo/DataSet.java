// Host platform stand-in: an in-memory data set of flat rows (join, where, order, iterate).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class DataSet implements Iterator<Row> {
    private static final Pattern CONDITION = Pattern.compile("\\s*(\\w+)\\s*(=|!=)\\s*'?([^']*)'?\\s*");
    final List<Map<String, Object>> rows;
    private int next;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public static DataSet of(List<DynamicObject> flatRows) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : flatRows) {
            rows.add(new LinkedHashMap<>(row.getValues()));
        }
        return new DataSet(rows);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /** Keeps the rows meeting a condition "field = 'value'" or "field != 'value'". */
    public DataSet where(String condition) {
        Matcher m = CONDITION.matcher(condition);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported condition " + condition);
        }
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Object v = row.get(m.group(1));
            boolean equal = v != null && v.toString().equals(m.group(3));
            if (equal == "=".equals(m.group(2))) {
                kept.add(row);
            }
        }
        return new DataSet(kept);
    }

    public DataSet orderBy(String[] fields) {
        List<DynamicObject> sorted = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            DynamicObject o = new DynamicObject();
            o.getValues().putAll(row);
            sorted.add(o);
        }
        Store.sort(sorted, String.join(",", fields));
        return of(sorted);
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rows.get(next++));
    }

    /**
     * An empty body in this stub, so nothing is released; the platform's DataSet frees the
     * resources of its underlying query on close.
     */
    public void close() {
    }
}
