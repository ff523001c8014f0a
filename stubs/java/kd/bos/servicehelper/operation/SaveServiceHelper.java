/*
 * Writes each object to the in-memory EntityStore; save returns the array it was given.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

/**
 * Stand-in for the platform: writes records to the in-memory EntityStore.
 */
public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            EntityStore.save(object);
        }
        return objects;
    }

    public static void update(DynamicObject object) {
        EntityStore.save(object);
    }
}
