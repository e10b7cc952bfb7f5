/*
 * Publishes progress of a permission initialization import into the page cache as JSON under
 * Cached_Import_Logger. For each sheet key in the logger map it writes a total from countMap and a
 * failed count equal to that logger's cached entries. It then adds the completion flag and the
 * error file addresses.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 权限初始化导入（角色、用户）的进度反馈
 */
public class PermRoleInitImportService {
    private final Map<String, ImportLogger> importLoggerMap;
    private final Map<String, Integer> countMap;
    private final IFormView view;

    public PermRoleInitImportService(Map<String, ImportLogger> importLoggerMap, Map<String, Integer> countMap, IFormView view) {
        this.importLoggerMap = importLoggerMap;
        this.countMap = countMap;
        this.view = view;
    }

    /**
     * 各页签的角色数和失败角色数，以及错误报告地址，写入页面缓存Cached_Import_Logger
     */
    public void feedbackProgress(boolean complete, String allErrUrl) {
        feedbackProgress(complete, null, allErrUrl);
    }

    /**
     * 同上，另有只含错误行的文件地址 errUrl（为空时不写）
     */
    void feedbackProgress(boolean complete, String errUrl, String allErrUrl) {
        IPageCache cache = view.getService(IPageCache.class);
        // An ordered JSONObject keeps sheets in logger-map order, followed by complete, errUrl and
        // allErrUrl.
        JSONObject log = new JSONObject(true);
        importLoggerMap.forEach((key, logger) -> {
            JSONObject sheet = new JSONObject(true);
            // A sheet missing from countMap reports a total of 0.
            sheet.put("total", countMap.getOrDefault(key, 0));
            sheet.put("failed", logger.getLogCache().size());
            log.put(key, sheet);
        });
        log.put("complete", complete);
        // A null errUrl, as passed by the two-argument overload, is left out by fastjson's default
        // serialization of null values.
        log.put("errUrl", errUrl);
        log.put("allErrUrl", allErrUrl);
        cache.put("Cached_Import_Logger", JSON.toJSONString(log));
        // saveChanges is called right after put, so the update is saved within this call.
        cache.saveChanges();
    }
}
