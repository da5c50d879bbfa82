/* Stand-in for the absent platform: an entry (or sub-entry) collection stored in its own table. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {
    public DynamicCollectionProperty(String name, String kind, DynamicObjectType itemType) {
        super(name, kind, null);
        this.itemType = itemType;
    }
}
