/*
 * Builds one input of closing-material rows per cost object. Each row carries the eleven KEYS
 * columns and the ten VALUES columns. The rows come from five sources: prior-period results,
 * current material and fee results, the fee rows copied twice under data types 1 and 2, and
 * completed standard cost. wrapDataSetX groups the union by costobject. MatFinalFunction then sums
 * each key within the group. It rebuilds the result entries of both calc types, splits completion
 * differences where the allocation standard asks for it, and saves the result. It emits no output
 * rows.
 */
package kd.macc.sca.algox.wip;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.DiffMatCostHelper;
import kd.macc.sca.algox.utils.MfgUnAbsorbFeeHelper;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.algox.wip.function.AbstractCalcFunction;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.helper.ProAllocStdHelper;

/**
 * 期末（完工）结转：按成本核算对象汇总期初（上期期末）、本期（材料及费用计算）、完工（完工入库数量 * 标准成本），
 * 期末 = 期初 + 本期 - 完工（期末计算再按在产品分配标准拆出完工差异），并累计完工和标准数据，重写计算结果的材料和费用分录
 */
public class MatFinalCalcProcessor extends AbstractCalcProcessor {

    /** 分组维度，其后依次为 期初、本期、完工 的数量金额，上期累计数量金额、上期累计标准数量金额 */
    private static final String KEYS = "costobject,element,subelement,material,matversion,auxpty,resource,calcbasis,costlevel,datatype,difftype";
    /**
     * Read by position in reduce: v[0..1] opening, v[2..3] current, v[4..5] completed, v[6..7]
     * prior totals, v[8..9] prior standard totals. Reordering breaks the v[i] arithmetic.
     */
    private static final String[] VALUES = {"sq", "sa", "cq", "ca", "pq", "pa", "tq", "ta", "stq", "sta"};

    MatFinalCalcProcessor(AbstractCalcFunction calculateFunction, CalcDataArgs args) {
        super(calculateFunction, args);
    }

    @Override
    public void beforCalculate(CalcDataArgs args) {
        logger.info(ResManager.loadKDString("期末材料计算开始", "MatFinalCalcProcessor_0", "macc-sca-algox"));
        // With no cost objects, no input dataset is set and nothing is queried.
        if (CadEmptyUtils.isEmpty(args.getCostObjects())) {
            return;
        }
        // The prefix lists columns in KEYS order and ends with a comma, so each query's value
        // columns can be appended directly.
        String entryKeys = "costobject,entryentity.element element,entryentity.subelement subelement,entryentity.material material,"
                + "entryentity.matversion matversion,entryentity.auxpty auxpty,entryentity.resource resource,"
                + "entryentity.calcbasis calcbasis,entryentity.costlevel costlevel,entryentity.datatype datatype,entryentity.difftype difftype,";
        // 上期期末作为期初，并带出上期累计
        QFilter preFilter = commonFilter(args, PeriodHelper.getPrePeriodId(args.getPeriodId()))
                .and("entryentity.difftype", "in", new String[] {"1", "2", "3"});
        // Only the prior period-end and its totals are real here. The other value columns are zero
        // literals, so every source yields the same ten values.
        DataSet preDs = QueryServiceHelper.queryDataSet("MatFinalCalcProcessor.pre", "sca_calcresult", entryKeys
                + "entryentity.pdendqty sq,entryentity.pdendamount sa,0.0 cq,0.0 ca,0.0 pq,0.0 pa,entryentity.totalqty tq,"
                + "entryentity.totalamount ta,entryentity.stdqty stq,entryentity.stdamount sta", preFilter.toArray(), null);
        // 本期材料、费用计算数据
        QFilter curFilter = commonFilter(args, args.getPeriodId())
                .and("entryentity.caltype", "in", new String[] {args.getMatCalType(), args.getMfgCalType()})
                .and("entryentity.difftype", "in", new String[] {"1", "2"});
        DataSet curDs = QueryServiceHelper.queryDataSet("MatFinalCalcProcessor.cur", "sca_calcresult", entryKeys
                + "0.0 sq,0.0 sa,entryentity.pdcurrqty cq,entryentity.pdcurramount ca,0.0 pq,0.0 pa,0.0 tq,0.0 ta,0.0 stq,0.0 sta",
                curFilter.toArray(), null);
        // 本期费用（数据类型3）同时计入物料（1）和子件（2）行
        String feeFields = KEYS + "," + String.join(",", VALUES);
        // copy() is needed because curDs is also used in the union. The original datatype 3 rows
        // stay in curDs, so each fee amount appears under data types 3, 1 and 2. replace touches
        // only the single datatype name in KEYS.
        DataSet matFeeDs = curDs.copy().filter("datatype = '3'").select(feeFields.replace("datatype", "'1' datatype"));
        DataSet subFeeDs = curDs.copy().filter("datatype = '3'").select(feeFields.replace("datatype", "'2' datatype"));
        // 完工入库按标准成本，按资源、成本层级（无资源的材料为空，标准数据类型2为2，其余为3）、计算依据归行
        DataSet compDs = DiffMatCostHelper.getStdCost(toAllocArgs(args)).select("costobjectid costobject,elementid element,"
                + "subelementid subelement,materialid material,matversionid matversion,auxptyid auxpty,resourceid resource,calcbasis,"
                + "case when difftype = '1' and resourceid = 0 then '' when calcdatatype = '2' then '2' else '3' end costlevel,"
                + "datatype,difftype,0.0 sq,0.0 sa,0.0 cq,0.0 ca,stdqty pq,stdcost pa,0.0 tq,0.0 ta,0.0 stq,0.0 sta");
        // All five sets list the same columns in the same order, which the union relies on.
        setDataSetInput(preDs.union(new DataSet[] {curDs, matFeeDs, subFeeDs, compDs}));
    }

    @Override
    protected DataSetX wrapDataSetX(DataSetX dataSetX) {
        // Grouping by costobject gives each reduce call every row of one cost object.
        return dataSetX.groupBy(new String[] {"costobject"}).reduceGroup(new MatFinalFunction(args));
    }

    private static QFilter commonFilter(CalcDataArgs args, Object periodId) {
        // Restricts rows to the current org, cost account and batch cost objects. Only the period
        // varies between callers.
        return new QFilter("org", "=", args.getOrgId()).and("costaccount", "=", args.getCostAcctId())
                .and("period", "=", periodId).and("costobject", "in", args.getCostObjects());
    }

    private static kd.macc.sca.algox.alloc.input.CalcDataArgs toAllocArgs(CalcDataArgs args) {
        kd.macc.sca.algox.alloc.input.CalcDataArgs allocArgs = new kd.macc.sca.algox.alloc.input.CalcDataArgs();
        // The org id goes through String.valueOf before parsing because getOrgId is read as an
        // Object. Cost center ids are copied into a new list, or stay null.
        allocArgs.setOrgId(Long.valueOf(String.valueOf(args.getOrgId())));
        allocArgs.setCostAcctId(args.getCostAcctId());
        allocArgs.setPeriodId(args.getPeriodId());
        allocArgs.setStartDate(args.getStartDate());
        allocArgs.setEndDate(args.getEndDate());
        allocArgs.setCostObjects(args.getCostObjects());
        allocArgs.setCostCenterIds(args.getCostCenterIds() == null ? null : new ArrayList<>(args.getCostCenterIds()));
        return allocArgs;
    }

    /**
     * 每个成本核算对象：按维度汇总后重写计算结果中本次材料、费用计算类型的分录（更新差异分录保留）
     */
    static class MatFinalFunction extends CostObjectReduceFunction {

        private static final long serialVersionUID = 4113026543717245873L;

        /** 在产品分配标准与金额精度：整次计算共用 */
        private final Map<String, String> stdMap;
        private final int amtPrecision;

        MatFinalFunction(CalcDataArgs args) {
            super(args);
            // Loaded once when the function is built, not per group. Every group reuses the map
            // and the currency precision.
            stdMap = ProAllocStdHelper.getDiffProAllocStdMap(Long.valueOf(String.valueOf(args.getOrgId())),
                    Long.valueOf(String.valueOf(args.getCostAcctId())));
            amtPrecision = BusinessDataServiceHelper.loadSingleFromCache(args.getCurrencyId(), "bd_currency").getInt("amtprecision");
        }

        @Override
        public void reduce(Iterable<RowX> rows, Collector collector) {
            String[] keys = KEYS.split(",");
            Map<List<String>, BigDecimal[]> sums = new LinkedHashMap<>(16);
            Long costObjectId = null;
            for (RowX row : rows) {
                costObjectId = row.getLong(sourceRowMeta.getFieldIndex("costobject"));
                List<String> key = new ArrayList<>(keys.length);
                for (int i = 0; i < keys.length; i++) {
                    String value = row.getString(sourceRowMeta.getFieldIndex(keys[i]));
                    // The first seven keys are ids: null or empty becomes "0", so Long.valueOf can
                    // parse it later. The remaining keys become "". Either way, null and empty
                    // values merge into one group.
                    key.add(value == null || value.isEmpty() ? (i < 7 ? "0" : "") : value);
                }
                // Each row adds all ten positions, so after the first row no element is null. The
                // allMatch check below relies on this.
                BigDecimal[] sum = sums.computeIfAbsent(key, s -> new BigDecimal[VALUES.length]);
                for (int i = 0; i < VALUES.length; i++) {
                    BigDecimal value = row.getBigDecimal(sourceRowMeta.getFieldIndex(VALUES[i]));
                    sum[i] = (sum[i] == null ? BigDecimal.ZERO : sum[i]).add(value == null ? BigDecimal.ZERO : value);
                }
            }
            // Stays null only when the group had no rows.
            if (costObjectId == null) {
                return;
            }
            DynamicObject result = loadResult(costObjectId);
            // With no result yet, a new one is created under the cost object's cost center, or
            // null when the cost object is not found.
            if (result == null) {
                DynamicObject costObject = QueryServiceHelper.queryOne("cad_costobject", "costcenter",
                        new QFilter[] {new QFilter("id", "=", costObjectId)});
                result = MfgUnAbsorbFeeHelper.newCalcResult(args, costObjectId, costObject == null ? null : costObject.get("costcenter"));
            }
            // 期末计算（材料计算类型1）有完工时按在产品分配标准和约当系数拆出完工差异，完工计算全部留在产品
            Long orgId = Long.valueOf(String.valueOf(args.getOrgId()));
            Long costAcctId = Long.valueOf(String.valueOf(args.getCostAcctId()));
            Long costCenterId = result.getLong("costcenter.id");
            // Only material calc type "1" looks up main and joint product quantities. Otherwise an
            // empty map is passed to the quantity helpers.
            Map<Long, CalcResultObjectInfo> infos = "1".equals(args.getMatCalType())
                    ? ScaCalcHelper.getMainJoinSideCalcResultInfo(orgId, costAcctId, Long.valueOf(String.valueOf(args.getPeriodId())),
                            PeriodHelper.getPrePeriodId(args.getPeriodId()), Collections.singleton(costObjectId)).get(costObjectId)
                    : Collections.emptyMap();
            BigDecimal finQty = ScaCalcHelper.getMainAndJoinProFinQty(infos);
            BigDecimal proEndQty = ScaCalcHelper.getMainAndJoinProEndQty(infos);
            boolean split = finQty.signum() != 0;
            // Stays null when not splitting. It is read only for std "2", which needs split to be
            // true.
            Map<String, BigDecimal> equivalentMap = split ? ScaCalcHelper.getEquivalentMap(orgId, costAcctId, args.getManuOrgIds(),
                    Collections.singletonList(costObjectId)) : null;
            DynamicObjectCollection entrys = result.getDynamicObjectCollection("entryentity");
            // Both calc types are cleared before rebuilding, so a rerun replaces rather than
            // duplicates these entries.
            CalcHelper.clearSpecialEntry(entrys, args.getMatCalType(), null);
            CalcHelper.clearSpecialEntry(entrys, args.getMfgCalType(), null);
            for (Map.Entry<List<String>, BigDecimal[]> sum : sums.entrySet()) {
                List<String> key = sum.getKey();
                BigDecimal[] v = sum.getValue();
                // Keys with subelement "0", and keys whose ten sums are all zero, produce no
                // entry.
                if ("0".equals(key.get(2)) || Arrays.stream(v).allMatch(b -> b.signum() == 0)) {
                    continue;
                }
                DynamicObject entry = entrys.addNew();
                for (int i = 1; i < keys.length; i++) {
                    // Index 0 (costobject) is skipped. The id keys are stored as Long and the rest
                    // as strings.
                    entry.set(keys[i], i < 7 ? (Object) Long.valueOf(key.get(i)) : key.get(i));
                }
                // Data type "3" (fees) gets the manufacturing calc type. Everything else gets the
                // material calc type.
                entry.set("caltype", "3".equals(key.get(9)) ? args.getMfgCalType() : args.getMatCalType());
                // Example: opening 40 plus current 90 minus completed 30 gives end 100. Amounts
                // work the same way.
                BigDecimal endQty = v[0].add(v[2]).subtract(v[4]);
                BigDecimal endAmount = v[1].add(v[3]).subtract(v[5]);
                // 标准 0 或期末无在产：全部转为差异；1 按数量、2 按约当产量分摊；其余留在产品
                Long subelement = Long.valueOf(key.get(2));
                // "5" is used when not splitting. It matches neither branch below, so the whole
                // end balance stays.
                String std = split ? ProAllocStdHelper.getProAllocStd(stdMap, costAcctId, costCenterId, subelement) : "5";
                BigDecimal diffQty = BigDecimal.ZERO;
                BigDecimal diffAmount = BigDecimal.ZERO;
                // When splitting, std "0" or no positive in-process quantity moves the entire end
                // balance into the difference.
                if (split && ("0".equals(std) || proEndQty.signum() <= 0)) {
                    diffQty = endQty;
                    diffAmount = endAmount;
                } else if ("1".equals(std) || "2".equals(std)) {
                    BigDecimal equivalent = "2".equals(std) ? ScaCalcHelper.getCostobjectEquivalent(equivalentMap, costCenterId,
                            costObjectId, subelement) : BigDecimal.ONE;
                    // Example for std "1": end 100, finQty 30, proEndQty 70, equivalent 1. The
                    // divider is 100 and diffQty is 30, so the end becomes 70. An end amount of
                    // 1000 gives a difference of 300 at amtPrecision.
                    BigDecimal divider = proEndQty.multiply(equivalent).add(finQty);
                    // Quantity is rounded to 10 decimals, while the amount uses the currency's
                    // precision.
                    diffQty = endQty.multiply(finQty).divide(divider, 10, RoundingMode.HALF_UP);
                    diffAmount = endAmount.multiply(finQty).divide(divider, amtPrecision, RoundingMode.HALF_UP);
                }
                endQty = endQty.subtract(diffQty);
                endAmount = endAmount.subtract(diffAmount);
                entry.set("diffqty", diffQty);
                entry.set("diff", diffAmount);
                entry.set("pdstartqty", v[0]);
                entry.set("pdstartamount", v[1]);
                entry.set("pdcurrqty", v[2]);
                entry.set("pdcurramount", v[3]);
                entry.set("pdcompqty", v[4]);
                entry.set("pdcompanount", v[5]);
                entry.set("pdendqty", endQty);
                entry.set("pdendamount", endAmount);
                // 累计 = 上期累计 + 期初 + 本期 - 期末，标准 = 上期累计标准 + 本期完工
                entry.set("totalqty", v[6].add(v[0]).add(v[2]).subtract(endQty));
                entry.set("totalamount", v[7].add(v[1]).add(v[3]).subtract(endAmount));
                entry.set("stdqty", v[8].add(v[4]));
                entry.set("stdamount", v[9].add(v[5]));
            }
            // Saved once per cost object. No rows go to the collector.
            SaveServiceHelper.save(new DynamicObject[] {result});
        }
    }
}
