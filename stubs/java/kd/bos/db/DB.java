package kd.bos.db;

import java.util.List;

import kd.bos.orm.EntityStore;

/**
 * Stand-in for the platform's SQL access: an update of an entry table by FEntryID, applied to the
 * in-memory EntityStore.
 */
public final class DB {
    private DB() {
    }

    /**
     * The route is ignored here; the platform runs the batch on the route's database.
     */
    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        EntityStore.update(sql, params);
    }
}
