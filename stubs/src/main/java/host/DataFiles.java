/* Stand-in host part: loads JSON data files through the ORM and dumps rows of an entity or table as JSON. */
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import host.services.ServiceCalls;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.Orm;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class DataFiles {
    private static final ObjectMapper JSON = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN)
            .enable(SerializationFeature.INDENT_OUTPUT);

    private DataFiles() {
    }

    /** Starts the database and creates all tables from the metadata on the classpath. */
    public static void init() {
        Store.init();
        ServiceCalls.createTable();
    }

    /** Loads a data file (a path, else a classpath resource): {"entity": [{field: value, "entry": [{...}]}], "t_table": [{column: value}]}. */
    public static void load(String pathOrResource) throws IOException {
        loadJson(read(pathOrResource, Map.class));
    }

    /** Rows of a JSON file (a list of objects) as a DataSet; a column's type is the widest of its values: Long, BigDecimal, String. */
    @SuppressWarnings("unchecked")
    public static DataSet dataSet(String pathOrResource) throws IOException {
        List<Map<String, Object>> rows = read(pathOrResource, List.class);
        Map<String, Integer> kinds = new LinkedHashMap<>();
        for (Map<String, Object> r : rows) {
            r.forEach((n, v) -> kinds.merge(n, v instanceof BigDecimal ? 1 : v == null || v instanceof Number ? 0 : 2, Math::max));
        }
        DataType[] types = {DataType.LongType, DataType.BigDecimalType, DataType.StringType};
        List<String> names = new ArrayList<>(kinds.keySet());
        RowMeta meta = new RowMeta(names.stream().map(n -> new Field(n, types[kinds.get(n)])).toArray(Field[]::new));
        List<Object[]> values = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            values.add(names.stream().map(n -> {
                Object v = r.get(n);
                return v instanceof Number ? (kinds.get(n) == 1 ? new BigDecimal(v.toString()) : (Object) ((Number) v).longValue()) : v;
            }).toArray());
        }
        return Algo.create("host.rows").createDataSet(values.iterator(), meta);
    }

    private static <T> T read(String pathOrResource, Class<T> type) throws IOException {
        File f = new File(pathOrResource);
        if (f.isFile()) {
            return JSON.readValue(f, type);
        }
        String res = pathOrResource.startsWith("/") ? pathOrResource.substring(1) : pathOrResource;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(res)) {
            if (in == null) {
                throw new IOException("no data file " + pathOrResource);
            }
            return JSON.readValue(in, type);
        }
    }

    /** Loads records given as parsed JSON (entity or table name -> list of records). */
    @SuppressWarnings("unchecked")
    private static void loadJson(Map<String, Object> data) {
        init();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            List<Map<String, Object>> records = (List<Map<String, Object>>) e.getValue();
            if (isTable(e.getKey())) {
                for (Map<String, Object> r : records) {
                    List<String> cols = new ArrayList<>(r.keySet());
                    Store.exec("INSERT INTO " + e.getKey() + " (" + String.join(", ", cols) + ") VALUES ("
                            + String.join(",", java.util.Collections.nCopies(cols.size(), "?")) + ")", r.values().toArray());
                }
                continue;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(e.getKey());
            List<DynamicObject> objs = new ArrayList<>();
            for (Map<String, Object> r : records) {
                DynamicObject o = new DynamicObject(type);
                fill(o, r);
                objs.add(o);
            }
            SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        }
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject o, Map<String, Object> r) {
        for (Map.Entry<String, Object> e : r.entrySet()) {
            DynamicProperty p = o.getDataEntityType().property(e.getKey());
            Object v = e.getValue();
            if (p != null && p.isCollection()) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(e.getKey());
                for (Object item : (List<Object>) v) {
                    DynamicObject row = rows.addNew();
                    if (item instanceof Map) {
                        fill(row, (Map<String, Object>) item);
                    } else {
                        row.set("fbasedataid", item);
                    }
                }
            } else {
                o.set(e.getKey(), v instanceof Map ? ((Map<String, Object>) v).get("id") : v);
            }
        }
    }

    private static boolean isTable(String name) {
        return name.regionMatches(true, 0, "t_", 0, 2);
    }

    /** Rows of an entity (with entries; references as ids) or of a table, as maps. */
    public static List<Map<String, Object>> rows(String entityOrTable) {
        init();
        List<Map<String, Object>> out = new ArrayList<>();
        if (isTable(entityOrTable)) {
            Store.Rows r = Store.query("SELECT * FROM " + entityOrTable + " ORDER BY 1");
            for (Object[] row : r.rows) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 0; i < r.names.length; i++) {
                    m.put(r.names[i].toLowerCase(), plain(row[i]));
                }
                out.add(m);
            }
            return out;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityOrTable);
        for (Object o : Orm.load(type, Orm.pks(entityOrTable, null, "id", -1).toArray())) {
            out.add(toMap((DynamicObject) o));
        }
        return out;
    }

    /** The rows of an entity or table as pretty JSON. */
    public static String dump(String entityOrTable) throws IOException {
        return JSON.writeValueAsString(rows(entityOrTable));
    }

    private static Map<String, Object> toMap(DynamicObject o) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (IDataEntityProperty ip : o.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isCollection()) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : o.getDynamicObjectCollection(p.name)) {
                    rows.add(toMap(row));
                }
                m.put(p.name, rows);
            } else {
                Object v = o.getRaw(p);
                m.put(p.name, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : plain(v));
            }
        }
        return m;
    }

    private static Object plain(Object v) {
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
        }
        return v;
    }
}
