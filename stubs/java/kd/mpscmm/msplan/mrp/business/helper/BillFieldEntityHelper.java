package kd.mpscmm.msplan.mrp.business.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the planning engine: the full name of a field, "entry.field" for an entry field.
 */
public final class BillFieldEntityHelper {
    private BillFieldEntityHelper() {
    }

    public static String getAbsolutePropertyName(IDataEntityProperty property) {
        String entryName = ((DynamicProperty) property).getEntryName();
        return entryName == null ? property.getName() : entryName + "." + property.getName();
    }
}
