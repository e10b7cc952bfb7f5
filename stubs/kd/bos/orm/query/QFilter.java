// Host platform stand-in: a query condition, evaluated in memory against a row (dotted properties walk references and entries).
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();
    private Object originValue;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    /** The value as the user gave it (a list's fast filter: "fields#text"), else the compared value. */
    public Object getOriginValue() {
        return originValue == null ? value : originValue;
    }

    public void setOriginValue(Object originValue) {
        this.originValue = originValue;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** A condition written as text, "property op value" (for example "1!=1"); a whole number value is a Long. */
    public static QFilter of(String expression, Object... params) {
        // Only a single "property operator value" comparison is parsed here, and only the first
        // parameter is used. The platform's QFilter.of accepts fuller expressions with a parameter
        // for each "?".
        java.util.regex.Matcher m = Pattern.compile("\\s*(\\S+?)\\s*(!=|<>|>=|<=|=|>|<)\\s*(\\S+)\\s*").matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter " + expression);
        }
        String value = m.group(3);
        Object actual = "?".equals(value) && params.length > 0 ? params[0] : value.matches("-?\\d+") ? (Object) Long.valueOf(value) : value;
        return new QFilter(m.group(1), m.group(2), actual);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        copy.nests.addAll(nests);
        return copy;
    }

    /** Whether the row meets this filter with its and/or parts, each part grouped; and binds before or, as in SQL. */
    public boolean test(DynamicObject row) {
        boolean result = false;
        boolean term = testSelf(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            if ("and".equals(nest[0])) {
                term = term && other;
            } else {
                result = result || term;
                term = other;
            }
        }
        return result || term;
    }

    public static boolean test(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        List<Object> actuals = new ArrayList<>();
        if (property.matches("-?\\d+")) {
            actuals.add(Long.valueOf(property));
        } else {
            collect(row, property, actuals);
        }
        if (actuals.isEmpty()) {
            actuals.add(null);
        }
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) || QCP.is_notnull.equals(cp);
        for (Object actual : actuals) {
            if (match(actual)) {
                return !negative;
            }
        }
        return negative;
    }

    private boolean match(Object actual) {
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return same(actual, value);
            case "in":
            case "not in":
                for (Object item : items(value)) {
                    if (same(actual, item)) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "not like":
            case "ftlike":
                String pattern = "(?s)" + Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return actual != null && Pattern.compile("ftlike".equals(cp) ? ".*" + pattern + ".*" : pattern).matcher(text(actual)).matches();
            case "is null":
            case "is not null":
                // An empty string counts as null here. The platform runs its filters as SQL, where
                // IS NULL does not match an empty string.
                return actual == null || "".equals(actual);
            default:
                int compared = compare(actual, value);
                return ">".equals(cp) ? compared > 0 : ">=".equals(cp) ? compared >= 0
                    : "<".equals(cp) ? compared < 0 : "<=".equals(cp) && compared <= 0;
        }
    }

    private static void collect(Object node, String path, List<Object> out) {
        if (node instanceof Collection) {
            for (Object item : (Collection<?>) node) {
                collect(item, path, out);
            }
            return;
        }
        if (!(node instanceof DynamicObject)) {
            if (node != null && "id".equals(path)) {
                out.add(node);
            }
            return;
        }
        DynamicObject row = (DynamicObject) node;
        if (row.getValues().containsKey(path)) {
            out.add(row.get(path));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object v = row.get(path);
            if (v instanceof Collection) {
                for (Object item : (Collection<?>) v) {
                    out.add(item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                        ? ((DynamicObject) item).get("fbasedataid") : item);
                }
            } else {
                out.add(v);
            }
            return;
        }
        Object head = row.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof Collection && !((Collection<?>) head).isEmpty()
            && ((DynamicObject) ((Collection<?>) head).iterator().next()).containsProperty("fbasedataid")
            && !rest.startsWith("fbasedataid")) {
            List<Object> refs = new ArrayList<>();
            for (Object item : (Collection<?>) head) {
                refs.add(((DynamicObject) item).get("fbasedataid"));
            }
            head = refs;
        }
        collect(head, rest, out);
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    private static String text(Object v) {
        Object p = plain(v);
        return p == null ? "" : p.toString();
    }

    /**
     * Null and the empty string count as equal here. In SQL, which the platform's filters are run
     * as, a comparison with null is never true.
     */
    static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b || "".equals(a) || "".equals(b);
        }
        return compare(a, b) == 0;
    }

    /**
     * Values are compared as dates, then as decimals, else by their text. The platform leaves
     * comparison to the database, whose type and collation rules apply.
     */
    private static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (value == null ? "" : " " + text(value)));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }

    /** The filter as text (Base64 of its Java serialisation), for a page cache. */
    public String toSerializedString() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static QFilter fromSerializedString(String text) {
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
