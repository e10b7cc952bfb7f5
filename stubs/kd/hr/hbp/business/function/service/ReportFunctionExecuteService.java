// HR base library replacement: the formula engine; parses an expression over named variables and runs it.
package kd.hr.hbp.business.function.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;

public class ReportFunctionExecuteService {

    /** One parsed piece of an expression. */
    public interface Node {
        Object eval(Map<String, Object> vars);
    }

    /** Runs an expression with the variables' values. */
    public Object execute(String expr, Map<String, Object> params) {
        return parse(expr, null).eval(params);
    }

    /** Parses an expression; with known variable names given, any other name is an error. */
    public static Node parse(String expr, Set<String> knownVars) {
        Parser parser = new Parser(expr == null ? "" : expr, knownVars);
        Node node = parser.or();
        parser.skip();
        if (parser.pos < parser.text.length()) {
            throw parser.error("多余的内容");
        }
        return node;
    }

    private static final class Parser {
        private final String text;
        private final Set<String> knownVars;
        private int pos;

        Parser(String text, Set<String> knownVars) {
            this.text = text;
            this.knownVars = knownVars;
        }

        KDBizException error(String what) {
            return new KDBizException(String.format("公式错误：%s，位置 %d：%s", what, pos + 1, text));
        }

        void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        boolean eat(String token) {
            skip();
            if (!text.regionMatches(true, pos, token, 0, token.length())) {
                return false;
            }
            int end = pos + token.length();
            if (Character.isLetter(token.charAt(0)) && end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
                return false;
            }
            pos = end;
            return true;
        }

        Node or() {
            Node left = and();
            while (eat("OR") || eat("||")) {
                Node l = left;
                Node r = and();
                left = v -> truth(l.eval(v)) || truth(r.eval(v));
            }
            return left;
        }

        Node and() {
            Node left = not();
            while (eat("AND") || eat("&&")) {
                Node l = left;
                Node r = not();
                left = v -> truth(l.eval(v)) && truth(r.eval(v));
            }
            return left;
        }

        Node not() {
            if (eat("NOT") || (!text.startsWith("!=", posAfterSpace()) && eat("!"))) {
                Node n = not();
                return v -> !truth(n.eval(v));
            }
            return compare();
        }

        int posAfterSpace() {
            skip();
            return pos;
        }

        Node compare() {
            Node left = add();
            for (String op : new String[] {">=", "<=", "<>", "!=", "==", "=", ">", "<"}) {
                if (eat(op)) {
                    Node r = add();
                    return v -> {
                        Object a = left.eval(v);
                        Object b = r.eval(v);
                        switch (op) {
                            case "=":
                            case "==":
                                return compareValues(a, b) == 0;
                            case "<>":
                            case "!=":
                                return compareValues(a, b) != 0;
                            case ">":
                                return compareValues(a, b) > 0;
                            case ">=":
                                return compareValues(a, b) >= 0;
                            case "<":
                                return compareValues(a, b) < 0;
                            default:
                                return compareValues(a, b) <= 0;
                        }
                    };
                }
            }
            return left;
        }

        Node add() {
            Node left = mul();
            while (true) {
                if (eat("+")) {
                    Node l = left;
                    Node r = mul();
                    left = v -> {
                        Object a = l.eval(v);
                        Object b = r.eval(v);
                        return a instanceof String || b instanceof String ? String.valueOf(a) + b : number(a).add(number(b));
                    };
                } else if (eat("-")) {
                    Node l = left;
                    Node r = mul();
                    left = v -> number(l.eval(v)).subtract(number(r.eval(v)));
                } else {
                    return left;
                }
            }
        }

        Node mul() {
            Node left = unary();
            while (true) {
                if (eat("*")) {
                    Node l = left;
                    Node r = unary();
                    left = v -> number(l.eval(v)).multiply(number(r.eval(v)));
                } else if (eat("/")) {
                    Node l = left;
                    Node r = unary();
                    left = v -> {
                        BigDecimal d = number(r.eval(v));
                        if (d.signum() == 0) {
                            throw new KDBizException("公式错误：除数为0");
                        }
                        return number(l.eval(v)).divide(d, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                    };
                } else {
                    return left;
                }
            }
        }

        Node unary() {
            if (eat("-")) {
                Node n = unary();
                return v -> number(n.eval(v)).negate();
            }
            return primary();
        }

        Node primary() {
            skip();
            if (pos >= text.length()) {
                throw error("表达式不完整");
            }
            char c = text.charAt(pos);
            if (eat("(")) {
                Node n = or();
                if (!eat(")")) {
                    throw error("缺少右括号");
                }
                return n;
            }
            if (c == '"' || c == '\'') {
                int end = text.indexOf(c, pos + 1);
                if (end < 0) {
                    throw error("字符串未结束");
                }
                String s = text.substring(pos + 1, end);
                pos = end + 1;
                return v -> s;
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                BigDecimal n;
                try {
                    n = new BigDecimal(text.substring(start, pos));
                } catch (NumberFormatException e) {
                    throw error("数字格式不对");
                }
                return v -> n;
            }
            if (Character.isLetter(c) || c == '_') {
                int start = pos;
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.')) {
                    pos++;
                }
                String name = text.substring(start, pos);
                if (eat("(")) {
                    return function(name.toUpperCase(), args());
                }
                if ("TRUE".equalsIgnoreCase(name) || "FALSE".equalsIgnoreCase(name)) {
                    Boolean b = Boolean.valueOf(name.toLowerCase());
                    return v -> b;
                }
                if ("NULL".equalsIgnoreCase(name)) {
                    return v -> null;
                }
                if (knownVars != null && !knownVars.contains(name)) {
                    pos = start;
                    throw error("未知的变量 " + name);
                }
                return v -> {
                    if (v == null || !v.containsKey(name)) {
                        throw new KDBizException("公式错误：变量 " + name + " 没有取到值");
                    }
                    Object value = v.get(name);
                    return value instanceof Number && !(value instanceof BigDecimal) ? new BigDecimal(value.toString()) : value;
                };
            }
            throw error("无法识别的字符 " + c);
        }

        List<Node> args() {
            List<Node> args = new ArrayList<>();
            if (eat(")")) {
                return args;
            }
            do {
                args.add(or());
            } while (eat(","));
            if (!eat(")")) {
                throw error("缺少右括号");
            }
            return args;
        }

        Node function(String name, List<Node> a) {
            int[] counts = FUNCTION_ARGS.get(name);
            if (counts == null) {
                throw error("未知的函数 " + name);
            }
            if (a.size() < counts[0] || a.size() > counts[1]) {
                throw error("函数 " + name + " 的参数个数不对");
            }
            switch (name) {
                case "IF":
                    return v -> truth(a.get(0).eval(v)) ? a.get(1).eval(v) : a.get(2).eval(v);
                case "ABS":
                    return v -> number(a.get(0).eval(v)).abs();
                case "ROUND":
                    return v -> number(a.get(0).eval(v)).setScale(a.size() > 1 ? number(a.get(1).eval(v)).intValue() : 0, RoundingMode.HALF_UP);
                case "MAX":
                case "MIN":
                    return v -> {
                        BigDecimal best = null;
                        for (Node n : a) {
                            BigDecimal x = number(n.eval(v));
                            best = best == null || ("MAX".equals(name) ? x.compareTo(best) > 0 : x.compareTo(best) < 0) ? x : best;
                        }
                        return best;
                    };
                case "NOW":
                    return v -> new Date();
                case "YEAR":
                    return v -> {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date(a.get(0).eval(v)));
                        return BigDecimal.valueOf(cal.get(Calendar.YEAR));
                    };
                case "DATEDIF":
                    return v -> BigDecimal.valueOf((date(a.get(1).eval(v)).getTime() - date(a.get(0).eval(v)).getTime()) / 86400000L);
                case "LEN":
                    return v -> BigDecimal.valueOf(a.get(0).eval(v) == null ? 0 : String.valueOf(a.get(0).eval(v)).length());
                default:
                    return v -> a.get(0).eval(v) != null && String.valueOf(a.get(0).eval(v)).contains(String.valueOf(a.get(1).eval(v)));
            }
        }
    }

    /** The functions the engine knows, with their least and most argument counts. */
    private static final Map<String, int[]> FUNCTION_ARGS = new java.util.HashMap<>();

    static {
        FUNCTION_ARGS.put("IF", new int[] {3, 3});
        FUNCTION_ARGS.put("ABS", new int[] {1, 1});
        FUNCTION_ARGS.put("ROUND", new int[] {1, 2});
        FUNCTION_ARGS.put("MAX", new int[] {1, 99});
        FUNCTION_ARGS.put("MIN", new int[] {1, 99});
        FUNCTION_ARGS.put("NOW", new int[] {0, 0});
        FUNCTION_ARGS.put("YEAR", new int[] {1, 1});
        FUNCTION_ARGS.put("DATEDIF", new int[] {2, 2});
        FUNCTION_ARGS.put("LEN", new int[] {1, 1});
        FUNCTION_ARGS.put("CONTAINS", new int[] {2, 2});
    }

    private static boolean truth(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        throw new KDBizException("公式错误：" + value + " 不是逻辑值");
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        throw new KDBizException("公式错误：" + value + " 不是数值");
    }

    private static Date date(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        throw new KDBizException("公式错误：" + value + " 不是日期");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return number(a).compareTo(number(b));
        }
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        throw new KDBizException("公式错误：" + a + " 与 " + b + " 不能比较");
    }
}
