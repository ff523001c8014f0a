package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

/**
 * Stand-in for the platform's code rules: numbers from a counter per entity that starts after the
 * records in the store, for instance SCHEDULEPLAN000001 for the first mps_scheduleplan.
 */
public final class CodeRuleServiceHelper {
    private static final Map<String, Integer> COUNTERS = new HashMap<>();

    private CodeRuleServiceHelper() {
    }

    /**
     * dataObject and orgId are ignored here; a platform code rule can draw on them.
     */
    public static synchronized String[] getBatchNumber(String entityName, DynamicObject dataObject, String orgId, int count) {
        String prefix = entityName.substring(entityName.indexOf('_') + 1).toUpperCase(Locale.ENGLISH);
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            COUNTERS.computeIfAbsent(entityName, entity -> EntityStore.records(entity).size());
            int next = COUNTERS.merge(entityName, 1, Integer::sum);
            numbers[i] = String.format("%s%06d", prefix, next);
        }
        return numbers;
    }
}
