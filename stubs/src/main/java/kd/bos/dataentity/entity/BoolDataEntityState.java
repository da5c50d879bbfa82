/* Stand-in for the absent platform: dirty flags kept as one bit per property of a property collection. */
package kd.bos.dataentity.entity;

import java.util.BitSet;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.PropertyCollection;

public class BoolDataEntityState extends DataEntityState {
    private final PropertyCollection properties;
    private final BitSet dirtyFlags;

    public BoolDataEntityState(PropertyCollection properties, BitSet dirtyFlags) {
        this.properties = properties;
        this.dirtyFlags = dirtyFlags;
    }

    @Override
    public void setDirty(ISimpleProperty property, boolean dirty) {
        int i = property == null ? -1 : properties.indexOf(property);
        if (i >= 0) {
            dirtyFlags.set(i, dirty);
        }
    }

    @Override
    public boolean isDirty(ISimpleProperty property) {
        int i = property == null ? -1 : properties.indexOf(property);
        return i >= 0 && dirtyFlags.get(i);
    }
}
