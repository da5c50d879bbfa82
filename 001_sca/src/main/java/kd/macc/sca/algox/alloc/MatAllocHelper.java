package kd.macc.sca.algox.alloc;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.alloc.input.AllocDataParameter;
import kd.macc.sca.algox.constants.EntityConstants;
import kd.macc.sca.algox.utils.CadEmptyUtils;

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
        DynamicObjectCollection bills = QueryServiceHelper.query(EntityConstants.ENTITY_SCA_MATALLOC,
                "id,org,costcenter,costdriver,period", new QFilter("id", QCP.in, matAllocIds).toArray());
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
            scope.put(costDriverId, new HashSet<>());
            collDataMap.put(bill.getLong("id"), scope);
            String stdKey = bill.getLong("costcenter") + "@" + costDriverId;
            if (!allocStdValueColls.containsKey(stdKey)) {
                allocStdValueColls.put(stdKey, getCostObjectDriverValues(bill.getLong("org"), bill.getLong("costcenter"),
                        costDriverId, bill.getLong("period")));
            }
        }
        AllocDataParameter param = new AllocDataParameter();
        param.setAllocStatus(allocStatus);
        param.setCollDataMap(collDataMap);
        param.setAllocStdValueColls(allocStdValueColls);
        param.setProcessingAllocEntity(EntityConstants.ENTITY_SCA_MATALLOC);
        param.setAllocor(Long.valueOf(RequestContext.get().getUserId()));
        new MatAllocProcessor().allocate(param);
    }

    /**
     * 成本动因在成本中心各成本对象上的动因值：实际完工产量、计划产量、在产数量取期间内已审核的产量单据；
     * 其他动因取产品物料的动因定额（自定义成本动因）乘计划产量，没有定额的产品不参与分配
     *
     * @return key 核算组织@成本中心@成本对象@产品物料，value 动因值
     */
    private static Map<String, BigDecimal> getCostObjectDriverValues(Long orgId, Long costCenterId, Long costDriverId,
            Long periodId) {
        Map<String, BigDecimal> values = new HashMap<>(16);
        DynamicObject costDriver = QueryServiceHelper.queryOne("cad_costdriver", "number",
                new QFilter("id", QCP.equals, costDriverId).toArray());
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
                new QFilter("id", QCP.equals, periodId).toArray());
        if (costDriver == null || period == null) {
            return values;
        }
        String number = costDriver.getString("number");
        QFilter filter = new QFilter("costcenter", QCP.equals, costCenterId);
        filter.and("billstatus", QCP.equals, "C");
        DynamicObjectCollection rows;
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
        boolean byQuota = !DRIVER_FACTNED_QTY.equals(number) && !DRIVER_PLANNED_QTY.equals(number)
                && !DRIVER_WIP_QTY.equals(number);
        Map<Long, BigDecimal> quotas = byQuota ? getMaterialQuotas(orgId, costDriverId, periodId) : null;
        for (DynamicObject row : rows) {
            BigDecimal value = row.getBigDecimal("value");
            if (quotas != null) {
                BigDecimal quota = quotas.get(row.getLong("material"));
                if (quota == null) {
                    continue;
                }
                value = value.multiply(quota);
            }
            String key = orgId + "@" + costCenterId + "@" + row.getLong("costobject") + "@" + row.getLong("material");
            values.merge(key, value, BigDecimal::add);
        }
        return values;
    }

    /**
     * 自定义成本动因上按产品物料录入的定额（期间有效的记录），物料：定额
     */
    private static Map<Long, BigDecimal> getMaterialQuotas(Long orgId, Long costDriverId, Long periodId) {
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and("costdriver", QCP.equals, costDriverId);
        filter.and("effectperiod", "!=", 0L);
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_diycostdriver",
                "entryentity.matnum material,entryentity.entryqty value",
                new QFilter[] { filter, getEffectDateFilter(periodId) });
        Map<Long, BigDecimal> quotas = new HashMap<>(16);
        for (DynamicObject row : rows) {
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
        Date date = period == null || period.getDate("enddate") == null ? new Date() : period.getDate("enddate");
        QFilter filter = new QFilter("effectdate", "<=", date);
        filter.and("expdate", ">", date);
        return filter;
    }
}
