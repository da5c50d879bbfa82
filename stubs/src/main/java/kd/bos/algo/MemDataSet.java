/* Stand-in for the absent platform: the in-memory DataSet; operations build new sets from all its rows. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MemDataSet implements DataSet {
    final RowMeta meta;
    final List<Object[]> rows;
    private int pos;

    MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return MemDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return MemDataSet.this.next();
            }
        };
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(meta, rows.get(pos++));
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, rows);
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    /** All rows of another set (a MemDataSet's own list, else read through). */
    static List<Object[]> rowsOf(DataSet ds) {
        if (ds instanceof MemDataSet) {
            return ((MemDataSet) ds).rows;
        }
        int n = ds.getRowMeta().getFieldCount();
        List<Object[]> out = new ArrayList<>();
        for (Row r : ds) {
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = r.get(i);
            }
            out.add(v);
        }
        return out;
    }

    static Object[] concat(Object[] a, Object[] b) {
        Object[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Builds a set from compiled items evaluated over the given rows. */
    static DataSet project(List<Expr.Item> items, List<Object[]> source) {
        Field[] fs = new Field[items.size()];
        for (int i = 0; i < fs.length; i++) {
            fs[i] = new Field(items.get(i).name, items.get(i).type);
        }
        List<Object[]> out = new ArrayList<>(source.size());
        for (Object[] r : source) {
            Object[] v = new Object[fs.length];
            for (int i = 0; i < fs.length; i++) {
                v[i] = items.get(i).ev.eval(r);
            }
            out.add(v);
        }
        return new MemDataSet(new RowMeta(fs), out);
    }

    private List<Expr.Item> items(String[] exprs, RowMeta m) {
        List<Expr.Item> out = new ArrayList<>();
        for (String e : exprs) {
            for (String part : Expr.split(e)) {
                out.add(Expr.item(part, m, null));
            }
        }
        return out;
    }

    static List<Object> key(Object[] r, int[] idx) {
        List<Object> k = new ArrayList<>(idx.length);
        for (int i : idx) {
            k.add(Conv.key(r[i]));
        }
        return k;
    }

    @Override
    public DataSet addField(String expression, String alias) {
        List<Expr.Item> all = items(meta.getFieldNames(), meta);
        Expr.Item it = Expr.item(expression, meta, null);
        all.add(new Expr.Item(it.ev, it.type, alias));
        return project(all, rows);
    }

    @Override
    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        int[] idx = new int[meta.getFieldCount()];
        Arrays.setAll(idx, i -> i);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (seen.add(key(r, idx))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    /** "select items [group by fields]" with no from; items may hold sum/max/min/count/avg(expr). */
    @Override
    public DataSet executeSql(String sql) {
        String s = sql.trim().replaceFirst("(?is)^select\\s+", "");
        String masked = Pattern.compile("'[^']*'|\"[^\"]*\"").matcher(s).replaceAll(m -> "_".repeat(m.group().length()));
        Matcher g = Pattern.compile("(?i)\\bgroup\\s+by\\b").matcher(masked);
        String groupPart = null;
        if (g.find()) {
            groupPart = s.substring(g.end());
            s = s.substring(0, g.start());
        }
        List<Expr.Agg> aggs = new ArrayList<>();
        List<Expr.Item> its = new ArrayList<>();
        for (String part : Expr.split(s)) {
            its.add(Expr.item(part, meta, aggs));
        }
        if (groupPart == null && aggs.isEmpty()) {
            return project(its, rows);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        if (groupPart != null) {
            List<Expr.Item> keys = items(new String[] {groupPart}, meta);
            for (Object[] r : rows) {
                List<Object> k = new ArrayList<>();
                for (Expr.Item it : keys) {
                    k.add(Conv.key(it.ev.eval(r)));
                }
                groups.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
        } else if (!rows.isEmpty()) {
            groups.put(Collections.emptyList(), rows);
        }
        List<Object[]> ext = new ArrayList<>();
        for (List<Object[]> grp : groups.values()) {
            Object[] e = Arrays.copyOf(grp.get(0), meta.getFieldCount() + aggs.size());
            for (int i = 0; i < aggs.size(); i++) {
                e[meta.getFieldCount() + i] = Expr.aggregate(aggs.get(i), grp);
            }
            ext.add(e);
        }
        return project(its, ext);
    }

    @Override
    public DataSet filter(String expression) {
        Expr.Ev pred = Expr.predicate(expression, meta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if ((Boolean) pred.eval(r)) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public GroupbyDataSet groupBy(String[] groupFields) {
        return new MemGroup(this, items(groupFields, meta));
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType joinType) {
        return new MemJoin(this, other, joinType == JoinType.LEFT, false);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    /** Items "expr [asc|desc]"; nulls sort first ascending. */
    @Override
    public DataSet orderBy(String[] fields) {
        List<Expr.Ev> evs = new ArrayList<>();
        List<Boolean> desc = new ArrayList<>();
        for (String f : fields) {
            for (String part : Expr.split(f)) {
                Matcher m = Pattern.compile("(?is)^(.*?)\\s+(asc|desc)\\s*$").matcher(part);
                boolean d = m.matches() && m.group(2).equalsIgnoreCase("desc");
                evs.add(Expr.item(m.matches() ? m.group(1) : part, meta, null).ev);
                desc.add(d);
            }
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort((a, b) -> {
            for (int i = 0; i < evs.size(); i++) {
                Object x = evs.get(i).eval(a);
                Object y = evs.get(i).eval(b);
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : Conv.compare(x, y);
                if (c != 0) {
                    return desc.get(i) ? -c : c;
                }
            }
            return 0;
        });
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet removeFields(String... fields) {
        Set<String> drop = new HashSet<>();
        for (String f : fields) {
            drop.add(f.trim().toLowerCase());
        }
        List<Field> keep = new ArrayList<>();
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            if (!drop.contains(meta.getField(i).getName().toLowerCase())) {
                keep.add(meta.getField(i));
                idx.add(i);
            }
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] v = new Object[idx.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = r[idx.get(i)];
            }
            out.add(v);
        }
        return new MemDataSet(new RowMeta(keep.toArray(new Field[0])), out);
    }

    @Override
    public DataSet select(String fields) {
        return select(new String[] {fields});
    }

    @Override
    public DataSet select(String[] fields) {
        return project(items(fields, meta), rows);
    }

    /** Rows are appended by position under this set's fields. */
    @Override
    public DataSet union(DataSet other) {
        return union(new DataSet[] {other});
    }

    @Override
    public DataSet union(DataSet[] others) {
        List<Object[]> out = new ArrayList<>(rows);
        for (DataSet o : others) {
            for (Object[] r : rowsOf(o)) {
                out.add(r.length == meta.getFieldCount() ? r : Arrays.copyOf(r, meta.getFieldCount()));
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet where(String expression) {
        return filter(expression);
    }
}
