/* Stand-in for the absent platform: an entity, entry, multi-reference or bean type with its table and properties. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.PropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final PropertyCollection properties = new PropertyCollection();
    /** main, entry, subentry, mref, bean, query */
    public String kind;
    public String table;
    public String keyColumn;
    /** column holding the parent row's key (entries, multi-references) */
    public String parentColumn;
    public DynamicObjectType parentType;
    public DynamicSimpleProperty primaryKey;
    public Class<?> beanClass;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public PropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty property(String propName) {
        return (DynamicProperty) properties.get(propName);
    }

    public void addProperty(DynamicProperty p) {
        if (properties.get(p.name) == null || !properties.get(p.name).getName().equals(p.name)) {
            p.parent = this;
            properties.add(p);
        }
    }

    public boolean hasProperty(String propName) {
        IDataEntityProperty p = properties.get(propName);
        return p != null;
    }

    @Override
    public String toString() {
        return name;
    }
}
