/*
 * A record keyed by property name. The constructor puts an empty collection under each entry
 * property, set converts values through EntityStore, and reading an undeclared field throws
 * IllegalArgumentException. A null value reads as 0 from getLong and as zero from getBigDecimal,
 * and getLong also accepts "field_id" for a reference.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.EntityStore;

/**
 * Stand-in for the platform: a record of an entity or an entry row. A value set is turned into
 * its field's type; a reference holds an object of the referenced entity with at least its id.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            if (property.getItemType() != null) {
                values.put(property.getName(), new DynamicObjectCollection(property.getItemType(), this));
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String name) {
        return values.get(property(name).getName());
    }

    public void set(String name, Object value) {
        values.put(name, EntityStore.convert(property(name), value));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    /** Also reads "field_id", the id of a reference. */
    public long getLong(String name) {
        Object value;
        if (type.getProperty(name) == null && name.endsWith("_id")) {
            value = get(name.substring(0, name.length() - 3));
        } else {
            value = get(name);
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("id");
        }
        return value == null ? 0L : ((Number) value).longValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && (Boolean) value;
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + name);
        }
        return property;
    }
}
