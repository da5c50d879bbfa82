/* Stand-in for the absent platform: an entity type with its properties. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    ISimpleProperty getPrimaryKey();

    PropertyCollection getProperties();
}
