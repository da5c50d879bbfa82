/* Stand-in for the absent platform: grouping of an in-memory DataSet; groups keep first-seen order. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MemGroup implements GroupbyDataSet {
    private final MemDataSet src;
    private final List<Expr.Item> keys;
    private final List<Expr.Agg> aggs = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    MemGroup(MemDataSet src, List<Expr.Item> keys) {
        this.src = src;
        this.keys = keys;
    }

    private MemGroup add(String fn, String field, String alias) {
        Expr.Item it = Expr.item(field, src.meta, null);
        DataType t = fn.equals("sum") ? (it.type == DataType.LongType || it.type == DataType.IntegerType
                ? DataType.LongType : DataType.BigDecimalType) : it.type;
        aggs.add(new Expr.Agg(fn, it.ev, t));
        names.add(alias != null ? alias : it.name);
        return this;
    }

    @Override
    public GroupbyDataSet count(String alias) {
        aggs.add(new Expr.Agg("count", r -> 1, DataType.LongType));
        names.add(alias);
        return this;
    }

    @Override
    public GroupbyDataSet max(String field) {
        return add("max", field, null);
    }

    /** With a field named alias: its value from the row where field is greatest; else max(field) as alias. */
    @Override
    public GroupbyDataSet maxP(String field, String alias) {
        int proj = src.meta.getFieldIndex(alias, false);
        if (proj < 0) {
            return add("max", field, alias);
        }
        Expr.Ev by = Expr.item(field, src.meta, null).ev;
        aggs.add(new Expr.Agg("maxP", r -> new Object[] {by.eval(r), r[proj]}, src.meta.getField(proj).getDataType()));
        names.add(alias);
        return this;
    }

    @Override
    public GroupbyDataSet sum(String field) {
        return add("sum", field, null);
    }

    @Override
    public GroupbyDataSet sum(String field, String alias) {
        return add("sum", field, alias);
    }

    @Override
    public DataSet finish() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : src.rows) {
            List<Object> k = new ArrayList<>(keys.size());
            for (Expr.Item it : keys) {
                k.add(Conv.key(it.ev.eval(r)));
            }
            groups.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
        }
        Field[] fs = new Field[keys.size() + aggs.size()];
        for (int i = 0; i < keys.size(); i++) {
            fs[i] = new Field(keys.get(i).name, keys.get(i).type);
        }
        for (int i = 0; i < aggs.size(); i++) {
            fs[keys.size() + i] = new Field(names.get(i), aggs.get(i).type);
        }
        List<Object[]> out = new ArrayList<>(groups.size());
        for (List<Object[]> grp : groups.values()) {
            Object[] v = new Object[fs.length];
            for (int i = 0; i < keys.size(); i++) {
                v[i] = keys.get(i).ev.eval(grp.get(0));
            }
            for (int i = 0; i < aggs.size(); i++) {
                v[keys.size() + i] = aggs.get(i).fn.equals("maxP") ? maxP(aggs.get(i), grp) : Expr.aggregate(aggs.get(i), grp);
            }
            out.add(v);
        }
        return new MemDataSet(new RowMeta(fs), out);
    }

    private static Object maxP(Expr.Agg a, List<Object[]> grp) {
        Object[] best = null;
        for (Object[] r : grp) {
            Object[] pv = (Object[]) a.arg.eval(r);
            if (pv[0] != null && (best == null || Conv.compare(pv[0], best[0]) > 0)) {
                best = pv;
            }
        }
        return best == null ? null : best[1];
    }
}
