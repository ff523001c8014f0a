package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform: query rows of the in-memory EntityStore as objects whose fields are
 * the named columns ("entryentity.x" for entry fields; a reference as its id).
 */
public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters) {
        DataSet rows = EntityStore.rows(entityName, fields, filters, null);
        String[] names = rows.getRowMeta().getFieldNames();
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String name : names) {
            type.addProperty(new DynamicProperty(name, "object", null, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        while (rows.hasNext()) {
            Row row = rows.next();
            DynamicObject object = result.addNew();
            for (String name : names) {
                object.set(name, row.get(name));
            }
        }
        return result;
    }
}
