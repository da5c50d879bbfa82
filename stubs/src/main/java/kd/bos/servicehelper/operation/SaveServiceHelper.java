/* Stand-in for the absent platform: saves rows (insert or update, entries replaced); new rows get ids from the sequence. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.Orm;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        return Orm.save(null, dataEntities);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        return Orm.save((DynamicObjectType) type, dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Orm.save(null, new Object[] {dataEntity});
    }
}
