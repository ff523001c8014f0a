package kd.bos.orm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's ORM, over the in-memory EntityStore.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** A new record of an entity, or an entry row of "entity.entry". */
    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityStore.type(entityName));
    }

    public long genLongId(String entityName) {
        return EntityStore.genLongId();
    }

    /** The first record that the filters take, whole. */
    public DynamicObject queryOne(String entityName, String fields, QFilter[] filters) {
        // Ignores fields and gives the whole record, unlike the platform, which fills only the
        // named fields.
        List<DynamicObject> found = EntityStore.query(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String fields, QFilter[] filters, String orderBy) {
        return EntityStore.rows(entityName, fields, filters, orderBy);
    }
}
