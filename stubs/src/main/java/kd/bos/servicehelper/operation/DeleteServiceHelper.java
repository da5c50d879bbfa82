/* Stand-in for the absent platform: deletes rows with their entries. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.Orm;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return Orm.delete(EntityMetadataCache.getDataEntityType(entityName), Orm.pks(entityName, filters, null, -1).toArray());
    }

    public static void delete(DynamicObjectType type, Object[] pkIds) {
        Orm.delete(type, pkIds);
    }
}
