// Stand-in for the platform: a filter "field op value", and-ed with others. Values compare loosely:
// numbers by value, dates by time, booleans as "1"/"0", anything else by its text.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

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

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** This filter with the prefix before each field path. */
    public QFilter withPrefix(String prefix) {
        QFilter filter = new QFilter(prefix + property, cp, value);
        for (QFilter and : ands) {
            filter.and(and.withPrefix(prefix));
        }
        return filter;
    }

    /** The field paths this filter reads. */
    public void collectFields(List<String> fields) {
        fields.add(property);
        for (QFilter filter : ands) {
            filter.collectFields(fields);
        }
    }

    /** Whether the values that the resolver gives for the field paths pass this filter. */
    public boolean test(Function<String, Object> resolver) {
        Object actual = resolver.apply(property);
        boolean pass;
        switch (cp) {
            case "=":
                pass = compare(actual, value) == 0;
                break;
            case "!=":
                pass = compare(actual, value) != 0;
                break;
            case ">":
                pass = actual != null && compare(actual, value) > 0;
                break;
            case ">=":
                pass = actual != null && compare(actual, value) >= 0;
                break;
            case "<":
                pass = actual != null && compare(actual, value) < 0;
                break;
            case "<=":
                pass = actual != null && compare(actual, value) <= 0;
                break;
            case "in":
                pass = false;
                for (Object item : values(value)) {
                    pass |= compare(actual, item) == 0;
                }
                break;
            case "is not null":
                pass = actual != null;
                break;
            default:
                throw new IllegalArgumentException("Unknown compare operator " + cp);
        }
        for (QFilter filter : ands) {
            pass &= filter.test(resolver);
        }
        return pass;
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    private static Object normal(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value;
    }

    /** Loose comparison; null is below any value. */
    public static int compare(Object left, Object right) {
        left = normal(left);
        right = normal(right);
        if (left == null || right == null) {
            return left == right ? 0 : left == null ? -1 : 1;
        }
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        return left.toString().compareTo(right.toString());
    }
}
