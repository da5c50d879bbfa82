/* Stand-in for the absent platform: builds the type of an annotated bean class (table, columns from getters); creates its table. */
package kd.bos.dataentity.utils;

import java.lang.reflect.Method;
import java.sql.Types;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;

public class OrmUtils {
    private static final Map<Class<?>, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    public static IDataEntityType getDataEntityType(Class<?> type) {
        return TYPES.computeIfAbsent(type, OrmUtils::build);
    }

    private static DynamicObjectType build(Class<?> c) {
        DataEntityTypeAttribute a = c.getAnnotation(DataEntityTypeAttribute.class);
        if (a == null) {
            throw new IllegalArgumentException(c.getName() + " has no @DataEntityTypeAttribute");
        }
        DynamicObjectType t = new DynamicObjectType(c.getSimpleName());
        t.kind = "bean";
        // dbRouteKey is ignored here, unlike the platform, which routes the table's database by
        // it.
        t.table = a.tableName();
        t.beanClass = c;
        Method[] methods = c.getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method m : methods) {
            SimplePropertyAttribute sp = m.getAnnotation(SimplePropertyAttribute.class);
            if (sp == null || m.getParameterCount() != 0) {
                continue;
            }
            String name = m.getName().startsWith("get") ? m.getName().substring(3)
                    : m.getName().startsWith("is") ? m.getName().substring(2) : m.getName();
            DynamicSimpleProperty p = new DynamicSimpleProperty(name, kind(sp.dbType(), m.getReturnType()),
                    sp.alias().isEmpty() ? "f" + name.toLowerCase() : sp.alias());
            p.getter = m;
            try {
                p.setter = c.getMethod("set" + name, m.getReturnType());
            } catch (NoSuchMethodException e) {
                p.setter = null;
            }
            if (sp.isPrimaryKey()) {
                t.primaryKey = p;
                t.keyColumn = p.column;
            }
            t.addProperty(p);
        }
        if (t.primaryKey == null) {
            throw new IllegalArgumentException(c.getName() + " has no primary key property");
        }
        // Unlike the platform, which only builds the type, this stub also creates the bean's table
        // on first build.
        Store.init();
        EntityMetadataCache.createTables(t);
        return t;
    }

    private static String kind(int dbType, Class<?> javaType) {
        switch (dbType) {
            case Types.BIGINT:
                return "long";
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return "int";
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
                return "dec";
            case Types.BOOLEAN:
            case Types.BIT:
                return "bool";
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIME:
                return "datetime";
            case Types.VARCHAR:
            case Types.NVARCHAR:
            case Types.CHAR:
            case Types.NCHAR:
            case Types.CLOB:
            case Types.NCLOB:
            case Types.LONGVARCHAR:
                return "text";
            default:
                return javaType == long.class || javaType == Long.class ? "long"
                        : javaType == int.class || javaType == Integer.class ? "int"
                        : javaType == boolean.class || javaType == Boolean.class ? "bool"
                        : java.math.BigDecimal.class == javaType ? "dec"
                        : java.util.Date.class.isAssignableFrom(javaType) ? "datetime" : "text";
        }
    }
}
