/*
 * Spreads a product tree's top-level quantity and amount over every row of one group, then settles
 * rounding residues level by level. The first row of the group supplies the top material id,
 * quantity and amount. Rows are bucketed by level and visited from the lowest level number up.
 * Each row's estimates are its unit coefficients times the top totals, and the gap between a
 * parent's stored amount and its children's estimates is pushed back onto those children. Each
 * row's final totals are then stored under its own tree path, so the next level finds them as
 * parent totals.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 按级次将顶层数量、金额分摊到各行，并调整尾差
 */
public class CostRecoveryProMatAmtProcessFunction extends GroupReduceFunction {

    private static final Log logger = LogFactory.getLog(CostRecoveryProMatAmtProcessFunction.class);

    private static final long serialVersionUID = 1L;

    private RowMeta srcMeta;

    /**
     * Only its amount scale is used here, as the rounding scale for estimated amounts and for each
     * proportional residue share.
     */
    private CostRecoveryParams crParams;

    /**
     * Maps proQtyKey, proAmtKey, unitQtyKey, unitAmountCoeffKey, saveQtyKey and saveAmtKey to
     * column names in srcMeta; reduce looks up all six.
     */
    private Map<String, String> fieldKeyMap;

    public CostRecoveryProMatAmtProcessFunction(RowMeta srcMeta, CostRecoveryParams crParams,
                                                Map<String, String> fieldKeyMap) {
        this.srcMeta = srcMeta;
        this.crParams = crParams;
        this.fieldKeyMap = fieldKeyMap;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Output rows keep the input layout; only the save quantity and save amount columns are
        // rewritten in place.
        return srcMeta;
    }

    /**
     * Running totals for one tree path. The top entry holds the top quantity and amount; every
     * other entry holds saved quantity and amount summed over the rows with that path.
     */
    private static class ParentBigDecimal {
        private BigDecimal qty = BigDecimal.ZERO;
        private BigDecimal amt = BigDecimal.ZERO;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        String proQtyKey = fieldKeyMap.get("proQtyKey");
        String proAmtKey = fieldKeyMap.get("proAmtKey");
        String unitQtyKey = fieldKeyMap.get("unitQtyKey");
        String unitAmountCoeffKey = fieldKeyMap.get("unitAmountCoeffKey");
        String saveQtyKey = fieldKeyMap.get("saveQtyKey");
        String saveAmtKey = fieldKeyMap.get("saveAmtKey");

        // 先遍历行，再遍历级次，故不带泛型
        Iterator it;

        /**
         * 顶层数量
         */
        BigDecimal topQty = BigDecimal.ZERO;
        BigDecimal topAmt = BigDecimal.ZERO;

        int index = 0;

        Long topMaterialId = Long.valueOf(0);

        Map<Integer, List<RowX>> levelMap = Maps.newLinkedHashMap();

        /**
         * 存放产品树路径和父数量、父金额
         */
        Map<String, ParentBigDecimal> parentBigDeciamlMap = Maps.newHashMap();

        //各父路径下最大的子预估金额
        Map<String, BigDecimal> difAmtMap = Maps.newHashMap();

        it = iterable.iterator();
        while (it.hasNext()) {
            RowX row = (RowX) it.next();
            // Only the first row of the group sets the top values, so the group's row order
            // decides which row counts as top. A missing quantity or amount counts as zero.
            if (0 == index) {
                topMaterialId = row.getLong(srcMeta.getFieldIndex("materialId"));
                topQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex(proQtyKey)));
                topAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex(proAmtKey)));
            }

            // The LinkedHashMap only buckets rows by level; the processing order comes from the
            // sorted set below.
            int level = row.getInteger(srcMeta.getFieldIndex("level"));

            if (levelMap.get(Integer.valueOf(level)) == null) {
                List<RowX> list = Lists.newArrayList();
                levelMap.put(Integer.valueOf(level), list);
            }
            List<RowX> list = levelMap.get(Integer.valueOf(level));
            list.add(row);
            index++;
        }
        // Ascending level order means every parent level is finished and stored in
        // parentBigDeciamlMap before its children are visited.
        TreeSet<Integer> sortSet = new TreeSet<>((o1, o2) -> o1.compareTo(o2));

        sortSet.addAll(levelMap.keySet());
        sortSet.comparator();
        it = sortSet.iterator();


        ParentBigDecimal topBigDecimal = new ParentBigDecimal();
        topBigDecimal.qty = topQty;
        topBigDecimal.amt = topAmt;
        // The top entry is keyed by the material id as text. First-level rows find it only when
        // the part of their treepath before the last '@' equals that id.
        parentBigDeciamlMap.put(topMaterialId + "", topBigDecimal);

        List<RowX> list;

        /**
         * 根据级次计算调差
         */
        while (it.hasNext()) {
            list = levelMap.get(it.next());

            /**
             * 存放当前级次二级金额差异 key：父treePath  value：金额
             */
            Map<String, BigDecimal> currDifAmtMap = Maps.newHashMapWithExpectedSize(16);

            /**
             * 存放当前级次的行 key：父treePath  value：行集合
             */
            Map<String, List<RowX>> currDifAmtForListMap = Maps.newHashMapWithExpectedSize(16);

            /**
             * 存放预估金额最大的row key: 父treePath  value：rowx
             */
            Map<String, RowX> tmpRowMap = Maps.newHashMap();

            RowX row;
            for (RowX rowX : list) {
                row = rowX;
                /**
                 * 父treePath
                 */
                String treepath = row.getString(srcMeta.getFieldIndex("treepath"));
                // The parent key is everything before the last '@', so for 'A@B@C' it is 'A@B';
                // treepath needs at least one '@'.
                String tmpTree = treepath.substring(0, treepath.lastIndexOf("@"));

                ParentBigDecimal tmpBigDecimal = parentBigDeciamlMap.get(tmpTree);
                // A row whose parent path has no stored totals is logged and skipped here. Its
                // save fields are not written and it takes no part in the residue split, but it is
                // still emitted at the end.
                if (tmpBigDecimal == null) {
                    logger.info(String.format("\u8fd8\u539f\u5f02\u5e38ProMat\uff1atreepath %s, tmpTree\uff1a%s", treepath, tmpTree));
                    continue;
                }
                BigDecimal parentQty = tmpBigDecimal.qty;
                BigDecimal parentAmt = tmpBigDecimal.amt;

                // Missing coefficients count as zero and give a zero estimate.
                BigDecimal unitQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex
                        (unitQtyKey)));

                // Estimates scale the top totals directly, not the parent's. For example, top
                // amount 1000 with coefficient 0.125 gives 125.00 at amount scale 2; quantities
                // round to 10 places.
                BigDecimal amtCoeff = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex
                        (unitAmountCoeffKey)));

                /**
                 * 根据顶层数量计算出预估数量
                 */
                BigDecimal preQty = unitQty.multiply(topBigDecimal.qty).setScale(10, RoundingMode.HALF_UP);
                /**
                 * 根据顶层金额计算出预估金额
                 */
                BigDecimal preAmount = amtCoeff.multiply(topBigDecimal.amt).setScale(crParams.getAmtScale(),
                        RoundingMode.HALF_UP);

                /**
                 * 预估数量，金额回写
                 */
                row.set(srcMeta.getFieldIndex(saveQtyKey), preQty);
                row.set(srcMeta.getFieldIndex(saveAmtKey), preAmount);

                // difAmtMap persists across levels and keeps the largest estimate seen under each
                // parent path. tmpRowMap is reset per level and records the row that set that
                // value, the first one on ties; that row absorbs small residues.
                BigDecimal compareAmt = difAmtMap.get(tmpTree);

                if (compareAmt == null || preAmount.compareTo(compareAmt) > 0) {
                    compareAmt = preAmount;
                    difAmtMap.put(tmpTree, preAmount);
                    tmpRowMap.put(tmpTree, row);
                }

                if (currDifAmtMap.get(tmpTree) == null) {
                    //首次遇到该父路径时以父金额为初值
                    currDifAmtMap.put(tmpTree, parentAmt);
                }

                List<RowX> rowList = currDifAmtForListMap.computeIfAbsent(tmpTree, p -> Lists.newArrayList());
                rowList.add(row);

                /**
                 * tmpTree相同的子差异金额
                 */
                BigDecimal tmp = currDifAmtMap.get(tmpTree);
                // After the loop, each entry holds the parent amount minus the sum of its
                // children's estimates. For example, parent 100 with children 30, 30 and 30 leaves
                // 10.
                currDifAmtMap.put(tmpTree, tmp.subtract(preAmount));
            }
            for (Map.Entry<String, BigDecimal> entry : currDifAmtMap.entrySet()) {
                String parentTreePath = entry.getKey();
                BigDecimal difAmt = entry.getValue();
                if (BigDecimal.ZERO.compareTo(difAmt) != 0) {
                    // A residue of at most 0.01 in either direction goes wholly onto the row with
                    // the largest estimate.
                    if (difAmt.abs().compareTo(new BigDecimal("0.01")) <= 0) {
                        //直接调整掉
                        row = tmpRowMap.get(parentTreePath);
                        BigDecimal bigde = row.getBigDecimal(srcMeta.getFieldIndex(saveAmtKey));
                        bigde = bigde.add(difAmt);
                        row.set(srcMeta.getFieldIndex(saveAmtKey), bigde);
                    } else {
                        logger.info(String.format("\u591a\u7ea7\u8c03\u5dee\uff1a%s parentTreePath\uff1a%s", difAmt, parentTreePath));
                        List<RowX> rowList = currDifAmtForListMap.get(parentTreePath);

                        // Larger residues are shared in proportion to the children's current saved
                        // amounts, whose total is fixed before any change.
                        BigDecimal tmpTotalAmt = BigDecimal.ZERO;
                        for (RowX rowX : rowList) {
                            row = rowX;
                            BigDecimal tmp = row.getBigDecimal(srcMeta.getFieldIndex(saveAmtKey));
                            tmpTotalAmt = tmpTotalAmt.add(tmp);
                        }
                        // A zero total gives no ratio to use, so the whole residue goes onto the
                        // largest-estimate row, if one was recorded.
                        if (0 == tmpTotalAmt.compareTo(BigDecimal.ZERO)) {
                            row = tmpRowMap.get(parentTreePath);
                            if (row != null) {
                                BigDecimal bigde = row.getBigDecimal(srcMeta.getFieldIndex(saveAmtKey));
                                bigde = bigde.add(difAmt);
                                row.set(srcMeta.getFieldIndex(saveAmtKey), bigde);
                            }
                        } else {

                            //多级差异再次调整
                            RowX tmpRow = null;
                            BigDecimal compareTmp = BigDecimal.ZERO;
                            BigDecimal calDifAmt = difAmt;
                            // Take residue 10 over 30, 30 and 30: each ratio is 0.3333333333 and
                            // each share is 3.33 at scale 2, so every row becomes 33.33 and 0.01
                            // is left. calDifAmt keeps the original residue while difAmt counts
                            // down; the loop stops early if difAmt reaches exactly zero.
                            for (RowX rowX : rowList) {
                                if (difAmt.compareTo(BigDecimal.ZERO) == 0) {
                                    break;
                                }
                                row = rowX;
                                BigDecimal tmp = row.getBigDecimal(srcMeta.getFieldIndex(saveAmtKey));

                                // tmpRow tracks the largest saved amount read in the loop, keeping
                                // the first row on ties. In the example that is the first child,
                                // which ends at 33.34 after the leftover is added.
                                if (compareTmp.compareTo(BigDecimal.ZERO) == 0 || tmp.compareTo(compareTmp) > 0) {
                                    compareTmp = tmp;
                                    tmpRow = row;
                                }
                                BigDecimal radio = tmp.divide(tmpTotalAmt, 10, RoundingMode.HALF_UP);

                                BigDecimal tmpDifAmt = calDifAmt.multiply(radio).setScale(crParams.getAmtScale(),
                                        RoundingMode.HALF_UP);

                                logger.info(String.format("\u6811\u8def\u5f84\uff1a%s \u539f\u503c:%s \u4e8c\u7ea7\u5dee\u5f02\uff1a%s ", row.getString(srcMeta.getFieldIndex(
                                                "treepath")),
                                        tmp, tmpDifAmt));
                                row.set(srcMeta.getFieldIndex(saveAmtKey), tmp.add(tmpDifAmt));

                                difAmt = difAmt.subtract(tmpDifAmt);
                            }
                            if (difAmt.compareTo(BigDecimal.ZERO) != 0) {
                                logger.info(String.format("\u4e8c\u6b21\u8c03\u5dee\u540e\u8fd8\u6709\u7684\u5dee\u5f02\uff1a%s ", difAmt));
                                if (tmpRow != null) {
                                    //差异未调完，累加至金额最大的行上
                                    BigDecimal tmp = tmpRow.getBigDecimal(srcMeta.getFieldIndex(saveAmtKey));
                                    tmpRow.set(srcMeta.getFieldIndex(saveAmtKey), tmp.add(difAmt));
                                }
                            }
                        }
                    }
                }
            }
            // With the level's residues settled, each row's final saved quantity and amount are
            // added to the entry for its own treepath, creating the entry if needed. Rows sharing
            // a path sum together, and the sums become the parent totals for the next level.
            for (RowX rowX : list) {
                row = rowX;
                BigDecimal qty = row.getBigDecimal(srcMeta.getFieldIndex(saveQtyKey));
                BigDecimal amt = row.getBigDecimal(srcMeta.getFieldIndex(saveAmtKey));
                String treepath = row.getString(srcMeta.getFieldIndex("treepath"));

                ParentBigDecimal pbd = parentBigDeciamlMap.get(treepath);
                if (pbd == null) {
                    pbd = new ParentBigDecimal();
                    parentBigDeciamlMap.put(treepath, pbd);
                }
                pbd.amt = pbd.amt.add(amt);
                pbd.qty = pbd.qty.add(qty);

            }
        }

        // Output follows ascending level order, and input order within each level.
        it = sortSet.iterator();

        while (it.hasNext()) {
            list = levelMap.get(it.next());
            for (RowX rowX : list) {
                collector.collect(rowX);
            }
        }
    }
}
