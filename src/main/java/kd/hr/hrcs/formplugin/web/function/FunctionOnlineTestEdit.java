/*
 * Lets a user run a dynamic formula function against values typed into a form and see what it
 * returns. Before binding, the function definition passed in the show parameters fills the
 * parameter entry with one row per declared parameter and renders its description HTML; without a
 * function body the test button is hidden. On the test operation the body is turned into a Method
 * with the passed and default import packages, each row's text is converted to its parameter's
 * declared type in order, and the method is invoked on a new instance of its declaring class. The
 * result goes into the result field as text; failures show an error and cancel the operation.
 */
package kd.hr.hrcs.formplugin.web.function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.formula.cal.FormulaAnalysis;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.entity.freemarker.FormulaDescFreemarkerVO;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.helper.FormulaFreemarkerHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.util.CodeUtils;

/**
 * 功能描述：动态函数在线测试
 *
 */
public class FunctionOnlineTestEdit extends HRDataBaseEdit {

    private static final Log LOG = LogFactory.getLog(FunctionOnlineTestEdit.class);

    /**
     * Entry key with one row per function parameter; rows are rebuilt from the definition on
     * binding and read back by position when the test runs.
     */
    private static final String FIELD_FUNCTION_PARAM_ENTITY = "functionparamentity";
    private static final String FIELD_RESULT = "result";
    private static final String FIELD_PARAM_NAME = "paramname";
    private static final String FIELD_PARAM_VALUE = "paramvalue";

    private static final String HTML_FUNCTION_DESC = "functiondeschtml";
    private static final String BTN_ONLINE_TEST = "onlinetestbtn";

    /**
     * Template name given to the Freemarker helper to render the function description.
     */
    private static final String TEMPLATE_NAME = "FormulaEditDesc";

    /**
     * Operation key that triggers a test run in beforeDoOperation; other operations are not
     * handled here.
     */
    private static final String OP_TEST_FUNCTION = "testfunction";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取函数实体，渲染参数，渲染函数说明html
        if (Objects.nonNull(formShowParameter.getCustomParam("functionItem"))) {
            // The custom parameter is read as a fastjson JSONObject and mapped back to a
            // FunctionItem; a value of any other type would fail this cast.
            FunctionItem functionItem = ((JSONObject) formShowParameter.getCustomParam("functionItem")).toJavaObject(FunctionItem.class);
            // 渲染参数
            initParamEntity(functionItem);
            // 渲染函数说明html
            initFunctionDescHtml(functionItem);

            // 函数体是空的，不能测试函数
            if (HRStringUtils.isEmpty((String) formShowParameter.getCustomParam("funcExp"))) {
                getView().showErrorNotification(ResManager.loadKDString("请填写函数体后再进行在线调试函数。",
                        "FunctionOnlineTestEdit_0", "hrmp-hrcs-formplugin", new Object[]{}));
                // The form stays open with parameters and description shown; only the test button
                // is removed.
                getView().setVisible(false, BTN_ONLINE_TEST);
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate) args.getSource();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Runs only for the test operation and only when a function definition was passed.
        if (HRStringUtils.equals(OP_TEST_FUNCTION, operate.getOperateKey())
                && Objects.nonNull(formShowParameter.getCustomParam("functionItem")))
        {
            FunctionItem functionItem = ((JSONObject) formShowParameter.getCustomParam("functionItem")).toJavaObject(FunctionItem.class);
            String funcExp = (String) formShowParameter.getCustomParam("funcExp");
            JSONArray importPackages = (JSONArray) formShowParameter.getCustomParam("importPackages");
            // Each import entry becomes text through String.valueOf, and the set drops duplicates
            // before the default formula imports are merged in.
            Set<String> importPackageSet = importPackages.stream().map(String::valueOf).collect(Collectors.toSet());
            // 将默认的引用也放进来
            importPackageSet.addAll(FormulaAnalysis.getFormulaImportPackage());
            try {
                // Turns the function body text into a callable Method, using FormulaParse and the
                // collected imports.
                Method method = CodeUtils.getMethod(FormulaParse.class, funcExp, importPackageSet);
                // Row i of the entry supplies the argument for declared parameter i, so rows must
                // stay in the order initParamEntity created them.
                Object[] paramValues = prepareParamValue(functionItem.getParams(),
                        getModel().getEntryEntity(FIELD_FUNCTION_PARAM_ENTITY));
                // The instance comes from the no-argument constructor of the declaring class.
                Object value = method.invoke(method.getDeclaringClass().newInstance(), paramValues);
                // Dates are formatted by the date utility; every other result, null included,
                // becomes text through String.valueOf, so a null result shows as "null".
                if (value instanceof Date) {
                    value = HRDateTimeUtils.formatDate((Date) value);
                }
                // 给结果赋值
                this.getModel().setValue(FIELD_RESULT, String.valueOf(value));
            }
            catch (KDBizException e) {
                // Conversion errors already carry a user message and are shown as they are;
                // cancelling stops the operation.
                this.getView().showErrorNotification(e.getMessage());
                args.setCancel(true);
            }
            catch (IllegalAccessException | InvocationTargetException| InstantiationException e) {
                // Reflection failures are reported by their cause's message; for
                // InvocationTargetException that is the exception thrown inside the tested
                // function.
                this.getView().showErrorNotification(e.getCause().getMessage());
                args.setCancel(true);
            }
        }
    }

    /**
     * 更新函数说明HTML
     */
    private void initFunctionDescHtml(FunctionItem functionItem) {
        Html html = this.getView().getControl(HTML_FUNCTION_DESC);
        // 填充html 绑定的数据后，刷新html
        html.setConent(
                FormulaFreemarkerHelper.getFreemarkerString(
                        new FormulaDescFreemarkerVO(functionItem),
                        TEMPLATE_NAME)
        );
    }


    /**
     * 初始化单据参数
     */
    private void initParamEntity(FunctionItem functionItem) {
        // 首先清空原有信息
        int fieldRowCount = getModel().getEntryRowCount(FIELD_FUNCTION_PARAM_ENTITY);
        if (fieldRowCount > 0) {
            // All existing rows, indexes 0 to count-1, are removed so the rebuilt rows line up
            // one-to-one with the parameter list.
            this.getModel().deleteEntryRows(FIELD_FUNCTION_PARAM_ENTITY, getIntArray(fieldRowCount));
        }
        // 再重新创建行
        List<ParamItem> params = functionItem.getParams();
        if (Objects.nonNull(params) && params.size() > 0) {
            // Writes go through the returned row indexes instead of assumed positions.
            int[] rowIndex = this.getModel().batchCreateNewEntryRow(FIELD_FUNCTION_PARAM_ENTITY, params.size());
            // 再依次赋值
            for (int index = 0; index < params.size(); index++) {
                // Only the name is filled; the value column is left for the user to type.
                getModel().setValue(FIELD_PARAM_NAME, params.get(index).getParamName(), rowIndex[index]);
            }
        }
    }

    /**
     * Returns 0 to rowCount-1, e.g. 3 gives {0, 1, 2}, the index list for deleting every row.
     */
    private int[] getIntArray(int rowCount) {
        int[] intArray = new int[rowCount];
        for (int rowI = 0; rowI < intArray.length; rowI++) {
            intArray[rowI] = rowI;
        }
        return intArray;
    }

    /**
     * 准备动态参数值，参照函数定义将单据输入的值转换为目标类型
     */
    private Object[] prepareParamValue(List<ParamItem> params, DynamicObjectCollection entity) {
        // 根据目标的类型进行数据类型处理
        Object[] paramValues = new Object[params.size()];
        // index advances only after a successful conversion; any failure leaves the loop with an
        // exception.
        int index = 0;
        // 根据class转换参数成Java实体值
        while (index < params.size()) {
            ParamItem paramItem = params.get(index);
            // Rows are matched to parameters by position, not by name.
            DynamicObject dy = entity.get(index);
            DataTypeEnum dataType = paramItem.getParamDataType();
            String paramName = dy.getString(FIELD_PARAM_NAME);
            String paramValueStr = dy.getString(FIELD_PARAM_VALUE);
            // 统一校验非空
            if (HRStringUtils.isEmpty(paramValueStr)) {
                // Every type, text included, rejects an empty value; the message names the row's
                // parameter.
                throw new KDBizException(MessageFormat.format(ResManager.loadKDString("参数 {0} 不能为空",
                        "FunctionOnlineTestEdit_1", "hrmp-hrcs-formplugin", new Object[]{}), paramName));
            }

            try {
                // 确定参数类型，根据类型转换数据类型
                Object paramValue;
                switch (dataType) {
                    case NUM:
                        // NUM keeps exact decimals, e.g. "1.10" becomes BigDecimal 1.10 with scale
                        // 2; "abc" throws NumberFormatException, reported below as a type
                        // mismatch.
                        paramValue = new BigDecimal(paramValueStr);
                        break;
                    case INT:
                        // Accepts only whole numbers in int range; "1.5" or "3000000000" fails and
                        // becomes the type-mismatch message.
                        paramValue = Integer.valueOf(paramValueStr);
                        break;
                    case TEXT:
                        paramValue = paramValueStr;
                        break;
                    case BOOLEAN:
                        // "1" and "0" map to true and false; other text goes through
                        // Boolean.valueOf, true only for "true" in any case, so "yes" gives false,
                        // not an error.
                        paramValue = "1".equals(paramValueStr) ? true : "0".equals(paramValueStr) ? false : Boolean.valueOf(paramValueStr);
                        break;
                    case DATE:
                        // parseDate throws its own KDBizException naming the date text, which the
                        // first catch passes on unchanged.
                        paramValue = parseDate(paramValueStr);
                        break;
                    case ARRAY_NUM:
                    case ARRAY_STRING:
                    case ARRAY_INT:
                    case ARRAY_OBJECT:
                    case ARRAY_BOOLEAN:
                    case ARRAY_DATE:
                        // 先处理成json数组，再转换为对应的数组
                        JSONArray paramValueObjArray = null;
                        try {
                            // Text must be a JSON array such as [1, 2]; a parse failure is
                            // replaced by a fixed message about the array structure.
                            paramValueObjArray = JSONArray.parseArray(paramValueStr);
                        }
                        catch (Exception e) {
                            throw new KDBizException(ResManager.loadKDString("数组参数解析JSONArray失败，请检查数据结构。",
                                    "FunctionOnlineTestEdit_4", "hrmp-hrcs-formplugin", new Object[]{}));
                        }
                        // A bad element throws from the conversion stream and is reported as a
                        // type mismatch, except dates, whose KDBizException passes through.
                        paramValue = parseArrayValue(dataType, paramValueObjArray);
                        break;
                    default:
                        // Types not listed are passed on as the raw text.
                        paramValue = paramValueStr;
                        break;
                }
                // 参数赋值
                paramValues[index] = paramValue;
                index++;
            }
            // 规则抛出的异常不用再封装了
            catch (KDBizException e) {
                throw e;
            }
            // 数据类型转换异常
            catch (Exception e) {
                // Other failures, e.g. NumberFormatException, become a message naming the
                // parameter and the alias of the expected type; Locale.ROOT keeps formatting
                // independent of the server locale.
                throw new KDBizException(String.format(Locale.ROOT,
                        ResManager.loadKDString("参数【%1$s】输入的值与参数类型不一致，该参数需要输入【%2$s】类型的值",
                                "FunctionOnlineTestEdit_3", "hrmp-hrcs-formplugin", new Object[]{}),
                        paramName,
                        dataType.getAlias()));
            }
        }
        return paramValues;
    }



    /**
     * 解析数组类型的参数
     * @param dataType 数据类型
     * @param paramValueObjArray 数组值
     * @return 转换为对应数组类型的值
     */
    private Object parseArrayValue(DataTypeEnum dataType, JSONArray paramValueObjArray) {
        Object paramValue = null;
        // One index stream serves whichever branch runs; each branch consumes it once.
        IntStream indexStream = IntStream.range(0, paramValueObjArray.size());
        switch (dataType) {
            case ARRAY_NUM:
                // Elements are converted through their text form, so 2 and "2" both give
                // BigDecimal 2.
                paramValue = indexStream.mapToObj(i -> new BigDecimal(String.valueOf(paramValueObjArray.get(i)))).toArray(BigDecimal[]::new);;
                break;
            case ARRAY_INT:
                paramValue = indexStream.mapToObj(i -> Integer.valueOf(String.valueOf(paramValueObjArray.get(i)))).toArray(Integer[]::new);;
                break;
            case ARRAY_OBJECT:
                // Elements become strings held in an Object[]; a nested JSON object becomes its
                // JSON text.
                paramValue = indexStream.mapToObj(i -> String.valueOf(paramValueObjArray.get(i))).toArray(Object[]::new);;
                break;
            case ARRAY_BOOLEAN:
                // Trace for [1, 0, "true"]: 1 has text "1", giving TRUE; Integer 0 is not equal to
                // "0", so it reaches Boolean.valueOf("0"), giving FALSE; "true" gives TRUE.
                paramValue = indexStream.mapToObj(i->(
                        "1".equals(String.valueOf(paramValueObjArray.get(i))) ? Boolean.TRUE :
                                "0".equals(paramValueObjArray.get(i)) ? Boolean.FALSE :
                                        Boolean.valueOf(String.valueOf(paramValueObjArray.get(i)))))
                        .toArray(Boolean[]::new);
                break;
            case ARRAY_DATE:
                // Dates are parsed in order; the first bad text stops the stream with parseDate's
                // error naming it.
                paramValue = indexStream.mapToObj(i -> parseDate(String.valueOf(paramValueObjArray.get(i)))).toArray(Date[]::new);;
                break;
            default :
                // ARRAY_STRING arrives here: every element becomes its text, collected as
                // String[].
                paramValue = indexStream.mapToObj(i -> String.valueOf(paramValueObjArray.get(i))).toArray(String[]::new);;
                break;
        }
        return paramValue;
    }

    /**
     * 解析日期字符串
     * @param dateStr 日期字符串
     * @return 返回日期对象
     */
    private Date parseDate(String dateStr) {
        try {
            // Only ParseException is turned into a user message naming the rejected text.
            return HRDateTimeUtils.parseDate(dateStr);
        }
        catch (ParseException e) {
            throw new KDBizException(String.format(Locale.ROOT,
                    ResManager.loadKDString("日期参数[%s]解析失败，请按照推荐格式进行填写。",
                            "FunctionOnlineTestEdit_2", "hrmp-hrcs-formplugin", new Object[]{}),
                    dateStr)
            );
        }
    }

}
