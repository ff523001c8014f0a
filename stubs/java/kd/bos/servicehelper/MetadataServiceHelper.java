package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;

/**
 * Stand-in for the platform: the metadata that the in-memory EntityStore read.
 */
public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return EntityStore.mainType(entityName);
    }
}
