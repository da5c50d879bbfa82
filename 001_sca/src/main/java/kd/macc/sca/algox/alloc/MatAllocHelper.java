/*
 * Allocates material consumption bills over the cost objects of their cost center by each bill's
 * cost driver. doAlloc reads the bills and groups them by org, book and period. When there is more
 * than one group, it calls itself once per group. For a single group, it builds a driver scope per
 * bill and a driver-value map per cost center and driver, then passes both to MatAllocProcessor.
 * Driver values come from audited output bills, from per-material quotas times planned output, or
 * from a formula run over the values of its component drivers, which can lead back into
 * getCostObjectDriverValues.
 */
package kd.macc.sca.algox.alloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.alloc.function.CostObjectCalculateFunction;
import kd.macc.sca.algox.alloc.input.AllocDataParameter;
import kd.macc.sca.algox.constants.EntityConstants;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.FormulaUtil;

/**
 * 材料耗用分配：按分配单上的成本动因，把领用数量分到成本中心的成本对象上
 */
public class MatAllocHelper {

    private static final Log logger = LogFactory.getLog(MatAllocHelper.class);

    /** 实际完工产量 */
    private static final String DRIVER_FACTNED_QTY = "CD_SCA000001_sys";
    /** 计划产量 */
    private static final String DRIVER_PLANNED_QTY = "CD_SCA000002_sys";
    /** 在产数量 */
    private static final String DRIVER_WIP_QTY = "CD_SCA000003_sys";

    /**
     * 对材料耗用分配单执行分配
     *
     * @param matAllocIds 材料耗用分配单id
     * @param allocStatus 分配后的分配状态（1 保存，2 提交）
     */
    public static void doAlloc(Set<Long> matAllocIds, String allocStatus) {
        // Only these six columns are read. An id with no matching bill simply drops out of every
        // map built below.
        DynamicObjectCollection bills = QueryServiceHelper.query(EntityConstants.ENTITY_SCA_MATALLOC,
                "id,org,costcenter,costdriver,period,costaccount", new QFilter("id", QCP.in, matAllocIds).toArray());
        // 动因值按成本中心@成本动因取用，只对一个核算组织、账簿和期间有效：跨组织、账簿或期间的单据分批分配
        Map<String, Set<Long>> batches = new HashMap<>(4);
        // Example: bills with org 1, book 2, period 3 and org 1, book 2, period 4 produce the keys
        // 1@2@3 and 1@2@4, so they form two batches.
        bills.forEach(bill -> batches.computeIfAbsent(bill.getLong("org") + "@" + bill.getLong("costaccount") + "@"
                + bill.getLong("period"), k -> new HashSet<>()).add(bill.getLong("id")));
        // Each recursive call receives the ids of one batch, so it takes the allocation path below
        // and the recursion stops after one level. An empty query result also falls through, and
        // empty maps reach the processor.
        if (batches.size() > 1) {
            batches.values().forEach(ids -> doAlloc(ids, allocStatus));
            return;
        }
        // <分配单id,<成本动因,物料范围(空为不限)>>
        Map<Long, Map<Long, Set<String>>> collDataMap = new HashMap<>(16);
        // <成本中心@成本动因,<核算组织@成本中心@成本对象@产品物料,动因值>>
        Map<String, Map<String, BigDecimal>> allocStdValueColls = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            long costDriverId = bill.getLong("costdriver");
            // 没有成本动因的单据无法分配，保持未分配
            if (costDriverId == 0L) {
                logger.info("材料耗用分配-没有成本动因：{}", bill.getLong("id"));
                continue;
            }
            Map<Long, Set<String>> scope = new HashMap<>(1);
            // The empty material set puts no material restriction on this bill's driver.
            scope.put(costDriverId, new HashSet<>());
            collDataMap.put(bill.getLong("id"), scope);
            // Values are fetched once per cost center and driver and shared by every bill with
            // that pair. This holds within one batch because org, book and period are the same for
            // all of its bills.
            String stdKey = bill.getLong("costcenter") + "@" + costDriverId;
            if (!allocStdValueColls.containsKey(stdKey)) {
                allocStdValueColls.put(stdKey, getCostObjectDriverValues(bill.getLong("org"), bill.getLong("costcenter"),
                        costDriverId, bill.getLong("period"), bill.getLong("costaccount")));
            }
        }
        AllocDataParameter param = new AllocDataParameter();
        param.setAllocStatus(allocStatus);
        param.setCollDataMap(collDataMap);
        param.setAllocStdValueColls(allocStdValueColls);
        param.setProcessingAllocEntity(EntityConstants.ENTITY_SCA_MATALLOC);
        // The allocator recorded on the result is the user of the current request.
        param.setAllocor(Long.valueOf(RequestContext.get().getUserId()));
        new MatAllocProcessor().allocate(param);
    }

    /**
     * 成本动因在成本中心各成本对象上的动因值：实际完工产量、计划产量、在产数量取期间内已审核的产量单据；
     * 复杂（公式）动因按公式在各成本对象上计算；
     * 其他动因取产品物料的动因定额（自定义成本动因）乘计划产量，没有定额的产品不参与分配
     *
     * @return key 核算组织@成本中心@成本对象@产品物料，value 动因值
     */
    private static Map<String, BigDecimal> getCostObjectDriverValues(Long orgId, Long costCenterId, Long costDriverId,
            Long periodId, Long costAccountId) {
        Map<String, BigDecimal> values = new HashMap<>(16);
        DynamicObject costDriver = QueryServiceHelper.queryOne("cad_costdriver", "number,name,iscomplexcd,formula",
                new QFilter("id", QCP.equals, costDriverId).toArray());
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
                new QFilter("id", QCP.equals, periodId).toArray());
        // A missing driver or period yields an empty value map for this center and driver.
        if (costDriver == null || period == null) {
            return values;
        }
        if (costDriver.getBoolean("iscomplexcd")) {
            // Formula drivers skip the output-bill queries entirely.
            return getFormulaDriverValues(orgId, costCenterId, costDriverId, periodId, costAccountId, costDriver);
        }
        String number = costDriver.getString("number");
        QFilter filter = new QFilter("costcenter", QCP.equals, costCenterId);
        filter.and("billstatus", QCP.equals, "C");
        DynamicObjectCollection rows;
        // The actual-completion driver reads completion-bill entries by book date under org. Every
        // other driver reads planned output bills by business date under accountorg, taking wipqty
        // for the WIP driver and qty otherwise.
        if (DRIVER_FACTNED_QTY.equals(number)) {
            filter.and("org", QCP.equals, orgId);
            filter.and("bookdate", ">=", period.getDate("begindate"));
            filter.and("bookdate", "<=", period.getDate("enddate"));
            rows = QueryServiceHelper.query("cad_factnedoutputbill",
                    "entryentity.costobject costobject,entryentity.costobject.material material,entryentity.qty value",
                    filter.toArray());
        } else {
            filter.and("accountorg", QCP.equals, orgId);
            filter.and("bizdate", ">=", period.getDate("begindate"));
            filter.and("bizdate", "<=", period.getDate("enddate"));
            rows = QueryServiceHelper.query("cad_plannedoutputbill", "costobject,costobject.material material,"
                    + (DRIVER_WIP_QTY.equals(number) ? "wipqty" : "qty") + " value", filter.toArray());
        }
        // Any driver number other than the three output drivers counts as a quota driver, and its
        // base quantity is the planned qty chosen above.
        boolean byQuota = !DRIVER_FACTNED_QTY.equals(number) && !DRIVER_PLANNED_QTY.equals(number)
                && !DRIVER_WIP_QTY.equals(number);
        Map<Long, BigDecimal> quotas = byQuota ? getMaterialQuotas(orgId, costDriverId, periodId) : null;
        for (DynamicObject row : rows) {
            BigDecimal value = row.getBigDecimal("value");
            if (quotas != null) {
                BigDecimal quota = quotas.get(row.getLong("material"));
                if (quota == null) {
                    // A product with no quota is left out of the map, not counted as zero.
                    continue;
                }
                // Example: a planned qty of 100 with a quota of 2 gives 200. A second row for the
                // same object and material adds to it through merge.
                value = value.multiply(quota);
            }
            // The getFormulaDriverValues method relies on this key shape: after splitting on @,
            // index 2 is the cost object and index 3 the material.
            String key = orgId + "@" + costCenterId + "@" + row.getLong("costobject") + "@" + row.getLong("material");
            values.merge(key, value, BigDecimal::add);
        }
        return values;
    }

    /**
     * 公式动因：展开公式转为后缀表达式，按成本对象计算；成本中心类动因取受益成本中心为本成本中心的动因数据，
     * 物料类动因由计算函数取定额，其他动因取成本对象动因值
     */
    private static Map<String, BigDecimal> getFormulaDriverValues(Long orgId, Long costCenterId, Long costDriverId,
            Long periodId, Long costAccountId, DynamicObject costDriver) {
        // The formula is expanded and turned into a token list. Tokens that are integers are taken
        // as the ids of the component drivers.
        List<String> exp = FormulaUtil.analyticFormula(FormulaUtil.getCompleteFormula(costDriver.getString("formula"),
                costDriver.getString("number"), costDriver.getString("name"), costDriverId));
        Set<Long> driverIds = new HashSet<>(16);
        for (String token : exp) {
            if (CostObjectCalculateFunction.isInteger(token)) {
                driverIds.add(Long.valueOf(token));
            }
        }
        List<String> materials = new ArrayList<>(16);
        List<Object[]> rows = new ArrayList<>(16);
        // Each component driver contributes in one of three ways, chosen by allocclass: its id in
        // a material list, cost-center rows, or per-object values.
        for (DynamicObject driver : QueryServiceHelper.query("cad_costdriver", "id,allocclass",
                new QFilter("id", QCP.in, driverIds).toArray())) {
            Long id = driver.getLong("id");
            if ("MATERIAL".equals(driver.getString("allocclass"))) {
                materials.add(id.toString());
            } else if ("COSTCENTER".equals(driver.getString("allocclass"))) {
                for (Row row : FormulaUtil.getDiyDsOnCostCenter(id, orgId, costAccountId, periodId, "sca")
                        .filter("benefcostcenter = " + costCenterId)) {
                    // Cost-center driver rows keep the source center in costcenter, set this
                    // center as benefcostcenter, and use 0 for cost object and material.
                    rows.add(new Object[] { id, orgId, row.getLong("costcenter"), costCenterId, 0L, 0L,
                            row.getBigDecimal("value") });
                }
            } else {
                // Other drivers are resolved per cost object through getCostObjectDriverValues. A
                // nested formula driver recurses back into this method there.
                for (Map.Entry<String, BigDecimal> value : getCostObjectDriverValues(orgId, costCenterId, id, periodId,
                        costAccountId).entrySet()) {
                    String[] key = value.getKey().split("@");
                    rows.add(new Object[] { id, orgId, costCenterId, costCenterId, Long.valueOf(key[2]), Long.valueOf(key[3]),
                            value.getValue() });
                }
            }
        }
        // The field order must match the Object[] rows built above: driver, org, center,
        // beneficiary center, object, material, value.
        RowMeta rowMeta = new RowMeta(new Field[] { new Field("costdriver", DataType.LongType),
                new Field("org", DataType.LongType), new Field("costcenter", DataType.LongType),
                new Field("benefcostcenter", DataType.LongType), new Field("costobject", DataType.LongType),
                new Field("material", DataType.LongType), new Field("value", DataType.BigDecimalType) });
        Map<String, Object> param = new HashMap<>(8);
        param.put("exp", exp);
        // Material-class driver ids go to the calculation function as strings, so it can take
        // their quotas itself.
        param.put("material", materials);
        param.put("orgId", orgId);
        param.put("costAccountId", costAccountId);
        param.put("periodId", periodId);
        param.put("appId", "sca");
        Map<String, BigDecimal> values = new HashMap<>(16);
        for (Row row : FormulaUtil.startCostObjectCalculate(param,
                Algo.create("MatAllocHelper.getFormulaDriverValues").createDataSet(rows.iterator(), rowMeta), false)) {
            // Result rows are summed under the same key shape as the output-bill path, so callers
            // see a single format.
            values.merge(orgId + "@" + costCenterId + "@" + row.getLong("costobject") + "@" + row.getLong("material"),
                    row.getBigDecimal("value"), BigDecimal::add);
        }
        return values;
    }

    /**
     * 自定义成本动因上按产品物料录入的定额（期间有效的记录），物料：定额
     */
    private static Map<Long, BigDecimal> getMaterialQuotas(Long orgId, Long costDriverId, Long periodId) {
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and("costdriver", QCP.equals, costDriverId);
        // Records with an effectperiod of 0 are excluded.
        filter.and("effectperiod", "!=", 0L);
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_diycostdriver",
                "entryentity.matnum material,entryentity.entryqty value",
                new QFilter[] { filter, getEffectDateFilter(periodId) });
        Map<Long, BigDecimal> quotas = new HashMap<>(16);
        for (DynamicObject row : rows) {
            // Rows without a material or value are skipped. Several records for one material add
            // up; for example, 1.5 and 0.5 give 2.
            if (row.getLong("material") != 0L && row.getBigDecimal("value") != null) {
                quotas.merge(row.getLong("material"), row.getBigDecimal("value"), BigDecimal::add);
            }
        }
        return quotas;
    }

    /**
     * 自定义成本动因的生效日期过滤：期间截止日在生效日期（含）与失效日期（不含）之间；期间不存在时按当前日期
     */
    public static QFilter getEffectDateFilter(Long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate",
                new QFilter("id", QCP.equals, periodId).toArray());
        // The current time is used when the period or its end date is missing.
        Date date = period == null || period.getDate("enddate") == null ? new Date() : period.getDate("enddate");
        QFilter filter = new QFilter("effectdate", "<=", date);
        // The upper bound is strict, so a record whose expiry date equals the period end date is
        // excluded.
        filter.and("expdate", ">", date);
        return filter;
    }
}
