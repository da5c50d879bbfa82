/* Stand-in for the absent platform: per-entity change tracking of properties. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.ISimpleProperty;

public abstract class DataEntityState {
    public abstract void setDirty(ISimpleProperty property, boolean dirty);

    public abstract boolean isDirty(ISimpleProperty property);
}
