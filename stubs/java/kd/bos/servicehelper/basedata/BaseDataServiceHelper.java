package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform: base data of an org are the records it created.
 */
public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    /**
     * Only createorg is matched here; the platform also takes data shared or assigned to the org.
     */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
