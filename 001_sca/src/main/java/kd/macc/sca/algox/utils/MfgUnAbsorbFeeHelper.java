/*
 * Handles manufacturing overhead that was not absorbed in the period. getCostObjectByCalcArgs
 * collects the cost objects that have allocated overhead or a calculation result in the period.
 * unabsorbFeeToCal, skipped for calc version 2, sums this period's unabsorbed difference with the
 * previous period's closing and cumulative amounts per cost object and sub-element. It then
 * rewrites the unabsorbed entries of each object's result, creating the result through
 * newCalcResult when none is loaded, and saves them all at once.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.wip.CalcHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 制造费用未吸收处理：找出本期有制造费用的成本核算对象，并把未吸收差异带入计算结果单的未吸收分录
 */
public class MfgUnAbsorbFeeHelper {

    private static final Log logger = LogFactory.getLog(MfgUnAbsorbFeeHelper.class);

    /**
     * 本期已分配制造费用或已有计算结果的成本核算对象（组织、账簿、期间，限定成本中心和生产组织）
     */
    public static Set<Object> getCostObjectByCalcArgs(CalcDataArgs args) {
        Set<Object> costObjects = new HashSet<>(16);
        // periodFilter builds a new filter on each call, so the allocation and result filters are
        // separate objects. Only allocations with status "2" count.
        QFilter allocFilter = periodFilter(args).and("allocstatus", "=", "2");
        QFilter resultFilter = periodFilter(args);
        if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
            // The same cost-center restriction is applied through the allocation entry's cost
            // object on one side and directly on the result on the other.
            allocFilter.and("entryentity.costobject.costcenter", "in", args.getCostCenterIds());
            resultFilter.and("costcenter", "in", args.getCostCenterIds());
        }
        if (!CadEmptyUtils.isEmpty(args.getManuOrgId())) {
            allocFilter.and("manuorg", "=", args.getManuOrgId());
            resultFilter.and("costobject.manuorg", "=", args.getManuOrgId());
        }
        for (DynamicObject row : QueryServiceHelper.query("cad_mfgfeeallocco", "entryentity.costobject costobject", allocFilter.toArray())) {
            // Allocation rows with an empty cost object are dropped.
            if (row.getLong("costobject") != 0L) {
                costObjects.add(row.getLong("costobject"));
            }
        }
        for (DynamicObject row : QueryServiceHelper.query("sca_calcresult", "costobject", resultFilter.toArray())) {
            costObjects.add(row.getLong("costobject"));
        }
        return costObjects;
    }

    /**
     * 把本期未吸收差异（期初未吸收 + 本期未吸收）作为差异带入成本核算对象的计算结果未吸收分录（mfgtype 1）（旧版期末计算）
     */
    public static void unabsorbFeeToCal(CalcDataArgs args) {
        // 版本2在保存计算结果前调用：未吸收分录已由 MfgUnAbsorbFeeCalcAction 写入本期计算结果（随后一并保存），
        // 本期计算结果此时还不在库中，再写会多出一张只有未吸收分录的计算结果单
        if ("2".equals(args.getCalcVersion())) {
            return;
        }
        // An explicit unabsorbed cost-object set takes priority; without one, all cost objects of
        // the run are used.
        Set<Object> costObjects = CadEmptyUtils.isEmpty(args.getUnAbCostObjects()) ? args.getCostObjects() : args.getUnAbCostObjects();
        if (CadEmptyUtils.isEmpty(costObjects)) {
            return;
        }
        // 本期未吸收、上期期末未吸收及累计差异，按成本核算对象和子要素
        Map<Long, Map<Long, BigDecimal[]>> fees = new HashMap<>(16);
        Map<Long, Long> costCenters = new HashMap<>(16);
        // Only difference type "4" rows of the current period feed index 0.
        QFilter curFilter = periodFilter(args).and("costobject", "in", costObjects).and("difftype", "=", "4");
        for (DynamicObject row : QueryServiceHelper.query("sca_unabsorbdiff",
                "costobject,costcenter,entryentity.subelement subelement,entryentity.amount amount", curFilter.toArray())) {
            costCenters.put(row.getLong("costobject"), row.getLong("costcenter"));
            addFee(fees, row.getLong("costobject"), row.getLong("subelement"), 0, row.getBigDecimal("amount"));
        }
        QFilter preFilter = new QFilter("org", "=", args.getOrgId()).and("costaccount", "=", args.getCostAcctId())
                .and("period", "=", PeriodHelper.getPrePeriodId(args.getPeriodId())).and("costobject", "in", costObjects)
                .and("unabsorbentry.mfgtype", "=", "1");
        // Type-1 unabsorbed entries of the previous period's results give the opening amount (its
        // closing amount) and the cumulative difference carried so far.
        for (DynamicObject row : QueryServiceHelper.query("sca_calcresult", "costobject,costcenter,unabsorbentry.mfgsubelement subelement,"
                + "unabsorbentry.mfgpdendamt endamt,unabsorbentry.mfgtotaldiffamt totaldiffamt", preFilter.toArray())) {
            // A cost center already taken from the current difference is kept over the previous
            // period's.
            costCenters.putIfAbsent(row.getLong("costobject"), row.getLong("costcenter"));
            addFee(fees, row.getLong("costobject"), row.getLong("subelement"), 1, row.getBigDecimal("endamt"));
            addFee(fees, row.getLong("costobject"), row.getLong("subelement"), 2, row.getBigDecimal("totaldiffamt"));
        }
        if (fees.isEmpty()) {
            return;
        }
        Map<Long, Long> elements = getElements(fees);
        Map<Object, DynamicObject> results = CalcHelper.loadCalResultDynamicObject(fees.keySet().toArray(), args);
        List<DynamicObject> saveList = new ArrayList<>(fees.size());
        for (Map.Entry<Long, Map<Long, BigDecimal[]>> costObjectFee : fees.entrySet()) {
            Long costObjectId = costObjectFee.getKey();
            DynamicObject result = results.get(costObjectId);
            if (result == null) {
                result = newCalcResult(args, costObjectId, costCenters.get(costObjectId));
            }
            DynamicObjectCollection mfgEntrys = result.getDynamicObjectCollection("unabsorbentry");
            // Existing unabsorbed entries are cleared, so a rerun replaces them instead of adding
            // duplicates.
            mfgEntrys.clear();
            for (Map.Entry<Long, BigDecimal[]> subFee : costObjectFee.getValue().entrySet()) {
                BigDecimal[] amts = subFee.getValue();
                // For example, opening 100 plus current 30 gives a period difference of 130.
                // Closing is set to 0 because everything is carried in as difference, and a prior
                // cumulative 500 becomes 630.
                BigDecimal diffAmt = amts[1].add(amts[0]);
                DynamicObject entry = mfgEntrys.addNew();
                entry.set("mfgtype", "1");
                entry.set("mfgobj", costObjectId);
                entry.set("mfgprotype", "C");
                // A sub-element missing from cad_elementdetail leaves the element empty.
                entry.set("mfgelement", elements.get(subFee.getKey()));
                entry.set("mfgsubelement", subFee.getKey());
                entry.set("mfgpdstartamt", amts[1]);
                entry.set("mfgpdcurramt", amts[0]);
                entry.set("mfgpddiffamt", diffAmt);
                entry.set("mfgpdendamt", BigDecimal.ZERO);
                entry.set("mfgtotaldiffamt", amts[2].add(diffAmt));
            }
            saveList.add(result);
        }
        // All results, loaded or new, are saved in one call.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        logger.info("未吸收制造费用写入计算结果单：" + saveList.size());
    }

    private static QFilter periodFilter(CalcDataArgs args) {
        return new QFilter("org", "=", args.getOrgId()).and("costaccount", "=", args.getCostAcctId())
                .and("period", "=", args.getPeriodId());
    }

    /** amts: 0 本期未吸收，1 期初（上期期末）未吸收，2 上期累计差异 */
    private static void addFee(Map<Long, Map<Long, BigDecimal[]>> fees, Long costObjectId, Long subElementId, int index, BigDecimal amount) {
        // Rows without a sub-element add nothing and create no bucket.
        if (CadEmptyUtils.isEmpty(subElementId)) {
            return;
        }
        BigDecimal[] amts = fees.computeIfAbsent(costObjectId, s -> new HashMap<>(8))
                .computeIfAbsent(subElementId, s -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
        // A null amount adds zero, so every slot of the array stays non-null.
        amts[index] = amts[index].add(amount == null ? BigDecimal.ZERO : amount);
    }

    private static Map<Long, Long> getElements(Map<Long, Map<Long, BigDecimal[]>> fees) {
        Set<Long> subElementIds = new HashSet<>(16);
        fees.values().forEach(m -> subElementIds.addAll(m.keySet()));
        Map<Long, Long> elements = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_elementdetail", "subelement,element",
                new QFilter[] {new QFilter("subelement", "in", subElementIds)})) {
            elements.put(row.getLong("subelement"), row.getLong("element"));
        }
        return elements;
    }

    /** 没有计算结果的成本核算对象，新建本期计算结果单 */
    public static DynamicObject newCalcResult(CalcDataArgs args, Object costObjectId, Object costCenterId) {
        DynamicObject result = CalcHelper.newCalResultDynamicObject(costObjectId, args);
        result.set("org", args.getOrgId());
        result.set("costaccount", args.getCostAcctId());
        result.set("period", args.getPeriodId());
        result.set("currency", args.getCurrencyId());
        result.set("costobject", costObjectId);
        result.set("costcenter", costCenterId);
        result.set("billno", "NO." + CalcResultHelper.nextBillNo());
        result.set("bizdate", TimeUtils.compareToEndDate(args.getEndDate()));
        result.set("billstatus", "A");
        result.set("bizstatus", "A");
        return result;
    }
}
