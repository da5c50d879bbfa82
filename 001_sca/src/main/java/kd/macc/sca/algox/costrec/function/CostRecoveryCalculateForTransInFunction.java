/*
 * Group-reduce step that recalculates each row's cost-recovery quantity and amount after transfer
 * receipts, starting from the after-finish values. Rows of type 0 get actAmountForTrans as
 * actAmountForFinish plus transInAmt, and actQtyForTrans as actQtyForFinish plus transInQty.
 * Level-1 amounts are summed into totalAmount. After the tail-difference adjustment, each non-zero
 * row is given proActQty, proActAmt, unitQty and amountCoeff. Rows of other types pass through
 * unchanged, and the output uses the input row meta.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CurrencyHelper;
import kd.macc.sca.algox.utils.DataSetXHelper;

/**
 * 调拨入库后的成本还原
 */
public class CostRecoveryCalculateForTransInFunction extends GroupReduceFunction {
    private static final long serialVersionUID = -1956456673757226285L;
    private RowMeta srcMeta;
    private CostRecoveryParams crParams;

    public CostRecoveryCalculateForTransInFunction(RowMeta srcMeta,CostRecoveryParams crParams) {
        this.srcMeta = srcMeta;
        this.crParams = crParams;
    }

    public RowMeta getSrcMeta() {
        return srcMeta;
    }

    /**
     * Replacing the meta changes both how input fields are located and the result meta, so it must
     * match the rows before reduce runs.
     */
    public void setSrcMeta(RowMeta srcMeta) {
        this.srcMeta = srcMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.srcMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // The grouped rows are read with the key fields materialId, level, treepath and
        // subMaterialId, then copied into writable RowX objects.
        DataSet dataset = DataSetXHelper.getDsFromAlgoxRows(iterable, new String[]{"materialId", "level", "treepath", "subMaterialId"}, this.srcMeta);
        List<RowX> rowxs = new ArrayList<>(64);
        BigDecimal totalAmount;
        while(dataset.hasNext()){
            Row row = dataset.next();
            RowX rowx = new RowX(this.srcMeta.getFieldCount());
            for(int i = 0; i < this.srcMeta.getFieldCount(); i++) {
                rowx.set(i, row.get(i));
            }
            rowxs.add(rowx);
        }
        Iterator<RowX> it = rowxs.iterator();
        // 获取成本币别
        Long currencyId = CurrencyHelper.getCurrencyByCostAccountId(this.crParams.getCostAccountId());

        totalAmount= BigDecimal.ZERO;
        // The amount scale comes from the cost account's currency, and every amount in this step
        // is rounded to it.
        int amtScale = CurrencyHelper.getAmtSacleByCurrencyId(currencyId);
        //加工数量
        BigDecimal preProQty = BigDecimal.ZERO;
        BigDecimal proQty = BigDecimal.ZERO;
        BigDecimal proTransInQty = BigDecimal.ZERO;

        List<RowX> allRowX = Lists.newArrayList();
        List<RowX> totalRowX = Lists.newArrayList();
        while(it.hasNext()){
            RowX row = it.next();
            // 子分录类型
            int subEntryType = row.getInteger(srcMeta.getFieldIndex("subEntryType"));
            // Type-0 rows are recalculated; the rest go to totalRowX and are emitted unchanged
            // after them.
            if (subEntryType == 0) {
                // 完工入库金额
                BigDecimal finishInAmt = row.getBigDecimal(srcMeta.getFieldIndex("actAmountForFinish"));
                finishInAmt = BigDecimalUtils.getBigDecimalOrZero(finishInAmt).setScale(amtScale, BigDecimal.ROUND_HALF_UP);
                // 调入金额
                BigDecimal transInAmt = row.getBigDecimal(srcMeta.getFieldIndex("transInAmt"));
                transInAmt = BigDecimalUtils.getBigDecimalOrZero(transInAmt).setScale(amtScale, BigDecimal.ROUND_HALF_UP);

                // Example at scale 2: a finish amount of 50.004 rounds to 50.00, a transfer-in of
                // 10 becomes 10.00, and the stored amount is 60.00.
                BigDecimal inAmt = finishInAmt.add(transInAmt).setScale(amtScale, BigDecimal.ROUND_HALF_UP);
                row.set(srcMeta.getFieldIndex("actAmountForTrans"), inAmt);


                // 完工入库数量
                BigDecimal actFinishInQty = row.getBigDecimal(srcMeta.getFieldIndex("actQtyForFinish"));
                actFinishInQty = BigDecimalUtils.getBigDecimalOrZero(actFinishInQty);
                // 调拨入库数量
                BigDecimal adjustInQty = row.getBigDecimal(srcMeta.getFieldIndex("transInQty"));
                adjustInQty = BigDecimalUtils.getBigDecimalOrZero(adjustInQty);

                BigDecimal actQty = actFinishInQty.add(adjustInQty);
                row.set(srcMeta.getFieldIndex("actQtyForTrans"), actQty);

                int level = row.getInteger(srcMeta.getFieldIndex("level"));
                // Only level-1 amounts add to totalAmount, which every row's amountCoeff divides
                // by.
                if(level == 1){
                    totalAmount = totalAmount.add(inAmt);
                }
                allRowX.add(row);
            }else {
                totalRowX.add(row);
            }
        }
        //尾差处理
        CostRecoveryDiffCalculateHelper.diffCalculate(allRowX,amtScale,srcMeta,2);
        List<RowX> saveRowX = Lists.newArrayListWithExpectedSize(64);
        int i = 0;
        for(RowX row : allRowX){
            // Because i grows only for kept rows, the three process quantities come from the first
            // row that survives the zero check below.
            if(i==0){
                preProQty = row.getBigDecimal(srcMeta.getFieldIndex("preProQty")) == null
                        ? BigDecimal.ZERO : row.getBigDecimal(srcMeta.getFieldIndex("preProQty"));
                proQty = row.getBigDecimal(srcMeta.getFieldIndex("proQty")) == null
                        ? BigDecimal.ZERO : row.getBigDecimal(srcMeta.getFieldIndex("proQty"));
                proTransInQty = row.getBigDecimal(srcMeta.getFieldIndex("proTransInQty")) == null
                        ? BigDecimal.ZERO : row.getBigDecimal(srcMeta.getFieldIndex("proTransInQty"));
            }
            BigDecimal actQty = row.getBigDecimal(srcMeta.getFieldIndex("actQtyForTrans")) == null
                    ? BigDecimal.ZERO : row.getBigDecimal(srcMeta.getFieldIndex("actQtyForTrans"));

            BigDecimal actAmount = row.getBigDecimal(srcMeta.getFieldIndex("actAmountForTrans")) == null
                    ? BigDecimal.ZERO : row.getBigDecimal(srcMeta.getFieldIndex("actAmountForTrans"));

            actAmount = actAmount.setScale(amtScale, BigDecimal.ROUND_HALF_UP);

            // A row whose quantity and amount are both zero is dropped from the output.
            if (BigDecimal.ZERO.compareTo(actQty) == 0&& BigDecimal.ZERO.compareTo(actAmount) ==0) {
                continue;
            }

            // Example: preProQty 10, proQty 30 and proTransInQty 10 give 50.
            BigDecimal preTotalQty =preProQty.add(proQty).add(proTransInQty);

            BigDecimal unitQty = BigDecimal.ZERO;
            BigDecimal unitAmt = BigDecimal.ZERO;

            if (preTotalQty.compareTo(BigDecimal.ZERO) != 0) {
                // Example: actQty 25 over 50 gives unitQty 0.5000000000; a zero total leaves it at
                // zero.
                unitQty = actQty.divide(preTotalQty, 10, RoundingMode.HALF_UP);
                unitAmt = actAmount.divide(preTotalQty, 10, RoundingMode.HALF_UP).setScale(this.crParams.getPriceScale(), RoundingMode.HALF_UP);
            }
            row.set(this.srcMeta.getFieldIndex("proActQty"), preTotalQty);
            row.set(this.srcMeta.getFieldIndex("proActAmt"), totalAmount);

            row.set(this.srcMeta.getFieldIndex("unitQty"), unitQty);

            BigDecimal amountCoeff = BigDecimal.ZERO;
            if (totalAmount.compareTo(BigDecimal.ZERO) != 0) {
                // Example: 60.00 over a totalAmount of 240.00 gives 0.2500000000; a zero total
                // keeps the coefficient at zero.
                amountCoeff = actAmount.divide(totalAmount, 10, RoundingMode.HALF_UP);
            }
            row.set(this.srcMeta.getFieldIndex("amountCoeff"), amountCoeff);

            row.set(this.srcMeta.getFieldIndex("actQtyForTrans"), actQty);
            row.set(this.srcMeta.getFieldIndex("actAmountForTrans"), actAmount);
            i++;
            saveRowX.add(row);
        }
        // Recalculated rows are emitted before the pass-through rows.
        for(RowX rowX : saveRowX){
            collector.collect(rowX);
        }
        for(RowX rowX : totalRowX){
            collector.collect(rowX);
        }
    }
}
