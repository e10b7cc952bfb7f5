/*
 * Runs the online function tester on ADD, which takes a number, an integer and a date-array
 * parameter. Values are typed per row, the body is compiled with java.time imported, and the
 * result or error is read back.
 */
package kd.hr.hrcs.formplugin.web.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.formplugin.web.RunnerCase;

class FunctionOnlineTestEditTest {
    /**
     * funcExp and the steps are spliced in unescaped, so a body must not contain single quotes.
     */
    private static String script(String funcExp, String steps) {
        return "{'open':'hrcs_functiononlinetest','json':['functionItem','importPackages'],'params':{'functionItem':{'name':'ADD','params':[{'paramName':'a','paramDataType':'NUM'},"
            + "{'paramName':'b','paramDataType':'INT'},{'paramName':'c','paramDataType':'ARRAY_DATE'}]},'funcExp':'" + funcExp
            + "','importPackages':['java.time']},'steps':" + steps + "}";
    }

    /**
     * The result is a + b + the array length. Multiplying the year by zero makes the body need the
     * java.time import without changing the value. For example, 1.5 + (2 + 1) = 4.5.
     */
    private static final String ADD = "public BigDecimal add(BigDecimal a, Integer b, Date[] c) { "
        + "return a.add(new BigDecimal(b + c.length + LocalDate.now().getYear() * 0)); }";

    @Test
    void compilesTheBodyConvertsInputsAndShowsTheResult() {
        RunnerCase run = new RunnerCase(script(ADD, "[{'set':'paramvalue','value':'1.5','row':0},{'set':'paramvalue','value':'2','row':1},"
            + "{'set':'paramvalue','value':'[\\'2024-01-01\\']','row':2},{'click':'onlinetestbtn'}]"));
        // The description HTML lists each parameter in order with its type label.
        assertTrue(run.saw("html <div class=\"func-name\">ADD</div><div class=\"func-desc\"></div><ul><li>a：数值</li><li>b：整数</li>"
            + "<li>c：日期数组</li></ul>: functiondeschtml"), run.lines.toString());
        assertEquals("4.5", run.value("result"));
    }

    @Test
    void emptyMismatchedOrUnparsableInputsAndBadBodiesAreShownAsErrors() {
        // A missing value for b triggers the empty error, x for the integer parameter is a type
        // mismatch, and month 13 fails date parsing.
        RunnerCase run = new RunnerCase(script(ADD, "[{'set':'paramvalue','value':'1','row':0},{'click':'onlinetestbtn'},"
            + "{'set':'paramvalue','value':'x','row':1},{'click':'onlinetestbtn'},{'set':'paramvalue','value':'2','row':1},"
            + "{'set':'paramvalue','value':'[\\'2024-13-01\\']','row':2},{'click':'onlinetestbtn'}]"));
        assertTrue(run.saw("error: 参数 b 不能为空"), run.lines.toString());
        assertTrue(run.saw("error: 参数【b】输入的值与参数类型不一致，该参数需要输入【整数】类型的值"));
        assertTrue(run.saw("error: 日期参数[2024-13-01]解析失败，请按照推荐格式进行填写。"));
        // A body that does not compile reports the compile failure. An empty body, with no steps
        // run, already shows the error at open and hides the test button.
        run = new RunnerCase(script("public int f( {", "[{'set':'paramvalue','value':'1','row':0},{'set':'paramvalue','value':'1','row':1},"
            + "{'set':'paramvalue','value':'[]','row':2},{'click':'onlinetestbtn'}]"));
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("error: 函数体编译失败：")), run.lines.toString());
        run = new RunnerCase(script("", "[]"));
        assertTrue(run.saw("error: 请填写函数体后再进行在线调试函数。") && run.saw("visible false: onlinetestbtn"));
    }
}
