package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform: loads copies of records from the in-memory EntityStore.
 */
public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** The record of that id, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.load(entityName, pk);
    }

    /** Records that the filters take, by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject record : EntityStore.query(entityName, filters)) {
            found.put(record.get("id"), record);
        }
        return found;
    }
}
