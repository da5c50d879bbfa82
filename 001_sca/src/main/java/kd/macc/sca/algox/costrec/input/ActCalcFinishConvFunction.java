/*
 * Splits finished-output rows whose group spans several cost detail entries, so each entry gets
 * its share of the finished quantity and amount. reduce buffers the group and records, per
 * sourcebillentry, the first row's pdFinAmount, invOrgId and productQty. Groups with one row or
 * one distinct entry pass through unchanged. Otherwise getCostobjectAllocRadio turns those amounts
 * into ratios, getAllocRowxs picks the rows of a single entry, and conversionDetail copies each
 * picked row once per entry. It scales the copies by the ratios and puts the rounding remainder on
 * the largest copy.
 */
package kd.macc.sca.algox.costrec.input;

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
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 实际成本计算单业务对象转换
 */
public  class ActCalcFinishConvFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Decimal places that allocated finishAmount values are rounded to; the remainder left by this
     * rounding is folded back in conversionDetail.
     */
    private int amtScale;

    public ActCalcFinishConvFunction(int amtScale) {
        this.amtScale = amtScale;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Output rows are copies of input rows with some fields overwritten, so they keep the
        // input column layout.
        return this.sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> values, Collector collector) {
        // The group is copied into a list because it is walked several times below: to count rows,
        // to build the maps, and to pick and split rows.
        List<RowX> listRows = Lists.newArrayList();
        for (RowX row : values) {
            listRows.add(row);
        }
        //一行，单独计算，不处理
        if(listRows.size() <=1 ){
            collectRow(listRows,collector);
            return;
        }
        //保存明细汇总出来的期初金额，供后续金额分摊使用
        Map<Long, BigDecimal> costObjectStCostMap = Maps.newHashMapWithExpectedSize(16);
        //保存明细对应的库存组织供后续分摊使用
        Map<Long, Long> entryToStOrgMap = Maps.newHashMapWithExpectedSize(16);
        //保存汇总出来的期初数量
        Map<Long, BigDecimal> entryQtyMap = Maps.newHashMapWithExpectedSize(16);
        // Only the first row seen for each sourcebillentry fills the three maps, so later rows of
        // the same entry with different values are ignored.
        for (RowX rowx : listRows) {
            //成本明细行ID
            Long srcEntryId = rowx.getLong(sourceRowMeta.getFieldIndex("sourcebillentry"));
            if (!costObjectStCostMap.containsKey(srcEntryId)) {
                costObjectStCostMap.put(srcEntryId, BigDecimalUtils.getBigDecimalOrZero(rowx.getBigDecimal(sourceRowMeta.getFieldIndex("pdFinAmount"))));
                entryToStOrgMap.put(srcEntryId, rowx.getLong(sourceRowMeta.getFieldIndex("invOrgId")));
                entryQtyMap.put(srcEntryId, BigDecimalUtils.getBigDecimalOrZero(rowx.getBigDecimal(sourceRowMeta.getFieldIndex("productQty"))));
            }
        }
        //只有一个成本明细直接输出
        if(costObjectStCostMap.size() <=1 ){
            collectRow(listRows,collector);
            return;
        }
        // All split rows are built first and only then collected. A remainder correction made to
        // an earlier copy is therefore still part of what gets emitted.
        List<RowX> colloctorRowx=conversionDetail(listRows,costObjectStCostMap,entryToStOrgMap,entryQtyMap,collector);
        for(RowX rowx :colloctorRowx){
            collector.collect(rowx);
        }
    }

    /**
     * For each row of the selected entry, emits one copy per entry in the ratio map. Each copy
     * carries that entry's id, storage org and productQty, plus finishQty and finishAmount
     * multiplied by its ratio. Rows of the other entries in the group are not emitted.
     */
    private  List<RowX>  conversionDetail(List<RowX> listRows,Map<Long, BigDecimal> costObjectStCostMap,Map<Long, Long> entryToStOrgMap,Map<Long, BigDecimal> entryQtyMap,Collector collector) {
        //完工数量
        int finQtyIndex = sourceRowMeta.getFieldIndex("finishQty");

        //完工金额
        int finAmtIndex = sourceRowMeta.getFieldIndex("finishAmount");

        //求分摊比例
        Map<Long, BigDecimal> costobjectAllocRadioMap = getCostobjectAllocRadio(costObjectStCostMap);

        //取参与分摊的明细行
        List<RowX> allocRowXs = getAllocRowxs(listRows, costobjectAllocRadioMap);

        List<RowX> colloctorRowx = Lists.newArrayList();
        for (RowX rowx : allocRowXs) {
            RowX maxRow = null;

            //分摊后完工数量尾差，用来尾差处理
            BigDecimal qtyDiff = BigDecimalUtils.getBigDecimalOrZero(rowx.getBigDecimal(finQtyIndex));

            //分摊后完工金额尾差，用来尾差处理
            BigDecimal amtDiff = BigDecimalUtils.getBigDecimalOrZero(rowx.getBigDecimal(finAmtIndex));

            // A null precision becomes 0, so allocated quantities are rounded to whole units.
            Integer subMatUnitPrecision = rowx.getInteger(sourceRowMeta.getFieldIndex(
                    "subMatUnitPrecision"));
            if (subMatUnitPrecision == null) {
                subMatUnitPrecision = 0;
            }

            for (Map.Entry<Long, BigDecimal> entry : costobjectAllocRadioMap.entrySet()) {
                // Each entry gets its own copy, so setting fields on it leaves the source row and
                // the other copies unchanged.
                RowX targetRow = rowx.copy();

                //完工数量
                BigDecimal qty = BigDecimalUtils.getBigDecimalOrZero(targetRow.getBigDecimal(finQtyIndex));
                //完工金额
                BigDecimal amt = BigDecimalUtils.getBigDecimalOrZero(targetRow.getBigDecimal(finAmtIndex));

                // Example: finishAmount 10 with three ratios of 0.3333333333 and amtScale 2 gives
                // 3.33 per copy, leaving amtDiff at 0.01.
                amt = amt.multiply(entry.getValue()).setScale(amtScale,
                        RoundingMode.HALF_UP);

                qty = qty.multiply(entry.getValue()).setScale(subMatUnitPrecision,
                        RoundingMode.HALF_UP);

                qtyDiff = qtyDiff.subtract(qty);
                amtDiff = amtDiff.subtract(amt);

                // maxRow already holds its allocated amount here, because fields are set after
                // this check. The comparison is strict, so on equal amounts the earliest copy
                // stays maxRow.
                if (maxRow == null ||
                        maxRow.getBigDecimal(finAmtIndex).
                                compareTo(amt) <
                                0) {
                    maxRow = targetRow;
                }
                //输出行，匹配到具体的成本明细和库存组织
                //sourcebillentry
                targetRow.set(sourceRowMeta.getFieldIndex("sourcebillentry"),entry.getKey());
                //invOrgId
                targetRow.set(sourceRowMeta.getFieldIndex("invOrgId"),entryToStOrgMap.get(entry.getKey()) );
                //productQty
                targetRow.set(sourceRowMeta.getFieldIndex("productQty"), entryQtyMap.get(entry.getKey()));
                //完工数量
                targetRow.set( finQtyIndex,qty);
                //完工金额
                targetRow.set( finAmtIndex,amt);

                colloctorRowx.add(targetRow);
            }

            //尾差处理
            if (qtyDiff.compareTo(BigDecimal.ZERO) != 0 && maxRow !=null) {

                maxRow.set( finQtyIndex, (maxRow.getBigDecimal(finQtyIndex)).add(qtyDiff));

            }

            if (amtDiff.compareTo(BigDecimal.ZERO) != 0 && maxRow !=null) {
                maxRow.set( finAmtIndex, (maxRow.getBigDecimal(finAmtIndex)).add(amtDiff));
            }
        }
        return colloctorRowx;
    }

    /**
     * 获取参与分摊的明细行
     * @param rowXList
     * @return
     */
    private List<RowX>  getAllocRowxs(List<RowX> rowXList, Map<Long, BigDecimal> costobjectAllocRadioMap) {
        // Takes the key visited last when iterating the ratio map. Only input rows carrying that
        // sourcebillentry are split; the other rows of the group only supply the maps.
        Long selEntryId = 0L;
        //取最后一个明细行ID
        for (Long entryId : costobjectAllocRadioMap.keySet()) {
            selEntryId =entryId;
        }
        List<RowX> allocRowXs=  Lists.newArrayList();
        for (RowX  rowx : rowXList) {
            Long entryId =  rowx.getLong(sourceRowMeta.getFieldIndex("sourcebillentry"));
            if (selEntryId.equals(entryId)) {
                allocRowXs.add(rowx);
            }
        }
        return allocRowXs;
    }


    /**
     * 获取期初明细分摊比例
     */
    private Map<Long, BigDecimal> getCostobjectAllocRadio(Map<Long, BigDecimal> costObjectCostMap) {
        // Each ratio is the entry's amount divided by the sum of all amounts. Example: 300 and 100
        // give 0.75 and 0.25. Negative amounts give negative ratios.
        Map<Long, BigDecimal> costobjectAllocRadioMap = Maps.newHashMapWithExpectedSize(16);
        BigDecimal totalAmt = BigDecimal.ZERO;

        BigDecimal maxValue = null;

        for (Map.Entry<Long, BigDecimal> entry : costObjectCostMap.entrySet()) {

            totalAmt = totalAmt.add(entry.getValue());

            if (maxValue == null ||
                    maxValue.compareTo(entry.getValue().
                            abs()) <
                            0) {
                maxValue = entry.getValue().abs();
            }

        }

        // When amounts cancel out, the largest absolute amount becomes the divisor. Example: 100
        // and -100 give ratios 1 and -1. If every amount is zero, every ratio is zero, and all
        // split rows get zero quantity. The full quantity and amount then go to maxRow as the
        // remainder.
        if (totalAmt.compareTo(BigDecimal.ZERO) == 0) {

            totalAmt = maxValue;

            //期初里的金额绝对值全部为0，将所有期初成本明细的分摊比例都置为0
            if (totalAmt == null ||
                    totalAmt.compareTo(BigDecimal.ZERO) == 0) {
                for (Map.Entry<Long, BigDecimal> entry : costObjectCostMap.entrySet()) {
                    costobjectAllocRadioMap.put(entry.getKey(), BigDecimal.ZERO);
                }

                return costobjectAllocRadioMap;
            }
        }

        for (Map.Entry<Long, BigDecimal> entry : costObjectCostMap.entrySet()) {

            // Ratios keep 10 decimal places, HALF_UP. The amtScale and quantity-precision rounding
            // in conversionDetail leaves the differences that the remainder step corrects.
            costobjectAllocRadioMap.put(entry.getKey(),
                    entry.getValue().divide(totalAmt, 10,
                            RoundingMode.HALF_UP));
        }

        return costobjectAllocRadioMap;
    }

    private void collectRow(List<RowX> listRows, Collector collector) {
        for (RowX row : listRows) {
            collector.collect(row);
        }
    }
}
