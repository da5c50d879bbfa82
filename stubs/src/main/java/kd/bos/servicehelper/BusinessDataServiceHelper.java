/* Stand-in for the absent platform: loads whole entity rows (with entries) and creates new ones. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.Orm;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** Rows of an entity type as DynamicObject[], or of a bean type (OrmUtils) as an array of the bean class. */
    @SuppressWarnings("unchecked")
    public static <T> T[] load(Object[] pkIds, IDataEntityType type) {
        return (T[]) Orm.load((DynamicObjectType) type, pkIds);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /**
     * selectProperties is ignored in this stub, so whole rows with all their entries are loaded,
     * unlike the platform, which fills only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<Object> pks = Orm.pks(entityName, filters, orderBy, -1);
        return (DynamicObject[]) Orm.load(EntityMetadataCache.getDataEntityType(entityName), pks.toArray());
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkIds, String entityName) {
        return loadFromCache(pkIds, (DynamicObjectType) EntityMetadataCache.getDataEntityType(entityName));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkIds, DynamicObjectType type) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : (DynamicObject[]) Orm.load(type, pkIds)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(Orm.pks(entityName, filters, null, -1).toArray(), entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, (DynamicObjectType) EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject[] r = (DynamicObject[]) Orm.load(type, new Object[] {pk});
        return r.length == 0 ? null : r[0];
    }

    /**
     * selectProperties is ignored here as well, and the first matching row is loaded in full.
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<Object> pks = Orm.pks(entityName, filters, null, 1);
        return pks.isEmpty() ? null : loadSingle(pks.get(0), entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
