/* Stand-in for the absent platform: hash join of two in-memory DataSets (null keys never match). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MemJoin implements JoinDataSet {
    private final MemDataSet left;
    private final RowMeta rightMeta;
    private final List<Object[]> rightRows;
    private final boolean leftOuter;
    private final boolean rightOuter;
    private final List<String[]> on = new ArrayList<>();
    private String[] fields;
    private String[] leftFields;
    private String[] rightFields;

    MemJoin(MemDataSet left, DataSet right, boolean leftOuter, boolean rightOuter) {
        this.left = left;
        this.rightMeta = right.getRowMeta();
        this.rightRows = MemDataSet.rowsOf(right);
        this.leftOuter = leftOuter;
        this.rightOuter = rightOuter;
    }

    @Override
    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    /** Fields of both sides by name (the left side wins a shared name); expressions and aliases allowed. */
    @Override
    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    @Override
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    @Override
    public DataSet finish() {
        RowMeta lm = left.meta;
        int[] li = new int[on.size()];
        int[] ri = new int[on.size()];
        for (int i = 0; i < li.length; i++) {
            li[i] = lm.getFieldIndex(on.get(i)[0]);
            ri[i] = rightMeta.getFieldIndex(on.get(i)[1]);
        }
        Map<List<Object>, List<Integer>> index = new HashMap<>();
        for (int i = 0; i < rightRows.size(); i++) {
            List<Object> k = MemDataSet.key(rightRows.get(i), ri);
            if (!k.contains(null)) {
                index.computeIfAbsent(k, x -> new ArrayList<>()).add(i);
            }
        }
        Object[] noLeft = new Object[lm.getFieldCount()];
        Object[] noRight = new Object[rightMeta.getFieldCount()];
        boolean[] used = new boolean[rightRows.size()];
        List<Object[][]> pairs = new ArrayList<>();
        for (Object[] l : left.rows) {
            List<Object> k = MemDataSet.key(l, li);
            List<Integer> hits = k.contains(null) ? null : index.get(k);
            if (hits != null) {
                for (int h : hits) {
                    pairs.add(new Object[][] {l, rightRows.get(h)});
                    used[h] = true;
                }
            } else if (leftOuter) {
                pairs.add(new Object[][] {l, noRight});
            }
        }
        for (int i = 0; rightOuter && i < used.length; i++) {
            if (!used[i]) {
                pairs.add(new Object[][] {noLeft, rightRows.get(i)});
            }
        }
        Field[] lf = lm.getFields();
        Field[] rf = rightMeta.getFields();
        Field[] both = Arrays.copyOf(lf, lf.length + rf.length);
        System.arraycopy(rf, 0, both, lf.length, rf.length);
        if (leftFields != null) {
            List<Expr.Item> all = compile(leftFields, lm);
            for (int i = 0; i < lf.length; i++) {
                both[i] = new Field("\u0001" + i, lf[i].getDataType());
            }
            all.addAll(compile(rightFields, new RowMeta(both)));
            return MemDataSet.project(all, concatAll(pairs));
        }
        RowMeta bm = new RowMeta(both);
        if (fields == null) {
            return new MemDataSet(bm, concatAll(pairs));
        }
        return MemDataSet.project(compile(fields, bm), concatAll(pairs));
    }

    private static List<Object[]> concatAll(List<Object[][]> pairs) {
        List<Object[]> out = new ArrayList<>(pairs.size());
        for (Object[][] p : pairs) {
            out.add(MemDataSet.concat(p[0], p[1]));
        }
        return out;
    }

    private static List<Expr.Item> compile(String[] exprs, RowMeta m) {
        List<Expr.Item> out = new ArrayList<>();
        for (String e : exprs) {
            for (String part : Expr.split(e)) {
                out.add(Expr.item(part, m, null));
            }
        }
        return out;
    }
}
