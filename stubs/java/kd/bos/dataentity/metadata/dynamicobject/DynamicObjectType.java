/*
 * Keeps properties by name in insertion order, id first; re-adding a name replaces it in place.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Stand-in for the platform: the type of an entity or entry row, its properties in order.
 */
public class DynamicObjectType {
    static final List<String> VALUE_TYPES = Arrays.asList("string", "long", "int", "decimal", "date", "boolean", "object");

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        properties.put("id", new DynamicProperty("id", "long", null, null));
    }

    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties);
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }
}
