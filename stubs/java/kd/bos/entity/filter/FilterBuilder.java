package kd.bos.entity.filter;

import java.util.StringJoiner;

import kd.bos.entity.MainEntityType;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Stand-in for the platform: writes a condition list as a script, each condition in brackets,
 * "(lot = 'A') AND (qty &gt; 5)"; a field the entity lacks is refused.
 */
public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public String[] buildFilterScript() {
        StringJoiner script = new StringJoiner(" AND ");
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            if (entityType.findProperty(row.getFieldName()) == null) {
                throw new IllegalArgumentException(entityType.getName() + " has no field " + row.getFieldName());
            }
            String value = NumberUtils.isNumber(row.getValue()) ? row.getValue() : "'" + row.getValue() + "'";
            script.add("(" + row.getFieldName() + " " + row.getCompareType() + " " + value + ")");
        }
        return new String[]{script.toString()};
    }
}
