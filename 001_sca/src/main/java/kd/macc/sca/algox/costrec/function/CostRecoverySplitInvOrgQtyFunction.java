/*
 * Splits each completed row across inventory organisations in proportion to their output of the
 * same material, version and auxiliary property. The key material@version@auxprop selects a list
 * of organisation/quantity pairs from proFinishQtyMap. Each pair yields a copy of the row carrying
 * that organisation, its quantity and its share of finishQty and finishAmount. Only these copies
 * are emitted, so a row with no matching pairs or a zero total quantity is dropped from the
 * output.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.costrec.CostRecoveryParams;

/**
 * 按各入库组织的产量比例拆分完工数量和金额
 * 针对不同的物料+版本+辅助属性，拆分到不同的组织
 */
public class CostRecoverySplitInvOrgQtyFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -3889215032352238098L;
    private RowMeta srcMeta;
    /**
     * Each value holds arrays whose element 0 is a Long organisation id and element 1 a BigDecimal
     * quantity; the casts in reduce depend on this.
     */
    private Map<String, List<Object[]>> proFinishQtyMap;
    public CostRecoverySplitInvOrgQtyFunction(RowMeta rowMeta, CostRecoveryParams crParams, Map<String, List<Object[]>> proFinishQtyMap) {
        this.srcMeta = rowMeta;
        this.proFinishQtyMap = proFinishQtyMap;
    }
    public RowMeta getSrcMeta() {
        return srcMeta;
    }
    public void setSrcMeta(RowMeta srcMeta) {
        this.srcMeta = srcMeta;
    }
    @Override
    public RowMeta getResultRowMeta() {
        return srcMeta;
    }
    @Override
    public void reduce(Iterable<RowX> iterable, Collector coll) {
        Iterator<RowX> it = iterable.iterator();
        List<RowX> newRowX = Lists.newArrayList();
        while(it.hasNext()) {
            RowX row =  it.next();
            Long materialId = row.getLong(srcMeta.getFieldIndex("materialId"));
            Long materialVerId = row.getLong(srcMeta.getFieldIndex("materialVerId"));
            Long materialAuxPropId = row.getLong(srcMeta.getFieldIndex("materialAuxPropId"));
            BigDecimal finishQty = row.getBigDecimal(srcMeta.getFieldIndex("finishQty"));
            BigDecimal finishAmount = row.getBigDecimal(srcMeta.getFieldIndex("finishAmount"));


            // Null ids become the text 'null' in the key, so they match only map keys built the
            // same way.
            String key = materialId + "@" + materialVerId + "@" + materialAuxPropId;
            List<Object[]> invQtyMapList = proFinishQtyMap.get(key);

            if(invQtyMapList == null || invQtyMapList.size() == 0) {
                //没有相符的不考虑
                continue;
            }


            BigDecimal totalProFinQty = BigDecimal.ZERO;
            //总产量
            for(Object[] objArr : invQtyMapList) {
                BigDecimal qty = (BigDecimal) objArr[1];
                totalProFinQty = totalProFinQty.add(qty);
            }
            if(totalProFinQty.compareTo(BigDecimal.ZERO) == 0) {
                //数量 为 0 也不考虑
                continue;
            }
            RowX maxQtyRowX = null;
            BigDecimal compareQty = BigDecimal.ZERO;

            BigDecimal diffAmt = finishAmount;
            BigDecimal diffQty = finishQty;

            for(Object[] objArr : invQtyMapList) {
                Long invOrgId = (Long) objArr[0];
                BigDecimal qty = (BigDecimal) objArr[1];
                // Ratios round to 10 places, so the shares can miss the row totals slightly. For
                // example, three equal organisations and finishQty 10 give 3.333333333 each,
                // leaving 0.000000001.
                BigDecimal ratio = qty.divide(totalProFinQty, 10, RoundingMode.HALF_UP); //产量占比
                BigDecimal invFinQty = finishQty.multiply(ratio).setScale(10, RoundingMode.HALF_UP); //分摊数量
                BigDecimal invFinAmt = finishAmount.multiply(ratio).setScale(10, RoundingMode.HALF_UP); //分摊金额
                //每个组织生成新的一行
                RowX invRowX = row.copy();
                invRowX.set(srcMeta.getFieldIndex("productQty"), qty); //组织产量
                invRowX.set(srcMeta.getFieldIndex("invOrgId"), invOrgId); //入库组织
                invRowX.set(srcMeta.getFieldIndex("finishQty"), invFinQty); //分摊数量
                invRowX.set(srcMeta.getFieldIndex("finishAmount"), invFinAmt); //分摊金额
                // Keeps the copy with the largest organisation quantity, the earliest one on ties.
                if(maxQtyRowX == null || qty.compareTo(compareQty) > 0 ){
                    maxQtyRowX = invRowX;
                    compareQty = qty;
                }
                // diffQty and diffAmt start at the row totals and end as whatever the rounded
                // shares did not cover. In the example, 0.000000001 goes onto the first
                // organisation's copy.
                diffQty = diffQty.subtract(invFinQty);
                diffAmt = diffAmt.subtract(invFinAmt);

                newRowX.add(invRowX);
            }
            //将差异分摊到数量最大的组织上
            if(maxQtyRowX != null){
                //amount
                if(diffAmt.compareTo(BigDecimal.ZERO) != 0){
                    int index = srcMeta.getFieldIndex("finishAmount");
                    maxQtyRowX.set(index, maxQtyRowX.getBigDecimal(index).add(diffAmt));
                }
                //qty
                if(diffQty.compareTo(BigDecimal.ZERO) != 0){
                    int index = srcMeta.getFieldIndex("finishQty");
                    maxQtyRowX.set(index, maxQtyRowX.getBigDecimal(index).add(diffQty));
                }
            }
        }
        for(RowX rowX : newRowX) {
            coll.collect(rowX);
        }
     }
}
