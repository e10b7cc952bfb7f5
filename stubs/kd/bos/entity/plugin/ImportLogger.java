// Host platform stand-in: the import log of a file or sheet: the rows in error with their messages, and the total.
package kd.bos.entity.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
    private final Map<Integer, List<String>> logCache = new TreeMap<>();
    private List<int[]> delRows = new ArrayList<>();
    private int total;

    public void log(int rowNum, String message) {
        logCache.computeIfAbsent(rowNum, k -> new ArrayList<>()).add(message);
    }

    public void log(int rowNum, Throwable e) {
        log(rowNum, formatException(e));
    }

    public static String formatException(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    public Map<Integer, List<String>> getLogCache() {
        return logCache;
    }

    public List<int[]> getDelRows() {
        return delRows;
    }

    public void setDelRows(List<int[]> delRows) {
        this.delRows = delRows;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFailed() {
        return logCache.size();
    }
}
