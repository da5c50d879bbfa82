/*
 * Group-reduce step that recalculates each row's cost-recovery quantity and amount after purchase
 * receipts, starting from the after-transfer values. Rows of type 0 get actAmountForPurs as
 * actAmountForTrans plus pursInAmt, and actQtyForPurs as actQtyForTrans plus pursInQty. Level-1
 * amounts are summed into totalAmount. After the tail-difference adjustment, each non-zero row is
 * given proActQty, proActAmt, unitQty and amountCoeff. Rows of other types pass through unchanged,
 * and the output uses the input row meta.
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
 * 采购入库后的成本还原
 */
public class CostRecoveryCalculateForPursFunction  extends GroupReduceFunction {
    /**
     * Serves as both the input layout and the result layout, so every field read or written here
     * must already exist in it.
     */
    private RowMeta srcMeta;
    private CostRecoveryParams crParams;
    private static final long serialVersionUID = 1L;
    @Override
    public RowMeta getResultRowMeta() {
        return this.srcMeta;
    }
    public CostRecoveryCalculateForPursFunction(RowMeta rowMeta, CostRecoveryParams crParams){
        this.srcMeta = rowMeta;
        this.crParams = crParams;

    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // The grouped rows are read with the key fields materialId, level, treepath and
        // subMaterialId, then copied field by field into new RowX objects so they can be modified.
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
        // The amount scale comes from the currency of the cost account, and every amount below is
        // rounded to it.
        int amtScale = CurrencyHelper.getAmtSacleByCurrencyId(currencyId);
        //加工数量
        BigDecimal preProQty = BigDecimal.ZERO;
        BigDecimal proQty = BigDecimal.ZERO;
        BigDecimal proTransInQty = BigDecimal.ZERO;
        BigDecimal proPursInQty = BigDecimal.ZERO;

        List<RowX> allRowX = Lists.newArrayList();
        List<RowX> totalRowX = Lists.newArrayList();
        while(it.hasNext()){
            RowX row = it.next();
            // 子分录类型
            int subEntryType = row.getInteger(srcMeta.getFieldIndex("subEntryType"));
            // Only type-0 rows are recalculated; all other rows go to totalRowX and are emitted
            // after the recalculated ones.
            if (subEntryType == 0) {
                // 调拨后实际金额
                BigDecimal transInAmt = row.getBigDecimal(srcMeta.getFieldIndex("actAmountForTrans"));
                transInAmt = BigDecimalUtils.getBigDecimalOrZero(transInAmt).setScale(amtScale, BigDecimal.ROUND_HALF_UP);
                // 采购入库金额
                BigDecimal adjustInAmt = row.getBigDecimal(srcMeta.getFieldIndex("pursInAmt"));
                adjustInAmt = BigDecimalUtils.getBigDecimalOrZero(adjustInAmt).setScale(amtScale, BigDecimal.ROUND_HALF_UP);
                // 入库金额
                BigDecimal inAmt = transInAmt.add(adjustInAmt).setScale(amtScale, BigDecimal.ROUND_HALF_UP);
                row.set(srcMeta.getFieldIndex("actAmountForPurs"), inAmt);


                // 调拨后实际数量
                BigDecimal actTransInQty = row.getBigDecimal(srcMeta.getFieldIndex("actQtyForTrans"));
                actTransInQty = BigDecimalUtils.getBigDecimalOrZero(actTransInQty);

                // 采购入库数量
                BigDecimal transInQty = row.getBigDecimal(srcMeta.getFieldIndex("pursInQty"));
                transInQty = BigDecimalUtils.getBigDecimalOrZero(transInQty);



                BigDecimal actQty = actTransInQty.add(transInQty);
                row.set(srcMeta.getFieldIndex("actQtyForPurs"), actQty);

                int level = row.getInteger(srcMeta.getFieldIndex("level"));
                // Only level-1 amounts build totalAmount, the denominator for amountCoeff on rows
                // of every level.
                if(level == 1){
                    totalAmount = totalAmount.add(inAmt);
                }
                allRowX.add(row);
            }else {
                totalRowX.add(row);
            }
        }
        //尾差处理
        CostRecoveryDiffCalculateHelper.diffCalculate(allRowX,amtScale,srcMeta,3);
        List<RowX> saveRowX = Lists.newArrayListWithExpectedSize(64);
        int i = 0;
        for(RowX row : allRowX){
            // i grows only when a row is kept, so the four process quantities are read from every
            // skipped row until the first row that is kept, then fixed for the rest of the group.
            if(i==0){
                preProQty = row.getBigDecimal(srcMeta.getFieldIndex("preProQty")) == null
                        ? BigDecimal.ZERO : row.getBigDecimal(srcMeta.getFieldIndex("preProQty"));
                proQty = row.getBigDecimal(srcMeta.getFieldIndex("proQty")) == null
                        ? BigDecimal.ZERO : row.getBigDecimal(srcMeta.getFieldIndex("proQty"));

                proTransInQty = row.getBigDecimal(srcMeta.getFieldIndex("proTransInQty")) == null
                        ? BigDecimal.ZERO : row.getBigDecimal(srcMeta.getFieldIndex("proTransInQty"));

                proPursInQty = row.getBigDecimal(srcMeta.getFieldIndex("proPursInQty")) == null
                        ? BigDecimal.ZERO : row.getBigDecimal(srcMeta.getFieldIndex("proPursInQty"));
            }
            BigDecimal actQty = row.getBigDecimal(srcMeta.getFieldIndex("actQtyForPurs")) == null
                    ? BigDecimal.ZERO : row.getBigDecimal(srcMeta.getFieldIndex("actQtyForPurs"));

            BigDecimal actAmount = row.getBigDecimal(srcMeta.getFieldIndex("actAmountForPurs")) == null
                    ? BigDecimal.ZERO : row.getBigDecimal(srcMeta.getFieldIndex("actAmountForPurs"));

            actAmount = actAmount.setScale(amtScale, BigDecimal.ROUND_HALF_UP);

            // A row with both quantity and amount zero is dropped entirely and is not emitted.
            if (BigDecimal.ZERO.compareTo(actQty) == 0&& BigDecimal.ZERO.compareTo(actAmount) ==0) {
                continue;
            }

            // Example: preProQty 10, proQty 30, proTransInQty 5 and proPursInQty 5 give 50.
            BigDecimal preTotalQty =preProQty.add(proQty).add(proTransInQty).add(proPursInQty);

            BigDecimal unitQty = BigDecimal.ZERO;
            BigDecimal unitAmt = BigDecimal.ZERO;

            if (preTotalQty.compareTo(BigDecimal.ZERO) != 0) {
                // Example: actQty 20 over 50 gives unitQty 0.4000000000. When the total is zero,
                // unitQty stays zero and no division happens.
                unitQty = actQty.divide(preTotalQty, 10, RoundingMode.HALF_UP);
                unitAmt = actAmount.divide(preTotalQty, 10, RoundingMode.HALF_UP).setScale(this.crParams.getPriceScale(), RoundingMode.HALF_UP);
            }
            row.set(this.srcMeta.getFieldIndex("proActQty"), preTotalQty);
            row.set(this.srcMeta.getFieldIndex("proActAmt"), totalAmount);

            row.set(this.srcMeta.getFieldIndex("unitQty"), unitQty);

            BigDecimal amountCoeff = BigDecimal.ZERO;
            if (totalAmount.compareTo(BigDecimal.ZERO) != 0) {
                // Example: 30.00 over a totalAmount of 120.00 gives 0.2500000000. A zero total
                // leaves the coefficient at zero.
                amountCoeff = actAmount.divide(totalAmount, 10, RoundingMode.HALF_UP);
            }
            row.set(this.srcMeta.getFieldIndex("amountCoeff"), amountCoeff);

            row.set(this.srcMeta.getFieldIndex("actQtyForPurs"), actQty);
            row.set(this.srcMeta.getFieldIndex("actAmountForPurs"), actAmount);
            i++;
            saveRowX.add(row);
        }
        // Recalculated rows are emitted first, followed by the untouched rows of other types.
        for(RowX rowX : saveRowX){
            collector.collect(rowX);
        }
        for(RowX rowX : totalRowX){
            collector.collect(rowX);
        }
    }
}
