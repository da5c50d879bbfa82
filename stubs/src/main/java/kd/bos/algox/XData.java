/* Stand-in for the absent platform: a DataSetX node; its data is computed once from its parents, its fields from empty inputs. */
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

class XData implements DataSetX {
    final XSession session;
    private final XData[] parents;
    private final Function<DataSet[], DataSet> op;
    private DataSet data;
    private RowMeta meta;

    XData(XSession session, XData[] parents, Function<DataSet[], DataSet> op) {
        this.session = session;
        this.parents = parents;
        this.op = op;
    }

    /** Forgets computed results (a grouped node changed its aggregates). */
    void reset() {
        data = null;
        meta = null;
    }

    DataSet data() {
        if (data == null) {
            DataSet[] in = new DataSet[parents.length];
            for (int i = 0; i < in.length; i++) {
                in[i] = parents[i].data();
            }
            data = op.apply(in);
        }
        return data.copy();
    }

    @Override
    public RowMeta getRowMeta() {
        if (meta == null) {
            DataSet[] in = new DataSet[parents.length];
            for (int i = 0; i < in.length; i++) {
                in[i] = create(Collections.emptyList(), parents[i].getRowMeta());
            }
            meta = op.apply(in).getRowMeta();
        }
        return meta;
    }

    static DataSet create(List<Object[]> rows, RowMeta meta) {
        return Algo.create("algox").createDataSet(rows.iterator(), meta);
    }

    static List<Object[]> rows(DataSet d) {
        int n = d.getRowMeta().getFieldCount();
        List<Object[]> out = new ArrayList<>();
        for (Row r : d) {
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = r.get(i);
            }
            out.add(v);
        }
        return out;
    }

    /** Arranges data under the output's fields: by name when all are found, else by position. */
    static DataSet shape(DataSet d, RowMeta out) {
        RowMeta m = d.getRowMeta();
        int[] idx = new int[out.getFieldCount()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = m.getFieldIndex(out.getField(i).getName(), false);
            if (idx[i] < 0) {
                return create(rows(d), out);
            }
        }
        List<Object[]> res = new ArrayList<>();
        for (Object[] r : rows(d)) {
            Object[] v = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                v[i] = r[idx[i]];
            }
            res.add(v);
        }
        return create(res, out);
    }

    private XData then(Function<DataSet, DataSet> f) {
        return new XData(session, new XData[] {this}, in -> f.apply(in[0]));
    }

    @Override
    public DataSetX addFields(Field[] fields, Object[] values) {
        return then(d -> {
            Field[] old = d.getRowMeta().getFields();
            Field[] all = Arrays.copyOf(old, old.length + fields.length);
            System.arraycopy(fields, 0, all, old.length, fields.length);
            List<Object[]> res = new ArrayList<>();
            for (Object[] r : rows(d)) {
                Object[] v = Arrays.copyOf(r, all.length);
                System.arraycopy(values, 0, v, old.length, fields.length);
                res.add(v);
            }
            return create(res, new RowMeta(all));
        });
    }

    @Override
    public DataSetX filter(String expression) {
        return then(d -> d.filter(expression));
    }

    @Override
    public GroupbyDataSetX groupBy(String[] fields) {
        return new XGroup(this, fields);
    }

    @Override
    public JoinDataSetX join(DataSetX other) {
        return new XJoin(this, (XData) other, JoinType.INNER);
    }

    @Override
    public JoinDataSetX leftJoin(DataSetX other) {
        return new XJoin(this, (XData) other, JoinType.LEFT);
    }

    @Override
    public DataSetX map(MapFunction function) {
        return then(d -> {
            function.sourceRowMeta = d.getRowMeta();
            RowMeta rm = function.getResultRowMeta();
            List<Object[]> res = new ArrayList<>();
            for (Object[] r : rows(d)) {
                RowX y = function.map(rowX(r));
                if (y != null) {
                    res.add(y.values().clone());
                }
            }
            return create(res, rm);
        });
    }

    static RowX rowX(Object[] r) {
        RowX x = new RowX(r.length);
        for (int i = 0; i < r.length; i++) {
            x.set(i, r[i]);
        }
        return x;
    }

    /** Calls the function once per group of equal key values (all rows are one group without keys). */
    static DataSet reduce(DataSet d, String[] keys, GroupReduceFunction function) {
        RowMeta m = d.getRowMeta();
        function.sourceRowMeta = m;
        RowMeta rm = function.getResultRowMeta();
        int[] idx = new int[keys == null ? 0 : keys.length];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = m.getFieldIndex(keys[i]);
        }
        Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
        for (Object[] r : rows(d)) {
            List<Object> k = new ArrayList<>(idx.length);
            for (int i : idx) {
                Object v = r[i];
                k.add(v instanceof Number ? norm(new BigDecimal(v.toString())) : v instanceof Date ? ((Date) v).getTime() : v);
            }
            groups.computeIfAbsent(k, x -> new ArrayList<>()).add(rowX(r));
        }
        List<Object[]> res = new ArrayList<>();
        for (List<RowX> g : groups.values()) {
            function.reduce(g, row -> res.add(row.values().clone()));
        }
        return create(res, rm);
    }

    private static BigDecimal norm(BigDecimal b) {
        return b.signum() == 0 ? BigDecimal.ZERO : b.stripTrailingZeros();
    }

    @Override
    public DataSetX reduceGroup(GroupReduceFunction function) {
        return then(d -> reduce(d, null, function));
    }

    @Override
    public DataSetX orderBy(String[] fields) {
        return then(d -> d.orderBy(fields));
    }

    @Override
    public void output(Output output) {
        session.output(this, output);
    }

    @Override
    public DataSetX removeFields(String[] fields) {
        return then(d -> d.removeFields(fields));
    }

    @Override
    public DataSetX select(String[] fields) {
        return then(d -> d.select(fields));
    }

    @Override
    public DataSetX union(DataSetX other) {
        return new XData(session, new XData[] {this, (XData) other}, in -> in[0].union(in[1]));
    }
}
