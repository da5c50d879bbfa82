/*
 * Rebuilds each parent row's amount coefficient from its children within one group, working from
 * the deepest level up. Rows are bucketed by level; for each level that has a next-deeper level, a
 * row's amountCoeff becomes the sum of the coefficients of rows one level down whose treePath
 * starts with its own path plus '@'. Because deeper levels finish first, sums roll up the whole
 * tree. Rows are emitted in input order.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 将多级展开后的结果按层级由下至上重新计算金额系数
 */
public class CostRecoveryReCalcAmountCoeffFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta srcRowMeta;

    @Override
    public RowMeta getResultRowMeta() {
        return srcRowMeta;
    }

    public CostRecoveryReCalcAmountCoeffFunction(RowMeta rowMeta) {
        this.srcRowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector coll) {
        List<RowX> saveList = Lists.newArrayList();

        Map<Integer, List<RowX>> levelMap = Maps.newLinkedHashMap();
        Iterator<RowX> it = iterable.iterator();

        while (it.hasNext()) {
            RowX row = it.next();
            int level = row.getInteger(srcRowMeta.getFieldIndex("level"));
            if (levelMap.get(level) == null) {
                List<RowX> list = Lists.newArrayList();
                levelMap.put(level, list);
            }
            List<RowX> list = levelMap.get(level);

            list.add(row);
            saveList.add(row);
        }
        // 级次倒序，先处理最深的级次
        TreeSet<Integer> sortSet = new TreeSet<>((o1, o2) -> o2.compareTo(o1));

        sortSet.addAll(levelMap.keySet());
        sortSet.comparator();

        for (Integer integer : sortSet) {
            int level = integer;
            int subLevel = level + 1;
            List<RowX> subRowList = levelMap.get(subLevel);
            if (subRowList == null) {
                //级次为空的表示是最后一级
                continue;
            }
            List<RowX> nowList = levelMap.get(level);
            for (RowX row : nowList) {
                String treePath = row.getString(srcRowMeta.getFieldIndex("treePath"));
                BigDecimal amountCoeff = BigDecimal.ZERO;
                boolean isExistsSub = false;
                for (RowX subRow : subRowList) {
                    String subTreePath = subRow.getString(srcRowMeta.getFieldIndex("treePath"));
                    // Matching on the '@'-terminated prefix stops '1@2' from claiming rows under
                    // '1@20'. Each row is compared with every row of the next level.
                    if (subTreePath.startsWith(treePath + "@")) {
                        isExistsSub = true;
                        amountCoeff = amountCoeff.add(BigDecimalUtils.getBigDecimalOrZero(subRow.getBigDecimal
                                (srcRowMeta.getFieldIndex("amountCoeff"))));
                    }
                }
                // Rows with no matching child keep their own coefficient, and a missing child
                // coefficient counts as zero. For example, children 0.2 and 0.3 set their parent
                // to 0.5, which the grandparent then sums in turn.
                if (isExistsSub) {
                    row.set(srcRowMeta.getFieldIndex("amountCoeff"), amountCoeff);
                }
            }
        }
        for (RowX row : saveList) {
            coll.collect(row);
        }
    }
}
