/* Stand-in for the absent platform: the ORM engine: field paths and filters to SQL, and loading / saving / deleting rows. */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;

/**
 * Turns field paths and filters over entity metadata into SQL run through Store, and loads, saves
 * and deletes entity rows. query translates each select item against one shared Ctx, whose left
 * joins and bound parameters build up in call order; a filter that reaches collections the select
 * does not join becomes an IN subquery built in a separate "s"-prefixed Ctx. load reads header
 * rows, then side-table columns and nested entry rows recursively. save upserts with MERGE,
 * assigns missing ids, and replaces each non-null entry collection by first deleting its stored
 * rows; delete removes entries and side rows before the header rows.
 */
public final class Orm {
    private static final Set<String> KEYWORDS = new HashSet<>(List.of("and", "or", "not", "is", "null", "in", "like", "case",
            "when", "then", "else", "end", "as", "between", "exists", "true", "false", "cast", "asc", "desc", "distinct"));

    private Orm() {
    }

    // ---------------------------------------------------------------- queries

    /** One query: the FROM clause with its joins (one per path), the collections it walks into and its parameters. */
    private static final class Ctx {
        final MainEntityType main;
        final String prefix;
        final Map<String, String> aliases = new HashMap<>();
        final StringBuilder from = new StringBuilder();
        final Set<String> collections = new HashSet<>();
        final List<Object> params = new ArrayList<>();
        int next = 1;

        Ctx(MainEntityType main, String prefix) {
            this.main = main;
            this.prefix = prefix;
            aliases.put("", prefix + "0");
            from.append(main.table).append(' ').append(prefix).append('0');
        }

        String join(String path, String table, String column, String on) {
            String a = aliases.get(path);
            if (a == null) {
                a = prefix + next++;
                aliases.put(path, a);
                from.append(" left join ").append(table).append(' ').append(a).append(" on ").append(a).append('.')
                        .append(column).append(" = ").append(on);
            }
            return a;
        }
    }

    private static final class Tok {
        final char type; // S string, Q double-quoted string, N number, I identifier/path, O operator/punctuation
        final String text;
        final int start;
        final int end;

        Tok(char type, String text, int start, int end) {
            this.type = type;
            this.text = text;
            this.start = start;
            this.end = end;
        }

        boolean is(String s) {
            return text.equalsIgnoreCase(s);
        }

        boolean ident() {
            return type == 'I' && !KEYWORDS.contains(text.toLowerCase());
        }
    }

    /** A resolved field path: its SQL and the property kind its values have. */
    private static String[] resolve(Ctx c, String path) {
        DynamicObjectType cur = c.main;
        String curPath = "";
        String alias = c.aliases.get("");
        String[] segs = path.trim().split("\\.");
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            DynamicProperty p = cur.property(seg);
            if (p == null && last && seg.equalsIgnoreCase("masterid")) {
                return new String[] {alias + "." + cur.keyColumn, "long"};
            }
            if (p == null && last && seg.endsWith("_id")) {
                DynamicProperty r = cur.property(seg.substring(0, seg.length() - 3));
                if (r != null && "ref".equals(r.kind)) {
                    return new String[] {alias + "." + r.column, "long"};
                }
            }
            if (p == null && "mref".equals(cur.kind)) {
                p = cur.property("fbasedataid");
                i--;
                last = false;
            }
            if (p == null) {
                throw new IllegalArgumentException("entity " + c.main.getName() + " has no field " + path);
            }
            if (!p.isCollection() && !"ref".equals(p.kind)) {
                if (!last) {
                    throw new IllegalArgumentException("entity " + c.main.getName() + ": " + path + " goes through plain field " + seg);
                }
                if (p.table != null) {
                    String side = c.join(curPath + "#" + p.table, p.table, cur.keyColumn, alias + "." + cur.keyColumn);
                    return new String[] {side + "." + p.column, p.kind};
                }
                return new String[] {alias + "." + p.column, p.kind};
            }
            String sub = curPath.isEmpty() ? p.name : curPath + "." + p.name;
            if ("ref".equals(p.kind)) {
                if (last || (i + 2 == segs.length && segs[i + 1].equalsIgnoreCase("id"))) {
                    return new String[] {alias + "." + p.column, "long"};
                }
                MainEntityType target = EntityMetadataCache.getDataEntityType(p.target);
                alias = c.join(sub, target.table, target.keyColumn, alias + "." + p.column);
                cur = target;
            } else {
                DynamicObjectType item = p.itemType;
                alias = c.join(sub, item.table, item.parentColumn, alias + "." + cur.keyColumn);
                c.collections.add(sub);
                cur = item;
                boolean mref = "mref".equals(item.kind);
                if (last || (mref && i + 2 == segs.length && segs[i + 1].equalsIgnoreCase("id"))) {
                    return new String[] {alias + "." + (mref ? "fbasedataid" : item.keyColumn), "long"};
                }
            }
            curPath = sub;
        }
        throw new IllegalArgumentException("entity " + c.main.getName() + ": bad field path " + path);
    }

    private static List<Tok> tokenize(String s) {
        List<Tok> out = new ArrayList<>();
        int n = s.length();
        int i = 0;
        while (i < n) {
            char ch = s.charAt(i);
            int st = i;
            if (Character.isWhitespace(ch)) {
                i++;
            } else if (ch == '\'' || ch == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < n) {
                    if (s.charAt(i) == ch) {
                        if (i + 1 < n && s.charAt(i + 1) == ch) {
                            sb.append(ch);
                            i += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(s.charAt(i++));
                }
                i++;
                out.add(new Tok(ch == '\'' ? 'S' : 'Q', sb.toString(), st, Math.min(i, n)));
            } else if (Character.isDigit(ch) || (ch == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                if (i < n && (s.charAt(i) == 'E' || s.charAt(i) == 'e')) {
                    i++;
                    if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
                        i++;
                    }
                    while (i < n && Character.isDigit(s.charAt(i))) {
                        i++;
                    }
                }
                if (i < n && (s.charAt(i) == 'L' || s.charAt(i) == 'l')) {
                    i++;
                }
                out.add(new Tok('N', s.substring(st, i), st, i));
            } else if (Character.isLetter(ch) || ch == '_') {
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
                    i++;
                }
                out.add(new Tok('I', s.substring(st, i), st, i));
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                int len = two.equals(">=") || two.equals("<=") || two.equals("<>") || two.equals("!=") || two.equals("==") ? 2 : 1;
                i += len;
                out.add(new Tok('O', s.substring(st, i), st, i));
            }
        }
        return out;
    }

    /** Expression text to SQL: paths become columns, 0L literals BIGINT, == and != standard, ? bound to params. */
    private static String translate(Ctx c, List<Tok> toks, Object[] params) {
        StringBuilder sb = new StringBuilder();
        String lastKind = null;
        int k = 0;
        boolean castType = false;
        for (Tok t : toks) {
            String out;
            switch (t.type) {
                case 'S':
                case 'Q':
                    out = "'" + t.text.replace("'", "''") + "'";
                    break;
                case 'N':
                    out = t.text.endsWith("L") || t.text.endsWith("l")
                            ? "CAST(" + t.text.substring(0, t.text.length() - 1) + " AS BIGINT)" : t.text;
                    break;
                case 'I':
                    if (castType) {
                        out = castType(t.text);
                        castType = false;
                    } else if (t.ident()) {
                        String[] col = resolve(c, t.text);
                        lastKind = col[1];
                        out = col[0];
                    } else {
                        out = t.text.toUpperCase();
                        castType = t.is("as") && sb.indexOf("CAST") >= 0;
                    }
                    break;
                default:
                    out = t.text.equals("==") ? "=" : t.text.equals("!=") ? "<>" : t.text;
                    if (t.text.equals("?")) {
                        if (params == null || k >= params.length) {
                            throw new IllegalArgumentException("filter has more ? than parameters: " + toks);
                        }
                        c.params.add(bindValue(lastKind, params[k++]));
                    }
            }
            sb.append(out).append(' ');
        }
        return sb.toString().trim();
    }

    private static String castType(String javaType) {
        switch (javaType.toLowerCase()) {
            case "long":
                return "BIGINT";
            case "integer":
            case "int":
                return "INT";
            case "bigdecimal":
                return "DECIMAL(38,10)";
            default:
                return "VARCHAR";
        }
    }

    private static Object bindValue(String kind, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character) {
            v = v.toString();
        }
        if (kind == null || v == null) {
            return v;
        }
        try {
            return Values.coerce(kind, v);
        } catch (RuntimeException e) {
            return v;
        }
    }

    private static String filterSql(Ctx c, QFilter f) {
        String s = f.expression != null ? translate(c, tokenize(f.expression), f.params) : condition(c, f);
        for (Object[] n : f.nested) {
            s = "(" + s + ") " + n[0].toString().toUpperCase() + " (" + filterSql(c, (QFilter) n[1]) + ")";
        }
        return s;
    }

    private static String condition(Ctx c, QFilter f) {
        // a number in place of the field is a constant (new QFilter("1", "!=", "1") starts an or-chain that matches nothing)
        String[] col = f.property.matches("\\d+") ? new String[] {f.property, null} : resolve(c, f.property);
        String op = f.cp == null ? "=" : f.cp.trim().toLowerCase().replaceAll("\\s+", " ");
        Object v = f.value;
        switch (op) {
            case "=":
            case "==":
                if (v == null) {
                    return col[0] + " IS NULL";
                }
                break;
            case "!=":
            case "<>":
                if (v == null) {
                    return col[0] + " IS NOT NULL";
                }
                op = "<>";
                break;
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "like":
            case "not like":
                break;
            case "ftlike":
                op = "like";
                v = "%" + v + "%";
                break;
            case "is null":
            case "is not null":
                return col[0] + " " + op.toUpperCase();
            case "in":
            case "not in": {
                List<Object> items = flatten(v);
                if (items.isEmpty()) {
                    return op.equals("in") ? "1=0" : "1=1";
                }
                StringBuilder sb = new StringBuilder(col[0]).append(op.equals("in") ? " IN (" : " NOT IN (");
                for (int i = 0; i < items.size(); i++) {
                    sb.append(i == 0 ? "?" : ",?");
                    c.params.add(bindValue(col[1], items.get(i)));
                }
                return sb.append(')').toString();
            }
            default:
                throw new UnsupportedOperationException("filter operator '" + f.cp + "' is not there yet");
        }
        c.params.add(op.contains("like") ? v.toString() : bindValue(col[1], v));
        return col[0] + " " + op.toUpperCase() + " ?";
    }

    private static List<Object> flatten(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else if (v != null) {
            out.add(v);
        }
        out.removeIf(x -> x == null);
        return out;
    }

    private static List<String> splitTop(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) {
            return out;
        }
        int depth = 0;
        char quote = 0;
        int st = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            } else if (ch == ',' && depth == 0) {
                out.add(s.substring(st, i));
                st = i + 1;
            }
        }
        out.add(s.substring(st));
        out.removeIf(x -> x.trim().isEmpty());
        return out;
    }

    /** Runs an ORM query; columns are named by their alias, or by the path / expression as written. */
    public static Store.Rows query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entity);
        Ctx c = new Ctx(main, "t");
        List<String> names = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        List<String> items = splitTop(select);
        if (items.isEmpty()) {
            items.add("id");
        }
        for (String item : items) {
            List<Tok> toks = tokenize(item);
            String name = null;
            int n = toks.size();
            if (n >= 3 && toks.get(n - 2).is("as") && toks.get(n - 1).type == 'I') {
                name = toks.get(n - 1).text;
                toks = toks.subList(0, n - 2);
            } else if (n >= 2 && (toks.get(n - 1).ident() || toks.get(n - 1).is("desc")) && toks.get(n - 1).text.indexOf('.') < 0) {
                // a select item's trailing word is its alias, also the word "desc" ("entryentity.desc desc")
                Tok prev = toks.get(n - 2);
                if (prev.type != 'O' || prev.text.equals(")")) {
                    name = toks.get(n - 1).text;
                    toks = toks.subList(0, n - 1);
                }
            }
            if (toks.isEmpty()) {
                throw new IllegalArgumentException("bad select item: " + item);
            }
            names.add(name != null ? name : item.substring(toks.get(0).start, toks.get(toks.size() - 1).end).trim());
            exprs.add(translate(c, toks, null));
        }
        List<String> where = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f == null) {
                continue;
            }
            Ctx probe = new Ctx(main, "s");
            String s = filterSql(probe, f);
            if (c.collections.containsAll(probe.collections)) {
                where.add("(" + filterSql(c, f) + ")");
            } else {
                where.add("t0." + main.keyColumn + " IN (SELECT s0." + main.keyColumn + " FROM " + probe.from + " WHERE " + s + ")");
                c.params.addAll(probe.params);
            }
        }
        List<String> order = new ArrayList<>();
        for (String o : splitTop(orderBy)) {
            String[] w = o.trim().split("\\s+");
            int idx = -1;
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equalsIgnoreCase(w[0])) {
                    idx = i;
                }
            }
            String dir = w.length > 1 && w[1].equalsIgnoreCase("desc") ? " DESC" : "";
            order.add((idx >= 0 ? "\"c" + idx + "\"" : resolve(c, w[0])[0]) + dir);
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < exprs.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(exprs.get(i)).append(" AS \"c").append(i).append('"');
        }
        sql.append(" FROM ").append(c.from);
        if (!where.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", where));
        }
        if (!order.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", order));
        }
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        Store.Rows r = Store.query(sql.toString(), c.params.toArray());
        return new Store.Rows(names.toArray(new String[0]), r.types, r.rows);
    }

    /** Query rows as plain DynamicObjects keyed by the column names. */
    public static DynamicObjectCollection toCollection(Store.Rows rows) {
        DynamicObjectType t = new DynamicObjectType("query");
        t.kind = "query";
        for (String name : rows.names) {
            t.addProperty(new DynamicSimpleProperty(name, "raw", null));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(t, null);
        for (Object[] r : rows.rows) {
            DynamicObject o = new DynamicObject(t);
            for (int i = 0; i < r.length; i++) {
                o.set(rows.names[i], r[i]);
            }
            out.add(o);
        }
        return out;
    }

    /** Primary keys of the rows passing the filters, in order, each once. */
    public static List<Object> pks(String entity, QFilter[] filters, String orderBy, int top) {
        Store.Rows r = query(entity, "id", filters, orderBy, orderBy == null ? top : -1);
        Set<Object> ids = new LinkedHashSet<>();
        for (Object[] row : r.rows) {
            if (top > 0 && ids.size() >= top) {
                break;
            }
            ids.add(row[0]);
        }
        return new ArrayList<>(ids);
    }

    // ---------------------------------------------------------------- rows

    private static List<DynamicProperty> columns(DynamicObjectType t) {
        List<DynamicProperty> out = new ArrayList<>();
        for (IDataEntityProperty o : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) o;
            if (!p.isCollection() && p.column != null && p.table == null) {
                out.add(p);
            }
        }
        return out;
    }

    /** Columns kept in side tables (same key as the type's table), by side table. */
    private static Map<String, List<DynamicProperty>> sides(DynamicObjectType t) {
        Map<String, List<DynamicProperty>> out = new LinkedHashMap<>();
        for (IDataEntityProperty o : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) o;
            if (p.table != null && p.column != null) {
                out.computeIfAbsent(p.table, k -> new ArrayList<>()).add(p);
            }
        }
        return out;
    }

    private static void loadSides(DynamicObjectType t, Map<Long, DynamicObject> objs) {
        if (objs.isEmpty()) {
            return;
        }
        sides(t).forEach((table, cols) -> {
            Store.Rows r = Store.query("SELECT " + columnList(cols) + ", " + t.keyColumn + " FROM " + table + " WHERE "
                    + t.keyColumn + " IN (" + marks(objs.size()) + ")", objs.keySet().toArray());
            for (Object[] row : r.rows) {
                DynamicObject o = objs.get(Values.toLong(row[cols.size()]));
                for (int i = 0; i < cols.size(); i++) {
                    o.putRaw(cols.get(i), Values.read(cols.get(i).kind, row[i]));
                }
            }
        });
    }

    private static String columnList(List<DynamicProperty> cols) {
        StringBuilder sb = new StringBuilder();
        for (DynamicProperty p : cols) {
            sb.append(sb.length() == 0 ? "" : ", ").append(p.column);
        }
        return sb.toString();
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    private static List<Object> ids(Object[] pks) {
        Set<Object> out = new LinkedHashSet<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            if (pk instanceof DynamicObject) {
                pk = ((DynamicObject) pk).getPkValue();
            }
            if (pk != null && !pk.toString().trim().isEmpty()) {
                out.add(Values.toLong(pk));
            }
        }
        return new ArrayList<>(out);
    }

    public static DynamicObject loadRef(String entity, Object id) {
        Object[] r = load(EntityMetadataCache.getDataEntityType(entity), new Object[] {id});
        return r.length == 0 ? null : (DynamicObject) r[0];
    }

    /** Rows by primary key, in the order asked: DynamicObject[] with entries, or an array of the bean class. */
    public static Object[] load(DynamicObjectType type, Object[] pks) {
        List<Object> ids = ids(pks);
        List<DynamicProperty> cols = columns(type);
        Map<Long, Object> byId = new HashMap<>();
        Map<Long, DynamicObject> objs = new LinkedHashMap<>();
        if (!ids.isEmpty()) {
            Store.Rows r = Store.query("SELECT " + columnList(cols) + " FROM " + type.table + " WHERE " + type.keyColumn
                    + " IN (" + marks(ids.size()) + ")", ids.toArray());
            for (Object[] row : r.rows) {
                Object o = type.beanClass != null ? bean(type, cols, row) : entity(type, cols, row);
                long id = Values.toLong(row[cols.indexOf(type.primaryKey)]);
                byId.put(id, o);
                if (o instanceof DynamicObject) {
                    objs.put(id, (DynamicObject) o);
                }
            }
            loadSides(type, objs);
            loadChildren(type, objs);
        }
        List<Object> out = new ArrayList<>();
        for (Object id : ids) {
            if (byId.containsKey(id)) {
                out.add(byId.get(id));
            }
        }
        Class<?> c = type.beanClass != null ? type.beanClass : DynamicObject.class;
        return out.toArray((Object[]) Array.newInstance(c, 0));
    }

    private static DynamicObject entity(DynamicObjectType type, List<DynamicProperty> cols, Object[] row) {
        DynamicObject o = new DynamicObject(type);
        for (int i = 0; i < cols.size(); i++) {
            DynamicProperty p = cols.get(i);
            o.putRaw(p, "ref".equals(p.kind) ? (Object) Values.toLong(row[i]) : Values.read(p.kind, row[i]));
        }
        return o;
    }

    private static void loadChildren(DynamicObjectType type, Map<Long, DynamicObject> parents) {
        if (parents.isEmpty()) {
            return;
        }
        for (IDataEntityProperty o : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) o;
            if (!p.isCollection()) {
                continue;
            }
            for (DynamicObject parent : parents.values()) {
                parent.get(p.name);
            }
            DynamicObjectType item = p.itemType;
            List<DynamicProperty> cols = columns(item);
            boolean seq = item.hasProperty("seq");
            Store.Rows r = Store.query("SELECT " + columnList(cols) + ", " + item.parentColumn + " FROM " + item.table + " WHERE "
                    + item.parentColumn + " IN (" + marks(parents.size()) + ") ORDER BY " + item.parentColumn
                    + (seq ? ", fseq" : "") + ", " + item.keyColumn, parents.keySet().toArray());
            Map<Long, DynamicObject> children = new LinkedHashMap<>();
            for (Object[] row : r.rows) {
                DynamicObject parent = parents.get(Values.toLong(row[cols.size()]));
                DynamicObject child = entity(item, cols, row);
                parent.getDynamicObjectCollection(p.name).add(child);
                children.put(Values.toLong(child.getPkValue()), child);
            }
            loadSides(item, children);
            loadChildren(item, children);
        }
    }

    private static Object bean(DynamicObjectType type, List<DynamicProperty> cols, Object[] row) {
        try {
            Object b = type.beanClass.getDeclaredConstructor().newInstance();
            for (int i = 0; i < cols.size(); i++) {
                Method s = cols.get(i).setter;
                if (s != null) {
                    s.invoke(b, toJava(s.getParameterTypes()[0], row[i]));
                }
            }
            return b;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + type.beanClass.getName() + ": " + e, e);
        }
    }

    private static Object toJava(Class<?> c, Object v) {
        if (c == long.class || c == Long.class) {
            return v == null && c == Long.class ? null : Values.toLong(v);
        }
        if (c == int.class || c == Integer.class) {
            return v == null && c == Integer.class ? null : (int) Values.toLong(v);
        }
        if (c == boolean.class || c == Boolean.class) {
            return Values.toBool(v);
        }
        if (c == java.math.BigDecimal.class) {
            return Values.toDecimal(v);
        }
        if (java.util.Date.class.isAssignableFrom(c)) {
            return Values.toDate(v);
        }
        return v == null ? null : c == String.class ? v.toString() : v;
    }

    // ---------------------------------------------------------------- writes

    /** Saves entity rows (header upserted, entries replaced) or beans of a bean type; new rows get ids. */
    public static Object[] save(DynamicObjectType type, Object[] objs) {
        for (Object o : objs == null ? new Object[0] : objs) {
            if (o instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) o;
                DynamicObjectType t = d.getDataEntityType();
                long id = ensureId(d);
                if (t.hasProperty("masterid") && d.getLong("masterid") == 0L) {
                    d.set("masterid", id);
                }
                merge(t, d, null);
                saveChildren(t, d, id);
            } else if (o != null) {
                saveBean(type, o);
            }
        }
        return objs;
    }

    private static long ensureId(DynamicObject d) {
        long id = Values.toLong(d.getPkValue());
        if (id == 0L) {
            id = ID.genLongId();
            d.putRaw(d.getDataEntityType().primaryKey, id);
        }
        return id;
    }

    private static void merge(DynamicObjectType t, DynamicObject d, Object parentId) {
        List<DynamicProperty> cols = columns(t);
        List<Object> vals = new ArrayList<>();
        for (DynamicProperty p : cols) {
            Object v = d.getRaw(p);
            vals.add("ref".equals(p.kind) ? (Object) Values.toLong(v) : Values.stored(p.kind, v));
        }
        String list = columnList(cols);
        if (t.parentColumn != null) {
            list += ", " + t.parentColumn;
            vals.add(parentId);
        }
        Store.exec("MERGE INTO " + t.table + " (" + list + ") KEY (" + t.keyColumn + ") VALUES (" + marks(vals.size()) + ")",
                vals.toArray());
        sides(t).forEach((table, sideCols) -> {
            List<Object> sv = new ArrayList<>();
            sv.add(d.getPkValue());
            for (DynamicProperty p : sideCols) {
                sv.add(Values.stored(p.kind, d.getRaw(p)));
            }
            String sl = t.keyColumn + ", " + columnList(sideCols);
            if (t.parentColumn != null) {
                sl += ", " + t.parentColumn;
                sv.add(parentId);
            }
            Store.exec("MERGE INTO " + table + " (" + sl + ") KEY (" + t.keyColumn + ") VALUES (" + marks(sv.size()) + ")", sv.toArray());
        });
    }

    private static void saveChildren(DynamicObjectType t, DynamicObject d, long id) {
        for (IDataEntityProperty o : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) o;
            if (!p.isCollection() || d.getRaw(p) == null) {
                continue;
            }
            deleteChildren(t, List.of(id), p);
            DynamicObjectCollection rows = (DynamicObjectCollection) d.getRaw(p);
            boolean seq = p.itemType.hasProperty("seq");
            int i = 0;
            for (DynamicObject row : rows) {
                i++;
                long rid = ensureId(row);
                if (seq && row.getInt("seq") == 0) {
                    row.set("seq", i);
                }
                merge(p.itemType, row, id);
                saveChildren(p.itemType, row, rid);
            }
        }
    }

    private static void deleteChildren(DynamicObjectType t, List<Object> ids, DynamicProperty only) {
        if (ids.isEmpty()) {
            return;
        }
        for (IDataEntityProperty o : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) o;
            if (!p.isCollection() || (only != null && only != p)) {
                continue;
            }
            DynamicObjectType item = p.itemType;
            String in = " WHERE " + item.parentColumn + " IN (" + marks(ids.size()) + ")";
            if (hasCollections(item)) {
                List<Object> childIds = new ArrayList<>();
                for (Object[] r : Store.query("SELECT " + item.keyColumn + " FROM " + item.table + in, ids.toArray()).rows) {
                    childIds.add(r[0]);
                }
                deleteChildren(item, childIds, null);
            }
            Store.exec("DELETE FROM " + item.table + in, ids.toArray());
            for (String side : sides(item).keySet()) {
                Store.exec("DELETE FROM " + side + in, ids.toArray());
            }
        }
    }

    private static boolean hasCollections(DynamicObjectType t) {
        for (IDataEntityProperty o : t.getProperties()) {
            if (((DynamicProperty) o).isCollection()) {
                return true;
            }
        }
        return false;
    }

    private static void saveBean(DynamicObjectType type, Object bean) {
        if (type == null || type.beanClass == null || !type.beanClass.isInstance(bean)) {
            throw new IllegalArgumentException("cannot save " + bean.getClass().getName() + " as " + type);
        }
        List<DynamicProperty> cols = columns(type);
        List<Object> vals = new ArrayList<>();
        try {
            for (DynamicProperty p : cols) {
                Object v = p.getter.invoke(bean);
                if (p == type.primaryKey && Values.toLong(v) == 0L && p.setter != null) {
                    v = ID.genLongId();
                    p.setter.invoke(bean, toJava(p.setter.getParameterTypes()[0], v));
                }
                vals.add(Values.stored(p.kind, v));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read " + bean.getClass().getName() + ": " + e, e);
        }
        Store.exec("MERGE INTO " + type.table + " (" + columnList(cols) + ") KEY (" + type.keyColumn + ") VALUES ("
                + marks(vals.size()) + ")", vals.toArray());
    }

    /** Deletes rows (with their entries) by primary key; returns how many header rows went. */
    public static int delete(DynamicObjectType type, Object[] pks) {
        List<Object> ids = ids(pks);
        if (ids.isEmpty()) {
            return 0;
        }
        deleteChildren(type, ids, null);
        for (String side : sides(type).keySet()) {
            Store.exec("DELETE FROM " + side + " WHERE " + type.keyColumn + " IN (" + marks(ids.size()) + ")", ids.toArray());
        }
        return Store.exec("DELETE FROM " + type.table + " WHERE " + type.keyColumn + " IN (" + marks(ids.size()) + ")",
                ids.toArray());
    }
}
