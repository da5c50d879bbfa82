/*
 * Allocates the bill named by each input row. For every row in a group, reduce chooses by para's
 * processing entity between spreading a manufacturing-fee amount over cost centers and spreading a
 * consumed material quantity over cost objects. Each split is in proportion to allocation-standard
 * values filtered by a scope, and the rounding remainder goes to the target with the largest
 * standard value. The bill is then loaded by the row's id, its header allocation fields are set,
 * its entry rows are rebuilt from the result and it is saved. setPara must be called before
 * reduce, since every step reads para.
 */
package kd.macc.sca.algox.alloc.function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.alloc.input.AllocDataParameter;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.ElementHelper;

public class AllocFunction extends GroupReduceFunction {

    private static final Log logger = LogFactory.getLog(AllocFunction.class);
    private static final long serialVersionUID = -547462364191130911L;

    private static final int MAP_INITIAL_CAPACITY = 16;

    /**
     * Shared input for every row: scopes, standard values, material costs and the header values to
     * write.
     */
    protected AllocDataParameter para;

    public AllocFunction() {
    }

    public void setPara(AllocDataParameter para) {
        this.para = para;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.getRowMeta();
    }

    /**
     * Nine-column result layout. doMfgAlloc reads its input rows at the same positions (0 id, 6
     * subelement, 7 amount, 8 precision) and also reads position 9 as element; doMatAlloc reads a
     * different layout.
     */
    public RowMeta getRowMeta() {
        Field[] fields = new Field[] {
                new Field("id", DataType.LongType),
                new Field("org", DataType.LongType),
                new Field("costaccount", DataType.LongType),
                new Field("costcenter", DataType.LongType),
                new Field("period", DataType.LongType),
                new Field("expenseitem", DataType.LongType),
                new Field("subelement", DataType.LongType),
                new Field("amount", DataType.BigDecimalType),
                new Field("amtprecision", DataType.IntegerType)
        };
        return new RowMeta(fields);
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        for (RowX rowX : iterable) {
            doAlloc(rowX);
        }
    }

    /**
     * Rows whose processing entity matches neither name are skipped without a save.
     */
    private void doAlloc(RowX rowX) {
     // 区分制造费用分配和材料耗用分配
        if ("sca_mfgfeealloc".equals(this.para.getProcessingAllocEntity())) {
            doMfgAlloc(rowX);
        } else if ("sca_matalloc".equals(this.para.getProcessingAllocEntity())) {
            doMatAlloc(rowX);
        }
    }

    /**
     * Splits the row's amount over cost centers. Example at precision 2: amount 100 and three
     * in-scope centers each with value 1 give 100 × 1 ÷ 3 = 33.33 each. These sum to 99.99, so the
     * 0.01 remainder goes to the first maximum in iteration order, giving 33.34, 33.33 and 33.33.
     */
    private void doMfgAlloc(RowX rowX) {
        BigDecimal totalAmt = rowX.getBigDecimal(7);// 分摊金额
        int precision = rowX.getInteger(8);// 金额精度

        // Stays 0 when para has no scope map at all; the standard values are then looked up under
        // the key "0".
        Long costdriverId = 0L;

        Set<String> costcenterScope = new HashSet<>();
        if (this.para.getCollDataMap() != null) {
            // Scopes are keyed by the bill id in column 0; when this bill has no entry, it is
            // skipped unsaved.
            Map<Long, Set<String>> allocStdScopeMap = this.para.getCollDataMap().get(rowX.get(0));
            if (allocStdScopeMap == null) {
                return;
            }
            // 取最后一个分配标准
            for (Map.Entry<Long, Set<String>> entry : allocStdScopeMap.entrySet()) {
                costdriverId = entry.getKey();
                Set<String> value = entry.getValue();
                // A null scope on the last cost driver keeps the scope of an earlier entry, or the
                // empty set.
                if (value != null) {
                    costcenterScope = value;
                }
            }
        }
        // Cost center ids from the second scope map widen the filter and are merged into the set
        // used below.
        if (this.para.getCollSocpeMap().get(rowX.get(0)) != null) {
            for (String costCenterId : this.para.getCollSocpeMap().get(rowX.get(0))) {
                costcenterScope.add(costCenterId);
            }
        }

        // 在分配标准分配范围之内的分配标准值
        Map<String, BigDecimal> allocStdValueMap = null;
        Map<String, BigDecimal> effectAllocStdValueMap = new HashMap<>();
        BigDecimal totalValue = BigDecimal.ZERO;// 总分配标准值
        // Standard values are keyed by the cost driver id as text; each inner key is @-separated
        // and its second segment is the cost center id.
        if (this.para.getAllocStdValueColls() != null && this.para.getAllocStdValueColls().size() > 0 && this.para.getAllocStdValueColls().containsKey(costdriverId.toString())) {
            allocStdValueMap = this.para.getAllocStdValueColls().get(costdriverId.toString());
            for (Map.Entry<String, BigDecimal> entry : allocStdValueMap.entrySet()) {
                String[] keyinfos = entry.getKey().split("@");
                // An empty scope means no filter: every value for the cost driver counts.
                if (costcenterScope.size() >= 1) {
                    if (costcenterScope.contains(keyinfos[1])) {
                        totalValue = totalValue.add(entry.getValue());
                        effectAllocStdValueMap.put(entry.getKey(), entry.getValue());
                    }
                } else {
                    totalValue = totalValue.add(entry.getValue());
                    effectAllocStdValueMap.put(entry.getKey(), entry.getValue());
                }
            }
        }
        BigDecimal allocTotalAmt = BigDecimal.ZERO;
        BigDecimal maxAllocVlue = BigDecimal.ZERO;
        Long maxCostCenterId = 0L;
        Map<Long, BigDecimal> allocRsMap = new HashMap(MAP_INITIAL_CAPACITY);
        Map<Long, BigDecimal> allocValuesMap = new HashMap<>(MAP_INITIAL_CAPACITY);
        // With no usable standard values, or values that add up to zero, the division below would
        // throw, so the bill is left unchanged.
        if (effectAllocStdValueMap.size() < 1 || totalValue.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        for (Map.Entry<String, BigDecimal> entry : effectAllocStdValueMap.entrySet()) {
            String[] orgAndcostCenter = entry.getKey().split("@");
            // Ties keep the first maximum found. The first entry sets the maximum even when
            // every value is zero or negative, so the rounding difference always has an entry.
            if (maxCostCenterId == 0L || maxAllocVlue.compareTo(entry.getValue()) < 0) {
                maxAllocVlue = entry.getValue();
                maxCostCenterId = Long.valueOf(orgAndcostCenter[1]);
            }
            // Each share is amount × value ÷ total, rounded half-up to the amount precision, so
            // the shares can sum to slightly more or less than the amount.
            BigDecimal allocAmt = totalAmt.multiply(entry.getValue()).divide(totalValue, precision,
                    BigDecimal.ROUND_HALF_UP);
            allocTotalAmt = allocTotalAmt.add(allocAmt);
            allocRsMap.put(Long.valueOf(orgAndcostCenter[1]), allocAmt);
            allocValuesMap.put(Long.valueOf(orgAndcostCenter[1]), entry.getValue());
        }
        BigDecimal diffAmt = totalAmt.subtract(allocTotalAmt);
        // The computed shares plus this signed correction equal totalAmt.
        if (diffAmt.abs().compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal currAllocAmt = allocRsMap.get(maxCostCenterId);
            allocRsMap.put(maxCostCenterId, currAllocAmt.add(diffAmt));
        }

        // 生成分配结果
        DynamicObject allocData = BusinessDataServiceHelper.loadSingle(rowX.getLong(0), "sca_mfgfeealloc");
        allocData.set("costdriver", costdriverId);
        setBaseUnit(allocData, costdriverId);
        allocData.set("allocstatus", this.para.getAllocStatus());
        allocData.set("alloctype", 1);
        allocData.set("usetype", 1);
        allocData.set("alloctime", new Date());
        allocData.set("allocor", this.para.getAllocor());

        DynamicObjectCollection entrys = allocData.getDynamicObjectCollection("entryentity");
        entrys.clear();
        int seq = 0;
        for (Map.Entry<Long, BigDecimal> allocRsMapEntry : allocRsMap.entrySet()) {
            DynamicObject entry = entrys.addNew();
            entry.set("seq", seq);
            // Subelement comes from column 6 and element from column 9 of the input row, the same
            // for every entry.
            entry.set("subelement", rowX.get(6));
            entry.set("element", rowX.get(9));
            entry.set("benefcostcenter", allocRsMapEntry.getKey());
            entry.set("allocamt", allocRsMapEntry.getValue());
            entry.set("allocvalue", allocValuesMap.get(allocRsMapEntry.getKey()));
        }
        SaveServiceHelper.save(new DynamicObject[] {allocData});
    }

    /**
     * Copies the primary key of the cost driver's unit into the bill's base unit field.
     */
    private void setBaseUnit(DynamicObject allocData, Object costdriverId) {
        DynamicObject costDriver = BusinessDataServiceHelper.loadSingle(costdriverId, "cad_costdriver");
        allocData.set("baseunit", costDriver.getDynamicObject("unit").getPkValue());
    }

    /**
     * Splits a consumed material quantity over cost objects, then prices each share. Quantity (6),
     * amount precision (7), quantity precision (8), org (1) and business date (9) are read by
     * position; the rest are read by name from the source row meta. Each early return logs the
     * bill number and leaves the bill unsaved.
     */
    private void doMatAlloc(RowX rowX) {
        BigDecimal totalQty = rowX.getBigDecimal(6);// 待分配数量
        String matcostinfo = rowX.getString(getSourceRowMeta().getFieldIndex("matcostinfo"));
        int precision = rowX.getInteger(7);// 金额精度
        int qtyPrecision = rowX.getInteger(8);// 数量精度
        Long orgId = rowX.getLong(1);
        Long manuOrgId = rowX.getLong(sourceRowMeta.getFieldIndex("manuorg"));
        Date bizDate = rowX.getDate(9);
        Long costdriverId = 0L;
        Long costcenterId = rowX.getLong(sourceRowMeta.getFieldIndex("costcenter"));
        String billno = rowX.getString(sourceRowMeta.getFieldIndex("billno"));

        logger.info("材料耗用分配-algox：{}", billno);
        Set<String> matScope = null;
        // Unlike the manufacturing-fee path, a missing scope map stops here instead of allocating
        // without a filter.
        if (CadEmptyUtils.isEmpty(this.para.getCollDataMap())) {
            logger.error("材料耗用分配-分配标准上指定的分配范围为空：{}", billno);
            return;
        }
        Map<Long, Set<String>> allocStdScopeMap = this.para.getCollDataMap().get(rowX.get(0));
        if (allocStdScopeMap == null) {
            logger.error("材料耗用分配-分配标准上指定的分配范围为空-2：{}", billno);
            return;
        }
        // 取最后一个分配标准
        for (Map.Entry<Long, Set<String>> entry : allocStdScopeMap.entrySet()) {
            costdriverId = entry.getKey();
            // A null or empty material scope later means no material filter.
            matScope = entry.getValue();
        }

        // 分配标准上指定的分配范围内的分配标准值
        Map<String, BigDecimal> effectAllocStdValueMap = new HashMap<>();
        BigDecimal totalValue = BigDecimal.ZERO;// 总分配标准值
        if (CadEmptyUtils.isEmpty(this.para.getAllocStdValueColls())) {
            logger.error("材料耗用分配-计算分配标准值为空：{}", billno);
            return;
        }
        // Standard values are keyed by cost center and cost driver, e.g. cost center 100 and
        // driver 7 give "100@7". When the key is absent, no values count and the check below
        // returns.
        String costdriverKey = String.format("%s@%s", costcenterId, costdriverId);
        if (this.para.getAllocStdValueColls().containsKey(costdriverKey)) {
            Map<String, BigDecimal> allocStdValueMap = this.para.getAllocStdValueColls().get(costdriverKey);
            for (Map.Entry<String, BigDecimal> entry : allocStdValueMap.entrySet()) {
                if (!CadEmptyUtils.isEmpty(matScope)) {
                    // Inner keys are @-separated: segment 2 is the cost object id and segment 3
                    // the material id checked against the scope.
                    String matId = entry.getKey().split("@")[3];
                    if (matScope != null && !matScope.contains(matId)) {
                        continue;
                    }
                    totalValue = totalValue.add(entry.getValue());
                    effectAllocStdValueMap.put(entry.getKey(), entry.getValue());
                } else {
                    totalValue = totalValue.add(entry.getValue());
                    effectAllocStdValueMap.put(entry.getKey(), entry.getValue());
                }

            }
        }

        BigDecimal allocTotalQty = BigDecimal.ZERO; // 已分配数量
        BigDecimal maxAllocVlue = null;
        Long maxCostObjectId = 0L;
        Map<Long, BigDecimal> allocRsMap = new HashMap(MAP_INITIAL_CAPACITY);
        Map<Long, BigDecimal> allocValuesMap = new HashMap<>(MAP_INITIAL_CAPACITY);
        if (effectAllocStdValueMap.size() < 1 || totalValue.compareTo(BigDecimal.ZERO) == 0) {
            logger.error("材料耗用分配-有效计算分配标准值为空：{}", billno);
            return;
        }
        // 计算分配数量
        for (Map.Entry<String, BigDecimal> entry : effectAllocStdValueMap.entrySet()) {
            String[] orgAndCcAndCoAndMat = entry.getKey().split("@");
            // Starting from null lets the first entry set the maximum whatever its sign; later
            // ties keep that first maximum.
            if (maxAllocVlue == null || maxAllocVlue.compareTo(entry.getValue()) < 0) {
                maxAllocVlue = entry.getValue();
                maxCostObjectId = Long.valueOf(orgAndCcAndCoAndMat[2]);
            }
            // Shares are rounded to the quantity precision, not the amount precision.
            BigDecimal allocQty = totalQty.multiply(entry.getValue()).divide(totalValue, qtyPrecision,
                    BigDecimal.ROUND_HALF_UP);
            allocTotalQty = allocTotalQty.add(allocQty);
            allocRsMap.put(Long.valueOf(orgAndCcAndCoAndMat[2]), allocQty);
            allocValuesMap.put(Long.valueOf(orgAndCcAndCoAndMat[2]), entry.getValue());
        }

        BigDecimal diffQty = totalQty.subtract(allocTotalQty);
        // 尾差处理
        if (diffQty.abs().compareTo(BigDecimal.ZERO) > 0) {
            // The remainder makes the computed shares add back to totalQty.
            BigDecimal currAllocAmt = allocRsMap.get(maxCostObjectId);
            allocRsMap.put(maxCostObjectId, currAllocAmt.add(diffQty));
        }

        // 材料数据结果
        Map<String, List<BigDecimal>> matCostInfo =
                null != this.para.getMatCostDataMap() ? this.para.getMatCostDataMap().get(matcostinfo) : null;
        // 计算单位成本
        BigDecimal totalPrice = BigDecimal.ZERO;
        // Each material cost entry holds a list: index 0 is a unit quantity and index 1 a unit
        // cost. The unit price is the sum of the index-1 costs and stays zero when there is no
        // cost data for this row's matcostinfo.
        if (matCostInfo != null && !matCostInfo.isEmpty()) {
            for (List<BigDecimal> price : matCostInfo.values()) {
                totalPrice = totalPrice.add(price.get(1));
            }
        }

        // 查询要素、子要素
        String allocMatInfo = rowX.getString(5) + "@" + rowX.getString(10) + "@" + rowX.getString(11);
        // Returns element and subelement per cost object as "element@subelement", keyed by cost
        // object id as text. The material descriptor joins columns 5, 10 and 11 with @.
        Map<String, String> elementinfos =
                ElementHelper.getElementInfos(allocRsMap.keySet(), allocMatInfo, bizDate, rowX.getLong(2), orgId, manuOrgId);

        // 生成分配结果
        DynamicObject allocData = BusinessDataServiceHelper.loadSingle(rowX.getLong(0), "sca_matalloc");
        allocData.set("costdriver", costdriverId);
        allocData.set("allocstatus", this.para.getAllocStatus());
        allocData.set("alloctype", 1);
        allocData.set("usetype", 1);
        allocData.set("allocatedate", new Date());
        allocData.set("alloctor", this.para.getAllocor());

        // entrysrc decides how entry amounts are priced: "calrec" spreads the bill's useamount by
        // quantity, anything else multiplies the unit price by quantity.
        String entrySrc = allocData.getString("entrysrc");
        DynamicObjectCollection entrys = allocData.getDynamicObjectCollection("entryentity");
        entrys.clear();
        // seq advances only for entries actually added, so seq - 1 is the zero-based position of
        // the next added entry.
        int seq = 1;
        int maxAllocDataSeq = 0;
        logger.info("材料耗用分配-进行分配处理：{}", billno);
        BigDecimal alloctotalAmt = BigDecimal.ZERO;
        for (Map.Entry<Long, BigDecimal> allocRsMapEntry : allocRsMap.entrySet()) {
            BigDecimal qty = allocRsMap.get(allocRsMapEntry.getKey());
            if (qty.compareTo(BigDecimal.ZERO) == 0) { // 过滤数量为0的分录
                continue;
            }
            // Records the position of the largest-value cost object's entry for doEntryDiff. If
            // that object's quantity was zero and it was skipped, the position stays 0 and the
            // first entry takes the amount remainder.
            if (allocRsMapEntry.getKey().longValue() == maxCostObjectId.longValue()) {
                maxAllocDataSeq = seq - 1;
            }

            DynamicObject entry = entrys.addNew();
            entry.set("seq", seq++);
            entry.set("costobejctentry", allocRsMapEntry.getKey());
            entry.set("qty", qty);
            entry.set("price", totalPrice);
            entry.set("allocvalue", allocValuesMap.get(allocRsMapEntry.getKey()));
            // A cost object without element information aborts the whole bill: the return comes
            // before the save, so nothing is written.
            if (elementinfos.containsKey(allocRsMapEntry.getKey().toString())) {
                String[] elements = elementinfos.get(allocRsMapEntry.getKey().toString()).split("@");
                if (elements != null && elements.length > 1) {
                    entry.set("elemententry", elements[0]);
                    entry.set("subelemententry", elements[1]);
                }
                BigDecimal amount = BigDecimal.ZERO;
                BigDecimal allocRs = allocRsMap.get(allocRsMapEntry.getKey());
                if ("calrec".equals(entrySrc)) {
                    BigDecimal useamount = allocData.getBigDecimal("useamount");
                    // Example: useamount 90, total quantity 3 and share 1 give 90 × 1 ÷ 3 = 30.00
                    // at precision 2.
                    amount = useamount.multiply(allocRs).divide(totalQty, precision, BigDecimal.ROUND_HALF_UP);
                } else {
                    // Example: unit price 2.5 and share 3 give 7.50 at precision 2.
                    amount = totalPrice.multiply(allocRs).setScale(precision, BigDecimal.ROUND_HALF_UP);
                }
                entry.set("amount", amount);
                alloctotalAmt = alloctotalAmt.add(amount);

                DynamicObjectCollection subentrys = entry.getDynamicObjectCollection("subentryentity");
                if (matCostInfo != null && !matCostInfo.isEmpty()) {
                    // The entry amount is split across the cost components first, so the
                    // components' standardamt values sum to the entry amount.
                    Map<String, BigDecimal> calcMatDetailCost = doDiff(qty, amount, matCostInfo, precision);

                    int subSeq = 1;
                    for (Map.Entry<String, List<BigDecimal>> matCostInfoEntry : matCostInfo.entrySet()) {
                        DynamicObject subentry = subentrys.addNew();
                        BigDecimal unitqty = matCostInfoEntry.getValue().get(0);
                        // Component keys are @-separated with at least eight segments: element,
                        // subelement, material, version, auxiliary property, resource at 6 and
                        // calc basis at 7; segment 5 is not read here.
                        String[] subelements = matCostInfoEntry.getKey().split("@");
                        subentry.set("seq", subSeq++);
                        subentry.set("element", subelements[0]);
                        subentry.set("subelement", subelements[1]);
                        subentry.set("submaterial", subelements[2]);
                        subentry.set("submatverison", subelements[3]);
                        subentry.set("subauxpty", subelements[4]);
                        subentry.set("resource", subelements[6]);
                        subentry.set("calcbasis", subelements[7].trim());
                        // Component quantity is its unit quantity times the entry's allocated
                        // quantity.
                        subentry.set("subqty", unitqty.multiply(qty));
                        subentry.set("standardcost", matCostInfoEntry.getValue().get(1));
                        subentry.set("standardamt", calcMatDetailCost.get(matCostInfoEntry.getKey()));
                    }
                }
            } else {
                logger.error("材料耗用分配-未获取子要素信息：{}", billno);
                return;
            }
        }
        // The bill-level target amount that the entry amounts are corrected to: useamount for
        // calrec, otherwise unit price × total quantity rounded.
        BigDecimal totalAmt = BigDecimal.ZERO;
        if ("calrec".equals(entrySrc)) {
            totalAmt = allocData.getBigDecimal("useamount");
        } else {
            totalAmt = totalPrice.multiply(totalQty).setScale(precision, BigDecimal.ROUND_HALF_UP);
        }
        // Folds the gap between the target and the summed entry amounts into the largest-value
        // entry.
        doEntryDiff(entrys, totalAmt, alloctotalAmt, maxAllocDataSeq, precision);
        SaveServiceHelper.save(new DynamicObject[] {allocData});
    }

    /**
     * Splits an entry amount over cost components: each gets unit cost × quantity rounded half-up,
     * and the gap to totalAmount goes to the component with the highest unit cost. Because of >=,
     * the last of equal highest costs wins. Example at precision 2: amount 10.00, quantity 3,
     * costs 1.1 and 2.2 give 3.30 and 6.60, sum 9.90, so 0.10 is added for 6.70.
     */
    private Map<String, BigDecimal> doDiff(BigDecimal qty, BigDecimal totalAmount,
            Map<String, List<BigDecimal>> matcostInfo, int amtprecision) {
        String maxPriceSubelement = "0@0";
        BigDecimal calcTotoalAmt = BigDecimal.ZERO;
        Map<String, BigDecimal> calcMatDetailCost = new HashMap(MAP_INITIAL_CAPACITY);
        BigDecimal maxSubPrice = BigDecimal.ZERO;
        for (Map.Entry<String, List<BigDecimal>> entry : matcostInfo.entrySet()) {
            BigDecimal subPrice = entry.getValue().get(1);
            BigDecimal currAmt = subPrice.multiply(qty).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
            String key = entry.getKey();
            calcMatDetailCost.put(key, currAmt);
            calcTotoalAmt = calcTotoalAmt.add(currAmt);
            // A zero cost qualifies, so any non-negative cost replaces the "0@0" placeholder key.
            if (subPrice.compareTo(maxSubPrice) >= 0) {
                maxSubPrice = subPrice;
                maxPriceSubelement = key;
            }
        }

        BigDecimal diff = totalAmount.subtract(calcTotoalAmt);
        calcMatDetailCost.put(maxPriceSubelement, calcMatDetailCost.get(maxPriceSubelement).add(diff));
        return calcMatDetailCost;
    }

    /**
     * Adds totalAmt minus the summed entry amounts to the entry at the zero-based position
     * maxAllocDataSeq and writes that entry back.
     */
    private void doEntryDiff(DynamicObjectCollection entrys, BigDecimal totalAmt, BigDecimal alloctotalAmt,
            int maxAllocDataSeq, int amtprecision) {
        BigDecimal diffAmt = totalAmt.subtract(alloctotalAmt);
        DynamicObject diffEntry = entrys.get(maxAllocDataSeq);
        diffEntry.set("amount", diffAmt.add(diffEntry.getBigDecimal("amount")));
        entrys.set(maxAllocDataSeq, diffEntry);
    }

}
