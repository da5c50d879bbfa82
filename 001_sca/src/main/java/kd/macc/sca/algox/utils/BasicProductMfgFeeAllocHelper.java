/*
 * Caches, per thread, the data the basic production fee allocation needs for one org and period.
 * One part is the allocation standards keyed by org, cost center and expense item. The other is
 * which cost centers had material-use collection or resource-use records in the period. init fills
 * a fresh instance through the two private loaders and stores it in the ThreadLocal; callers then
 * read it through getThreadLocalForCache and the instance getters.
 */
package kd.macc.sca.algox.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.util.bitset.BitSetFactory;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description:    基本生产费用分配单辅助类
 */
public class BasicProductMfgFeeAllocHelper {

    /**
     * 领料归集
     */
    public static final String MAT_USE_COLLECT = "matUseCollect";

    /**
     * 资源耗用归集
     */
    public static final String RESOURCE_USE_COLLECT = "resourceUseCollect";

    /**
     * Each init replaces the calling thread's value in this static holder, so callers should fetch
     * it after init through getThreadLocalForCache.
     */
    private static ThreadLocal<BasicProductMfgFeeAllocHelper> threadLocalForCache = new ThreadLocal<>();

    public static ThreadLocal<BasicProductMfgFeeAllocHelper> getThreadLocalForCache() {
        return threadLocalForCache;
    }

    /**
     * Key:组织ID@成本中心ID@费用项目ID
     */
    private Map<String, DynamicObject> orgIdCostCenterExpenseItemIdAndMfgStdMap = new HashMap<>(16);

    /**
     * 基本生产费用分配 使用领料归集和资源耗用来判断某个组织某成本中心是否生产了产品
     * Key是matUseCollect或者resourceUseCollect，
     * value是成本中心ID的集合
     */
    private Map<String, LongBitSet> costCenterShutProductInfo = new HashMap<>(16);

    /**
     * Both queries run after remove, so if either throws, the thread is left with no cached
     * instance at all.
     */
    public static void init(Long orgId, DynamicObject periodObj) {
        // With an empty org id nothing is cached and the thread's value from the last init stays
        // unchanged.
        if (CadEmptyUtils.isEmpty(orgId)) {
            return;
        }
        threadLocalForCache.remove();
        BasicProductMfgFeeAllocHelper basicProductMfgFeeAllocHelper = new BasicProductMfgFeeAllocHelper();
        basicProductMfgFeeAllocHelper.orgIdCostCenterExpenseItemIdAndMfgStdMap = getOrgIdCostCenterExpenseItemIdAndStdMap(orgId);
        // 成本中心是否生产了半成品或者产品的信息
        basicProductMfgFeeAllocHelper.costCenterShutProductInfo = getCostCenterShutProductInfo(periodObj, orgId);
        // 缓存相关参数
        threadLocalForCache.set(basicProductMfgFeeAllocHelper);
    }

    /**
     * Builds one bit set of cost center ids per source entity, holding each cost center with a row
     * booked between the period's begin and end dates, both inclusive. A cost center with many
     * rows is set once; the map keys are MAT_USE_COLLECT and RESOURCE_USE_COLLECT.
     */
    private static Map<String, LongBitSet> getCostCenterShutProductInfo(DynamicObject periodObj, Long orgId) {
        Map<String, Date> periodMap = PeriodHelper.getPeriodBeginDateAndEndDate(periodObj);
        Date startTime = periodMap.get("begindate");
        Date endTime = periodMap.get("enddate");
        String matUseCollect = "sca_matusecollect";
        String resourceUse = "sca_resourceuse";
        LongBitSet costCenterIdsWithMatUseCollect = BitSetFactory.createLong();
        LongBitSet costCenterIdsWithResourceUse = BitSetFactory.createLong();
        Map<String, LongBitSet> collectStrAndBigSetMap = new HashMap<>(16);
        QFilter bizDateFilter = new QFilter("bookdate", ">=", startTime).and(new QFilter("bookdate", "<=", endTime));
        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        QFilter[] qFilters = new QFilter[]{bizDateFilter, orgFilter};

        // 查询本期间内有领料归集或资源耗用的成本中心
        DynamicObjectCollection costCentersForMatUse = QueryServiceHelper.query(matUseCollect, "costcenter", qFilters);
        for (DynamicObject costCenterObj : costCentersForMatUse) {
            long costCenterId = costCenterObj.getLong("costcenter");
            costCenterIdsWithMatUseCollect.set(costCenterId);
        }
        DynamicObjectCollection costCentersForResourceUse = QueryServiceHelper.query(resourceUse, "costcenter", qFilters);
        for (DynamicObject costCenterObj : costCentersForResourceUse) {
            long costCenterId = costCenterObj.getLong("costcenter");
            costCenterIdsWithResourceUse.set(costCenterId);
        }
        collectStrAndBigSetMap.put(MAT_USE_COLLECT, costCenterIdsWithMatUseCollect);
        collectStrAndBigSetMap.put(RESOURCE_USE_COLLECT, costCenterIdsWithResourceUse);
        return collectStrAndBigSetMap;
    }

    /**
     * Loads the org's allocation standards whose billstatus is C. Selecting the entry's expense
     * item yields one row per entry, so a standard with three expense items gives three keys. When
     * rows share all three ids, the later row replaces the earlier one.
     */
    private static Map<String, DynamicObject> getOrgIdCostCenterExpenseItemIdAndStdMap(Long orgId) {
        Map<String, DynamicObject> orgIdCostCenterIdAndStdMap = new HashMap<>(16);
        QFilter orgIdFilter = new QFilter("org", "=", orgId);
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        String selectFields = "org,costcenter,noproduction,entryentity.expenseitem expenseitem";
        QFilter[] qFilters = new QFilter[]{orgIdFilter, billStatusFilter};
        DynamicObjectCollection stdList = QueryServiceHelper.query("sca_mfgfeeallocstdnew", selectFields, qFilters);
        // A null query result yields an empty map rather than failing.
        if (stdList == null) {
            return orgIdCostCenterIdAndStdMap;
        }
        for (DynamicObject entity : stdList) {
            Long org = entity.getLong("org");
            long costCenterId = entity.getLong("costcenter");
            long expenseItemId = entity.getLong("expenseitem");
            // For example, org 1, cost center 20 and expense item 300 give the key 1@20@300.
            String key = org + "@" + costCenterId + "@" + expenseItemId;
            orgIdCostCenterIdAndStdMap.put(key, entity);
        }
        return orgIdCostCenterIdAndStdMap;
    }

    /**
     * Returns the instance's own map, so changes made by one caller are seen by every reader of
     * this thread's instance.
     */
    public Map<String, DynamicObject> getOrgIdCostCenterExpenseItemIdAndMfgStdMap() {
        return orgIdCostCenterExpenseItemIdAndMfgStdMap;
    }

    /**
     * Callers test a cost center id in the bit set stored under MAT_USE_COLLECT or
     * RESOURCE_USE_COLLECT.
     */
    public Map<String, LongBitSet> getCostCenterShutProductInfo() {
        return costCenterShutProductInfo;
    }
}
