/* Stand-in for the absent platform: a property holding a plain value (one column). */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
