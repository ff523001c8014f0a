package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform: the properties of a type, found by name.
 */
public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {
    private final Map<String, DynamicProperty> byName;

    public DataEntityPropertyCollection(Map<String, DynamicProperty> byName) {
        super(byName.values());
        this.byName = byName;
    }

    public DynamicProperty get(String name) {
        return byName.get(name);
    }
}
