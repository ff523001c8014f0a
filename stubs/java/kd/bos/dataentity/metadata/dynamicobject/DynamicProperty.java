package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the platform: a field of an entity or entry. Its type is one of string, long, int,
 * decimal, date, boolean, object (any value), the name of the entity it references, or an entry collection (itemType).
 */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String entryName;
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, String type, String entryName, DynamicObjectType itemType) {
        this.name = name;
        this.type = type;
        this.entryName = entryName;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /** The entry collection that holds this field, null for a header field. */
    public String getEntryName() {
        return entryName;
    }

    /** The type of the rows of an entry collection, null for a field. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isReference() {
        return itemType == null && !DynamicObjectType.VALUE_TYPES.contains(type);
    }
}
