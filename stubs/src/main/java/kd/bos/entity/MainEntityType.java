/* Stand-in for the absent platform: the type of an entity (bill or base data) read from the metadata files. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
        kind = "main";
    }

    /** Finds a property by name on the header or on any entry / sub-entry; null when absent. */
    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    private static IDataEntityProperty find(DynamicObjectType t, String name) {
        IDataEntityProperty p = t.getProperties().get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty q : t.getProperties()) {
            DynamicProperty d = (DynamicProperty) q;
            if (d.itemType instanceof EntryType) {
                p = find(d.itemType, name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
