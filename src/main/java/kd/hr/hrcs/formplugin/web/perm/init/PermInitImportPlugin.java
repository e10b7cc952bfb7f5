/*
 * Imports permission initialization workbooks in one of two modes chosen by importType: "userRole"
 * selects user permission sheets, and any other value selects role sheets. resolveExcel downloads
 * each uploaded file and reads it with a mode-specific sheet handler that shares some of this
 * instance's maps, then marks the url resolved. importData drains each url's queue through
 * fetchQueueData, which hands all collected rows to importBatchData in one call. importBatchData
 * validates and saves a record, merging pre-validation messages into the validation result in role
 * mode, and records success or failure in the page cache. Once all urls are processed, failed rows
 * are written to error workbooks, totals go to ImportLogHelper, and a final progress feedback
 * carries the error file urls.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.init.PermInitImportService;
import kd.hr.hrcs.bussiness.service.perm.init.PermInitImportValidateService;
import kd.hr.hrcs.bussiness.service.perm.init.PermInitRecordSaveService;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleDataPckService;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleInitImportService;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleInitValidateService;
import kd.hr.hrcs.bussiness.service.perm.init.roleinit.PermRoleInitRecordSaveService;
import kd.hr.hrcs.common.model.perminit.ExcelCellInfo;
import kd.hr.hrcs.common.model.perminit.PermInitRecord;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord;
import kd.hr.hrcs.common.model.perminit.PermRoleInitValidateBO;
import kd.hr.hrcs.common.utils.ImportFileUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Instance state is shared by the parse phase, the batch phase and the failure-output phase, so
 * one instance must serve a whole import; importLoggerMap and dimMap are filled once and reused by
 * later calls.
 */
public class PermInitImportPlugin extends BatchImportPlugin {

    private static final Log LOG = LogFactory.getLog(PermInitImportPlugin.class);
    /**
     * 导入行数
     */
    private Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(4);

    /**
     * Record id is passed unchanged to initParams in user mode and to getExcelRowData in role
     * mode; it stays null unless setRecordId is called first.
     */
    private Long recordId;
    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    /**
     * 维度
     */
    private Map<String,Long> dimMap;


    /**
     * Form view whose page cache receives the success flag, the error markers and the import file
     * name; the batch and failure-output paths dereference it, so setView must be called before
     * importData.
     */
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /**
     * Used here only to load the dimension map in resolveExcel, with getDims(false) for user
     * import and getDims(true) for role import.
     */
    private PermInitImportService permInitImportService = new PermInitImportService();
    /**
     * Role codes shared by the role sheet handler and every PermRoleDataPckService created in
     * importBatchData and initValue.
     */
    private Set<String> roleSet = Sets.newHashSetWithExpectedSize(16);

    /**
     * 角色功能表头
     */
    private Table<String,Integer,List<ExcelCellInfo>> headerTb = HashBasedTable.create();

    /**
     * Created for each user-mode batch in importBatchData, or in importData's finally block when
     * no batch ran; it stays null in role mode.
     */
    private PermInitImportValidateService permInitImportValidateService;

    /**
     * Validation result of the latest role-mode batch, read by hasRoleErrorLine, setErrorCount and
     * the role failure-output handler; it is null until a role batch reaches validate.
     */
    private PermRoleInitValidateBO validateBo;

    /**
     * 导入类型
     */
    private String importType;
    /**
     * Returns the raw mode string; isUserPermImport calls equals on it, so a null type fails with
     * a NullPointerException as soon as resolveExcel or importData starts.
     */
    public String getImportType() {
        return importType;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }

    /**
     * 表头配置
     */
    private Map<String,Integer> funcRoleMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 行级错误信息
     */
    private Map<Integer, List<Pair<Integer,String>>> colErrorMap =Maps.newHashMapWithExpectedSize(16);

    /**
     * 维度错误信息，key为行Id
     */
    private Map<Integer, String> dimErrorMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 存字段
     */
    private List<ExcelCellInfo> roleFunList = Lists.newArrayListWithExpectedSize(16);

    /**
     * 各页签的角色编码，key为页签日志key
     */
    private Map<String, Set<String>> roleMap = Maps.newHashMapWithExpectedSize(5);


    /**
     * 是否是用户初始化导入
     * @return true 否则false
     */
    private boolean isUserPermImport(){
        // Only the exact value "userRole" selects user import; any other non-null type, including
        // a different letter case, selects role import.
        if(getImportType().equals("userRole")){
            return true;
        }
        return false;
    }

    /**
     * 日志系统
     */
    private
    Map<String, ImportLogger> importLoggerMap = Maps.newHashMapWithExpectedSize(4);


    /**
     * Parsing phase: prepares the per-sheet loggers and dimensions for the current mode, then
     * reads every uploaded workbook; fetchQueueData later drains each url's data queue in the
     * context.
     */
    @Override
    protected void resolveExcel() {
        // Loggers are created only while the map is empty, so a repeated call keeps the existing
        // loggers and their caches; there are four keys for user mode and five for role mode, and
        // the role keys match those read from roleMap and logMap later.
        if(isUserPermImport() && importLoggerMap.size()==0) {
            importLoggerMap.put("importUserR", new ImportLogger());
            importLoggerMap.put("importUserDr", new ImportLogger());
            importLoggerMap.put("importUserBD", new ImportLogger());
            importLoggerMap.put("importUserFp", new ImportLogger());
        }else if(!isUserPermImport() && importLoggerMap.size()==0){
            importLoggerMap.put("importRoleList",new ImportLogger());
            importLoggerMap.put("importRoleFunc",new ImportLogger());
            importLoggerMap.put("importRoleDim",new ImportLogger());
            importLoggerMap.put("importRoleDataRange",new ImportLogger());
            importLoggerMap.put("importRoleFp",new ImportLogger());
        }
        // The dimension map is loaded only while it is null or empty, with the boolean chosen by
        // mode.
        if(isUserPermImport() && CollectionUtils.isEmpty(dimMap)){
            dimMap = permInitImportService.getDims(false);
        }else if(!isUserPermImport() && CollectionUtils.isEmpty(dimMap)){
            dimMap = permInitImportService.getDims(true);
        }
        ExcelReader excelReader = new ExcelReader();
        // Declared outside the try so the finally block can delete the downloaded file; if the
        // first download throws, it is still null there.
        String localPath = null;
        for (String url : ctx.getAllUrls()) {
            try {
                LOG.info("PermInitImportPlugin resolveExcel url:{}",url);
                localPath = ImportFileUtil.downloadFile(url);
                LOG.info("PermInitImportPlugin resolveExcel localPath:{}",localPath);
                if(isUserPermImport()) {
                    // checkUrl with the "tempfile" category is applied to the downloaded path
                    // before opening it, and try-with-resources closes the stream before the
                    // finally block deletes the file.
                    try(FileInputStream inputStream = new FileInputStream(new File(
                            ImportFileUtil.checkUrl("tempfile", localPath)))){
                        excelReader.read(inputStream, new PermImportSheetHandler(ctx, url, countMap,dimMap));
                    }
                }else{
                    try(FileInputStream inputStream = new FileInputStream(new File(
                            ImportFileUtil.checkUrl("tempfile", localPath)))){
                        // Role mode also passes the shared role set, header table, column config
                        // map and field list, so what the handler stores there is available to
                        // importBatchData and outputRoleInitFailedForData.
                        excelReader.read(inputStream, new PermRoleImportSheetHandler(
                                ctx, url, countMap ,dimMap , roleSet, headerTb, funcRoleMap, roleFunList));
                    }
                }
            } catch (Exception exception) {
                // Business exceptions are logged at level 0 with their message; any other
                // exception is logged at level 3 with the formatted exception.
                ImportLogger logger = ctx.getLogger(url);
                String errMessage = exception.getMessage();
                if (exception instanceof KDBizException){
                    logger.log(0, errMessage);
                }else{
                    logger.log(3, ImportLogger.formatException(exception));
                }
                LOG.error("PermInitImportPlugin resolveExcel error",exception);
                // A row carrying the message under errCode, with row values 0 and 0, is put on
                // this url's queue.
                JSONObject json = new JSONObject();
                json.put("errCode", errMessage);
                ctx.getDataQueue(url).add(new ImportBillData(json, 0, 0, null));
            } finally {
                // Marking the url resolved in finally, even after a failure, lets fetchQueueData
                // leave its wait loop once the queue is empty instead of waiting for the timeout.
                ctx.setResolveComplete(url);
                try {
                    ImportFileUtil.deleteLocalTempFile(localPath);
                } catch (IOException e) {
                    LOG.error("PermInitImportPlugin--outputFailedForData error,", e);
                }
            }
        }
    }

    /**
     * Called after parsing; it delegates to importData with the plugin's own context.
     */
    @Override
    protected void importData() throws Throwable {
        LOG.info("PermInitImportPlugin--begin to importData");
        importData(ctx);
    }

    /**
     * Reads every url's queue, then in finally always sums totals, writes failure workbooks and
     * sends the final feedback, even when fetching threw.
     */
    public final void importData(ImportContext conf) {
        try {
            for (String url : conf.getAllUrls()) {
                LinkedBlockingQueue<ImportBillData> dataQ = conf.getDataQueue(url);
                // A fresh empty delete-rows list is attached to each url's logger before its queue
                // is read.
                List<int[]> delRows = new ArrayList<>();
                ImportLogger importLogger = conf.getLogger(url);
                importLogger.setDelRows(delRows);
                this.fetchQueueData(conf, url, dataQ);
            }
        } finally {
            Map<String, String> urlMap = Maps.newHashMapWithExpectedSize(2);
            Map<String, Object> retdata = new HashMap<>();
            retdata.put("complete", Boolean.TRUE);
            retdata.put("info", ctx.getUrlLoggers());
            // Example: two urls whose loggers report 10 total and 2 failed, then 5 and 0, give
            // total 15 and failed 2 for logAll.
            int total = 0;
            int failed = 0;
            for (String url : ctx.getAllUrls()) {
                ImportLogger logger = ctx.getLogger(url);
                total += logger.getTotal();
                failed += logger.getFailed();
                // In user mode, when any sheet logger holds cached lines, the file is re-read
                // twice per url, first with isAll false and then with true; urlMap is passed so
                // that errUrl and allErrUrl can be read from it below.
                if(hasErrorLine() && isUserPermImport()){
                    this.outputFailedForData(url,logger,false,urlMap);
                    this.outputFailedForData(url,logger,true,urlMap);
                }else if(!isUserPermImport() && hasRoleErrorLine()){
                    outputRoleInitFailedForData(url, urlMap);
                }
            }
            // The JSON payload marks the import complete and carries the per-url loggers.
            ImportLogHelper.logAll(this.ctx.getLogId(), JSON.toJSONString(retdata), total, failed);
            if (isUserPermImport()) {
                // Either url is null when no failure output stored it; both are passed to the
                // final feedback, then the map is cleared.
                String errUrl = urlMap.get("errUrl");
                String allErrUrl = urlMap.get("allErrUrl");
                // permInitImportValidateService is only created inside importBatchData. If no
                // batch ran for a user import, one is made here for the final feedback.
                if (permInitImportValidateService == null) {
                    permInitImportValidateService = new PermInitImportValidateService(importLoggerMap, countMap, this.view);
                }
                permInitImportValidateService.feedbackProgress(true, errUrl, allErrUrl);
                urlMap.clear();
            } else {
                String allErrUrl = urlMap.get("allErrUrl");
                // Role mode builds a new import service over the same loggers, counts and view
                // only to send the final feedback with the all-errors url.
                new PermRoleInitImportService(importLoggerMap, countMap, this.view).feedbackProgress(true, allErrUrl);
            }
        }
    }
    /**
     * validateBo is only set by a role-import batch. setErrorCount runs only after it is set; this
     * method finds no error line when no batch has set it.
     */
    private boolean hasRoleErrorLine() {
        if (this.validateBo == null) {
            return false;
        }
        List<Integer> errorRoleNumList = this.validateBo.getErrorRoleNumList();
        return errorRoleNumList.stream().anyMatch(it -> {
            return it > 0;
        });
    }

    /**
     * True when at least one sheet logger has a non-empty log cache; in role mode, setErrorCount
     * fills these caches with one placeholder entry per error role.
     */
    private boolean hasErrorLine() {
        List<ImportLogger> collect = importLoggerMap.values().stream().filter(it -> {
            return it.getLogCache().size() > 0;
        }).collect(Collectors.toList());
        return collect.size() > 0;
    }

    /**
     * Collects every row of one url into a single list and passes it to importBatchData once, so a
     * file is validated and saved as one batch.
     */
    private void fetchQueueData(ImportContext conf, String url, LinkedBlockingQueue<ImportBillData> dataQ) {
        // Counts consecutive polls of up to two seconds that return no usable row; it resets after
        // a usable row, so 501 such polls in a row, roughly 1000 seconds, end the wait.
        int timeout = 0;
        List<ImportBillData> allRowdatas = new ArrayList<>();
        while(true) {
            // Leaves when parsing is done and the queue is empty, or when the poll limit is
            // passed; the collected rows are imported only if parsing has completed by then.
            while(conf.isResolveComplete(url) && dataQ.isEmpty() || timeout > 500) {
                if (allRowdatas.size() > 0 && conf.isResolveComplete(url)) {
                    this.ctx.feedbackProgress(25, null, null);
                    this.importBatchData(allRowdatas);
                }
                return;
            }
            // rowdatas is new on each pass, so needCount is always 5000 and a pass takes one
            // polled row plus up to 5000 rows already queued.
            List<ImportBillData> rowdatas = new ArrayList<>();
            int lastLeftCount = rowdatas.size();
            int needCount = 5000 - lastLeftCount;
            if (needCount > 0) {
                ImportBillData rowData;
                try {
                    rowData = dataQ.poll(2L, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    continue;
                }
                // A null or empty polled row counts as an empty poll; empty rows drained along
                // with a usable one are removed before being kept.
                if (rowData != null && !rowData.isEmpty()) {
                    rowdatas.add(rowData);
                    dataQ.drainTo(rowdatas, needCount);
                    rowdatas.removeIf(ImportBillData::isEmpty);
                    allRowdatas.addAll(rowdatas);
                } else {
                    ++timeout;
                    continue;
                }
            }
            // Reached only after a usable row was read, since every other path continues or
            // returns first.
            timeout = 0;
        }
    }

    /**
     * 输出导入失败数据
     * @param url 文件实际路径
     * @param importLogger 日志引擎
     * @param isAll 是否是输出全部
     * @param urlMap 错误文件地址
     */
    private void outputFailedForData(String url, ImportLogger importLogger,boolean isAll,Map<String,String> urlMap) {
        String localPath = null;
        try {
            // Urls containing "http" are fetched with downloadTempFile; the others use
            // downloadFile, as in resolveExcel.
            if(url.contains("http")){
                localPath = ImportFileUtil.downloadTempFile(url);
            }else{
                localPath = ImportFileUtil.downloadFile(url);
            }
            LOG.info("PermInitImportPlugin resolveExcel localPath:{}",localPath);
            IPageCache cache = this.view.getService(IPageCache.class);
            // The uploaded file name is read from the page cache under impfileName and handed to
            // the handler together with all sheet loggers, isAll and urlMap.
            String impFileName = cache.get("impfileName");
            try(FileInputStream inputStream = new FileInputStream(new File(
                    ImportFileUtil.checkUrl("tempfile", localPath)))){
                ExcelReader excelReader = new ExcelReader();
                excelReader.read(inputStream, new PermImportFailedSheetHandler(
                        ctx, importLogger,importLoggerMap,isAll,urlMap,impFileName));
            }
        }catch (Exception ex) {
            LOG.error("PermInitImportPlugin--outputFailedForData error,", ex);
            // A failure is logged to this url's logger at level 0 and does not stop the second
            // output call or the final feedback.
            importLogger.log(0, ex);
        }finally {
            try {
                ImportFileUtil.deleteLocalTempFile(localPath);
            } catch (IOException e) {
                LOG.error("PermInitImportPlugin--outputFailedForData error,", e);
            }
        }
    }

    /**
     * 角色功能初始化错误数据收集
     * @param url 地址
     */
    private void outputRoleInitFailedForData(String url, Map<String, String> urlMap) {
        String localPath = null;
        try {
            localPath = ImportFileUtil.downloadFile(url);
            LOG.info("PermInitImportPlugin resolveExcel localPath:{}",localPath);
            IPageCache cache = this.view.getService(IPageCache.class);
            String impFileName = cache.get("impfileName");
            try(FileInputStream inputStream = new FileInputStream(new File(
                    ImportFileUtil.checkUrl("tempfile", localPath)))){
                ExcelReader excelReader = new ExcelReader();
                // Besides the loggers, urlMap and file name, the role handler receives headerTb,
                // the latest validateBo and countMap.
                excelReader.read(inputStream,
                        new PermImportRoleFailedSheetHandler(ctx, importLoggerMap,urlMap,impFileName,headerTb,validateBo,countMap));
            }
        } catch (Throwable ex) {
            // Any Throwable here is only written to the system log; nothing is recorded on the
            // import loggers.
            LOG.error("PermInitImportPlugin--outputRoleInitFailedForData error,", ex);
        }finally {
            try {
                ImportFileUtil.deleteLocalTempFile(localPath);
            } catch (IOException e) {
                LOG.error("PermInitImportPlugin--outputRoleInitFailedForData error,", e);
            }
        }
    }

    /**
     * Validates and saves one batch; role mode chains getExcelRowData, validate, initValue, save
     * and setErrorCount in that order, and each step reads what the previous one produced.
     */
    private void importBatchData(List<ImportBillData> rowDataList) {
        try {
            LOG.info("PermInitImportPlugin importBatchData data:{}" , rowDataList);
            if(isUserPermImport()) {
                // A new validate service is built for each batch over the shared loggers, counts
                // and view; initExcelData fills the record before initParams adds recordId to it.
                permInitImportValidateService = new PermInitImportValidateService(importLoggerMap,countMap, this.view);
                PermInitRecord permInitRecord = new PermInitRecord();
                permInitImportValidateService.initExcelData(permInitRecord, rowDataList);
                permInitImportValidateService.initParams(permInitRecord, rowDataList, recordId);
                PermInitRecordSaveService.saveImportData(permInitRecord);
                this.setSuccessFlag("success");
            }else{
                // 行级错误信息
                Map<String, Map<Integer, String>> logMap = Maps.newHashMapWithExpectedSize(16);
                // logMap is keyed by sheet log key and then by row, and is read by initValue after
                // validation.
                PermRoleDataPckService permRoleDataPckService = new PermRoleDataPckService(roleSet);
                PermRoleInitRecord record = permRoleDataPckService.getExcelRowData(rowDataList,
                        recordId,logMap,funcRoleMap,colErrorMap,headerTb,roleMap,dimErrorMap,roleFunList);
                PermRoleInitValidateService permRoleInitValidateService = new PermRoleInitValidateService();
                // validateBo is replaced on every role batch, so hasRoleErrorLine, setErrorCount
                // and the failure output see only the latest one.
                validateBo = permRoleInitValidateService.validate(record);
                initValue(record,validateBo,logMap);
                PermRoleInitRecordSaveService.saveImportData(record);
                this.setSuccessFlag("success");
                // Counting runs only after a successful save; if anything above throws, countMap
                // keeps the values the handler set and the log caches get no placeholders.
                setErrorCount();
            }
        } catch (Throwable throwable) {
            // On any failure the page cache is marked terminator and sysError, and success is set
            // to failed; only user mode also adds a level-3 system-error line to the importUserR
            // logger.
            getView().getPageCache().put("currentStatus", "terminator");
            this.setCacheError();
            this.setSuccessFlag("failed");
            LOG.error("PermInitImportPlugin-- importBatchData error:", throwable);
            if(isUserPermImport()){
                this.setSuccessFlag("failed");
                importLoggerMap.get("importUserR")
                        .log(3, ResManager.loadKDString("系统异常", "PermInitImportValidateService_9", "hrmp-hrcs-business"));

            }
        } finally {
            if (isUserPermImport()) {
                // In user mode an interim, non-final feedback is sent after each batch, whether it
                // succeeded or failed.
                permInitImportValidateService.feedbackProgress(false, null,null);
            }
        }
    }

    /**
     * Converts three properties of each role model, then merges the messages from logMap,
     * colErrorMap and dimErrorMap into the matching maps of validateBo.
     */
    private void initValue(PermRoleInitRecord record,PermRoleInitValidateBO validateBo,
                           Map<String, Map<Integer, String>> logMap){
        //属性初始化
        PermRoleDataPckService permRoleDataPckService = new PermRoleDataPckService(roleSet);
        if(record.getRoleInitModelList().size()>0){
            record.getRoleInitModelList().forEach(it->{
                // Each value goes through the PermRoleDataPckService converter of the same name
                // and is written back onto the model.
                it.setUseScope(permRoleDataPckService.getUseScope(it.getUseScope()));
                it.setRoleCBisIntersection(permRoleDataPckService.getRoleBc(it.getRoleCBisIntersection()));
                it.setRoleProperty(permRoleDataPckService.getRoleProperty(it.getRoleProperty()));
            });
        }
        // Any of these may be null when the batch stored nothing for that sheet.
        Map<Integer, String> roleListEmptyMap = logMap.get("importRoleList");
        Map<Integer, String> funcEmptyMap = logMap.get("importRoleFunc");
        Map<Integer, String> dimEmptyMap = logMap.get("importRoleDim");
        Map<Integer, String> dataRangeEmptyMap = logMap.get("importRoleDataRange");
        Map<Integer, String> fieldEmptyMap = logMap.get("importRoleFp");
        // putAll replaces any message that validation already stored for the same row.
        if(roleListEmptyMap!=null && roleListEmptyMap.size()>0){
            validateBo.getRoleErrMsgMap().putAll(roleListEmptyMap);
        }
        if(funcEmptyMap!=null && funcEmptyMap.size()>0){
            // Each function message becomes a one-entry map keyed 0, replacing any entry
            // validateBo already had under that row key.
            funcEmptyMap.forEach((key,value)->{
                Map<Integer,String> itMap = Maps.newHashMapWithExpectedSize(2);
                itMap.put(0,value);
                validateBo.getFunctionItemErrMsgMap().put(key,itMap);
            });
        }
        // Every column error, whatever its outer key, is merged into the function-item entry keyed
        // 4 under the pair's left value; example: if entry 4 holds {7:"A"}, pair (7,"B") makes it
        // "A;B" and pair (9,"C") adds 9:"C".
        if(colErrorMap.size()>0){
            colErrorMap.forEach((key,value)->{
                for (Pair<Integer, String> pair : value) {
                    Map<Integer,String> itMap = Maps.newHashMapWithExpectedSize(2);
                    itMap.put(pair.getLeft(),pair.getRight());
                    // 已经存在Map中
                    Map<Integer, String> integerStringMap = validateBo.getFunctionItemErrMsgMap().get(4);
                    // When entry 4 is missing, the first pair's one-entry map becomes that entry,
                    // and later pairs merge into the same map.
                    if(integerStringMap ==null){
                        validateBo.getFunctionItemErrMsgMap().put(4,itMap);
                    }else{
                        // 如果已经存在
                        String tempStr = integerStringMap.get(pair.getLeft());
                        if(HRStringUtils.isNotEmpty(tempStr)){
                            String concat = tempStr.concat(";").concat(pair.getRight());
                            integerStringMap.put(pair.getLeft(),concat);
                        }else{
                            integerStringMap.put(pair.getLeft(),pair.getRight());
                        }
                     }
                }
            });
        }
        if(dimEmptyMap!=null && dimEmptyMap.size()>0){
            // Empty-cell dimension messages overwrite same-row messages, while the dimErrorMap
            // messages below are appended with a semicolon instead.
            validateBo.getDimErrMsgBO().getErrMsgMap().putAll(dimEmptyMap);
        }
        if(dimErrorMap.size()>0){
            Map<Integer, String> errMsgMap = validateBo.getDimErrMsgBO().getErrMsgMap();
            // Example: row 3 holding "X" and a dimErrorMap value "Y" ends as "X;Y"; a row with no
            // message takes "Y" as is.
            dimErrorMap.forEach((key,val)->{
                String errStr = errMsgMap.get(key);
                if(HRStringUtils.isEmpty(errStr)){
                    errMsgMap.put(key,val);
                }else{
                    errMsgMap.put(key,errStr.concat(";").concat(val));
                }
            });
        }
        if(dataRangeEmptyMap!=null && dataRangeEmptyMap.size()>0){
            validateBo.getDataRangeInitValidateBO().getErrMsgMap().putAll(dataRangeEmptyMap);
        }
        if(fieldEmptyMap!=null && fieldEmptyMap.size()>0){
            validateBo.getFieldPermInitValidateBO().getErrMsgMap().putAll(fieldEmptyMap);
        }
    }

    /**
     * 统计各页签角色数，并按错误角色数填充日志缓存
     */
    private void setErrorCount(){
        // The five sheet keys match those created in resolveExcel; each countMap entry becomes the
        // number of distinct role codes on that sheet, or 0 when none, replacing the earlier
        // value.
        Set<String> roleLtSet = roleMap.get("importRoleList");
        Set<String> roleFuncSet = roleMap.get("importRoleFunc");
        Set<String> roleDimSet = roleMap.get("importRoleDim");
        Set<String> roleDtDmSet = roleMap.get("importRoleDataRange");
        Set<String> roleFieldSet = roleMap.get("importRoleFp");
        countMap.put("importRoleList",CollectionUtils.isEmpty(roleLtSet) ? 0 : roleLtSet.size());
        countMap.put("importRoleFunc",CollectionUtils.isEmpty(roleFuncSet) ? 0 : roleFuncSet.size());
        countMap.put("importRoleDim",CollectionUtils.isEmpty(roleDimSet) ? 0 : roleDimSet.size());
        countMap.put("importRoleDataRange",CollectionUtils.isEmpty(roleDtDmSet) ? 0 : roleDtDmSet.size());
        countMap.put("importRoleFp",CollectionUtils.isEmpty(roleFieldSet) ? 0 : roleFieldSet.size());
        // Positions 0 to 4 map to the role list, function, dimension, data range and field sheets
        // in that order, so the list must hold at least five entries.
        List<Integer> errorRoleNumList = validateBo.getErrorRoleNumList();
        int roleListCount = errorRoleNumList.get(0);
        int roleFuncCount = errorRoleNumList.get(1);
        int roleDimCount = errorRoleNumList.get(2);
        int roleDtRangeCount = errorRoleNumList.get(3);
        int roleFieldCount = errorRoleNumList.get(4);
        // Empty placeholder lists at keys 0 to n-1 make each logger's cache size equal its error
        // role count; example: [2,0,1,0,0] gives importRoleList keys 0 and 1 and importRoleDim key
        // 0.
        if(roleListCount>0){
            for (int i = 0; i < roleListCount; i++) {
                importLoggerMap.get("importRoleList").getLogCache().put(i,Lists.newArrayList());
            }
        }
        if(roleFuncCount>0){
            for (int i = 0; i < roleFuncCount; i++) {
                importLoggerMap.get("importRoleFunc").getLogCache().put(i,Lists.newArrayList());
            }
        }
        if(roleDimCount>0){
            for (int i = 0; i < roleDimCount; i++) {
                importLoggerMap.get("importRoleDim").getLogCache().put(i,Lists.newArrayList());
            }
        }
        if(roleDtRangeCount>0){
            for (int i = 0; i < roleDtRangeCount; i++) {
                importLoggerMap.get("importRoleDataRange").getLogCache().put(i,Lists.newArrayList());
            }
        }
        if(roleFieldCount>0){
            for (int i = 0; i < roleFieldCount; i++) {
                importLoggerMap.get("importRoleFp").getLogCache().put(i,Lists.newArrayList());
            }
        }
    }

    /**
     * Adds sysError "1" to the JSON stored under Cached_Import_Logger, keeping existing keys and
     * starting from an empty object when the value is blank, then saves the cache.
     */
    private void setCacheError(){
        IPageCache cache = this.view.getService(IPageCache.class);
        String cachedLogStr = cache.get("Cached_Import_Logger");
        JSONObject map = StringUtils.isNotBlank(cachedLogStr) ? JSON.parseObject(cachedLogStr) : new JSONObject();
        map.put("sysError", "1");
        cachedLogStr = JSON.toJSONString(map);
        cache.put("Cached_Import_Logger", cachedLogStr);
        cache.saveChanges();
    }

    /**
     * Writes the flag under success; unlike setCacheError, it does not call saveChanges.
     */
    private void setSuccessFlag(String msg){
        IPageCache cache = this.view.getService(IPageCache.class);
        cache.put("success", msg);
    }

}
