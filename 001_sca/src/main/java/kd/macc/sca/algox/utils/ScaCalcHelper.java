/*
 * Holds shared lookups for cost calculation: ids from a dataset, main/joint/by-product groups with
 * their quantities, equivalent-unit coefficients, allocation standards, and group summaries.
 * getMainJoinSideCalcResultInfo resolves each requested object's main product and loads every
 * member of those groups. It fills all members' quantities through three queries and returns, for
 * each requested object, the map of its group. The summary methods read such a group map and leave
 * by-products (type B) out of the main-and-joint figures.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.CalcTaskType;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.helper.ProAllocStdHelper;

/**
 * 成本计算与差异分摊共用：主联副产品信息、约当系数、在产品分配标准。
 * Product type: "C" main product, "A" joint product, "B" by-product.
 */
public class ScaCalcHelper {

    /**
     * Each query appends its own suffix to this prefix to form its algo key.
     */
    private static final String ALGOKEY = "kd.macc.sca.algox.utils.ScaCalcHelper.";
    private static final String SPLIT = "@";

    /** 读取数据集某列的非空 id；isClose 为 false 时读副本，原数据集仍可使用 */
    public static Set<Long> getLongIdSetFromDs(DataSet ds, String field, boolean isClose) {
        Set<Long> ids = new HashSet<>(16);
        // With isClose false, a copy is read and closed, so ds stays usable for the caller. With
        // true, the caller's dataset itself is consumed and closed.
        DataSet read = isClose ? ds : ds.copy();
        for (Row row : read) {
            Long id = row.getLong(field);
            if (!CadEmptyUtils.isEmpty(id)) {
                ids.add(id);
            }
        }
        read.close();
        return ids;
    }

    public static Map<Long, Map<Long, CalcResultObjectInfo>> getMainJoinSideCalcResultInfo(Long orgId, Long costAccountId,
            Long periodId, Long prePeriodId, Set<Long> costObjectIds) {
        Date[] dates = PeriodHelper.getPeriodStartAndEndTime(periodId);
        // The method uses dates[0] as the period start and dates[1] as the period end.
        return getMainJoinSideCalcResultInfo(orgId, costAccountId, periodId, prePeriodId, costObjectIds, dates[0], dates[1]);
    }

    /**
     * 按成本核算对象取其所在主联副产品组：键为传入的成本对象，值为组内各成本对象（含自身）的信息。
     * 期初数量取上期计算结果的期末在产，本期投产/完工取本期已审核的投产单/完工单，累计完工取期初前的完工单。
     */
    public static Map<Long, Map<Long, CalcResultObjectInfo>> getMainJoinSideCalcResultInfo(Long orgId, Long costAccountId,
            Long periodId, Long prePeriodId, Set<Long> costObjectIds, Date startDate, Date endDate) {
        Map<Long, Map<Long, CalcResultObjectInfo>> result = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(costObjectIds)) {
            // An empty request returns an empty map without querying.
            return result;
        }
        String fields = "id,costcenter,material,producttype,bizstatus,weight,mainproobj";
        // 1.找主产品：联副产品挂在主产品下
        Map<Long, Long> mainIdMap = new HashMap<>(16);
        try (DataSet costObjectDs = QueryServiceHelper.queryDataSet(ALGOKEY + "costobject", "cad_costobject", fields,
                new QFilter("id", "in", costObjectIds).toArray(), null)) {
            for (Row row : costObjectDs) {
                mainIdMap.put(row.getLong("id"), getMainId(row));
            }
        }
        // 2.主产品及其下的联副产品
        Set<Long> mainIds = new HashSet<>(mainIdMap.values());
        // One query fetches each main product and every object linked to it. A requested joint
        // product therefore brings in its main product and its siblings.
        QFilter groupFilter = new QFilter("id", "in", mainIds).or(new QFilter("mainproobj", "in", mainIds));
        Map<Long, Map<Long, CalcResultObjectInfo>> groups = new HashMap<>(16);
        Map<Long, CalcResultObjectInfo> infos = new HashMap<>(16);
        try (DataSet groupDs = QueryServiceHelper.queryDataSet(ALGOKEY + "group", "cad_costobject", fields, groupFilter.toArray(), null)) {
            for (Row row : groupDs) {
                // A blank product type is recorded as C. However, getMainId reads the raw type, so
                // such a row that has a mainproobj link still groups under that main product.
                String productType = CadEmptyUtils.isEmpty(row.getString("producttype")) ? "C" : row.getString("producttype");
                CalcResultObjectInfo info = new CalcResultObjectInfo(row.getLong("id"), row.getLong("costcenter"),
                        row.getLong("material"), productType, row.getString("bizstatus"), row.getBigDecimal("weight"));
                infos.put(info.getCostObjectId(), info);
                // Groups and infos hold the same info instances, so fillQtys below updates every
                // group at once.
                groups.computeIfAbsent(getMainId(row), k -> new HashMap<>(4)).put(info.getCostObjectId(), info);
            }
        }
        // Quantities must be filled before the groups are returned, because result values are
        // these same instances.
        fillQtys(orgId, costAccountId, prePeriodId, infos, startDate, endDate);
        for (Map.Entry<Long, Long> entry : mainIdMap.entrySet()) {
            Map<Long, CalcResultObjectInfo> group = groups.get(entry.getValue());
            // Requested objects missing from their group's query get no entry.
            if (group != null && group.containsKey(entry.getKey())) {
                // Members of one group share one map instance. Example: requesting main 1 and its
                // joint 2 gives 1→{1,2} and 2→{1,2}.
                result.put(entry.getKey(), group);
            }
        }
        return result;
    }

    private static Long getMainId(Row row) {
        Long mainId = row.getLong("mainproobj");
        // A main-product type or a missing link makes the object its own main product.
        return "C".equals(row.getString("producttype")) || CadEmptyUtils.isEmpty(mainId) ? row.getLong("id") : mainId;
    }

    private static void fillQtys(Long orgId, Long costAccountId, Long prePeriodId, Map<Long, CalcResultObjectInfo> infos,
            Date startDate, Date endDate) {
        Set<Long> ids = infos.keySet();
        Map<Long, BigDecimal> startQtys = new HashMap<>(16);
        Map<Long, BigDecimal> planQtys = new HashMap<>(16);
        Map<Long, BigDecimal> finishQtys = new HashMap<>(16);
        Map<Long, BigDecimal> totalQtys = new HashMap<>(16);
        // 上期计算结果合计行（计算类型5）的期末在产数量
        QFilter preFilter = new QFilter("org", "=", orgId);
        preFilter.and("costaccount", "=", costAccountId);
        preFilter.and("period", "=", prePeriodId);
        preFilter.and("costobject", "in", ids);
        preFilter.and("entryentity.caltype", "=", "5");
        try (DataSet preDs = QueryServiceHelper.queryDataSet(ALGOKEY + "precalcresult", "sca_calcresult",
                "costobject,entryentity.obj obj,entryentity.pdendqty pdendqty", preFilter.toArray(), null)) {
            for (Row row : preDs) {
                // An empty entry obj falls back to the header cost object. Several rows for one
                // object keep the largest end qty instead of summing; for example, 4 and 6 give 6.
                Long obj = CadEmptyUtils.isEmpty(row.getLong("obj")) ? row.getLong("costobject") : row.getLong("obj");
                BigDecimal qty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("pdendqty"));
                startQtys.merge(obj, qty, BigDecimal::max);
            }
        }
        // 本期投产
        QFilter planFilter = new QFilter("costobject", "in", ids);
        planFilter.and("billstatus", "=", "C");
        planFilter.and("bizdate", ">=", startDate);
        // Both bounds are inclusive, so bills dated on the first or last day of the period count.
        planFilter.and("bizdate", "<=", endDate);
        try (DataSet planDs = QueryServiceHelper.queryDataSet(ALGOKEY + "planned", "cad_plannedoutputbill", "costobject,qty",
                planFilter.toArray(), null)) {
            for (Row row : planDs) {
                planQtys.merge(row.getLong("costobject"), BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("qty")), BigDecimal::add);
            }
        }
        // 本期完工与期初前累计完工
        QFilter finFilter = new QFilter("entryentity.costobject", "in", ids);
        finFilter.and("billstatus", "=", "C");
        // Only an upper bound is set. Every completion up to the period end is read once and split
        // below.
        finFilter.and("bookdate", "<=", endDate);
        try (DataSet finDs = QueryServiceHelper.queryDataSet(ALGOKEY + "factned", "cad_factnedoutputbill",
                "entryentity.costobject costobject,entryentity.qty qty,bookdate", finFilter.toArray(), null)) {
            for (Row row : finDs) {
                // Completions booked before the start date go to the accumulated total, and the
                // rest to this period's finish qty. Example: a bill booked the day before the
                // start counts only in totalQtys.
                Map<Long, BigDecimal> qtys = row.getDate("bookdate").before(startDate) ? totalQtys : finishQtys;
                qtys.merge(row.getLong("costobject"), BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("qty")), BigDecimal::add);
            }
        }
        for (CalcResultObjectInfo info : infos.values()) {
            Long id = info.getCostObjectId();
            // Missing quantities become zero, so every group member gets all four values.
            info.setQtys(startQtys.getOrDefault(id, BigDecimal.ZERO), planQtys.getOrDefault(id, BigDecimal.ZERO),
                    finishQtys.getOrDefault(id, BigDecimal.ZERO), totalQtys.getOrDefault(id, BigDecimal.ZERO));
        }
    }

    public static Map<String, BigDecimal> getEquivalentMap(Long orgId, Long costAccountId, Set<Long> manuOrgIds, List<?> costObjectIds) {
        // Applies the manufacturing-org filter when manuOrgIds is not empty.
        return getEquivalentMap(orgId, costAccountId, manuOrgIds, costObjectIds, false);
    }

    /**
     * 约当产量配置（sca_equivalent）：键为 成本中心@成本对象@子要素，成本对象或子要素为 0 表示整个成本中心/全部子要素。
     * allManuOrg 为 true 时不按生产组织过滤。
     */
    public static Map<String, BigDecimal> getEquivalentMap(Long orgId, Long costAccountId, Set<Long> manuOrgIds,
            List<?> costObjectIds, boolean allManuOrg) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("billstatus", "=", "C");
        Set<Object> objIds = costObjectIds == null ? new HashSet<>(1) : new HashSet<>(costObjectIds);
        // Adding 0 also fetches center-wide rows whose cost object is 0. A null list yields only
        // those rows.
        objIds.add(0L);
        filter.and("entryentity.costobject", "in", objIds);
        if (!allManuOrg && !CadEmptyUtils.isEmpty(manuOrgIds)) {
            Set<Long> manuOrgs = new HashSet<>(manuOrgIds);
            // Rows with a manufacturing org of 0 still match. An empty or null set skips this
            // filter.
            manuOrgs.add(0L);
            filter.and("manuorg", "in", manuOrgs);
        }
        Map<String, BigDecimal> equivalentMap = new HashMap<>(16);
        try (DataSet equivalentDs = QueryServiceHelper.queryDataSet(ALGOKEY + "equivalent", "sca_equivalent",
                "entryentity.costcenter costcenter,entryentity.costobject costobject,entryentity.subelement subelement,entryentity.equivalent equivalent",
                filter.toArray(), null)) {
            for (Row row : equivalentDs) {
                // Example key: 10@0@0 means center 10, all objects, all subelements. For duplicate
                // keys, the row read later overwrites the earlier one.
                equivalentMap.put(row.getLong("costcenter") + SPLIT + row.getLong("costobject") + SPLIT + row.getLong("subelement"),
                        row.getBigDecimal("equivalent"));
            }
        }
        return equivalentMap;
    }

    /** 按 成本对象+子要素、成本对象、成本中心+子要素、成本中心 的顺序取约当系数，未设置返回 null */
    public static BigDecimal getCostobjectEquivalent(Map<String, BigDecimal> equivalentMap, Long costCenterId, Long costObjectId,
            Long subelementId) {
        // The always-true predicate puts no condition on the coefficient found.
        return ProAllocStdHelper.getByFallback(equivalentMap, costCenterId, costObjectId, subelementId, equivalent -> true);
    }

    /** 完工类计算一律按"5"计价（调用方已处理），不需查询分配标准 */
    public static Map<String, String> getProAllocStd(Object orgId, Object costAccountId, CalcTaskType taskType) {
        if (taskType == CalcTaskType.FinishCalc || taskType == CalcTaskType.RealtimeFinishCalc) {
            // Returns an empty mutable map.
            return new HashMap<>(1);
        }
        // Both ids are parsed from toString, so a non-numeric value throws NumberFormatException.
        return ProAllocStdHelper.getDiffProAllocStdMap(Long.valueOf(orgId.toString()), Long.valueOf(costAccountId.toString()));
    }

    /** 主联产品（不含副产品）完工数量合计 */
    public static BigDecimal getMainAndJoinProFinQty(Map<Long, CalcResultObjectInfo> infoMap) {
        BigDecimal qty = BigDecimal.ZERO;
        for (CalcResultObjectInfo info : infoMap.values()) {
            // Example: main 10, joint 5 and by-product 3 finished give 15.
            qty = "B".equals(info.getProductType()) ? qty : qty.add(info.getFinishQty());
        }
        return qty;
    }

    /** 主联产品（不含副产品）期末在产数量合计 */
    public static BigDecimal getMainAndJoinProEndQty(Map<Long, CalcResultObjectInfo> infoMap) {
        BigDecimal qty = BigDecimal.ZERO;
        for (CalcResultObjectInfo info : infoMap.values()) {
            qty = "B".equals(info.getProductType()) ? qty : qty.add(info.getEndQty());
        }
        return qty;
    }

    public static boolean isContainsJoinProduct(Map<Long, CalcResultObjectInfo> infoMap) {
        // True if any group member is a joint product (type A).
        return infoMap.values().stream().anyMatch(info -> "A".equals(info.getProductType()));
    }

    /** 组内是否有指定产品类型的成本对象本期有完工 */
    public static boolean isContainsProductFacted(Map<Long, CalcResultObjectInfo> infoMap, String productType) {
        return infoMap.values().stream()
                .anyMatch(info -> productType.equals(info.getProductType()) && info.getFinishQty().signum() != 0);
    }

    /** 主联产品是否有本期完工 */
    public static boolean isHasMainJoinFacted(Map<Long, CalcResultObjectInfo> infoMap) {
        return infoMap.values().stream()
                .anyMatch(info -> !"B".equals(info.getProductType()) && info.getFinishQty().signum() != 0);
    }

    /** 主联产品是否都已全部完工：都有完工且没有期末在产 */
    public static boolean isMainJoinAllFacted(Map<Long, CalcResultObjectInfo> infoMap) {
        // By-products are removed first. If nothing remains, allMatch on an empty stream returns
        // true. Example: a main with finish 10 and end 0 passes, while a joint with end 2 makes
        // the result false.
        return infoMap.values().stream().filter(info -> !"B".equals(info.getProductType()))
                .allMatch(info -> info.getFinishQty().signum() != 0 && info.getEndQty().signum() <= 0);
    }
}
