package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform: the type of a whole entity, whose fields are found in the header or
 * in any entry collection.
 */
public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    public DynamicProperty findProperty(String name) {
        DynamicProperty property = getProperty(name);
        if (property != null) {
            return property;
        }
        for (DynamicProperty entry : getProperties()) {
            if (entry.getItemType() != null && entry.getItemType().getProperty(name) != null) {
                return entry.getItemType().getProperty(name);
            }
        }
        return null;
    }
}
