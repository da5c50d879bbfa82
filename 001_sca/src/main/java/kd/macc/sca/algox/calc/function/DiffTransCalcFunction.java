/*
 * Assembles, for each finished product, the cost objects together with the difference, fee and
 * completion data that a difference carry-over works from. doCalculateByDataSet returns null when
 * the inherited args hold no current calculation materials. Otherwise it sums two difference
 * datasets per cost object, turns fee rows into lists grouped by cost object, and queries cost
 * object master data and completion bills with status C. calcTransFinishedProductCostOnStd then
 * joins these maps on the Long cost object id and emits one ProductCostObject per material, BOM
 * version and auxiliary property key.
 */
package kd.macc.sca.algox.calc.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.alloc.function.AbstractCalcFunction;
import kd.macc.sca.algox.calc.input.CalcMaterial;
import kd.macc.sca.algox.calc.input.CompleteProduct;
import kd.macc.sca.algox.calc.input.CostObjectForCalc;
import kd.macc.sca.algox.calc.input.Product;
import kd.macc.sca.algox.calc.input.ProductCostObject;
import kd.macc.sca.algox.calc.input.SubElementFee;
import kd.macc.sca.algox.calc.input.SubElementTotalFee;

/**
 * 
 * 差异计算函数（结转）计算函数
 *
 */
public class DiffTransCalcFunction extends AbstractCalcFunction {

    private static final long serialVersionUID = 100000L;
    /**
     * These are the four grouping columns plus amount, so summing amount gives one total per cost
     * object, difference type, element and sub-element.
     */
    private static String[] submatWightFields = new String[] {"costobject", "newdifftype", "element",
            "subelement", "amount"};
    private static String[] submatWightGroupFields = new String[] {"costobject", "newdifftype",
            "element", "subelement"};

    @Override
    public Collection<DynamicObject> doCalculate(Iterable<RowX> iterable) {
        return null;
    }

    /**
     * 计算函数入口
     * @return
     */
    public List<ProductCostObject> doCalculateByDataSet(
    		Iterable<Row> elementMatAbsCostData,
    		Iterable<Row> elementMatCostData,
            Iterable<Row> elemDataSet,
            Map<Object, BigDecimal> finishco) {

        // The current material set only acts as a gate here. When it is null or empty the method
        // returns null before any dataset is read or any query runs; it is not used further in
        // this class.
        Set<CalcMaterial> curCalcMatSet = args.getCurCalcMat();
        if(curCalcMatSet == null || curCalcMatSet.size() == 0) {
            return null;
        }

        // 耗用的原材料总结余额、差异总额、绝对值差异总额
        Map<Object, Map<Object, BigDecimal>> difftypeAmtMap = getDiffAndElementAmt(elementMatCostData);
        // The absolute-value dataset goes through the same grouping, giving a second map with the
        // same cost object ids and the same composite keys.
        Map<Object, Map<Object, BigDecimal>> difftypeAbsAmtMap = getDiffAndElementAmt(elementMatAbsCostData);
        // 获取料工费、人费
        List<SubElementTotalFee> subElementTotalFeeList = getSubElementTotalFee(elemDataSet);
        // getDiffAndElementAmt grouped a copy of this dataset, so this second pass can still read
        // the original rows one by one.
        List<SubElementFee> subElementFeeList = getSubElementFee(elementMatCostData);

        // 组装数据格式
        Map<Object, List<SubElementTotalFee>> coSubElementMap = getCostObjIdAndTotalElementFeeMap(subElementTotalFeeList);
        Map<Object, List<SubElementFee>> cosubElementMatMap = getCostObjIdAndSubMatElementFeeMap(subElementFeeList);
        Map<Object, BigDecimal> costObjAndAmountMap = getCostObjIdAndAmountMap(subElementFeeList);

        // Cost object ids come only from the total-fee rows in elemDataSet. A cost object that
        // appears only in the material rows gets no entry in the result.
        Set<Object> costObjIdSet = coSubElementMap.keySet();
        Map<String, Set<Object>> costProdRef = getCostProdRef(costObjIdSet);
        // Completed quantities are fetched per bill entry for the organization and the period held
        // in args.
        Map<Object, Set<CompleteProduct>> cofinishedProduct = getFinishedProductQuantitys(args.getOrgId(), costObjIdSet);
        List<ProductCostObject> productCostObjects =
            calcTransFinishedProductCostOnStd(costProdRef, cofinishedProduct, cosubElementMatMap,
                coSubElementMap, costObjAndAmountMap, difftypeAmtMap,
                difftypeAbsAmtMap, finishco);

        return productCostObjects;
    }

    /**
     * 耗用的原材料总差异额、总结余额、总绝对值差异
     * 
     * @param elementMatCostData
     * @return
     */
    private Map<Object, Map<Object, BigDecimal>> getDiffAndElementAmt(
            Iterable<Row> elementMatCostData) {
        // 耗用的原材料总差异额、总结余额、总绝对值差异
        DataSet copyElementMatCostData = ((DataSet) elementMatCostData).copy();
        DataSet amtdset =
            copyElementMatCostData.select(submatWightFields).groupBy(submatWightGroupFields).sum("amount")
                .finish();

        Map<Object, Map<Object, BigDecimal>> difftypeAmtMap = getCostDifftypeTotalAmount(amtdset);
        return difftypeAmtMap;
    }

    /**
     * 获取各分摊对象耗用的原材料差异额
     * 
     * @param amtdset
     * @return
     */
    private Map<Object, Map<Object, BigDecimal>> getCostDifftypeTotalAmount(DataSet amtdset) {
        Map<Object, Map<Object, BigDecimal>> map = new HashMap<>();
        if (amtdset != null) {
            for (Row row : amtdset) {
                // The cost object id is a Long taken from getLong. That is the key type every
                // later lookup in calcTransFinishedProductCostOnStd depends on.
                Long costobjectid = row.getLong("costobject");
                BigDecimal amount = row.getBigDecimal("amount");

                Object newdifftype = row.get("newdifftype");
                Object element = row.get("element");
                Object subelement = row.get("subelement");

                // Builds the inner key by joining the three values with "&". For example,
                // difference type 1, element 10 and sub-element 20 give "1&10&20", and a null part
                // shows up as the text "null".
                String key = newdifftype + "&" + element + "&" + subelement;
                Map<Object, BigDecimal> dmap = map.computeIfAbsent(costobjectid, v -> new HashMap<>());

                // After the groupBy, each cost object and key pair normally appears once, so this
                // usually stores the grouped sum as is. Adding onto the existing value keeps the
                // total right if a pair does repeat.
                BigDecimal addRes = dmap.computeIfAbsent(key, v -> BigDecimal.ZERO).add(amount);
                dmap.put(key, addRes);
            }
        }
        return map;
    }

    /**
     * 计算结转差异成本
     * 
     * @param costProdRef
     * @param cofinishedProduct
     * @param cosubMatElementMap
     * @param coSubElementMap
     * @param costObjAndAmountMap
     * @param difftypeAmtMap
     * @return
     */
    private List<ProductCostObject> calcTransFinishedProductCostOnStd(
            Map<String, Set<Object>> costProdRef,
            Map<Object, Set<CompleteProduct>> cofinishedProduct,
            Map<Object, List<SubElementFee>> cosubMatElementMap,
            Map<Object, List<SubElementTotalFee>> coSubElementMap,
            Map<Object, BigDecimal> costObjAndAmountMap,
            Map<Object, Map<Object, BigDecimal>> difftypeAmtMap,
            Map<Object, Map<Object, BigDecimal>> difftypeAbsAmtMap,
            Map<Object, BigDecimal> finishco) {
        List<ProductCostObject> productCostObjects = new ArrayList<>(10);

        for (Map.Entry<String, Set<Object>> entry : costProdRef.entrySet()) {
            String productgroup = entry.getKey();
            // The key is built in getCostProdRef as material;bomversion;auxpty. Each of the three
            // parts must parse as a Long, or valueOf throws NumberFormatException.
            String[] productgroups = productgroup.split(";");
            Long productid = Long.valueOf(productgroups[0]);
            Long matversion = Long.valueOf(productgroups[1]);
            Long auxpty = Long.valueOf(productgroups[2]);
            Product product = new Product(productid, matversion, auxpty);

            Set<Object> costobjects = entry.getValue();
            Set<CostObjectForCalc> cocs = new HashSet<>(16);
            // Every lookup below uses the Long id from the cost object query. A cost object
            // missing from a map, for example one with no completion bill in the period, gets null
            // for that field. finishco must be keyed by the same Long values, or totalQty is null.
            for (Object costobjectid : costobjects) {
            	//分摊对象对应的完工数
                BigDecimal totalQty = finishco.get(costobjectid);
                //产品对应的金额
                BigDecimal coadjamout = costObjAndAmountMap.get(costobjectid);
                
                List<SubElementTotalFee> coSubElementTotalFee = coSubElementMap.get(costobjectid);
                List<SubElementFee> coSubMatElementFee = cosubMatElementMap.get(costobjectid);

                Set<CompleteProduct> finishcoll = cofinishedProduct.get(costobjectid);
                Map<Object, BigDecimal> coDifftypeAmt = difftypeAmtMap.get(costobjectid);
                Map<Object, BigDecimal> coDifftypeAbsAmt = difftypeAbsAmtMap.get(costobjectid);

                CostObjectForCalc costObjectForCalc = new CostObjectForCalc();
                // The setters are chained because each returns the same CostObjectForCalc.
                costObjectForCalc.setId(costobjectid).setTotalQty(totalQty).setAmout(coadjamout)
                    .setCompleteProducts(finishcoll).setSubElementTotalFee(coSubElementTotalFee)
                    .setSubMatElementFee(coSubMatElementFee).setDiffTypeAmount(coDifftypeAmt)
                    .setDiffTypeAbsAmount(coDifftypeAbsAmt);
                cocs.add(costObjectForCalc);
            }

            // One ProductCostObject is created per product key. The list order follows HashMap
            // iteration, so callers should not rely on it.
            ProductCostObject mco = new ProductCostObject(product, cocs);
            productCostObjects.add(mco);
        }

        return productCostObjects;
    }

    /**
     * 获取产品成本对象参考列表
     * 
     * @param costObjIdSet
     * @return
     */
    private Map<String, Set<Object>> getCostProdRef(Set<Object> costObjIdSet) {
        Map<String, Set<Object>> mcs = new HashMap<>(16);
        // Reads material, BOM version and auxiliary property for every requested cost object id.
        DataSet costObjectData = QueryServiceHelper.queryDataSet("",
            "cad_costobject", "id,material,bomversion,auxpty",
            new QFilter("id", "in", costObjIdSet).toArray(), null);

        for (Row costObjectDatum : costObjectData) {
            Long id = costObjectDatum.getLong("id");
            Long material = costObjectDatum.getLong("material");
            Long bomversion = costObjectDatum.getLong("bomversion");
            Long auxpty = costObjectDatum.getLong("auxpty");
            // Cost objects sharing all three values collect under one key; for instance, material
            // 100, version 5 and aux property 0 give "100;5;0". A null column becomes the text
            // "null".
            String key = material + ";" + bomversion + ";" + auxpty;

            Set<Object> ids = mcs.computeIfAbsent(key, v -> new HashSet<>());
            ids.add(id);
        }

        return mcs;
    }

    /**
     * 组装转换成分摊对象id->分摊费用列表的数据格式
     * 
     * @param subElementTotalFeeList
     * @return
     */
    private Map<Object, List<SubElementTotalFee>> getCostObjIdAndTotalElementFeeMap(
            List<SubElementTotalFee> subElementTotalFeeList) {
        Map<Object, List<SubElementTotalFee>> costObjAndSubElementMap = new HashMap<>(16);
        for (SubElementTotalFee subElementFee : subElementTotalFeeList) {
            // computeIfAbsent creates the list the first time a cost object id is seen. Within
            // each list, rows keep their input order.
            List<SubElementTotalFee> subElementTotalFees = costObjAndSubElementMap.computeIfAbsent(
                subElementFee.getCostObjectId(),
                v -> new ArrayList<>());

            subElementTotalFees.add(subElementFee);
        }

        return costObjAndSubElementMap;
    }

    /**
     * 组装转换成分摊对象id->分摊费用列表的数据格式
     * 
     * @param subElementFeeList
     * @return
     */
    private Map<Object, List<SubElementFee>> getCostObjIdAndSubMatElementFeeMap(
            List<SubElementFee> subElementFeeList) {
        Map<Object, List<SubElementFee>> costObjAndSubElementMap = new HashMap<>(16);
        for (SubElementFee subElementFee : subElementFeeList) {
            List<SubElementFee> subElementFees = costObjAndSubElementMap.computeIfAbsent(
                    subElementFee.getCostObjectId(),
                v -> new ArrayList<>());

            subElementFees.add(subElementFee);
        }

        return costObjAndSubElementMap;
    }

    /**
     * 组装分摊对象 -> 分摊费用总额的计算
     * 
     * @param subElementFeeList
     * @return
     */
    private Map<Object, BigDecimal> getCostObjIdAndAmountMap(List<SubElementFee> subElementFeeList) {
        Map<Object, BigDecimal> costObjAndAmountMap = new HashMap<>(16);
        for (SubElementFee subElementFee : subElementFeeList) {
            long costObjectId = subElementFee.getCostObjectId();
            BigDecimal eleAmount = subElementFee.getAmount();
            // A null amount counts as zero. For example, rows of 5, null and 3 for the same cost
            // object sum to 8.
            eleAmount = eleAmount == null ? BigDecimal.ZERO : eleAmount;
            // All difference types, elements and sub-elements of a cost object are added into this
            // one total.
            BigDecimal addRes = costObjAndAmountMap.computeIfAbsent(costObjectId, v -> BigDecimal.ZERO)
                .add(eleAmount);
            costObjAndAmountMap.put(costObjectId, addRes);
        }

        return costObjAndAmountMap;
    }

    /**
     * 获取料工费、人费
     * 
     * @param dataSet
     * @return
     */
    private List<SubElementFee> getSubElementFee(Iterable<Row> dataSet) {
        List<SubElementFee> subElementFeeList = new ArrayList<>(10);
        if (dataSet != null) {
            // These rows must carry the sub-material, version, aux property and property-name
            // columns; getSubElementTotalFee below does not read them.
            for (Row row : dataSet) {
                SubElementFee subElementFee = new SubElementFee();
                subElementFee.setOrg(row.getLong("org"));
                subElementFee.setCostCenterId(row.getLong("costcenter"));
                subElementFee.setCostAccountId(row.getLong("costaccount"));
                subElementFee.setCostObjectId(row.getLong("costobject"));
                subElementFee.setSubElementId(row.getLong("subelement"));
                subElementFee.setElementProp(row.getString("elementprop"));
                subElementFee.setSubElementProp(row.getString("subelementprop"));
                subElementFee.setElementId(row.getLong("element"));
                subElementFee.setMaterialId(row.getLong("submaterial"));
                subElementFee.setMatversion(row.getLong("submatversion"));
                subElementFee.setMatauxpty(row.getLong("submatauxpty"));
                subElementFee.setDifftype(row.get("newdifftype"));
                subElementFee.setAmount(row.getBigDecimal("amount"));
                subElementFeeList.add(subElementFee);
            }
        }
        return subElementFeeList;
    }

    /**
     * 获取分摊对象完工数
     * 
     * @param orgId
     * @param costObjIdSet
     * @return
     */
    private Map<Object, Set<CompleteProduct>> getFinishedProductQuantitys(Object orgId,
            Set<Object> costObjIdSet) {
        DataSet dataSet = getFinishedProductCostObjInfo(orgId, costObjIdSet);
        Map<Object, Set<CompleteProduct>> coCompleteProductMap = new HashMap<>(16);

        // Each completion bill entry row becomes one CompleteProduct, filed under its cost object.
        for (Row row : dataSet) {
            Long costObjId = row.getLong("costobject");
            Long id = row.getLong("id");

            CompleteProduct completeProduct = new CompleteProduct();
            completeProduct.setCompleteBillId(id);
            completeProduct.setSourceBillEntryId(row.getLong("sourcebillentry"));
            completeProduct.setSourceBillId(row.getLong("sourcebill"));
            completeProduct.setCostObjectId(costObjId);
            completeProduct.setQty(row.getBigDecimal("qty"));

            // Creates the set on the first row for a cost object and then adds to the same set.
            // Duplicates are dropped according to CompleteProduct's equals.
            Set<CompleteProduct> set = coCompleteProductMap.get(costObjId);
            if (set == null) {
                set = new HashSet<>(16);
                set.add(completeProduct);

                coCompleteProductMap.put(costObjId, set);
            } else {
                set.add(completeProduct);
            }
        }

        return coCompleteProductMap;
    }

    /**
     * 获取完工产品的分摊对象信息
     * 
     * @param orgId
     * @param costObjIdSet
     * @return
     */
    private DataSet getFinishedProductCostObjInfo(Object orgId, Set<Object> costObjIdSet) {
        String algoKey =
            "kd.macc.sca.algox.calc.function.FinishCalcFunction.getFinishedProductCostObjInfo";
        QFilter orgIdFilter = new QFilter("org", "=", orgId);
        QFilter costObjIdFilter = new QFilter("entryentity.costobject", "in", costObjIdSet);
        // Only bills whose billstatus equals "C" are counted.
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        // The start and end bounds are both inclusive, so bills booked on either boundary date are
        // included.
        QFilter beginDateFilter = new QFilter("bookdate", ">=", args.getStartDate());
        QFilter endDateFilter = new QFilter("bookdate", "<=", args.getEndDate());

        // The case expression returns the absolute quantity: an entry of -5 reads as 5, and 5
        // stays 5.
        String selectFields =
            "id,org, costcenter,sourcebillentry,sourcebill,entryentity.costobject costobject, "
                + "case when entryentity.qty < 0 then 0-entryentity.qty else entryentity.qty end qty";
        QFilter[] filters =
            new QFilter[] {orgIdFilter, beginDateFilter, endDateFilter, costObjIdFilter, statusFilter};
        // The cost object filter is applied at entry level, so a bill with several matching
        // entries returns one row per entry, all sharing the bill id.
        DataSet resultDs = QueryServiceHelper.queryDataSet(algoKey,
            "cad_factnedoutputbill", selectFields, filters, null);
        return resultDs;
    }

    /**
     * 获取分摊费用合计后的费用数据列表
     * 
     * @param elmentMatCostData
     * @return
     */
    private List<SubElementTotalFee> getSubElementTotalFee(Iterable<Row> elmentMatCostData) {
        List<SubElementTotalFee> subElementFeeList = new ArrayList<>(10);
        if (elmentMatCostData != null) {
            // This reads the same fee columns as getSubElementFee, minus the property names and
            // the sub-material fields.
            for (Row row : elmentMatCostData) {
                SubElementTotalFee subElementFee = new SubElementTotalFee();
                subElementFee.setOrg(row.getLong("org"));
                subElementFee.setCostCenterId(row.getLong("costcenter"));
                subElementFee.setCostAccountId(row.getLong("costaccount"));
                subElementFee.setCostObjectId(row.getLong("costobject"));
                subElementFee.setSubElementId(row.getLong("subelement"));
                subElementFee.setElementId(row.getLong("element"));
                subElementFee.setDifftype(row.get("newdifftype"));
                subElementFee.setAmount(row.getBigDecimal("amount"));
                subElementFeeList.add(subElementFee);
            }
        }

        return subElementFeeList;
    }
}
