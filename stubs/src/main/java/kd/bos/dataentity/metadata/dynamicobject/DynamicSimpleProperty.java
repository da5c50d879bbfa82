/* Stand-in for the absent platform: a plain-value property stored in one column. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    public DynamicSimpleProperty(String name, String kind, String column) {
        super(name, kind, column);
    }
}
