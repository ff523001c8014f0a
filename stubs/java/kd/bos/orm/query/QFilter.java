package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

/**
 * Stand-in for the platform: conditions "field op value" joined by and; op is =, !=, &gt;, &gt;=,
 * &lt;, &lt;= or in. Numbers compare by value whatever their class; an empty field takes no
 * condition.
 */
public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String field, String op, Object value) {
        and(field, op, value);
    }

    public QFilter and(String field, String op, Object value) {
        conditions.add(new Object[]{field, op.trim().toLowerCase(), value});
        return this;
    }

    /** Whether a row, whose fields the reader gives, meets every condition. */
    public boolean test(Function<String, Object> reader) {
        for (Object[] condition : conditions) {
            if (!test(reader.apply((String) condition[0]), (String) condition[1], condition[2])) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(Object actual, String op, Object expected) {
        if (actual == null) {
            return false;
        }
        if ("in".equals(op)) {
            Collection<?> values = expected instanceof Object[] ? Arrays.asList((Object[]) expected) : (Collection<?>) expected;
            for (Object value : values) {
                if (value != null && compare(actual, value) == 0) {
                    return true;
                }
            }
            return false;
        }
        if (expected == null) {
            return false;
        }
        int c = compare(actual, expected);
        switch (op) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unknown operator " + op);
        }
    }

    /** Orders two values: numbers by value, dates by time, others as text. */
    public static int compare(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }
}
