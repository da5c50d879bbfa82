/*
 * Runs manufacturing overhead allocation for a set of allocation records (sca_mfgfeealloc). It
 * loads those records, the fee bills and audited allocation standards for the same orgs, and the
 * current accounting period window. For each cost driver it then gathers activity quantities per
 * org and benefiting cost center, and hands everything to MfgFeeAllocProcessor. The order is fixed
 * because each step feeds the next: the records supply the org and cost account ids, and the
 * period window bounds every quantity query. Quantities travel as DataSets keyed by driver number,
 * then as maps keyed by driver id and "org@costcenter". Benefiting centers travel as per-record
 * maps from driver id to cost center id strings.
 */
package kd.macc.sca.algox.alloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.sca.algox.alloc.input.AllocDataParameter;
import kd.macc.sca.algox.alloc.input.AllocStdData;
import kd.macc.sca.algox.alloc.output.AllocResult;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * description: 制造费用分摊核心业务类
 *
 */
public class MfgFeeAlloc {
    private static final Long HOUR = 10l;
    private static final Long SECOND = 8l;
    private static final int MAP_INITIAL_CAPACITY = 16;



    /**
     * Entry point, and each call depends on the one before it. The org and cost account ids from
     * the loaded records scope the bill, standard and period queries, and the period window scopes
     * every quantity query. Here costDriverId only decides the allocation status in mfgAlloc.
     */
    public static AllocResult dealAlloc(Set<Long> needAllocIds, Long costDriverId) {

        DynamicObject[] mfgFeeAlloc = getMfgFeeAlloc(needAllocIds);

        Set<Long> orgIds = new HashSet<Long>();
        Set<Long> costAccountIds = new HashSet<Long>();
        // The two sets are filled in place instead of returned; because they are sets, repeated
        // orgs or cost accounts collapse.
        orgAndCostAccount(orgIds, costAccountIds, mfgFeeAlloc);

        DynamicObject[] feeBill = getMfgFeeBill(orgIds, costAccountIds);

        DynamicObject[] feeAllocStd = getFeeAllocStd(orgIds);

        // Can come back empty when no enabled system control row or period row is found; later
        // lookups of begindate and enddate then yield null.
        Map<String, Date> date = getDateByCostAccount(orgIds, costAccountIds);

        Map<String, DataSet> costDriverValue = getAllocStdAndValue(feeAllocStd, feeBill, date);

        AllocResult result = mfgAlloc(mfgFeeAlloc, feeBill, feeAllocStd, costDriverId, costDriverValue, date);

        return result;
    }

    /**
     * 制造费用分摊
     * @param mfgFeeAlloc 制造费用分摊表
     * @param feeBill 制造费用编制表
     * @param feeAllocStd 制造费用分摊标准表
     * @param costDriverId 成本动因
     * @param costDriverValue 成本动因作业量
     * @param date 会计期间开始/结束时间
     * @return 分摊结果
     */
    private static AllocResult mfgAlloc(DynamicObject[] mfgFeeAlloc, DynamicObject[] feeBill, DynamicObject[] feeAllocStd, Long costDriverId, Map<String, DataSet> costDriverValue, Map<String, Date> date) {

        // Maps every cached cost driver id to its number, so the number-keyed quantity DataSets
        // can be re-keyed by driver id.
        Map<Long, String> costDriverInfo = getCostDriver();

        Map<String, Map<String, BigDecimal>> allocstdValueData = getAllocstdValueDataSets(costDriverValue, costDriverInfo);

        // Status is "1" by default and "2" only when the caller passes -100 as the driver id.
        String allocStatus = "1";
        if (costDriverId == -100) {
            allocStatus = "2";
        }

        // One entry per allocation record id, holding a map from driver id to the benefiting cost
        // center ids (as strings) found for that record.
        Map<Long, Map<Long, Set<String>>> collDataMap = getCollSocpeMap(mfgFeeAlloc, feeAllocStd, feeBill, date);

        // Flattens the per-driver sets into one set of benefiting centers per record.
        Map<Long, Set<String>> collSocpeMap = getCollSocpeMap(collDataMap);

        return mfgFeeAlloc(allocStatus, collDataMap, collSocpeMap, allocstdValueData);
    }

    /**
     * 获取制造费用分摊中的核算组织和成本科目
     * @param orgIds 核算组织
     * @param costAccountIds 成本科目
     * @param mfgFeeAlloc 制造费用分摊表
     */
    private static void orgAndCostAccount(Set<Long> orgIds, Set<Long> costAccountIds, DynamicObject[] mfgFeeAlloc) {
        for (DynamicObject feeAlloc : mfgFeeAlloc) {
            orgIds.add(feeAlloc.getLong("org.id"));
            costAccountIds.add(feeAlloc.getLong("costaccount.id"));
        }
    }

    /**
     * 获取制造费用分摊标准表
     * @param orgIds 核算组织
     * @return 制造费用分摊标准表
     */
    private static DynamicObject[] getFeeAllocStd(Set<Long> orgIds){
        // Standards are narrowed by org only, not by cost account, and must have billstatus C.
        QFilter qfOrg = new QFilter("org", "in", orgIds);
        QFilter qfBillStatus = new QFilter("billstatus", "=", "C");

        // Keys are queried first, then the full objects, including their entry and subentry
        // collections, are loaded by key.
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("sca_mfgfeeallocstdnew", new QFilter[]{qfOrg, qfBillStatus}, null, -1);
        return BusinessDataServiceHelper.load(primaryKeys.toArray(), EntityMetadataCache.getDataEntityType("sca_mfgfeeallocstdnew"));
    }

    /**
     * 获取制造费用编制表
     * @param orgIds 核算组织
     * @param costAccountIds 成本科目
     * @return 制造费用编制表
     */
    public static DynamicObject[] getMfgFeeBill(Set<Long> orgIds, Set<Long> costAccountIds) {
        QFilter qfOrg = new QFilter("org", "in", orgIds);
        QFilter qfCostAccount = new QFilter("costaccount", "in", costAccountIds);
        // Bills are narrowed by org and cost account; no bill status filter is applied.
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("sca_mfgfeebill", new QFilter[]{qfOrg, qfCostAccount}, null, -1);
        return BusinessDataServiceHelper.load(primaryKeys.toArray(), EntityMetadataCache.getDataEntityType("sca_mfgfeebill"));
    }

    /**
     * 获取制造费用分摊表
     * @param needAllocIds 将分摊的制造费用分摊表id
     * @return 制造费用分摊表
     */
    public static DynamicObject[] getMfgFeeAlloc(Set<Long> needAllocIds) {
        QFilter qfUseType = new QFilter("usetype", "=", "1");
        QFilter qfId = new QFilter("id", "in", needAllocIds);
        // Records without usetype 1 are dropped, so the returned array can be shorter than
        // needAllocIds; the top count is the number of requested ids.
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("sca_mfgfeealloc", new QFilter[]{qfId, qfUseType}, null, needAllocIds.size());
        return BusinessDataServiceHelper.load(primaryKeys.toArray(),
                EntityMetadataCache.getDataEntityType("sca_mfgfeealloc"));
    }

    /**
     * 获取collDataMap中使用到的成本中心，结构为map，key为制造费用分摊表ID，value为成本中心id集合
     * @param collDataMap 制造费用分摊收集数据
     * @return 集合对应数据
     */
    private static Map<Long, Set<String>> getCollSocpeMap(Map<Long, Map<Long, Set<String>>> collDataMap) {
        // Example: record 7 with driver 1 -> {"10","11"} and driver 2 -> {"11","12"} becomes 7 ->
        // {"10","11","12"}.
        Map<Long, Set<String>> collSocpeMap = new HashMap<>(MAP_INITIAL_CAPACITY);
        // 用集合去重
        for (Map.Entry<Long, Map<Long, Set<String>>> entry : collDataMap.entrySet()) {
            Map<Long, Set<String>> value = entry.getValue();
            Set<String> res = new HashSet<>();
            for (Map.Entry<Long, Set<String>> entrySet : value.entrySet()) {
                Set<String> subValue = entrySet.getValue();
                res.addAll(subValue);
            }
            collSocpeMap.put(entry.getKey(), res);
        }
        return collSocpeMap;
    }

    /**
     *
     * @param mfgFeeAlloc 制造费用分摊表
     * @param feeAllocStd 制造费用分摊标准表
     * @param feeBill 制造费用编制表
     * @param date 会计期间起始日期和截至日期
     * @return collDataMap 分摊收集数据
     */
    private static Map<Long, Map<Long, Set<String>>> getCollSocpeMap(DynamicObject[] mfgFeeAlloc, DynamicObject[] feeAllocStd, DynamicObject[] feeBill, Map<String, Date> date) {
        // The primary key is parsed from its string form, so any numeric key type becomes a Long
        // map key.
        Map<Long, Map<Long, Set<String>>> collDataMap = new HashMap<>(MAP_INITIAL_CAPACITY);
        for (DynamicObject feeAlloc : mfgFeeAlloc) {
            Map<Long, Set<String>> allocStd = getFeeAllocStd(feeAlloc, feeAllocStd, date);
            collDataMap.put(Long.valueOf(feeAlloc.getPkValue().toString()), allocStd);
        }
        return collDataMap;
    }

    /**
     * 获取分摊标准数据
     * @param feeAlloc 制造费用分摊表对象
     * @param feeAllocStd 制造费用分摊标准表对象
     * @param date 会计期间开始、结束时间
     * @return 分摊标准的分录数据
     */
    private static Map<Long, Set<String>> getFeeAllocStd(DynamicObject feeAlloc, DynamicObject[] feeAllocStd, Map<String, Date> date) {

        Long orgId = feeAlloc.getLong("org.id");
        Long costCenterId = feeAlloc.getLong("costcenter.id");
        Long expenseItemId = feeAlloc.getLong("expenseitem.id");
        // Benefiting centers chosen on the record itself come first; multi-select rows whose base
        // data is null are skipped.
        DynamicObjectCollection mulbenefcostcenter = feeAlloc.getDynamicObjectCollection("mulbenefcostcenter");
        Set<String> benefcostcenterIds = new HashSet<>();
        for (DynamicObject mul : mulbenefcostcenter) {
            DynamicObject costCenter = mul.getDynamicObject("fbasedataid");
            if (costCenter == null) {
                continue;
            }
            benefcostcenterIds.add(costCenter.getPkValue().toString());
        }
        // 如果有分摊标准，则去找自定义成本动因的数据
        Map<Long, Set<String>> cusDriverCostCenter = getCusDriverCostCenter(feeAllocStd, orgId, date, costCenterId);
        Map<Long, Set<String>> mapFeeAllocStd = new HashMap<>();
        for (DynamicObject feeStd : feeAllocStd) {
            // A standard applies when its org matches and its cost center either equals the
            // record's or is 0 (org-wide). Both kinds are visited, so a later matching entry for
            // the same driver overwrites an earlier one in mapFeeAllocStd.
            if (orgId.equals((feeStd.getLong("org.id")))
                    && (costCenterId.equals((feeStd.getLong("costcenter.id")))
                        || feeStd.getLong("costcenter.id") == 0) ) {
                DynamicObjectCollection entryentity = feeStd.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    if (expenseItemId.equals(entry.getLong("expenseitem.id"))) {
                        Long costDriverId = entry.getLong("costdriver.id");
                        // 如果制造费用分摊表没有取到受益成本中心，那么就把分摊标准中的受益成本中心给制造费用分摊表
                        if (benefcostcenterIds.size() == 0) {
                            DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
                            subentryentity.forEach(p -> benefcostcenterIds.add(((DynamicObject) p.getDynamicObject(
                                    "benefcostcenter")).getPkValue().toString()));
                        }
                        // 在分摊表和标准表中都没有取到受益成本中心的时候，
                        // 从分摊标准的计算取数公式，得到作业量数据集，把数据集的成本中心作为受益成本中心
                        if (benefcostcenterIds.size() == 0) {
                            Set<String> benefCost = cusDriverCostCenter.get(costDriverId);
                            // Puts an empty set when the custom driver lookup found nothing for this
                            // driver.
                            mapFeeAllocStd.put(costDriverId, benefCost == null ? new HashSet<>() : benefCost);
                            continue;
                        }
                        // The same set instance is stored under every driver that reaches this
                        // line, so those drivers share one benefiting set.
                        mapFeeAllocStd.put(costDriverId, benefcostcenterIds);
                    }
                }
            }
        }
        return mapFeeAllocStd;
    }

    /**
     * 制造费用分摊
     * @param alloStatus 分摊状态
     * @param collDataMap collDataMap 分摊收集数据
     * @param collSocpeMap 收集集合涉及到的范围，结构为map，key是制造费用分摊表id，value为成本中心id集合
     * @param allocstdValueData 分摊标准对应的作业量数据，结构为map，key为成本动因id，value为核算组织@成本中心和对应的作业量数据
     * @return 分摊结果
     */
    private static AllocResult mfgFeeAlloc(String alloStatus, Map<Long, Map<Long, Set<String>>> collDataMap,
            Map<Long, Set<String>> collSocpeMap, Map<String, Map<String, BigDecimal>> allocstdValueData) {
        // Bundles the status, the per-record maps and the quantities for the processor. The entity
        // name tells it which bill type is being allocated.
        AllocDataParameter param = new AllocDataParameter();
        param.setAllocStatus(alloStatus);
        param.setCollDataMap(collDataMap);
        param.setCollSocpeMap(collSocpeMap);
        param.setAllocStdValueColls(allocstdValueData);
        param.setProcessingAllocEntity("sca_mfgfeealloc");
        // The current request user is recorded as the allocator.
        param.setAllocor(Long.valueOf(RequestContext.get().getUserId()));
        MfgFeeAllocProcessor processor = new MfgFeeAllocProcessor();
        return processor.allocate(param);
    }

    /**
     * 取分摊标准的成本动因
     * @param curNeedAlloc 当前制造费用分摊
     * @param mfgFeeAllocStd 制造费用分摊标准
     * @param costDriverId 传入的成本动因id
     * @return 分摊标准的成本动因
     */
    public static Long getMfgFeeAllocStd(DynamicObject curNeedAlloc, DynamicObject[] mfgFeeAllocStd, Long costDriverId) {
        // 传入的成本动因优先
        if (costDriverId > 0) {
            return costDriverId;
        }

        // 获取当前分摊中成本动因id
        Long driverId = curNeedAlloc.getLong("costdriver.id");
        // id大于0，说明有成本动因，返回当前分摊的成本动因
        if (driverId > 0) {
            return driverId;
        }

        // 如果当前分摊没有成本动因值的话，应该去分摊标准里面匹配成本动因
        String key = curNeedAlloc.getString("org.id") + "@" + curNeedAlloc.getString("costcenter.id") + "@" + curNeedAlloc.getString("expenseitem.id");

        // 没取到第一个值就取成本中心为0的分摊标准
        String keyNo =  curNeedAlloc.getString("org.id") + "@" + 0 + "@" + curNeedAlloc.getString("expenseitem.id");

        Map<String, Long> stdDriverInfo = new HashMap<>();

        // The lookup is built from every entry of every standard, regardless of org. When two
        // entries share org, cost center and expense item, the later one wins.
        for (DynamicObject feeAllocStd : mfgFeeAllocStd) {
            DynamicObjectCollection entryentity = feeAllocStd.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                stdDriverInfo.put(feeAllocStd.getLong("org.id") + "@" + feeAllocStd.getLong("costcenter.id") + "@" + entry.getLong("expenseitem.id"), entry.getLong("costdriver.id"));
            }
        }

        // Example: a record with org 100, cost center 200 and item 300 tries "100@200@300", then
        // the org-wide "100@0@300". If neither exists, the result is 0.
        driverId = stdDriverInfo.get(key) == null ? stdDriverInfo.get(keyNo) : stdDriverInfo.get(key);
        driverId = driverId == null ? 0l : driverId;
        return  driverId;
    }

    /**
     * 取分摊标准的受益成本中心
     * @param curNeedAlloc 当前制造费用分摊
     * @param mfgFeeAllocStd 制造费用分摊标准
     * @param costDriverId 成本动因
     * @return 受益成本中心id集合
     */
    public static Set<Long> getMfgAllocStdBenefCenter(DynamicObject curNeedAlloc, DynamicObject[] mfgFeeAllocStd, Long costDriverId) {
        // Unlike getFeeAllocStd, only a standard whose cost center equals the record's is
        // considered, with no org-wide fallback. The first entry matching expense item and driver
        // that has at least one benefiting center decides the result. An empty set means nothing
        // matched.
        Set<Long> benefCostCenterIds = new HashSet<>();
        Long needOrgId = curNeedAlloc.getLong("org.id");
        Long needCostCenter = curNeedAlloc.getLong("costcenter.id");
        Long needExpenseitem = curNeedAlloc.getLong("expenseitem.id");
        for (DynamicObject feeAllocStd : mfgFeeAllocStd) {

            // 制造费用分摊标准的核算组织和成本中心等于分摊的核算组织和成本中心
            if (feeAllocStd.getLong("org.id") == needOrgId &&  feeAllocStd.getLong("costcenter.id") == needCostCenter) {
                DynamicObjectCollection entryentity = feeAllocStd.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    if (needExpenseitem == entry.getLong("expenseitem.id") && costDriverId == entry.getLong("costdriver.id")) {
                        DynamicObjectCollection benefcostcenter = entry.getDynamicObjectCollection("subentryentity");
                        // Matching entries with no benefiting centers are skipped so that a later
                        // entry can still supply them.
                        if (benefcostcenter.size() == 0 ) {
                            continue;
                        }
                        benefcostcenter.forEach(p -> benefCostCenterIds.add(p.getLong("benefcostcenter.id")));
                        return benefCostCenterIds;
                    }
                }
            }

        }
        return benefCostCenterIds;
    }

    /**
     * 获取制造费用分摊会计期间的起始日期和结束日期
     * @param orgIds 核算组织集合
     * @param costAccountIds 成本科目集合
     * @return date
     */
    public static Map<String, Date> getDateByCostAccount(Set<Long > orgIds, Set<Long> costAccountIds) {
        // Reads the period type and current period from the cost accounting system control rows
        // that match the orgs, cost accounts and enabled flag, then reads that period's dates.
        // queryOne yields a single row, so one window serves all the given orgs and cost accounts.
        Map<String, Date> date = new HashMap<>();
        QFilter qfOrg = new QFilter("org", "in", orgIds);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "in", costAccountIds);
        QFilter qfIsEnabled = new QFilter("entry.isenabled", "=", true);

        // 得到期间类型、当前期间
        DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.calpolicy.periodtype.id periodtypeid,entry.currentperiod.id currentperiodid", new QFilter[]{qfOrg, qfCostAccount, qfIsEnabled});

        // A missing row or field returns the empty map instead of throwing.
        if (sysCtrlEntity == null || sysCtrlEntity.get("periodtypeid") == null || sysCtrlEntity.get("currentperiodid") == null) {
            return date;
        }

        QFilter qfId = new QFilter("id", "=", sysCtrlEntity.getLong("currentperiodid"));
        QFilter qfPeriodType = new QFilter("periodtype", "=", sysCtrlEntity.getLong("periodtypeid"));

        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter[]{qfId, qfPeriodType});

        if (period == null || period.get("begindate") == null || period.get("enddate") == null) {
            return date;
        }

        Date beginDate = period.getDate("begindate");
        Date endDate = period.getDate("enddate");

        // The begin date is always the period's begin date; only the end date is adjusted.
        date.put("begindate", beginDate);
        // 当前日期在会计期间起始日和截止日之间，则截止日期取当前日期，否则截止日期取会计期间的截止日
        Date curDate = TimeServiceHelper.today();
        // Example: for a period from day 1 to day 30, if today is day 12 the end becomes day 12;
        // if today falls outside the period, the end stays day 30. Quantities are therefore read
        // only up to today while the period is open.
        if (beginDate.compareTo(curDate) <= 0 && curDate.compareTo(endDate) <= 0 ) {
            date.put("enddate", curDate);
        } else {
            date.put("enddate", endDate);
        }

        return date;
    }

    /**
     * 将成本动因对应的分摊标准的作业量数据转成指定结构的数据
     * @param allocStdAndVal allocStdAndValue 分摊标准的作业量数据，key为成本动因编码，value为动因对应的作业量
     * @param costDriverInfo 成本动因信息
     * @return allocStdValueColls 分摊标准对应的作业量数据，结构为map，key为成本动因id，value为受益成本中心和对应的作业量数据
     */
    public static Map<String, Map<String, BigDecimal>> getAllocstdValueDataSets(Map<String, DataSet> allocStdAndVal, Map<Long, String> costDriverInfo) {
        // 分摊标准对应的作业量数据集合
        Map<String, Map<String, BigDecimal>> allocStdValue = new HashMap<>(MAP_INITIAL_CAPACITY);
        // Inverts id -> number into number -> id; if two drivers share a number, the later id
        // wins.
        Map<String, Long> costDriver = new HashMap<>(MAP_INITIAL_CAPACITY);

        for (Map.Entry<Long, String> entry : costDriverInfo.entrySet()) {
            costDriver.put(entry.getValue(), entry.getKey());
        }

        for (Map.Entry<String, DataSet> entry : allocStdAndVal.entrySet()) {
            Long driverId = costDriver.get(entry.getKey());
            DataSet allocVal = entry.getValue();
            // getAllocStdAndValue stores null for custom drivers that getCusDriver returned
            // nothing for; they are skipped here.
            if (allocVal == null) {
                continue;
            }

            Map<String, BigDecimal> costCenterValues = new HashMap<>(MAP_INITIAL_CAPACITY);

            // Rows arrive already grouped per org and cost center. For example, org 1, cost center
            // 5, value 40 becomes "1@5" -> 40.
            for (Row row : allocVal) {
                String key = row.getString("org") + "@" + row.getString("costcenter");
                BigDecimal value = row.getBigDecimal("value");
                costCenterValues.put(key, value);
            }

            // Drivers with no rows get no key at all in the result.
            if (costCenterValues.size() == 0) {
                continue;
            }
            // The key is the driver id in string form, found through the inverted map.
            allocStdValue.put(driverId.toString(), costCenterValues);
        }

        return allocStdValue;
    }

    /**
     * 获取分摊标准中的受益单位和对应的作业量
     * 注：目前只支持内置成本动因和自定义成本动因
     * @param feeAllocStd 制造费用分摊标准表
     * @param feeBill 制造费用编制表
     * @param date 会计期间的开始日期和结束日期
     * @return 分摊标准中的受益单位和对应的作业量
     */
    public static Map<String, DataSet> getAllocStdAndValue(DynamicObject[] feeAllocStd, DynamicObject[] feeBill, Map<String, Date> date) {

        // Builds one quantity DataSet per driver number used by the standards. First it finds the
        // benefiting centers per driver from bills, standard subentries or custom driver data.
        // Then built-in drivers read output bills, and all other drivers read work quantity
        // collections or custom driver records. Each result has org, costcenter and value columns.
        Map<String, DataSet> costDriver = new HashMap<>(MAP_INITIAL_CAPACITY);

        List<AllocStdData> mfgFeeAlloc = new ArrayList<>(10);

        // With no standards there is nothing to measure, so no query is run.
        if (CadEmptyUtils.isEmpty(feeAllocStd)) {
            return costDriver;
        }

        // The first standard's org is used for the cost center lookup and for every quantity query
        // below.
        Long orgId = feeAllocStd[0].getLong("org.id");

        // 核算组织内所有的成本中心
        Set<Long> costCenterIds = getCostCenterByOrg(orgId);

        // 所有的受益成本中心ids
        Set<Long> allBenefCostCenter = new HashSet<>(MAP_INITIAL_CAPACITY);

        // 先把第一个分摊标准的成本中心放到受益成本中心集合中
        allBenefCostCenter.add(feeAllocStd[0].getLong("costcenter.id"));

        // 制造费用编制表中的成本中心
        for (DynamicObject fee : feeBill) {
            allBenefCostCenter.add(fee.getLong("costcenter.id"));
        }

        // Passing 0 skips the cost center filter, so custom driver centers are gathered org-wide.
        Map<Long, Set<String>> cusDriverCostCenter = getCusDriverCostCenter(feeAllocStd, orgId, date, 0l);

        // 制造费用分摊标准表遍历，获取分摊标准的成本动因和对应的受益单位
        for (DynamicObject allocStd : feeAllocStd) {
            DynamicObjectCollection entryentity = allocStd.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                // Entries without a driver cannot be measured and are skipped.
                if (entry.getLong("costdriver.id") == 0l) {
                    continue;
                }
                Set<Long> benefcostcenterId = new HashSet<>();
                // Starts from the bills' benefiting centers for this org and expense item. When no
                // bill supplies any, mfgAllocBill falls back to every cost center of the org.
                mfgAllocBill(feeBill, allocStd.getLong("org.id"), entry.getLong("expenseitem.id"), benefcostcenterId, costCenterIds);

                DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
                // The standard's own subentry centers are added on top of the bill-derived ones.
                subentryentity.forEach(p -> benefcostcenterId.add(p.getLong("benefcostcenter.id")) );

                // 标准中和费用列表中都找不到受益单位的话，按如下取数
                if (benefcostcenterId.size() == 0) {
                    Set<String> costIds = cusDriverCostCenter.get(entry.getLong("costdriver.id"));
                    if (costIds != null && costIds.size() > 0) {
                        for (String cost : costIds) {
                            benefcostcenterId.add(Long.valueOf(cost));
                        }
                    }
                }
                AllocStdData feeAlloc = new AllocStdData();
                feeAlloc.setOrgId(allocStd.getLong("org.id"));
                feeAlloc.setCostDriverId(entry.getLong("costdriver.id"));
                feeAlloc.setCostDriverNumber((String) entry.getString("costdriver.number"));
                feeAlloc.setBenefcostcenterId(benefcostcenterId);
                mfgFeeAlloc.add(feeAlloc);
            }
        }

        // 不同类型的成本动因分开收集
        Map<String, Set<Long>> benefcostcenter = new HashMap<>(MAP_INITIAL_CAPACITY);
        Set<String> costDriverNumbers = new HashSet<>();
        mfgFeeAlloc.forEach(p -> costDriverNumbers.add(p.getCostDriverNumber()));

        // 按成本动因分别取出对应的受益成本中心
        for (String costDriverNumber : costDriverNumbers ) {
            Set<Long> benefcostcenterIds = new HashSet<>();
            for (AllocStdData feeAlloc : mfgFeeAlloc) {
                if (!costDriverNumber.equals(feeAlloc.getCostDriverNumber())) {
                    continue;
                }
                // Builds the union of centers per driver number and also widens
                // allBenefCostCenter, which filters the custom driver queries.
                for (long benfCost : feeAlloc.getBenefcostcenterId()) {
                    benefcostcenterIds.add(benfCost);
                    allBenefCostCenter.add(benfCost);
                }
            }
            benefcostcenter.put(costDriverNumber, benefcostcenterIds);
        }

        // Custom driver quantities are filtered by the union of all benefiting centers, whereas
        // built-in drivers below use only their own driver's centers.
        Map<String, DataSet> diyCostDriver = getCusDriver(costDriverNumbers, orgId, date, allBenefCostCenter);

        // 对不同动因的作业量数据集分别取值
        for (String costDriverNumber : costDriverNumbers) {
            Set<Long> benefcostcenterIds = benefcostcenter.get(costDriverNumber);
            DataSet data = null;
            // The three built-in numbers read output bills: CD_SCA000001_sys reads actual
            // completed output, and the other two read planned output. Any other number takes its
            // DataSet from diyCostDriver, which may be null.
            switch (costDriverNumber) {
                case "CD_SCA000001_sys":
                    data = getFactnedOutput(orgId, date, benefcostcenterIds);
                    break;
                case "CD_SCA000002_sys":
                case "CD_SCA000003_sys":
                    data = getPlannedOutput(orgId, date, benefcostcenterIds, costDriverNumber);
                    break;
                default:
                    // 自定义成本动因从作业量收集表或自定义成本动因中单独取
                    data = diyCostDriver.get(costDriverNumber);
                    break;
            }
            costDriver.put(costDriverNumber, data);
        }

        return costDriver;
    }

    /**
     * Splits the driver numbers by their isrelatedwork flag. Related drivers read work quantity
     * collections dated inside the window; the others read custom driver records effective at the
     * window end. Both results are summed per number, org and cost center.
     */
    private static Map<String, DataSet> getCusDriver(Set<String> costDriverNumbers, Long orgId, Map<String, Date> date, Set<Long> benefcostcenterIds) {

        String algoKey = "MfgFeeAlloc.getCusDriver";
        Map<String, DataSet> result = new HashMap<>(MAP_INITIAL_CAPACITY);

        Set<String> relateWork = new HashSet<>();
        Set<String> notRelateWork = new HashSet<>();
        QFilter qfNumber = new QFilter("number", "in", costDriverNumbers.toArray());
        DataSet costDriver = QueryServiceHelper.queryDataSet(algoKey + "1", "cad_costdriver", "number,isrelatedwork", new QFilter[] {qfNumber}, null);
        Iterator<Row> it = costDriver.iterator();

        while (it.hasNext()) {
            Row row = it.next();
            if (row.getBoolean("isrelatedwork")) {
                relateWork.add(row.getString("number"));
            } else {
                notRelateWork.add(row.getString("number"));
            }
        }

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        if (benefcostcenterIds != null && benefcostcenterIds.size() > 0) {
            filters.add(new QFilter("costcenter", "in", benefcostcenterIds));
        }
        filters.add(new QFilter("bizdate", ">=", date.get("begindate")));
        filters.add(new QFilter("bizdate", "<=", date.get("enddate")));
        filters.add(new QFilter("costdriver.number", "in", relateWork));
        String fields = "costdriver.number number,org,entryentity.benefcostcenter costcenter,entryentity.entryqty value";
        DataSet workQtyCol = QueryServiceHelper.queryDataSet(algoKey + "2", "sca_workqtycollec", fields, filters.toArray(new QFilter[0]), null);

        // After grouping there is one row per number, org and cost center, with the summed
        // quantity in value; these columns match what getAllocstdValueDataSets reads.
        workQtyCol = workQtyCol.executeSql("select number,org,costcenter,sum(value) value group by number,org,costcenter");
        for (String driverNumber : relateWork) {
            // A copy is taken for each driver so the single grouped result can be filtered once
            // per driver number.
            DataSet data = workQtyCol.copy();
            result.put(driverNumber, data.filter("number = '" + driverNumber + "'"));
        }


        filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        if (benefcostcenterIds != null && benefcostcenterIds.size() > 0) {
            filters.add(new QFilter("costcenter", "in", benefcostcenterIds));
        }
        filters.add(new QFilter("costdriver.number", "in", notRelateWork));
        // Falls back to the current time when the period window is missing.
        Date dateParam = date.get("enddate") == null ? new Date() : date.get("enddate");
        // A record counts only if effectperiod is non-zero and effectdate <= d < expdate. For
        // example, with effect day 1 and expiry day 31, d = day 15 is included but d = day 31 is
        // not.
        filters.add(new QFilter("effectperiod", "!=", 0L));
        QFilter dateFilter = new QFilter("effectdate", "<=", dateParam);
        dateFilter.and("expdate", ">", dateParam);
        filters.add(dateFilter);
        fields = "costdriver.number number,org,entryentity.benefcostcenter costcenter,entryentity.entryqty value";
        DataSet diyCostDriver = QueryServiceHelper.queryDataSet(algoKey + "3", "sca_diycostdriver", fields, filters.toArray(new QFilter[0]), null);

        diyCostDriver = diyCostDriver.executeSql("select number,org,costcenter,sum(value) value group by number,org,costcenter");
        for (String driverNumber : notRelateWork) {
            DataSet data = diyCostDriver.copy();
            result.put(driverNumber, data.filter("number = '" + driverNumber + "'"));
        }


        return result;
    }

    /**
     * Adds to the caller's set the benefiting centers listed on bill entries for the given org and
     * expense item. The caller passes a fresh empty set, so the fallback below runs exactly when
     * no bill entry supplied a center.
     */
    private static void mfgAllocBill(DynamicObject[] feeBill, Long orgId, Long expenseItemId, Set<Long> benefcostcenterId, Set<Long> costCenterIds) {

        for (DynamicObject bill : feeBill) {
            if (orgId.equals(bill.getLong("org.id")) && expenseItemId.equals(bill.getLong("expenseitem.id"))) {
                 DynamicObjectCollection mfgfeebillentry = bill.getDynamicObjectCollection("mfgfeebillentry");
                 for (DynamicObject entry : mfgfeebillentry) {
                     DynamicObjectCollection rows = entry.getDynamicObjectCollection("benefcostcenter");
                     for (DynamicObject row : rows) {
                         DynamicObject basedataObj = row.getDynamicObject("fbasedataid");
                         // The cast requires the base data primary key to be a Long.
                         benefcostcenterId.add((Long)basedataObj.getPkValue());
                     }
                 }
            }
        }

        // Fallback: every cost center of the org counts as benefiting.
        if (benefcostcenterId.size() == 0) {
            for (Long cost : costCenterIds) {
                benefcostcenterId.add(cost);
            }
        }

    }

    /**
     *
     * @param orgId 当前制造费用分摊对应的核算组织
     * @param date 取数日期
     * @return 实际完工产量对应的作业量数据 dataSet
     */
    private static DataSet getFactnedOutput(Long orgId, Map<String, Date> date, Set<Long> benefcostcenterIds) {
        // Sums completeqty per org and cost center from audited actual output bills (billstatus C)
        // booked inside the window. Filtering by cost center happens only when centers are given.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        if (benefcostcenterIds != null && benefcostcenterIds.size() > 0) {
            filters.add(new QFilter("costcenter", "in", benefcostcenterIds.toArray()));
        }
        filters.add(new QFilter("bookdate", ">=", date.get("begindate")));
        filters.add(new QFilter("bookdate", "<=", date.get("enddate")));
        filters.add(new QFilter("billstatus", "=", "C"));
        String alloEntity = "cad_factnedoutputbill";
        DataSet allocstdValueDataSet = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.alloc.factned", alloEntity, "id,org,costcenter,completeqty value", filters.toArray(new QFilter[0]), null);

        // select narrows the columns to the grouping keys and value; groupBy, sum and finish then
        // yield the columns org, costcenter and value.
        GroupbyDataSet groupDataSet = allocstdValueDataSet.select("org,costcenter,value").groupBy(new String[]{"org","costcenter"});
        groupDataSet.sum("value");
        DataSet groupbyValueDataSet = groupDataSet.finish();
        return groupbyValueDataSet;
    }


    /**
     * Same shape as getFactnedOutput but read from planned output bills. accountorg is aliased to
     * org and filtered by bizdate, so downstream code can read both results the same way.
     */
    private static DataSet getPlannedOutput(Long orgId, Map<String, Date> date, Set<Long> benefcostcenterIds, String driverNumber) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accountorg", "=", orgId));
        if (benefcostcenterIds != null && benefcostcenterIds.size() > 0) {
            filters.add(new QFilter("costcenter", "in", benefcostcenterIds.toArray()));
        }
        filters.add(new QFilter("bizdate", ">=", date.get("begindate")));
        filters.add(new QFilter("bizdate", "<=", date.get("enddate")));
        filters.add(new QFilter("billstatus", "=", "C"));
        String alloEntity = "cad_plannedoutputbill";

        // CD_SCA000002_sys reads qty; any other number passed here, in practice CD_SCA000003_sys,
        // reads wipqty.
        DataSet allocstdValueDataSet = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.alloc.planned", alloEntity,  String.format("id,accountorg org,costcenter,%s value", "CD_SCA000002_sys".equals(driverNumber) ? "qty" : "wipqty" ), filters.toArray(new QFilter[0]), null);

        GroupbyDataSet groupDataSet = allocstdValueDataSet.select("org,costcenter,value").groupBy(new String[]{"org","costcenter"});
        groupDataSet.sum("value");
        DataSet groupbyValueDataSet = groupDataSet.finish();
        return groupbyValueDataSet;
    }

    public static Map<Long, String> getCostDriver() {
        // The null filter loads every cached cost driver.
        Map<Object, DynamicObject> costDriver = BusinessDataServiceHelper.loadFromCache("cad_costdriver", null);
        Map<Long, String> driverInfo = new HashMap<>(MAP_INITIAL_CAPACITY);
        for (DynamicObject driver : costDriver.values()) {
            driverInfo.put(Long.valueOf(driver.getPkValue().toString()), driver.getString("number"));
        }
        return driverInfo;
    }

    /**
     * Collects the driver ids on every entry of every standard and splits them by isrelatedwork.
     * It then returns, per driver id, the cost center ids that have data: from work quantity
     * collections inside the window, or from custom driver records effective at the window end. A
     * benefcostcenterId above 0 limits rows to that cost center, and 0 removes the limit.
     */
    private static Map<Long, Set<String>> getCusDriverCostCenter(DynamicObject[] feeAllocStd, Long orgId, Map<String, Date> date, Long benefcostcenterId) {
        Set<Long> costDriverIds = new HashSet<>();

        for (DynamicObject feeStd : feeAllocStd) {
            DynamicObjectCollection entryentity = feeStd.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                costDriverIds.add(entry.getLong("costdriver.id"));
            }
        }

        String algoKey = "MfgFeeAlloc.getCusDriverCostCenter";
        Map<Long, Set<String>> result = new HashMap<>(MAP_INITIAL_CAPACITY);

        Set<Long> relateWork = new HashSet<>();
        Set<Long> notRelateWork = new HashSet<>();
        QFilter qfNumber = new QFilter("id", "in", costDriverIds.toArray());
        DataSet costDriver = QueryServiceHelper.queryDataSet(algoKey + "1", "cad_costdriver", "id,isrelatedwork", new QFilter[] {qfNumber}, null);
        Iterator<Row> it = costDriver.iterator();

        while (it.hasNext()) {
            Row row = it.next();
            if (row.getBoolean("isrelatedwork")) {
                relateWork.add(row.getLong("id"));
            } else {
                notRelateWork.add(row.getLong("id"));
            }
        }

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        if (benefcostcenterId > 0) {
            filters.add(new QFilter("costcenter", "=", benefcostcenterId));
        }
        filters.add(new QFilter("bizdate", ">=", date.get("begindate")));
        filters.add(new QFilter("bizdate", "<=", date.get("enddate")));
        filters.add(new QFilter("costdriver.id", "in", relateWork));
        String fields = "costdriver.id id,entryentity.benefcostcenter costcenter";
        // Only the driver id and center are fetched, since this answers which centers have data,
        // not how much.
        DataSet workQtyCol = QueryServiceHelper.queryDataSet(algoKey + "2", "sca_workqtycollec", fields, filters.toArray(new QFilter[0]), null);

        for (Long driverId : relateWork) {
            DataSet dataCopy = workQtyCol.copy();
            // Numeric ids need no quoting in the filter expression; each driver filters its own
            // copy of the result.
            DataSet centerData = dataCopy.filter("id = " + driverId);
            result.put(driverId, getBenefCostCenterIds(centerData));
        }


        filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        if (benefcostcenterId > 0) {
            filters.add(new QFilter("costcenter", "=", benefcostcenterId));
        }
        filters.add(new QFilter("costdriver.id", "in", notRelateWork));
        // Uses the same effective-range rule as getCusDriver, with the current time when the
        // window end is missing.
        Date dateParam = date.get("enddate") == null ? new Date() : date.get("enddate");
        filters.add(new QFilter("effectperiod", "!=", 0L));
        QFilter dateFilter = new QFilter("effectdate", "<=", dateParam);
        dateFilter.and("expdate", ">", dateParam);
        filters.add(dateFilter);
        fields = "costdriver.id id,entryentity.benefcostcenter costcenter";
        DataSet diyCostDriver = QueryServiceHelper.queryDataSet(algoKey + "3", "sca_diycostdriver", fields, filters.toArray(new QFilter[0]), null);


        for (Long driverId : notRelateWork) {
            DataSet dataCopy = diyCostDriver.copy();
            DataSet data = dataCopy.filter("id = " + driverId);
            result.put(driverId, getBenefCostCenterIds(data));
        }


        return result;
    }

    /**
     * Drains the DataSet into a set of center id strings, then closes it; callers must not reuse
     * the DataSet afterwards.
     */
    private static Set<String> getBenefCostCenterIds(DataSet data) {
        Set<String> costCenterIds = new HashSet<>();
        Iterator<Row> it = data.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            costCenterIds.add(row.getString("costcenter"));
        }
        data.close();
        return  costCenterIds;
    }

    private static Set<Long> getCostCenterByOrg(Long orgId) {
        // Returns ids of the cost centers whose accountorg is the org and whose orgduty number is
        // "4".
        QFilter[] filters = new QFilter[]{new QFilter("accountorg", "=", orgId),new QFilter("orgduty.number", "=", "4")};
        DynamicObjectCollection costCenter = QueryServiceHelper.query("bos_costcenter", "id", filters);

        Set<Long> costCenterIds = new HashSet<>();
        costCenter.forEach(p -> costCenterIds.add(p.getLong("id")));

        return costCenterIds;
    }
}
