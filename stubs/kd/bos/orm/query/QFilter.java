// Stand-in for the platform's query condition, evaluated against the stand-in's in-memory rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** A condition written as text, such as "1 = 2". */
    public static QFilter of(String condition) {
        String[] parts = condition.trim().split("\\s+", 3);
        return new QFilter(parts[0], parts[1], parts[2]);
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject row) {
        List<Object> found = property.matches("-?\\d+") ? Collections.singletonList(property) : walk(row, property);
        boolean match;
        switch (cp) {
            case "=":
                match = found.stream().anyMatch(v -> same(v, value));
                break;
            case "!=":
                match = found.stream().noneMatch(v -> same(v, value));
                break;
            case "in":
                match = found.stream().anyMatch(v -> items(value).stream().anyMatch(i -> same(v, i)));
                break;
            case "not in":
                match = found.stream().noneMatch(v -> items(value).stream().anyMatch(i -> same(v, i)));
                break;
            case "like":
                // Only % becomes a wildcard here: unlike SQL LIKE, _ does not stand for one
                // character, and regex characters in the value keep their regex meaning.
                String regex = String.valueOf(value).replace("%", ".*");
                match = found.stream().anyMatch(v -> v != null && v.toString().matches(regex));
                break;
            default:
                throw new IllegalArgumentException("operator " + cp);
        }
        return match && ands.stream().allMatch(f -> f.test(row));
    }

    public static boolean testAll(DynamicObject row, Collection<QFilter> filters) {
        return filters == null || filters.stream().allMatch(f -> f == null || f.test(row));
    }

    /** The values a dotted path reaches from a row; collections give all their items' values. */
    public static List<Object> walk(Object from, String path) {
        List<Object> out = new ArrayList<>();
        if (from instanceof Collection) {
            ((Collection<?>) from).forEach(item -> out.addAll(walk(item, path)));
            return out;
        }
        if (!(from instanceof DynamicObject)) {
            out.add(null);
            return out;
        }
        int dot = path.indexOf('.');
        Object v = ((DynamicObject) from).get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) {
            out.add(v);
        } else {
            out.addAll(walk(v, path.substring(dot + 1)));
        }
        return out;
    }

    private static Collection<?> items(Object value) {
        return value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    /** Rows compare by their id, numbers by value, whatever their type. */
    public static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return Objects.equals(a.toString(), b.toString());
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        ands.forEach(f -> s.append(" AND ").append(f));
        return s.toString();
    }
}
