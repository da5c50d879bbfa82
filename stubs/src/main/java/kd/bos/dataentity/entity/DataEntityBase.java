/* Stand-in for the absent platform: base of data entities that have a primary key value. */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
