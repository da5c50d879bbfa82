/* Stand-in for the absent platform: entity types read from metadata/*.txt on the classpath; creates their tables. */
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.Store;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> COLUMNS = new HashMap<>();
    private static final String[] OPERATIONS = {"save", "delete", "submit", "unsubmit", "audit", "unaudit", "confirm", "unconfirm"};
    private static final String[] MEASURES = {"qty", "amt", "actcostupamt", "diffqty", "madediff", "madeupamt", "unjoindiffamt",
        "stdcostupamt", "orddiff", "invoicediff", "feediff", "otherdiff", "falldiff"};

    /**
     * An entity number with no metadata file gets a minimal number, name and masterid type, and
     * that type's table is created in the database during this lookup. The platform reads types
     * from its metadata and does not create tables when a type is looked up.
     */
    public static MainEntityType getDataEntityType(String entityNumber) {
        Store.init();
        MainEntityType t = TYPES.get(entityNumber);
        if (t == null) {
            synchronized (TYPES) {
                t = TYPES.get(entityNumber);
                if (t == null) {
                    System.err.println("[metadata] no metadata file for entity " + entityNumber + "; using number/name/masterid only");
                    t = minimal(entityNumber);
                    TYPES.put(entityNumber, t);
                    createTables(t);
                }
            }
        }
        return t;
    }

    /** The whole type: every property is loaded whatever subset is asked for. */
    public static DynamicObjectType getSubDataEntityType(String entityNumber, Collection<String> properties) {
        return getDataEntityType(entityNumber);
    }

    /**
     * Every entity gets the same eight operations, each with its key as its type, whatever the
     * entity defines. The platform lists the operations configured in the entity's own metadata.
     */
    public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
        getDataEntityType(entityNumber);
        List<Map<String, Object>> ops = new ArrayList<>();
        for (String op : OPERATIONS) {
            Map<String, Object> m = new HashMap<>();
            m.put("key", op);
            m.put("type", op);
            ops.add(m);
        }
        return ops;
    }

    /** Reads every metadata/entities.txt and the entity files it names, then creates the tables. Called once by Store.init(). */
    public static synchronized void init() {
        Map<String, List<String>> files = new LinkedHashMap<>();
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = EntityMetadataCache.class.getClassLoader();
            }
            Enumeration<URL> lists = cl.getResources("metadata/entities.txt");
            while (lists.hasMoreElements()) {
                URL list = lists.nextElement();
                for (String entity : lines(list.openStream())) {
                    URL f = new URL(list, entity + ".txt");
                    files.put(entity, lines(f.openStream()));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata: " + e.getMessage(), e);
        }
        for (Map.Entry<String, List<String>> e : files.entrySet()) {
            TYPES.put(e.getKey(), parse(e.getKey(), e.getValue()));
        }
        for (MainEntityType t : new ArrayList<>(TYPES.values())) {
            addMissingTargets(t);
        }
        for (MainEntityType t : TYPES.values()) {
            createTables(t);
        }
        Map<String, String> param = new LinkedHashMap<>();
        param.put("FID", "bigint default 0");
        param.put("FKEY", "varchar default ''");
        param.put("FVALUE", "varchar default ''");
        createTable("T_IM_INVDBPARAM", param);
        Map<String, String> split = new LinkedHashMap<>();
        split.put("FENTRYID", "bigint primary key");
        split.put("FID", "bigint default 0");
        for (String prefix : new String[] {"start", "curr", "comp", "end", "total"}) {
            for (String m : MEASURES) {
                if (!prefix.equals("start") && !prefix.equals("curr") || m.equals("falldiff")) {
                    split.put(("f" + prefix + m + "1").toUpperCase(), sqlType("dec"));
                }
            }
        }
        createTable("T_SCA_COMDIFFRESULTENTRY_V", split);
    }

    private static List<String> lines(InputStream in) throws IOException {
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null;) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    out.add(line);
                }
            }
        }
        return out;
    }

    private static MainEntityType parse(String entity, List<String> lines) {
        MainEntityType main = new MainEntityType(entity);
        main.table = "t_" + entity;
        main.keyColumn = "fid";
        List<String[]> fields = new ArrayList<>();
        List<String[]> collections = new ArrayList<>();
        for (String line : lines) {
            String[] w = line.split("\\s+");
            if (w[0].equals("@table")) {
                main.table = w[1];
                continue;
            }
            for (String path : w[0].split(",")) {
                String[] one = w.clone();
                one[0] = path;
                if (w.length > 1 && (w[1].equals("entry") || w[1].equals("subentry") || w[1].equals("mref"))) {
                    collections.add(one);
                } else {
                    fields.add(one);
                }
            }
        }
        addKey(main, "id");
        Map<String, DynamicObjectType> owners = new HashMap<>();
        owners.put("", main);
        collections.sort((a, b) -> Integer.compare(a[0].split("\\.").length, b[0].split("\\.").length));
        boolean firstEntry = true;
        for (String[] w : collections) {
            String path = w[0];
            int dot = path.lastIndexOf('.');
            String name = path.substring(dot + 1);
            DynamicObjectType owner = owners.get(dot < 0 ? "" : path.substring(0, dot));
            if (owner == null) {
                throw new IllegalStateException(entity + ": no collection for " + path);
            }
            String phys = physical(w);
            if (w[1].equals("mref")) {
                DynamicObjectType item = new DynamicObjectType(name);
                item.kind = "mref";
                item.table = phys != null ? phys : owner.table + "_" + name;
                item.keyColumn = "fpkid";
                item.parentColumn = owner.keyColumn;
                item.parentType = owner;
                addKey(item, "pkid");
                item.addProperty(new BasedataProp("fbasedataid", "fbasedataid", w.length > 2 && !w[2].startsWith("@") ? w[2] : name));
                owner.addProperty(new MulBasedataProp(name, w.length > 2 && !w[2].startsWith("@") ? w[2] : name, item));
                continue;
            }
            EntryType item = new EntryType(name);
            boolean sub = owner != main;
            item.kind = sub ? "subentry" : "entry";
            if (phys != null) {
                item.table = phys;
            } else if (sub) {
                item.table = owner.table + "_" + name;
            } else {
                item.table = firstEntry ? main.table + "entry" : main.table + "_" + name;
            }
            if (!sub) {
                firstEntry = false;
            }
            item.keyColumn = sub ? "fdetailid" : "fentryid";
            item.parentColumn = owner.keyColumn;
            item.parentType = owner;
            addKey(item, "id");
            item.addProperty(new DynamicSimpleProperty("seq", "int", "fseq"));
            owner.addProperty(new DynamicCollectionProperty(name, item.kind, item));
            owners.put(path, item);
        }
        for (String[] w : fields) {
            String path = w[0];
            int dot = path.lastIndexOf('.');
            String name = path.substring(dot + 1);
            DynamicObjectType owner = owners.get(dot < 0 ? "" : path.substring(0, dot));
            if (owner == null || w.length < 2) {
                throw new IllegalStateException(entity + ": cannot place field line " + String.join(" ", w));
            }
            String phys = physical(w);
            if (name.equals("id")) {
                continue;
            }
            if (w[1].equals("ref")) {
                owner.addProperty(new BasedataProp(name, phys != null ? phys : refColumn(name),
                        w.length > 2 && !w[2].startsWith("@") ? w[2] : name));
            } else {
                owner.addProperty(new DynamicSimpleProperty(name, w[1], phys != null ? phys : "f" + name.toLowerCase()));
            }
            DynamicProperty added = owner.property(name);
            if (added.column.indexOf('.') > 0) {
                added.table = added.column.substring(0, added.column.indexOf('.'));
                added.column = added.column.substring(added.column.indexOf('.') + 1);
            }
        }
        return main;
    }

    /** org -> forgid; a trailing number stays last, as the code's SQL has it: relacostobject1 -> frelacostobjectid1. */
    private static String refColumn(String name) {
        String base = name.toLowerCase().replaceAll("[0-9]+$", "");
        return "f" + base + "id" + name.substring(base.length());
    }

    private static String physical(String[] w) {
        for (int i = 2; i < w.length; i++) {
            if (w[i].startsWith("@")) {
                return w[i].substring(1);
            }
        }
        return null;
    }

    private static void addKey(DynamicObjectType t, String name) {
        t.primaryKey = new DynamicSimpleProperty(name, "long", t.keyColumn);
        t.addProperty(t.primaryKey);
    }

    private static MainEntityType minimal(String entity) {
        MainEntityType t = new MainEntityType(entity);
        t.table = "t_" + entity;
        t.keyColumn = "fid";
        addKey(t, "id");
        t.addProperty(new DynamicSimpleProperty("number", "text", "fnumber"));
        t.addProperty(new DynamicSimpleProperty("name", "text", "fname"));
        t.addProperty(new DynamicSimpleProperty("masterid", "long", "fmasterid"));
        return t;
    }

    private static void addMissingTargets(DynamicObjectType t) {
        for (IDataEntityProperty o : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) o;
            if (p.target != null && !TYPES.containsKey(p.target)) {
                TYPES.put(p.target, minimal(p.target));
            }
            if (p.itemType != null) {
                addMissingTargets(p.itemType);
            }
        }
    }

    /** Creates the tables of a type (its own, its side tables, its entries') if missing and adds missing columns; idempotent. */
    public static synchronized void createTables(DynamicObjectType t) {
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        tables.put(t.table, new LinkedHashMap<>());
        for (IDataEntityProperty o : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) o;
            if (p.itemType != null) {
                createTables(p.itemType);
            } else if (p.column != null) {
                tables.computeIfAbsent(p.table != null ? p.table : t.table, k -> new LinkedHashMap<>())
                        .putIfAbsent(p.column.toUpperCase(), sqlType(p.kind));
            }
        }
        tables.forEach((table, cols) -> {
            Map<String, String> want = new LinkedHashMap<>();
            want.put(t.keyColumn.toUpperCase(), "bigint primary key");
            if (t.parentColumn != null) {
                want.put(t.parentColumn.toUpperCase(), "bigint default 0");
            }
            cols.forEach(want::putIfAbsent);
            createTable(table.toUpperCase(), want);
        });
    }

    private static void createTable(String table, Map<String, String> want) {
        if (COLUMNS.isEmpty()) {
            COLUMNS.put("", new HashSet<>());
            for (Object[] r : Store.query("SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC'").rows) {
                COLUMNS.computeIfAbsent(r[0].toString(), k -> new HashSet<>()).add(r[1].toString());
            }
        }
        Set<String> have = COLUMNS.computeIfAbsent(table, k -> new HashSet<>());
        if (have.isEmpty()) {
            StringBuilder sql = new StringBuilder("create table if not exists ").append(table).append(" (");
            want.forEach((c, type) -> sql.append(c).append(' ').append(type).append(", "));
            Store.exec(sql.substring(0, sql.length() - 2) + ")");
            have.addAll(want.keySet());
            return;
        }
        for (Map.Entry<String, String> c : want.entrySet()) {
            if (have.add(c.getKey())) {
                Store.exec("alter table " + table + " add column if not exists " + c.getKey() + " "
                        + c.getValue().replace(" primary key", ""));
            }
        }
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "dec":
                return "decimal(38,10) default 0";
            case "int":
                return "int default 0";
            case "long":
            case "ref":
                return "bigint default 0";
            case "bool":
                return "boolean default false";
            case "date":
            case "datetime":
                return "timestamp";
            case "text":
                return "varchar default ' '";
            default:
                return "varchar default ''";
        }
    }
}
