// Host platform stand-in: stores the log of an import run; here it prints the totals and each file's row errors.
package kd.bos.data;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Console;

public final class ImportLogHelper {
    private ImportLogHelper() {
    }

    public static void logAll(String logId, String log, int total, int failed) {
        Console.say("import log: total " + total + ", failed " + failed);
        JSONObject info = JSON.parseObject(log).getJSONObject("info");
        for (String url : info == null ? new java.util.HashSet<String>() : info.keySet()) {
            JSONObject cache = info.getJSONObject(url).getJSONObject("logCache");
            for (Map.Entry<String, Object> row : cache == null ? new JSONObject().entrySet() : cache.entrySet()) {
                Console.say("import error: row " + row.getKey() + ": " + row.getValue());
            }
        }
    }
}
