// HR base library replacement: the formula sub-page's service; turns a shown formula into a runnable one and trial-runs it.
package kd.hr.hbp.business.service.function;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDException;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;

public class FunctionSubPageService {
    private static final Pattern FIELD = Pattern.compile("\\[([^\\]]*)]");

    /**
     * Replaces each shown field "[name]" by its field number and checks the formula; answers {"expr": runnable
     * formula}, or null with the errors appended.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Map<String, Object> parseFunctionExpr(StringBuilder errMsg, String expr, String fieldsJson) {
        Map<String, String> numbers = new HashMap<>();
        Set<String> known = new HashSet<>();
        List<Map> fields = fieldsJson == null ? null : JSON.parseArray(fieldsJson, Map.class);
        for (Map field : fields == null ? java.util.Collections.<Map>emptyList() : fields) {
            String number = (String) field.get("fieldNumber");
            numbers.put(number, number);
            if (field.get("fieldName") != null) {
                numbers.put(String.valueOf(field.get("fieldName")), number);
            }
            known.add(number);
        }
        Matcher m = FIELD.matcher(expr);
        StringBuffer runnable = new StringBuffer();
        while (m.find()) {
            String number = numbers.get(m.group(1).trim());
            if (number == null) {
                errMsg.append(String.format("公式错误：未知的字段 %s。", m.group(1)));
                return null;
            }
            m.appendReplacement(runnable, Matcher.quoteReplacement(number));
        }
        m.appendTail(runnable);
        try {
            ReportFunctionExecuteService.parse(runnable.toString(), known);
        } catch (KDException e) {
            errMsg.append(e.getMessage());
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("expr", runnable.toString());
        return result;
    }

    /** Trial-runs a formula with sample values (a text value is itself a formula, e.g. NOW()); errors are appended. */
    public void preExecuteExpr(String expr, Map<String, Object> params, StringBuilder errMsg, String serviceClassName) {
        try {
            ReportFunctionExecuteService service = (ReportFunctionExecuteService) Class.forName(serviceClassName)
                .getDeclaredConstructor().newInstance();
            Map<String, Object> values = new HashMap<>();
            for (Map.Entry<String, Object> e : params.entrySet()) {
                values.put(e.getKey(), e.getValue() instanceof String ? service.execute((String) e.getValue(), null) : e.getValue());
            }
            service.execute(expr, values);
        } catch (KDException e) {
            errMsg.append(e.getMessage());
        } catch (ReflectiveOperationException | RuntimeException e) {
            errMsg.append("公式试算出错：").append(e.getMessage());
        }
    }
}
