/* Stand-in for the absent platform: an entity row as a property map; references load lazily, entries are collections. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.Orm;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (!"query".equals(type.kind)) {
            for (Object o : type.getProperties()) {
                DynamicProperty p = (DynamicProperty) o;
                Object init = p.isCollection() ? null : Values.initial(p.kind);
                if (init != null) {
                    values.put(p.name, init);
                }
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        return values.get(type.primaryKey != null ? type.primaryKey.name : "id");
    }

    /** The stored value without loading a reference (a reference is its id or its loaded row). */
    public Object getRaw(DynamicProperty p) {
        return values.get(p.name);
    }

    public void putRaw(DynamicProperty p, Object v) {
        values.put(p.name, v);
    }

    public Object get(String property) {
        DynamicProperty p = type.property(property);
        if (p != null) {
            return value(p);
        }
        int dot = property.indexOf('.');
        if (dot > 0) {
            String head = property.substring(0, dot);
            String rest = property.substring(dot + 1);
            DynamicProperty hp = type.property(head);
            if (hp != null && "ref".equals(hp.kind) && "id".equalsIgnoreCase(rest)) {
                return refId(hp);
            }
            Object o = hp == null ? null : value(hp);
            return o instanceof DynamicObject ? ((DynamicObject) o).get(rest) : null;
        }
        DynamicProperty ref = refOfIdName(property);
        if (ref != null) {
            return refId(ref);
        }
        if ("query".equals(type.kind) && values.containsKey(property)) {
            return values.get(property);
        }
        throw new IllegalArgumentException("entity " + type.getName() + " has no property " + property);
    }

    private DynamicProperty refOfIdName(String property) {
        if (property.endsWith("_id")) {
            DynamicProperty p = type.property(property.substring(0, property.length() - 3));
            if (p != null && "ref".equals(p.kind)) {
                return p;
            }
        }
        return null;
    }

    private Object refId(DynamicProperty p) {
        Object v = values.get(p.name);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v == null ? 0L : v;
    }

    private Object value(DynamicProperty p) {
        Object v = values.get(p.name);
        if (p.isCollection()) {
            if (v == null) {
                v = new DynamicObjectCollection(p.itemType, this);
                values.put(p.name, v);
            }
            return v;
        }
        if ("ref".equals(p.kind) && v != null && !(v instanceof DynamicObject)) {
            if (Values.toLong(v) == 0L) {
                return null;
            }
            DynamicObject loaded = Orm.loadRef(p.target, v);
            if (loaded != null) {
                values.put(p.name, loaded);
            }
            return loaded;
        }
        return v;
    }

    public void set(String property, Object value) {
        DynamicProperty p = type.property(property);
        if (p == null) {
            p = refOfIdName(property);
            if (p == null) {
                if ("query".equals(type.kind)) {
                    values.put(property, value);
                    return;
                }
                throw new IllegalArgumentException("entity " + type.getName() + " has no property " + property);
            }
        }
        if (p.isCollection()) {
            DynamicObjectCollection c = (DynamicObjectCollection) value(p);
            if (value == c) {
                return;
            }
            c.clear();
            if (value != null) {
                for (DynamicObject o : (Iterable<DynamicObject>) value) {
                    o.setParent(this);
                    c.add(o);
                }
            }
            return;
        }
        values.put(p.name, Values.coerce(p.kind, value));
    }

    public BigDecimal getBigDecimal(String property) {
        Object v = get(property);
        return v == null ? BigDecimal.ZERO : Values.toDecimal(v);
    }

    public boolean getBoolean(String property) {
        return Values.toBool(get(property));
    }

    public Date getDate(String property) {
        return Values.toDate(get(property));
    }

    public DynamicObject getDynamicObject(String property) {
        return (DynamicObject) get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        return (DynamicObjectCollection) get(property);
    }

    public int getInt(String property) {
        return (int) Values.toLong(get(property));
    }

    public long getLong(String property) {
        return Values.toLong(get(property));
    }

    public String getString(String property) {
        Object v = get(property);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
