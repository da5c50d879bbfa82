/*
 * Builds, per cost-info id, unit quantity and unit cost for each cost detail of the given material
 * consumption allocation bills. Bills whose entry source is calrec read actual unit costs from
 * cost records, grouped by cost account. Every other bill reads standard cost result rows. Both
 * paths write the same eight-part "@"-joined key through putCost, so callers can split any key the
 * same way.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.alloc.MatAllocDataHelper;
import kd.macc.sca.algox.constants.EntityConstants;

/**
 * 材料耗用分配单的材料成本明细
 */
public class MatCostHelper {

    /**
     * 取材料耗用分配单的单位成本明细。标准成本单据（calcres）取物料成本计算结果的子件/费用分录（数据类型为空、2、3），
     * 实际成本单据（calrec）取核算成本记录的子要素单位实际成本。
     *
     * @param matAllocIds 材料耗用分配单id
     * @return {分配单物料成本信息id,{要素@子要素@物料@版本@辅助属性@数据类型@资源@计算基础,[单位用量,单位成本]}}
     */
    public static Map<String, Map<String, List<BigDecimal>>> getMatCostInfo(Set<Long> matAllocIds) {
        Map<String, Map<String, List<BigDecimal>>> matCostInfoMap = new HashMap<>(16);
        DynamicObjectCollection bills = QueryServiceHelper.query(EntityConstants.ENTITY_SCA_MATALLOC,
                "entrysrc,matcostinfo,costaccount", new QFilter("id", QCP.in, matAllocIds).toArray());
        List<Long> stdCostInfoIds = new ArrayList<>(16);
        Map<Long, List<Long>> accountCostRecEntryIds = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            // Only "calrec" goes the actual-cost way; any other or empty source is treated as
            // standard cost.
            if ("calrec".equals(bill.getString("entrysrc"))) {
                // Grouped by cost account because cost records are fetched per account below.
                accountCostRecEntryIds.computeIfAbsent(bill.getLong("costaccount"), k -> new ArrayList<>())
                        .add(bill.getLong("matcostinfo"));
            } else {
                stdCostInfoIds.add(bill.getLong("matcostinfo"));
            }
        }
        // Skips the query entirely when no bill is standard-cost.
        if (!stdCostInfoIds.isEmpty()) {
            DynamicObjectCollection rows = QueryServiceHelper.query("cad_calceffectiveresult",
                    "id,entryentity.element element,entryentity.subelement subelement,entryentity.submaterial submaterial,"
                            + "entryentity.submatvers submatvers,entryentity.subauxproperty subauxproperty,"
                            + "entryentity.datatype datatype,entryentity.resource resource,entryentity.calcbasis calcbasis,"
                            + "entryentity.qty qty,entryentity.stdprice stdprice",
                    new QFilter("id", QCP.in, stdCostInfoIds).toArray());
            for (DynamicObject row : rows) {
                String datatype = row.getString("datatype");
                // Keeps rows whose data type is empty, "2" or "3" and drops every other type.
                if (!CadEmptyUtils.isEmpty(datatype) && !"2".equals(datatype) && !"3".equals(datatype)) {
                    continue;
                }
                // Key order: element, sub-element, material, version, aux property, data type,
                // resource, calc basis. For example, datatype "2" and an empty basis give "…@2@R@
                // ".
                String key = String.join("@", row.getString("element"), row.getString("subelement"),
                        row.getString("submaterial"), row.getString("submatvers"), row.getString("subauxproperty"),
                        datatype, row.getString("resource"), blankToSpace(row.getString("calcbasis")));
                putCost(matCostInfoMap, row.getString("id"), key, row.getBigDecimal("qty"), row.getBigDecimal("stdprice"));
            }
        }
        for (Map.Entry<Long, List<Long>> account : accountCostRecEntryIds.entrySet()) {
            Map<Long, Map<Long, List<DynamicObject>>> costRecords =
                    MatAllocDataHelper.getCalCostRecord(account.getKey(), account.getValue());
            for (Map<Long, List<DynamicObject>> entryRecs : costRecords.values()) {
                for (Map.Entry<Long, List<DynamicObject>> entryRec : entryRecs.entrySet()) {
                    for (DynamicObject rec : entryRec.getValue()) {
                        // Cost records have no data type, resource or basis here, so the key uses
                        // "", "0" and " " in those slots to keep the same eight positions.
                        String key = String.join("@", rec.getString("element"), rec.getString("subelement"),
                                rec.getString("material"), rec.getString("matversion"), rec.getString("auxpty"), "", "0", " ");
                        // The record's key from the inner map is used as the cost-info id.
                        // Quantity is fixed at 1, so the unit cost is the sub-element's actual
                        // cost as is.
                        putCost(matCostInfoMap, String.valueOf(entryRec.getKey()), key, BigDecimal.ONE,
                                rec.getBigDecimal("subunitactualcost"));
                    }
                }
            }
        }
        return matCostInfoMap;
    }

    private static void putCost(Map<String, Map<String, List<BigDecimal>>> matCostInfoMap, String costInfoId, String key,
            BigDecimal unitQty, BigDecimal unitCost) {
        // Null quantities and costs count as zero so that the sums below never meet null.
        BigDecimal qty = unitQty == null ? BigDecimal.ZERO : unitQty;
        BigDecimal cost = unitCost == null ? BigDecimal.ZERO : unitCost;
        // 同一明细出现多次时数量、成本累加
        matCostInfoMap.computeIfAbsent(costInfoId, k -> new HashMap<>(16)).merge(key, Arrays.asList(qty, cost),
                (old, add) -> Arrays.asList(old.get(0).add(add.get(0)), old.get(1).add(add.get(1))));
    }

    private static String blankToSpace(String value) {
        // 计算基础放在key末尾，空值用空格占位，避免split时被丢弃
        return CadEmptyUtils.isEmpty(value) ? " " : value;
    }
}
