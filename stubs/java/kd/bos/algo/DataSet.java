/*
 * Holds rows in memory behind a cursor that hasNext and next advance once; filter, select,
 * addNullField, union, orderBy and copy each return a new data set with its cursor at the start.
 * filter takes a single "field op literal" test and throws IllegalArgumentException on anything
 * else. orderBy puts null keys first when ascending and last when descending.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform: rows read once through hasNext/next; every other call gives a new
 * data set over all the rows.
 */
public class DataSet implements AutoCloseable {
    private final RowMeta meta;
    private final String[] names;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(String[] names, List<Object[]> rows) {
        this.names = names;
        this.meta = new RowMeta(names);
        this.rows = rows;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(meta, rows.get(cursor++));
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(names, rows);
    }

    /** Keeps the rows that meet "field op literal", the literal a number, 'text', true or false. */
    public DataSet filter(String expression) {
        Matcher m = Pattern.compile("\\s*([\\w.]+)\\s*(==|=|!=|<>|>=|<=|>|<)\\s*(.+?)\\s*").matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("cannot filter by " + expression);
        }
        String literal = m.group(3);
        Object value;
        if (literal.startsWith("'")) {
            value = literal.substring(1, literal.length() - 1);
        } else if ("true".equalsIgnoreCase(literal) || "false".equalsIgnoreCase(literal)) {
            value = Boolean.valueOf(literal);
        } else {
            value = new BigDecimal(literal);
        }
        QFilter filter = new QFilter(m.group(1), "==".equals(m.group(2)) ? "=" : m.group(2), value);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rows) {
            if (filter.test(name -> new Row(meta, row).get(name))) {
                kept.add(row);
            }
        }
        return new DataSet(names, kept);
    }

    public DataSet addNullField(String name) {
        String[] wider = Arrays.copyOf(names, names.length + 1);
        wider[names.length] = name;
        List<Object[]> widened = new ArrayList<>();
        for (Object[] row : rows) {
            widened.add(Arrays.copyOf(row, row.length + 1));
        }
        return new DataSet(wider, widened);
    }

    public DataSet select(String[] fields) {
        List<Object[]> selected = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = new Row(meta, row).get(fields[i].trim());
            }
            selected.add(values);
        }
        return new DataSet(fields.clone(), selected);
    }

    /** The rows of both, lined up by position. */
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(names, all);
    }

    /** A stable sort by "field [asc|desc]" keys; empty values come first. */
    public DataSet orderBy(String[] keys) {
        List<Object[]> sorted = new ArrayList<>(rows);
        for (int k = keys.length - 1; k >= 0; k--) {
            String[] key = keys[k].trim().split("\\s+");
            int index = meta.indexOf(key[0]);
            int sign = key.length > 1 && "desc".equalsIgnoreCase(key[1]) ? -1 : 1;
            sorted.sort((a, b) -> {
                if (a[index] == null || b[index] == null) {
                    return sign * ((a[index] == null ? 0 : 1) - (b[index] == null ? 0 : 1));
                }
                return sign * QFilter.compare(a[index], b[index]);
            });
        }
        return new DataSet(names, sorted);
    }

    @Override
    public void close() {
    }
}
