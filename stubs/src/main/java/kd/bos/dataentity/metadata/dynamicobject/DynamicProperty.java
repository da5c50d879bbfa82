/* Stand-in for the absent platform: common part of the properties built from metadata (name, kind, column). */
package kd.bos.dataentity.metadata.dynamicobject;

import java.lang.reflect.Method;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DynamicProperty implements IDataEntityProperty {
    /** text dec int long bool date datetime enum ref mref entry subentry */
    public final String kind;
    public final String name;
    public String column;
    /** side table holding the column (same key as the owner's table); null = the owner's table */
    public String table;
    public DynamicObjectType parent;
    /** referenced entity of ref / mref */
    public String target;
    /** item type of entry / subentry / mref */
    public DynamicObjectType itemType;
    /** bean accessors (OrmUtils types) */
    public Method getter;
    public Method setter;

    protected DynamicProperty(String name, String kind, String column) {
        this.name = name;
        this.kind = kind;
        this.column = column;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public boolean isCollection() {
        return itemType != null;
    }

    @Override
    public String toString() {
        return name + ":" + kind;
    }
}
