/*
 * Reads a row's values by column name in any case; an absent column or a null value gives null.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Stand-in for the platform: a row of a data set; a column it lacks reads as null.
 */
public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String name) {
        int index = meta.indexOf(name);
        return index < 0 ? null : values[index];
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : ((Number) value).longValue();
    }

    public Integer getInteger(String name) {
        Object value = get(name);
        return value == null ? null : ((Number) value).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }
}
