/*
 * Solves, for each group of cost-recovery rows, a linear system that gives every receiving
 * organisation a quantity rate (unitQty) and an amount coefficient (amountCoeff) from its own
 * production and what it receives from other organisations. Rows not flagged for the equation are
 * passed through, or dropped when all their actual amounts are zero. Flagged rows whose
 * organisation@material key has inbound relations each become one equation and one unknown.
 * Flagged rows without relations keep their existing rates, and those rates count as known values
 * for transfers they send. The rates are solved by MultivariateHelper, then written back into the
 * rows before every flagged row is emitted.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.MultivariateHelper;

/**
 * 成本回收-调拨方程式计算
 */
public class CostRecoveryTransCalcFunction extends GroupReduceFunction {
    /**
     * 序列化
     */
    private static final long serialVersionUID = 1L;

    /**
     * 输入记录的对象描述
     */
    private RowMeta srcMeta;

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(CostRecoveryTransCalcFunction.class);

    /**
     * 获取Meta对象
     */
    public RowMeta getSrcMeta() {
        return srcMeta;
    }

    /**
     * Meta对象
     */
    public void setSrcMeta(RowMeta srcMeta) {
        this.srcMeta = srcMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.srcMeta;
    }

    /**
     * 调入关系映射：键为组织@物料，值为调出组织与数量、金额
     */
    private Map<String, Map<Long, BigDecimal[]>> invOrgRelationMap;

    /**
     * 是否是采购转移方案
     */
    private boolean isPurTrans = false;

    /**
     * 构造函数
     *
     * @param rowMeta
     */
    public CostRecoveryTransCalcFunction(RowMeta rowMeta, Map<String, Map<Long, BigDecimal[]>> invOrgRelationMap, boolean isPurTrans) {
        // srcMeta also serves as the output row meta. invOrgRelationMap is keyed by
        // org@materialId@materialVerId@materialAuxPropId, the same key built in reduce. Each value
        // maps a sending organisation to a two-element array of [quantity, amount].
        srcMeta = rowMeta;
        this.invOrgRelationMap = invOrgRelationMap;
        this.isPurTrans = isPurTrans;
    }


    /**
     * <p>每组数据进行归约</p>
     * 方程式转移的计算
     *
     * @param rows 同一个组中要被归约的数据集合
     * @param coll 接收归约后的数据
     */
    @Override
    public void reduce(Iterable<RowX> rows, Collector coll) {
        List<RowX> list = Lists.newArrayList();
        List<RowX> noList = Lists.newArrayList();
        //发货库存组织和列标映射关系
        Map<Long, Integer> invOrgIndexMap = Maps.newHashMapWithExpectedSize(16);
        int index = 0;
        //无需方程式计算的库存组织记录
        Map<Long, RowX> nonCalcRowXMap = Maps.newHashMapWithExpectedSize(16);
        //索引获取记录
        Map<Integer, RowX> indexGetRowMap = Maps.newHashMapWithExpectedSize(16);

        // The purchase-transfer scheme keys organisations by calOrgId and reads the
        // actQtyForTrans/actAmountForTrans fields. Otherwise it uses invOrgId and the Finish
        // fields.
        String orgIdKey = isPurTrans ? "calOrgId" : "invOrgId";
        //找出组内有收货组织在发货库存关系表中的记录,否则直接转移到下一个环节
        for (RowX row : rows) {
            Long inInvOrgId = row.getLong(srcMeta.getFieldIndex(orgIdKey));
            Long materialId = row.getLong(srcMeta.getFieldIndex("materialId"));
            Long materialVerId = row.getLong(srcMeta.getFieldIndex("materialVerId"));
            Long materialAuxPropId = row.getLong(srcMeta.getFieldIndex("materialAuxPropId"));
            int isFlag = row.getInteger(srcMeta.getFieldIndex("isFlagEquation"));
            // A flag of 0 keeps the row out of both the matrix and the list, so it is only handled
            // by the pass-through loop below.
            if (isFlag == 0) {
                noList.add(row);
                continue;
            }
            list.add(row);
            String key = inInvOrgId + "@" + materialId + "@" + materialVerId + "@" + materialAuxPropId;
            // Only rows with inbound relations get a matrix column. Columns are numbered in list
            // order, and the second loop relies on walking the list in that same order to line
            // equation rows up with these columns.
            if (invOrgRelationMap.get(key) != null) {
                invOrgIndexMap.put(inInvOrgId, index);
                indexGetRowMap.put(index, row);
                index++;
            } else {
                // These rows keep their current unitQty/amountCoeff, which serve below as known
                // rates for anything they send to an indexed organisation.
                nonCalcRowXMap.put(inInvOrgId, row);
            }
        }
        for (RowX row : noList) {
            BigDecimal bg1 = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForFinish")));
            BigDecimal bg2 = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForTrans")));
            BigDecimal bg3 = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForPurs")));
            // Unflagged rows whose finish, transfer and purchase actual amounts are all zero are
            // discarded and never reach the collector.
            if (bg1.compareTo(BigDecimal.ZERO) == 0 && bg2.compareTo(BigDecimal.ZERO) == 0 && bg3.compareTo(BigDecimal.ZERO) == 0) {
                logger.info(String.format("不参与方程式计算且不收集：isPurTrans:%s rowX:%s", isPurTrans, row.toString()));
                continue;
            } else {
                coll.collect(row);
                logger.info(String.format("不参与方程式计算：isPurTrans:%s rowX:%s", isPurTrans, row.toString()));
            }
        }
        // With zero or one flagged row there is nothing to solve, so the rows are emitted
        // unchanged. This count includes flagged rows that got no column.
        if (list.size() <= 1) {
            for (RowX rowX : list) {
                coll.collect(rowX);
                logger.info(String.format("只有一条的记录，不参与方程式计算：isPurTrans:%s rowX:%s", isPurTrans, rowX.toString()));
            }
            return;
        }

        //系数矩阵 数量
        BigDecimal[][] coefQty = new BigDecimal[invOrgIndexMap.size()][invOrgIndexMap.size()];
        //结果矩阵 数量
        BigDecimal[] calQty = new BigDecimal[invOrgIndexMap.size()];

        //系数矩阵 金额
        BigDecimal[][] coefAmt = new BigDecimal[invOrgIndexMap.size()][invOrgIndexMap.size()];
        //结果矩阵 金额
        BigDecimal[] calAmt = new BigDecimal[invOrgIndexMap.size()];
        index = 0;

        // Each indexed row produces one equation row. index counts equations and, with one row per
        // organisation, matches the column that the first loop gave that organisation.
        for (RowX row : list) {
            Long inInvOrgId = row.getLong(srcMeta.getFieldIndex(orgIdKey));
            if (invOrgIndexMap.get(inInvOrgId) == null) {
                continue;
            }
            Long materialId = row.getLong(srcMeta.getFieldIndex("materialId"));
            Long materialVerId = row.getLong(srcMeta.getFieldIndex("materialVerId"));
            Long materialAuxPropId = row.getLong(srcMeta.getFieldIndex("materialAuxPropId"));
            String key = inInvOrgId + "@" + materialId + "@" + materialVerId + "@" + materialAuxPropId;
            Map<Long, BigDecimal[]> invMap = invOrgRelationMap.get(key);
            BigDecimal proActQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proActQty")));
            BigDecimal proActAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proActAmt")));
            BigDecimal actQty = BigDecimal.ZERO;
            BigDecimal actAmount = BigDecimal.ZERO;
            if (!isPurTrans) {
                actQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actQtyForFinish")));
                actAmount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForFinish")));
            } else {
                actQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actQtyForTrans")));
                actAmount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForTrans")));
            }

            int selfIndex = invOrgIndexMap.get(inInvOrgId);
            if (invMap != null) {
                BigDecimal allInQty = BigDecimal.ZERO;
                BigDecimal allInAmt = BigDecimal.ZERO;
                for (Map.Entry<Long, BigDecimal[]> entry : invMap.entrySet()) {
                    BigDecimal[] outBds = entry.getValue();
                    BigDecimal transOutQty = outBds[0];
                    BigDecimal transOutAmt = outBds[1];
                    allInQty = allInQty.add(transOutQty);
                    allInAmt = allInAmt.add(transOutAmt);
                }
                //本组织的系数
                coefQty[index][selfIndex] = BigDecimal.ZERO.subtract(proActQty.add(allInQty));
                coefAmt[index][selfIndex] = BigDecimal.ZERO.subtract(proActAmt.add(allInAmt));
                //其他组织的系数
                for (Map.Entry<Long, BigDecimal[]> entry : invMap.entrySet()) {
                    BigDecimal[] outBds = entry.getValue();
                    BigDecimal transOutQty = outBds[0];
                    BigDecimal transOutAmt = outBds[1];
                    Long invOrgId = entry.getKey();
                    if (invOrgIndexMap.get(invOrgId) != null) {
                        int otherIndex = invOrgIndexMap.get(invOrgId);
                        coefQty[index][otherIndex] = transOutQty;
                        coefAmt[index][otherIndex] = transOutAmt;
                    } else {
                        // A sender with no column already has a known rate, so its contribution
                        // moves to the right-hand side, rounded HALF_UP to 10 places. Example: 3
                        // units received from a sender with unitQty 4 add 12 to actQty.
                        RowX tmpRow = nonCalcRowXMap.get(invOrgId);
                        if (tmpRow != null) {
                            BigDecimal unitQty = BigDecimalUtils.getBigDecimalOrZero(tmpRow.getBigDecimal(srcMeta.getFieldIndex("unitQty")));
                            BigDecimal amountCoeff = BigDecimalUtils.getBigDecimalOrZero(tmpRow.getBigDecimal(srcMeta.getFieldIndex("amountCoeff")));
                            BigDecimal tmpQty = transOutQty.multiply(unitQty).setScale(10, RoundingMode.HALF_UP);
                            BigDecimal tmpAmt = amountCoeff.multiply(transOutAmt).setScale(10, RoundingMode.HALF_UP);

                            actQty = actQty.add(tmpQty);
                            actAmount = actAmount.add(tmpAmt);
                        }
                    }
                }
            } else {
                //本组织的系数
                coefQty[index][selfIndex] = BigDecimal.ZERO.subtract(proActQty);
                coefAmt[index][selfIndex] = BigDecimal.ZERO.subtract(proActAmt);
            }
            // Columns for organisations that this row has no relation with are still null. They
            // are set to zero so the solver gets a complete matrix.
            for (int i = 0; i < coefQty[index].length; i++) {
                if (coefQty[index][i] == null) {
                    coefQty[index][i] = BigDecimal.ZERO;
                }
            }
            for (int i = 0; i < coefAmt[index].length; i++) {
                if (coefAmt[index][i] == null) {
                    coefAmt[index][i] = BigDecimal.ZERO;
                }
            }
            // The right-hand side is negated to match the negated diagonal. Each row thus reads
            // (production + inflow)·x_self − Σ sent·x_sender = actual + known inflows.
            calQty[index] = BigDecimal.ZERO.subtract(actQty);
            calAmt[index] = BigDecimal.ZERO.subtract(actAmount);
            index++;
        }
        //求解数量和金额的多元一次方程组
        BigDecimal[] qtyResult = MultivariateHelper.resolve(coefQty, calQty);
        BigDecimal[] amtResult = MultivariateHelper.resolve(coefAmt, calAmt);
        for (int i = 0; i < qtyResult.length; i++) {
            // indexGetRowMap maps each column back to the row that created it, so each solved
            // value lands on its own organisation's row.
            RowX row = indexGetRowMap.get(i);
            if (row != null) {
                row.set(srcMeta.getFieldIndex("unitQty"), qtyResult[i]);
            }
        }
        for (int i = 0; i < amtResult.length; i++) {
            RowX row = indexGetRowMap.get(i);
            if (row != null) {
                row.set(srcMeta.getFieldIndex("amountCoeff"), amtResult[i]);
            }
        }
        // 将结果收集起来
        for (RowX rowX : list) {
            coll.collect(rowX);
        }
    }
}
