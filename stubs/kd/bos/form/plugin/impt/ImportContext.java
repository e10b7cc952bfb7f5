// Host platform stand-in: one import run: the uploaded files, a logger and a row queue per file, and its progress.
package kd.bos.form.plugin.impt;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Console;

public class ImportContext {
    private final Map<String, ImportLogger> loggers = new LinkedHashMap<>();
    private final Map<String, LinkedBlockingQueue<ImportBillData>> queues = new LinkedHashMap<>();
    private final Set<String> resolved = new HashSet<>();

    public ImportContext(List<String> urls) {
        for (String url : urls) {
            loggers.put(url, new ImportLogger());
            queues.put(url, new LinkedBlockingQueue<>());
        }
    }

    public Collection<String> getAllUrls() {
        return loggers.keySet();
    }

    public ImportLogger getLogger(String url) {
        return loggers.get(url);
    }

    public Map<String, ImportLogger> getUrlLoggers() {
        return loggers;
    }

    public LinkedBlockingQueue<ImportBillData> getDataQueue(String url) {
        return queues.get(url);
    }

    public void setResolveComplete(String url) {
        resolved.add(url);
    }

    public boolean isResolveComplete(String url) {
        return resolved.contains(url);
    }

    /**
     * The log id is fixed in this stub, the same for every run, while the platform gives each
     * import run its own log.
     */
    public String getLogId() {
        return "importlog1";
    }

    public void feedbackProgress(int progress, Object total, Object failed) {
        Console.say("progress: " + progress);
    }
}
