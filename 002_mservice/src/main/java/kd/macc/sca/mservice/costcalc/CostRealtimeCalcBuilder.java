/*
 * Builds the argument objects that automatic finish cost calculation needs, one per cost account
 * of an accounting org, and records each production order entry's outcome in the auto-calc log
 * table. The public getFinishCalcList first gathers order entries. In FINISH_CALC mode they come
 * from the current-period cost object range; otherwise they come from pending log rows, which it
 * marks running. Under a per-org distributed lock it then makes sure cost objects exist and asks
 * remote services to import planned output, actual output, resource use, material use and material
 * allocation. Each account then gets period, currency, range and material-allocation checks. An
 * entry that fails a step is removed from the shared account map, and its log rows get a failure
 * status and message.
 */
package kd.macc.sca.mservice.costcalc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CommonUtils;
import kd.macc.sca.algox.utils.FinishCalcHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.enums.AutoCalcStatusEnum;

import net.sf.json.JSONSerializer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Every cache below belongs to the instance and nothing removes from it, so lookups made through
 * one builder keep their first result for its lifetime.
 */
public class CostRealtimeCalcBuilder {
    private static final Log logger = LogFactory.getLog(CostRealtimeCalcBuilder.class);

    /**
     * Current period per cost account id; only non-null periods are stored, so an account without
     * a period is queried again on each call.
     */
    private Map<Long, DynamicObject> mapAccountPeriod = new HashMap<>(16);
    /**
     * Currency per calculation policy id; a missing policy is stored as null, and later calls
     * return that null without a query.
     */
    private Map<Long, Long> mapCalpolicyCurrency = new HashMap<>(16);
    /**
     * Finished cost object range keyed as "org@account@period", for example "100@200@300".
     */
    private Map<String, Set<Long>> mapAccountCostObjRange = new HashMap<>(16);
    /**
     * Valid cost accounts per org, an empty collection included, in the order returned by
     * getOrgCostaccountFromDb.
     */
    private Map<Long, DynamicObjectCollection> mapOrgCostaccount = new HashMap<>(16);
    /**
     * Multi-factory flag per org, filled by getEnableFactory.
     */
    private Map<Long, Boolean> mapEnableFactory = new HashMap<>();

    /**
     * Failure update: it also raises trytimes by one, which the AUTOCALC query compares with the
     * try size; %s receives a comma-joined id list.
     */
    private static final String UPDATE_AUTOCALC_ERR_LOG = "update t_sca_autocalclog set fstatus=?,flastexecdate=?,ftrytimes=ftrytimes+1,fexeclog=? where fid in(%s)";
    /**
     * Running update: same columns except trytimes, so marking rows as running does not use up a
     * retry.
     */
    private static final String UPDATE_AUTOCALC_RUN_LOG = "update t_sca_autocalclog set fstatus=?,flastexecdate=?,fexeclog=? where fid in(%s)";

    /**
     * Bounds for the configured try size; getDefaultTrySize clamps the stored value into 0..10.
     */
    private static final int MAX_TRY_SIZE = 10;
    private static final int MIN_TRY_SIZE = 0;
    private static final int DEFAULT_TRY_SIZE = 5;
    /**
     * Key under which the clamped try size is kept in the application cache of CODE_APPID.
     */
    private static final String CODE_TRYSIZE = "scaautofincalc:trysize";
    private static final String CODE_APPID = "macc";

    /**
     * Entry point: fills the caller's accountOrderEntryIdMap (account -> order entry -> log ids)
     * and returns calculation arguments for it. It returns null when no entry is found and an
     * empty list when entries were found but all failed.
     */
    public List<CostCalcArgs> getFinishCalcList(Long orgId, List<Long> costaccountIds, String operType, Map<Long, Map<Long, List<Long>>> accountOrderEntryIdMap) {
        List<CostCalcArgs> costCalcArgs = new ArrayList<CostCalcArgs>();

        Map<Long, Map<Long, List<Long>>> accountEntryIdMap = getNeedFinishCalcEntryList(orgId, costaccountIds, operType);

        if (!accountEntryIdMap.isEmpty()) {
            // The caller's map is the one later steps trim, so after the call it holds only
            // entries that survived every check.
            accountOrderEntryIdMap.putAll(accountEntryIdMap);
            boolean needCheckRange = true;
            // FINISH_CALC entries were already taken from the finished cost object range, so the
            // range check in getCostAccount is skipped for them.
            if ("FINISH_CALC".equals(operType)) {
                needCheckRange = false;
            }
            costCalcArgs.addAll(getFinishCalcList(orgId, accountOrderEntryIdMap, needCheckRange));
        } else {
            return null;
        }

        return costCalcArgs;
    }

    /**
     * 先校验，再筛选可以进入算法进行结算的工单分录
     *
     * @param orgId           核算组织
     * @param costaccountIds  成本账簿
     * @param operType        结算操作方式
     * @return 成本账簿 -> 工单分录 -> 自动推成本核算日志
     */
    private Map<Long, Map<Long, List<Long>>> getNeedFinishCalcEntryList(Long orgId, List<Long> costaccountIds, String operType) {
        Map<Long, Map<Long, List<Long>>> accountOrderEntryIdMap =
                Maps.newHashMapWithExpectedSize(2);
        // FINISH_CALC mode ignores the log table and takes every order entry behind the finished
        // cost objects of the current period.
        if ("FINISH_CALC".equals(operType)) {
            DynamicObjectCollection orgCostaccounts = getOrgCostaccount(orgId);
            DynamicObjectCollection calcOrgCostaccounts = null;
            // A null list, or one containing 0, selects all valid accounts of the org; otherwise
            // only the listed ids that are also valid accounts are used.
            if (costaccountIds == null || costaccountIds.contains(0L)) {
                calcOrgCostaccounts = orgCostaccounts;
            } else {
                calcOrgCostaccounts = new DynamicObjectCollection();
                for (DynamicObject orgCostaccount : orgCostaccounts) {
                    if (costaccountIds.contains(orgCostaccount.getLong("id"))) {
                        calcOrgCostaccounts.add(orgCostaccount);
                    }
                }
            }
            for (DynamicObject orgCostaccount : calcOrgCostaccounts) {
                Long id = orgCostaccount.getLong("id");
                // Accounts without a current period or without finished cost objects add nothing
                // to the map.
                DynamicObject currentPeriod = getCurrentPeriod(id);
                if (currentPeriod == null) {
                    continue;
                }
                //成本核算对象范围
                Set<Long> costobjects = getAllCostObjectRange(orgId, id, null, currentPeriod.getLong("id"));
                if (costobjects.isEmpty()) {
                    continue;
                }
                // The map values stay null in this mode because there are no log rows, so the
                // later log updates find no ids for these entries.
                List<Long> mftOrderEntryIds = getCostObjectProbillIds(costobjects);
                for (Long orderentryId : mftOrderEntryIds) {
                    accountOrderEntryIdMap.computeIfAbsent(id, t -> Maps.newHashMapWithExpectedSize(16))
                            .put(orderentryId, null);
                }
            }

            return accountOrderEntryIdMap;
        }

        // 先获取本次执行中的自动推送成本核算的工单
        int top = 50000;
        // Log query: same org, listed accounts, synced within the last day, and status not
        // executed or failed.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter costaccountFilter = new QFilter("costaccount", "in", costaccountIds);
        // 同步数据时间
        Date lastDay = DateUtils.addDays(new Date(), -1);
        // Only rows whose syncdate falls in the 24 hours before now are picked up; older pending
        // rows are left as they are.
        QFilter timeFilter = new QFilter("syncdate", ">", lastDay);
        QFilter sourceType = null;
        // 推动成本核算
        if ("AUTOCALC".equals(operType)) {
            // AUTOCALC also limits retries and fetches at most 1000 rows.
            sourceType = new QFilter("status", "in", new String[]{
                    AutoCalcStatusEnum.NOT_EXECUTE.getValue(),
                    AutoCalcStatusEnum.FAIL.getValue()
            });
            // With a try size of 5, a row at trytimes 5 is still taken; one more failure sets it
            // to 6, and AUTOCALC skips it after that.
            sourceType.and(new QFilter("trytimes", "<=", getDefaultTrySize()));
            top = 1000;
        } else {
            // Other non-FINISH_CALC modes use the same statuses with no retry limit and fetch up
            // to 50000 rows.
            sourceType = new QFilter("status", "in", new String[]{
                    AutoCalcStatusEnum.NOT_EXECUTE.getValue(),
                    AutoCalcStatusEnum.FAIL.getValue()
            });
        }
        // 自动推成本核算日志
        DataSet autoCalcLogDs = QueryServiceHelper.queryDataSet(
                "orderclose",
                "sca_autocalclog",
                "id,org,costaccount,orderentryid",
                new QFilter[]{orgFilter,costaccountFilter,timeFilter, sourceType},
                "orderentryid desc",
                top
        );
        // Collects every fetched log id so all of them can be marked running in a single update.
        List<Long> allBillIds = Lists.newArrayListWithExpectedSize(16);
        for (Row row : autoCalcLogDs) {
            Long accountId = row.getLong("costaccount");
            Long orderentryId = row.getLong("orderentryid");
            Long id = row.getLong("id");
            allBillIds.add(id);
            // Several log rows for the same account and order entry are gathered into one list
            // under that entry.
            accountOrderEntryIdMap.computeIfAbsent(accountId, t -> Maps.newHashMapWithExpectedSize(16))
                    .computeIfAbsent(orderentryId, t -> new ArrayList<>(1))
                    .add(id);
        }
        // With no pending rows nothing is marked running and the empty map is returned.
        if (accountOrderEntryIdMap.isEmpty()) {
            return accountOrderEntryIdMap;
        }
        // 筛选有效账簿
        DynamicObjectCollection costAccounts = getOrgCostaccount(orgId);
        // All fetched rows are marked running before the accounts are checked. Rows whose account
        // is no longer a valid account of the org are then set to business failure and their
        // account is dropped.
        List<Long> accountIds = Lists.newArrayList();
        costAccounts.forEach(t -> accountIds.add(t.getLong("id")));
        //更新为执行中
        updateAutoCalcLog(allBillIds, AutoCalcStatusEnum.RUNNING.getValue(), " ");
        Map<Long, Map<Long, List<Long>>> accountOrderEntryIdNewMap =
                Maps.newHashMapWithExpectedSize(2);
        for (Map.Entry<Long, Map<Long, List<Long>>> entry : accountOrderEntryIdMap.entrySet()) {
            if (accountIds.contains(entry.getKey())) {
                accountOrderEntryIdNewMap.put(entry.getKey(), entry.getValue());
            } else {
                List<Long> needUpdateLogIds = getNeedUpdateIds(entry.getValue());
                updateAutoCalcLog(new ArrayList<>(needUpdateLogIds),
                        AutoCalcStatusEnum.BUSINESS_FAIL.getValue(), ResManager.loadKDString("未匹配账薄信息，请确认！", "CostRealtimeCalcBuilder_14", "macc-sca-mservice", new Object[0]));
            }
        }
        return accountOrderEntryIdNewMap;
    }

    /**
     * Reads the retry limit from the application cache. On a cache miss it reads the
     * scaAutoFinishCalcTrySize row, falls back to 5 when there is no row, clamps the value and
     * caches the result.
     */
    private int getDefaultTrySize() {
        int batchSize = DEFAULT_TRY_SIZE;

        Integer cacheBatchSize = (Integer) AppCache.get(CODE_APPID).get(CODE_TRYSIZE, Integer.class);
        if (cacheBatchSize == null) {
            String strSql = "SELECT FVALUE FROM T_IM_INVDBPARAM WHERE FKEY = 'scaAutoFinishCalcTrySize'";
            DataSet batSizeData;
            batSizeData = DB.queryDataSet(
                    "IM_INVDBPARAM", CommonUtils.getScmDBRouteKey(), strSql);
            try {
                if (batSizeData.hasNext()) {
                    Row row = batSizeData.next();
                    // A value that is not an integer throws NumberFormatException, which is
                    // rethrown after the finally block closes the data set.
                    batchSize = Integer.parseInt( row.get("FVALUE").toString());
                }
            } catch (Throwable e) {
                throw e;
            } finally {
                if (batSizeData != null) batSizeData.close();
            }
            // A stored 15 becomes 10 and a stored -3 becomes 0; a value inside 0..10 is kept.
            if (batchSize > MAX_TRY_SIZE) {
                batchSize = MAX_TRY_SIZE;
            } else if (batchSize < MIN_TRY_SIZE) {
                batchSize = MIN_TRY_SIZE;
            }
            // The cached value is already clamped, so later calls skip both the query and the
            // clamp.
            AppCache.get(CODE_APPID).put(CODE_TRYSIZE,batchSize);
        } else {
            batchSize = cacheBatchSize;
        }

        return batchSize;
    }

    /**
     * Import, drop the entries that got no cost object, then build per-account arguments. The map
     * passed in is trimmed in place, and entries removed from it have their log rows set to
     * failed.
     */
    public List<CostCalcArgs> getFinishCalcList(Long orgId, Map<Long, Map<Long, List<Long>>> accountOrderEntryIdMap, boolean needCheckRange) {
        DynamicObjectCollection costobjects = null;
        // Default failure text, kept when the import returns null or fails with a non-business
        // exception; a KDBizException message replaces it.
        String errorMsg = ResManager.loadKDString("未正确归集到成本核算对象数据，请确认", "CostRealtimeCalcBuilder_15", "macc-sca-mservice", new Object[0]);

        try {
            // The import runs under the org lock; if the lock is held elsewhere it returns null,
            // and every entry below then fails with the default text.
            long time = System.currentTimeMillis();
            //1、校验、归集
            costobjects = checkAndImport(orgId, accountOrderEntryIdMap);
            logger.info("自动完工结算-归集{}条数据耗费时间{}秒", accountOrderEntryIdMap.size(), (System.currentTimeMillis() - time) / 1000.0);
        } catch (KDBizException ex) {
            logger.error("自动完工结算-自动归集失败：{}", ex.getMessage());
            errorMsg = ex.getMessage();
        } catch (Exception ex) {
            logger.error("自动完工结算-自动归集失败：{}", ex.getMessage());
            logger.error(ex);
        }

        //2、更新校验不通过、归集失败的自动推成本核算日志，并排除非当前组织下工单分录产生的成本核算对象
        if (costobjects == null) {
            // A failed or skipped import is treated as an empty result, so every order entry falls
            // into the failure set below.
            costobjects = new DynamicObjectCollection();
        }
        Set<Long> costobjectProbillIds = Sets.newHashSetWithExpectedSize(costobjects.size());
        costobjects.forEach( t -> {
            costobjectProbillIds.add(t.getLong("probill"));
        });
        Set<Long> needUpdateLogIds = Sets.newHashSetWithExpectedSize(16);
        // Each account's entry keys are copied before removal, because entries are removed from
        // the live map while they are iterated.
        for (Map.Entry<Long, Map<Long, List<Long>>> entry : accountOrderEntryIdMap.entrySet()) {
            Map<Long, List<Long>> orderEntryIdToLogMap = entry.getValue();
            Set<Long> accountKeySet = new HashSet<>(orderEntryIdToLogMap.keySet());
            accountKeySet.removeAll(costobjectProbillIds);
            // An entry with no matching cost object probill is removed from the account map; its
            // log ids, if any, join the failure set.
            for (Long proId : accountKeySet) {
                //核算组织下的工单分录未产生成本核算对象
                List<Long> billIds = orderEntryIdToLogMap.remove(proId);
                // FINISH_CALC entries have null log lists and add nothing to the update.
                if (CadEmptyUtils.isEmpty(billIds)) {
                    continue;
                }
                needUpdateLogIds.addAll(billIds);
            }
        }
        // FAIL uses the update that raises trytimes, so these rows can be retried until the try
        // limit is reached.
        if (!needUpdateLogIds.isEmpty()) {
            updateAutoCalcLog(
                    new ArrayList<>(needUpdateLogIds),
                    AutoCalcStatusEnum.FAIL.getValue(), errorMsg);
        }
        // No cost object means no account can be calculated, so an empty list is returned after
        // the logs are written.
        if (costobjects.isEmpty()) {
            return Lists.newArrayList();
        }

        //3、获取成本账簿结算参数
        List<CostCalcArgs> calcArgs = getFinishCalcArgs(orgId, costobjects, accountOrderEntryIdMap, needCheckRange);
        return calcArgs;
    }


    /**
     * 获取本组织下结算所需的参数，计算 成本账簿、成本核算范围、核算期间、核算币别、成本类型、计量区间的基础数据
     */
    private List<CostCalcArgs> getFinishCalcArgs(Long accountOrgId, List<DynamicObject> costobjects, Map<Long, Map<Long, List<Long>>> accountOrderEntryIdMap, boolean needCheckRange) {
        // 返回的数据
        List<CostCalcArgs> costCalcArgs = new ArrayList<>();
        // 成本账簿与成本核算对象间的关系
        Map<Long, List<DynamicObject>> accountObjects = Maps.newHashMapWithExpectedSize(8);
        // Assigns each cost object to every account whose entry map holds its probill, so one cost
        // object may go to several accounts.
        for (Map.Entry<Long, Map<Long, List<Long>>> entry : accountOrderEntryIdMap.entrySet()) {
            Map<Long, List<Long>> entryValue = entry.getValue();
            for (DynamicObject obj : costobjects) {
                if (!entryValue.containsKey(obj.getLong("probill"))) {
                    continue;
                }
                accountObjects.computeIfAbsent(entry.getKey(),
                        t -> Lists.newArrayList()).add(obj);
            }
        }
        // 给定核算组织下的所有有效成本账簿
        List<DynamicObject> costaccountDyns = this.getOrgCostaccount(accountOrgId);
        // Each account is checked against the org's valid accounts again before its arguments are
        // built.
        for (Map.Entry<Long, List<DynamicObject>> accountCostOjbectEntry : accountObjects.entrySet()) {
            Map<Long, List<Long>> orderEntryMap = accountOrderEntryIdMap.get(accountCostOjbectEntry.getKey());
            DynamicObject costAccount = null;
            for (DynamicObject costaccountDyn : costaccountDyns) {
                if (accountCostOjbectEntry.getKey().equals(costaccountDyn.getLong("id"))) {
                    costAccount = costaccountDyn;
                    break;
                }
            }
            // A missing account sets all of its entries' log rows to business failure and skips
            // it.
            if (costAccount == null) {
                List<Long> needUpdateLogIds = getNeedUpdateIds(orderEntryMap);
                updateAutoCalcLog(needUpdateLogIds,
                        AutoCalcStatusEnum.BUSINESS_FAIL.getValue(), ResManager.loadKDString("未匹配账薄信息，请确认！", "CostRealtimeCalcBuilder_14", "macc-sca-mservice", new Object[0]));
                continue;
            }
            // Default text for failures inside getCostAccount that are not KDBizException.
            String errorMsg = ResManager.loadKDString("未正确获取到结算参数", "CostRealtimeCalcBuilder_16", "macc-sca-mservice", new Object[0]);
            try {
                CostCalcArgs costCalcArg = getCostAccount(
                        accountOrgId, costAccount, accountCostOjbectEntry.getValue(), orderEntryMap, needCheckRange);
                if (costCalcArg != null) {
                    costCalcArgs.add(costCalcArg);
                } else {
                    // A null result means no cost object of the account survived; getCostAccount
                    // has already written that account's log rows, so only the map entry is
                    // removed here.
                    accountOrderEntryIdMap.remove(accountCostOjbectEntry.getKey());
                }
            } catch (Exception ex) {
                // Any exception fails the whole account, but the entry map keeps its key and the
                // loop goes on with the next account.
                if (ex instanceof KDBizException) {
                    errorMsg = ex.getMessage();
                }
                List<Long> needUpdateLogIds  = getNeedUpdateIds(orderEntryMap);
                updateAutoCalcLog(needUpdateLogIds,
                        AutoCalcStatusEnum.FAIL.getValue(), errorMsg);
            }
        }
        return costCalcArgs;
    }

    /**
     * Flattens all log id lists of one account into a deduplicated list. It returns null for a
     * null map, skips null lists (FINISH_CALC entries), and does not keep order.
     */
    public List<Long> getNeedUpdateIds( Map<Long, List<Long>> entryValue) {
        if (entryValue == null) {
            return null;
        }
        Set<Long> needUpdateLogIds = Sets.newHashSetWithExpectedSize(16);
        for (List<Long> value : entryValue.values()) {
            if (value != null) {
                needUpdateLogIds.addAll(value);
            }
        }
        return new ArrayList<>(needUpdateLogIds);
    }

    /**
     * 获取单个成本账簿结算所需的参数：成本核算范围、核算期间、核算币别、成本类型等
     */
    private CostCalcArgs getCostAccount(Long accountOrgId, DynamicObject costAccount, List<DynamicObject> costobjects, Map<Long, List<Long>> orderEntryMap, boolean needCheckRange) {
        // 返回的数据
        CostCalcArgs costCalcArg = new CostCalcArgs();

        // Fills one account's arguments step by step; each check can return null or trim cost
        // objects, removing entries from orderEntryMap and failing their log rows.
        costCalcArg.setOrgId(accountOrgId);
        costCalcArg.setCostAccountId(costAccount.getLong("id"));

        Set<Long> costObjectIds = new HashSet<>(10);
        Set<Long> costcenterIds = new HashSet<>(10);
        Map<Long, DynamicObject> mapCostObject = new HashMap<>();
        // Collects cost object ids, their cost centers and an id-to-object map that is used later
        // for the material allocation check.
        costobjects.forEach( t -> {
            Long id1 = t.getLong("id");
            Long costcenter1 = t.getLong("costcenter");
            costObjectIds.add(id1);
            costcenterIds.add(costcenter1);
            mapCostObject.put(id1, t);
        });
        costCalcArg.setCostCenterIds(new ArrayList<>(costcenterIds));
        costCalcArg.setCostObjectIds(costObjectIds);
        // 当前期间信息
        DynamicObject currentPeriod = this.getCurrentPeriod(costCalcArg.getCostAccountId());
        // Without a current period every entry of the account fails with business failure and the
        // account is skipped.
        if (currentPeriod == null) {
            logger.info(
                    "成本核算对象成本账簿(costAccountId={})的核算期间不存在",
                    costCalcArg.getCostAccountId()
            );
            //1.成本账簿的核算期间不存在。
            List<Long> needUpdateLogIds = getNeedUpdateIds(orderEntryMap);
            updateAutoCalcLog(needUpdateLogIds,
                    AutoCalcStatusEnum.BUSINESS_FAIL.getValue(), ResManager.loadKDString("成本账簿对应的核算期间不存在。", "CostRealtimeCalcBuilder_17", "macc-sca-mservice", new Object[0]));

            return null;
        }
        // Period id and its begin and end dates come from the cached current period object.
        costCalcArg.setPeriodId(currentPeriod.getLong("id"));
        costCalcArg.setStartDate(currentPeriod.getDate("begindate"));
        costCalcArg.setEndDate(currentPeriod.getDate("enddate"));
        // 核算币别
        Long currency = this.getCalpolicyCurrency(costAccount.getLong("calpolicy"));
        // The currency comes from the account's calculation policy; if it is missing, every entry
        // of the account gets business failure.
        if (currency == null) {
            logger.info("成本核算对象成本账簿(costAccountId=" + costCalcArg.getCostAccountId() + ")的核算政策的币别不存在");
            //2.成本账簿的核算政策的币别不存在。
            List<Long> needUpdateLogIds = getNeedUpdateIds(orderEntryMap);
            updateAutoCalcLog(needUpdateLogIds,
                    AutoCalcStatusEnum.BUSINESS_FAIL.getValue(), ResManager.loadKDString("成本账簿对应的核算政策的币别不存在。", "CostRealtimeCalcBuilder_18", "macc-sca-mservice", new Object[0]));
            return null;
        }
        costCalcArg.setCurrencyId(currency);

        // Objects outside the finished cost object range are cut. The cache key uses org, account
        // and period only, so the cost center list passed here does not change the result.
        if (needCheckRange) {
            // 校验成本核算对象范围
            Set<Long> costObjectRange = getAllCostObjectRange(
                    costCalcArg.getOrgId(),
                    costCalcArg.getCostAccountId(),
                    costCalcArg.getCostCenterIds(),
                    costCalcArg.getPeriodId()
            );
            // Example: objects {1,2,3} with range {1,3} leave {2} as out of range; the entry
            // behind object 2 is removed and its log rows get business failure.
            Set<Long> errorCostobjectRange = Sets.newHashSet();
            errorCostobjectRange.addAll(costCalcArg.getCostObjectIds());
            errorCostobjectRange.removeAll(costObjectRange);
            if (!errorCostobjectRange.isEmpty()) {
                // 在成本核算对象范围内裁剪
                List<Long> needUpdateLogIds = Lists.newArrayList();
                for (DynamicObject costobject : costobjects) {
                    if (errorCostobjectRange.contains(costobject.getLong("id"))) {
                        Long probillId = costobject.getLong("probill");
                        // The values removed from orderEntryMap are log ids, which is why they are
                        // collected for the update.
                        List<Long> orderEntryIds = orderEntryMap.remove(probillId);
                        if (orderEntryIds != null) {
                            needUpdateLogIds.addAll(orderEntryIds);
                        }
                    }
                }
                updateAutoCalcLog(needUpdateLogIds,
                        AutoCalcStatusEnum.BUSINESS_FAIL.getValue(), ResManager.loadKDString("成本对象不在本期的计算范围，请确认是否已结算。", "CostRealtimeCalcBuilder_19", "macc-sca-mservice", new Object[0]));
            }
            // 交集，求出成本核算对象
            costCalcArg.getCostObjectIds().retainAll(costObjectRange);
            // 判空
            if (CollectionUtils.isEmpty(costCalcArg.getCostObjectIds())) {
                // Reached when no object is left in range; the null result makes the caller drop
                // the account from the shared map.
                logger.info(
                        "成本核算对象成本账簿(costAccountId={})的核算期间(periodId={})没有符合条件的成本核算对象",
                        costCalcArg.getCostAccountId(),
                        costCalcArg.getPeriodId()
                );
                return null;
            }
        }

        // 成本类型
        costCalcArg.setCostTypeId(costAccount.getLong("costtype"));

        // 设置结算的其他参数
        putCostCalcArgsOtherInfo(costCalcArg);

        //材料耗用分配校验
        DynamicObjectCollection calcCostobjects = getCostObject(costCalcArg.getCostObjectIds(), mapCostObject);
        // Objects whose material allocation does not match their source bills are returned by
        // checkMatAlloc; null means none.
        Set<Long> notAllocCostobjectIds = this.checkMatAlloc(costCalcArg.getCostAccountId(), calcCostobjects);
        // Unlike the business failures above, these rows get FAIL, which raises trytimes and lets
        // a later run retry them once allocation is complete.
        if (!CadEmptyUtils.isEmpty(notAllocCostobjectIds)) {
            //成本核算对象范围内裁剪
            costCalcArg.getCostObjectIds().removeAll(notAllocCostobjectIds);

            // 在成本核算对象范围内裁剪
            List<Long> needUpdateLogIds = Lists.newArrayList();
            for (DynamicObject costobject : costobjects) {
                if (notAllocCostobjectIds.contains(costobject.getLong("id"))) {
                    Long probillId = costobject.getLong("probill");
                    List<Long> orderEntryIds = orderEntryMap.remove(probillId);
                    if (orderEntryIds != null) {
                        needUpdateLogIds.addAll(orderEntryIds);
                    }
                }
            }
            updateAutoCalcLog(needUpdateLogIds,
                    AutoCalcStatusEnum.FAIL.getValue(), ResManager.loadKDString("材料耗用分配不完整，请确认领料单是否全部引入成功。", "CostRealtimeCalcBuilder_21", "macc-sca-mservice", new Object[0]));
        }
        // 判空
        if (costCalcArg.getCostObjectIds().isEmpty()) {
            // An empty set after trimming also returns null, and the caller then removes the
            // account.
            return null;
        }
        // Only kept objects count. Example: kept objects A and B under center 7 and C under center
        // 9 give {7:2, 9:1} and cost center ids [7, 9].
        Set<Long> manuorgSet = Sets.newHashSetWithExpectedSize(6);
        Map<Long, Integer> mapCostCenterObjSize = new HashMap<>(16);
        for (DynamicObject dyobj : costobjects) {
            Long id = dyobj.getLong("id");
            Long costcenter = dyobj.getLong("costcenter");
            if (!costCalcArg.getCostObjectIds().contains(id)) { continue; }
            Long manuorg = dyobj.getLong("manuorg");
            // Manufacturing orgs are gathered here but cleared below unless the org runs in
            // multi-factory mode.
            if (!CadEmptyUtils.isEmpty(manuorg)) {
                manuorgSet.add(manuorg);
            }
            Integer len = mapCostCenterObjSize.get(costcenter);
            if (len == null) {
                len =  1;
            } else {
                len++;
            }
            mapCostCenterObjSize.put(costcenter, len);
        }
        boolean isOrgEnableMultiFactory = this.getEnableFactory(accountOrgId);
        costCalcArg.setEnableMulFactory(isOrgEnableMultiFactory);
        if (!isOrgEnableMultiFactory) {
            manuorgSet.clear();
        }
        costCalcArg.setManuOrgIds(manuorgSet);
        costCalcArg.setCcAndCoInfos(mapCostCenterObjSize);
        // The cost center list is reset to the centers that still have objects, replacing the
        // earlier list built from every object.
        costCalcArg.setCostCenterIds(new ArrayList<>(mapCostCenterObjSize.keySet()));
        costCalcArg.setAppNum("sca");

        return costCalcArg;
    }

    /**
     * Picks the objects for the given ids from the map in the ids' order; ids missing from the map
     * are skipped.
     */
    private DynamicObjectCollection getCostObject(Collection<Long> calcList, Map<Long, DynamicObject> mfbillentryCostobjectMap) {
        DynamicObjectCollection costObjects = new DynamicObjectCollection();
        for (Long id : calcList) {
            DynamicObject costObj = mfbillentryCostobjectMap.get(id);
            if (costObj != null) {
                costObjects.add(costObj);
            }
        }

        return costObjects;
    }

    /**
     * Probill (order entry) id of each cost object, duplicates kept, in collection order.
     */
    private List<Long> getProbills(DynamicObjectCollection costobjects) {
        List<Long> probills = new ArrayList<>();
        for (DynamicObject costObject : costobjects) {
            probills.add(costObject.getLong("probill"));
        }
        return probills;
    }

    /**
     * Returns the cost object ids whose order entry has a different number of audited source bill
     * rows than allocated allocation rows. It returns null when no audited source rows exist or
     * when every count matches.
     */
    private Set<Long> checkMatAlloc(Long accountId, DynamicObjectCollection costobjects) {
        Map<Long, Integer> mfpMap = new HashMap<>();
        Map<Long, Integer> matMap = new HashMap<>();

        List<Long> mftorderentryids = this.getProbills(costobjects);
        // Source rows are audited (status C) bill entries that point to these order entries.
        QFilter sourceFilter = new QFilter("billentry.manuentryid", "in", mftorderentryids);
        sourceFilter.and("billstatus", "=", "C");

        DataSet mdcProOrderDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_mdc_mftproorder", "id,billentry.manuentryid entryid", sourceFilter.toArray(), null);
        DataSet omProOrderDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_mdc_omoutbill", "id,billentry.manuentryid entryid", sourceFilter.toArray(), null);
        // Rows from the two source bill entities are merged before counting, so an entry's count
        // is their sum.
        mdcProOrderDs = mdcProOrderDs.union(omProOrderDs);
        if (!mdcProOrderDs.isEmpty()) {
            // Count per order entry: for example, 2 rows in one entity and 1 in the other give 3.
            mdcProOrderDs = mdcProOrderDs.groupBy(new String[]{"entryid"}).count("totalcount").finish();
            mdcProOrderDs.forEach( t -> {
                Integer integer = mfpMap.put(t.getLong("entryid"), t.getInteger("totalcount"));
            });
            mdcProOrderDs.close();
        }
        if (mfpMap.isEmpty()) {
            //没有材料耗用的数据
            return null;
        } else {
            Map<Long, Long> costobjectEntryIdMap = new HashMap<>(16);
            Map<Long, Long> mfbillentryCostobjectMap = new HashMap<>(16);
            Set<Long> costOjectIds = new HashSet<>();
            costobjects.forEach( t -> {
                Long costObjectId  = t.getLong("id");
                costobjectEntryIdMap.put(costObjectId, t.getLong("probill"));
                costOjectIds.add(costObjectId);
                // Maps each probill back to its cost object; if two objects share a probill, the
                // last one wins.
                mfbillentryCostobjectMap.put(t.getLong("probill"), costObjectId);
            });

            QFilter targetFilter = new QFilter("entryentity.costobejctentry", "in", costOjectIds);
            targetFilter.and(new QFilter("costaccount", "=", accountId));
            // Only allocation rows of this account with allocstatus 2 are counted.
            targetFilter.and(new QFilter("allocstatus", "=", "2"));//已分配
            DataSet matAllocDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sca_matalloc", "id,costaccount,entryentity.costobejctentry entryid", targetFilter.toArray(), null);

            if (!matAllocDs.isEmpty()) {
                matAllocDs = matAllocDs.groupBy(new String[]{"entryid"}).count("totalcount").finish();

                matAllocDs.forEach( t -> {
                    // Allocation counts are keyed by cost object and translated back to order
                    // entry ids, so they can be compared with the source counts.
                    Long entryid = costobjectEntryIdMap.get(t.getLong("entryid"));
                    matMap.put(entryid, t.getInteger("totalcount"));
                });
                matAllocDs.close();
            }

            List<Long> noCalcList = new ArrayList<>();
            for (Map.Entry<Long, Integer> mfpEntry : mfpMap.entrySet()) {
                Long entryid = mfpEntry.getKey();
                if (matMap.containsKey(entryid)) {
                    int count = mfpEntry.getValue();
                    // The Integer is unboxed because count is an int, so values are compared: 3
                    // source rows and 2 allocated rows flag the entry.
                    if (matMap.get(entryid) != count) {
                        noCalcList.add(entryid);
                    }
                } else {
                    // An entry that has source rows but no allocated rows at all is flagged too.
                    noCalcList.add(entryid);
                }
            }

            logger.info("材料耗用分配数据不完整的工单分录列表:{}", StringUtils.join(noCalcList, ","));

            if (noCalcList.isEmpty()) {
                return null;
            } else {
                Set<Long> noAllocObjects = new HashSet<>(16);
                for (Long noCalcOrder : noCalcList) {
                    // Entries are turned back into cost object ids, which are what getCostAccount
                    // removes.
                    noAllocObjects.add(mfbillentryCostobjectMap.get(noCalcOrder));
                }
                return noAllocObjects;
            }
        }
    }

    /**
     * 获取成本核算对象范围
     */
    private Set<Long> getAllCostObjectRange(Long orgId, Long costaccountId, List<Long> costcenters, Long periodId) {
        // The cached set is returned as-is; getCostAccount copies it into a new set before
        // removing from it.
        String key = String.format("%1$s@%2$s@%3$s", orgId, costaccountId, periodId);
        if (mapAccountCostObjRange.containsKey(key)) {
            return mapAccountCostObjRange.get(key);
        }
        CalcDataArgs args = new CalcDataArgs();
        args.setOrgId(orgId);
        args.setCostAcctId(costaccountId);
        args.setPeriodId(periodId);
        // The cost center list is not passed on, so the range covers the whole account and period.
        Set<Long> costobjectRange = FinishCalcHelper.getFinishedCostObject(args);
        mapAccountCostObjRange.put(key, costobjectRange);
        return costobjectRange;
    }

    private void putCostCalcArgsOtherInfo(CostCalcArgs costCalcArgs) {
        // 校验方式
        costCalcArgs.setCheckWay(1);
        costCalcArgs.setMatCalType("3");// 材料核算政策
        costCalcArgs.setMfgCalType("4");// 完工入库核算政策
        costCalcArgs.setMinDiffRate(new BigDecimal("-0.1"));
        costCalcArgs.setMaxDiffRate(new BigDecimal("0.1"));
        QFilter[] filters = {
                new QFilter("user", "=", RequestContext.getOrCreate().getCurrUserId()),
        };
        // The current user's stored rate overrides the defaults when it has exactly two
        // comma-separated parts, for example "-0.05,0.05" gives -0.05 and 0.05.
        DynamicObject userDataRecord = QueryServiceHelper.queryOne("cad_userdatarecord", "finishcalwizardsrate", filters);
        if (userDataRecord != null) {
            String finishRate = userDataRecord.getString("finishcalwizardsrate");
            if (StringUtils.isNotBlank(finishRate)) {
                String[] rates = finishRate.split(",");
                if (rates.length == 2) {
                    // A part that is not a number throws NumberFormatException from the BigDecimal
                    // constructor.
                    costCalcArgs.setMinDiffRate(new BigDecimal(rates[0]));
                    costCalcArgs.setMaxDiffRate(new BigDecimal(rates[1]));
                }
            }
        }
        costCalcArgs.setCheckConfigId(FinshCalcCheck.CALCCHECKCONFIGID);
    }
    /**
     * 获取财务核算政策的币别
     */
    private Long getCalpolicyCurrency(Long calpolicy) {
        // containsKey is checked rather than a null value, so a policy cached as missing returns
        // null without a query.
        if (mapCalpolicyCurrency.containsKey(calpolicy)) {
            return mapCalpolicyCurrency.get(calpolicy);
        }
        DynamicObject result = QueryServiceHelper.queryOne(
                "cal_bd_calpolicy",
                "currency",
                new QFilter[]{
                        new QFilter("id", "=", calpolicy)
                }
        );
        if (result == null) {
            mapCalpolicyCurrency.put(calpolicy, null);
        }
        if (result != null) {
            Long currency = result.getLong("currency");
            mapCalpolicyCurrency.put(calpolicy, currency);
            return currency;
        }
        return null;
    }

    /**
     * Cached per org, including empty results; the list is ordered main account first, then by
     * number.
     */
    private DynamicObjectCollection getOrgCostaccount(Long accountOrgId) {
        //取配置好的账簿
        if (mapOrgCostaccount.containsKey(accountOrgId)) {
            return mapOrgCostaccount.get(accountOrgId);
        }
        DynamicObjectCollection costaccounts = getOrgCostaccountFromDb(accountOrgId);
        mapOrgCostaccount.put(accountOrgId, costaccounts);
        return costaccounts;
    }

    /**
     * Accounts listed in enabled and initialized entries of the start-up setting for the given app
     * number; returns an empty list when there are none.
     */
    private List<Long> getCostaccount(Long accountOrgId,String appnum) {
        QFilter filter = new QFilter("org", "=", accountOrgId);
        filter.and("entryentity.isenabled", "=", true);
        filter.and("entryentity.isinit", "=", true);
        filter.and("appnum", "=", appnum);
        DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid", filter.toArray());
        if (!CollectionUtils.isEmpty(costAccountIds)) {
            return costAccountIds.stream().map(costAccount -> costAccount.getLong("costaccountid")).collect(Collectors.toList());
        } else {
            return Lists.newArrayList();
        }
    }
    /**
     * 取核算组织+是否启用确定的成本账簿
     */
    private DynamicObjectCollection getOrgCostaccountFromDb(Long accountOrgId) {
        // A cost account counts as valid only if it belongs to the org, is enabled and is in the
        // started list for app "sca".
        List<Long> costaccountIds = getCostaccount(accountOrgId, "sca");
        String selectFields = "id, name,costtype,calpolicy,ismainaccount";

        QFilter filter = new QFilter("calorg", "=", accountOrgId);
        filter.and("enable", "=", true);
        filter.and("id", "in", costaccountIds);

        String orderby = "ismainaccount DESC, number ASC";

        return QueryServiceHelper.query("cal_bd_costaccount", selectFields, filter.toArray(), orderby);
    }

    /**
     * Only a found period is cached, so an account without one is queried again on every call.
     */
    private DynamicObject getCurrentPeriod(Long costAccountID) {
        // 从缓存中取到成本账簿对应的核算期间，是当前期
        if (mapAccountPeriod.containsKey(costAccountID)) {
            return mapAccountPeriod.get(costAccountID);
        }
        DynamicObject period = getCurrentPeriodFromDb(costAccountID);
        if (period != null) {
            mapAccountPeriod.put(costAccountID, period);
        }
        return period;
    }

    /**
     * 获取成本账簿当前核算期间
     */
    private DynamicObject getCurrentPeriodFromDb(Long costAccountID) {
        // Loads the system control record that holds this account and returns the currentperiod
        // object of its matching entry; it returns null if there is no record or no matching
        // entry.
        DynamicObject retValue = null;
        QFilter filter = new QFilter("entry.costaccount.id", "=", costAccountID);
        String fields = "org," +
                "entry.currentperiod," +
                "entry.startperiod," +
                "entry.costaccount," +
                "entry.currentperiod.begindate," +
                "entry.currentperiod.enddate," +
                "entry.startperiod.begindate," +
                "entry.startperiod.enddate," +
                "entry.calpolicy," +
                "entry.calpolicy.periodtype," +
                "entry.isenabled";
        DynamicObject sysPeriod =
                BusinessDataServiceHelper.loadSingle("cal_sysctrlentity", fields, new QFilter[]{filter});
        // 判空
        if (sysPeriod == null) {
            return null;
        }
        DynamicObjectCollection entrys = sysPeriod.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            // 根据成本账簿过滤结果
            long recordCostAccountID = entry.getLong("costaccount.id");
            // Long is compared with long here, so ids are compared by value.
            if (costAccountID == recordCostAccountID) {
                retValue = entry.getDynamicObject("currentperiod");
                break;
            }
        }
        return retValue;
    }

    /**
     * Import guarded by a per-org distributed lock. It returns null when the lock is held
     * elsewhere, logs and rethrows any exception, and always closes the lock.
     */
    private DynamicObjectCollection checkAndImport(Long orgId, Map<Long, Map<Long, List<Long>>> accountOrderEntryIdMap) {
        DynamicObjectCollection costobjects = null;
        String lockId = "CostRealtimeCalcBuilder" + orgId;
        DLock lock = null;
        try {
            lock = DLock.create(lockId, ResManager.loadKDString("完工结算-数据自动归集", "CostRealtimeCalcBuilder_13", "macc-sca-mservice", new Object[0]));
            // tryLock does not wait; a concurrent run for the same org makes this run import
            // nothing, and its entries fail in the caller.
            boolean isLocked = lock.tryLock();
            if (!isLocked) {
                return null;
            }
            //收集需要归集的工单分录
            Set<Long> mftorderentryids = Sets.newHashSetWithExpectedSize(10);
            // Order entries from every account are merged into one set, so an entry shared by
            // accounts is imported once.
            for (Map.Entry<Long, Map<Long, List<Long>>> entry : accountOrderEntryIdMap.entrySet()) {
                mftorderentryids.addAll(entry.getValue().keySet());
            }
            costobjects = this.orderEntryImport(new ArrayList<>(mftorderentryids), orgId, null, accountOrderEntryIdMap.keySet());
        } catch (Exception e) {
            logger.error("完工产品自动结算归集验证与归集处理出错.", e);
            throw e;
        } finally {
            // The lock is released in finally even when an import service throws a mutex
            // KDBizException.
            if (lock != null) {
                lock.close();
            }
        }
        return costobjects;
    }

    /**
     * Runs the imports in a fixed order: cost objects first, because the later imports only
     * receive the probills of cost objects that exist after that step.
     */
    private DynamicObjectCollection orderEntryImport(List<Long> mftorderentryids, Long orgId, Set<Long> costcenters, Set<Long> accounts) {
        // Org cost centers are used for the later imports; the cost object check also uses them
        // when costcenters is null.
        List<Long> orgCostcenters = getOrgCostcenter(orgId);
        //多工厂判断
        boolean isOrgEnableMultiFactory = this.getEnableFactory(orgId);
        List<Long> manuOrgs = new ArrayList<>(10);
        // In multi-factory mode the manufacturing orgs linked to the accounting org are passed to
        // the services as a JSON array string; otherwise an empty array is passed.
        if (isOrgEnableMultiFactory) {
            manuOrgs.addAll(OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, true));
        }
        String manuOrgStr = SerializationUtils.toJsonString(manuOrgs);

        //校验数据
        DynamicObjectCollection costobjects = this.checkCostObject(mftorderentryids, orgId, costcenters != null ? new ArrayList<>(costcenters) : orgCostcenters, manuOrgStr);
        // No cost object after the import stops the other imports and returns null.
        if (costobjects == null || costobjects.isEmpty()) {
            return null;
        }

        // A mutex reply from any of the next four services throws and skips the steps after it;
        // allocation import results are only logged.
        List<Long> costobjectProbillIds = Lists.newArrayList();
        costobjects.forEach(t -> costobjectProbillIds.add(t.getLong("probill")));
        //计划产量归集
        this.plannAndImport(costobjectProbillIds, orgId, orgCostcenters, manuOrgStr);

        //实际产出量归集（完工入库数量、报废入库数量）
        this.factnAndImport(costobjectProbillIds, orgId, orgCostcenters, manuOrgStr);
        //资源消耗量
        this.resourceAndImport(costobjectProbillIds, orgId, orgCostcenters);

        //材料耗用
        this.matUseAndImport(costobjectProbillIds, orgId, orgCostcenters, manuOrgStr);

        //材料耗用分配
        this.matAllocAuto(costobjectProbillIds, accounts);

        return costobjects;
    }
    /**
     * 核算组织下的成本中心
     */
    private List<Long> getOrgCostcenter(Long orgId) {
        // Cost centers whose accounting org is the given org, filtered on orgduty 4.
        List<Long> costcenterIds = Lists.newArrayList();
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("orgduty", "=", 4L);
        DataSet costCenterDs = QueryServiceHelper.queryDataSet("costcenter", "bos_costcenter", "id", filter.toArray(), null);
        for (Row row : costCenterDs) {
            costcenterIds.add(row.getLong("id"));
        }
        return costcenterIds;
    }

    /**
     * 查询工单分录对应的成本核算对象，缺少的先做归集再重新查询
     */
    private DynamicObjectCollection checkCostObject(List<Long> mftorderentryids, Long orgId, List<Long> costcenterIds, String manuOrgIdStr) {
        // 查询工单分录对应的已审核成本核算对象
        DynamicObjectCollection costobjects = this.getCostObject(mftorderentryids);

        // A count that differs from the number of requested entries triggers a cost object import
        // for the entries that lack one, followed by a new query.
        int planSize = mftorderentryids.size();
        if (planSize != costobjects.size()) {
            Set<Long> needInvokeObjIds = new HashSet<>(16);
            Map<Long, Long> mfbillentryCostobjectMap = new HashMap<>(16);
            // 筛选出需要处理的数据
            costobjects.forEach( t -> {
                mfbillentryCostobjectMap.put(t.getLong("probill"), t.getLong("id"));
            });
            // Entries with no audited PB cost object are the ones sent to the remote import.
            for (Long id : mftorderentryids) {
                if (!mfbillentryCostobjectMap.containsKey(id)) {
                    needInvokeObjIds.add(id);
                }
            }
            logger.info("成本对象需要归集的数据:" + needInvokeObjIds);
            Object result = DispatchServiceHelper.invokeBizService(
                    "macc",
                    "cad",
                    "costObjectService",
                    "importCostObject",
                    new Object[]{
                            new ArrayList<>(needInvokeObjIds),
                            orgId,
                            costcenterIds,
                            manuOrgIdStr,
                            "sca",
                            null}
            );
            logger.info("成本核算对象校验并做归集处理结果:" + result);
            // 重新获取一次
            costobjects = this.getCostObject(mftorderentryids);
        }

        // The new query may still miss entries; the caller later fails those entries because no
        // probill matches them.
        return costobjects;
    }

    /**
     * 获取成本核算对象
     */
    private DynamicObjectCollection getCostObject(List<Long> mftorderentryids) {
        // Only audited (status C) cost objects of type PB are read, so unaudited ones count as
        // missing.
        QFilter filter = new QFilter("probill", "in", mftorderentryids);
        filter.and("sotype", "=", "PB");
        filter.and("billstatus", "=", "C");
        return QueryServiceHelper.query(
                "cad_costobject",
                "id,org,costcenter,sotype,bizstatus,probill,srcbillnumber,srcbillrow,manuorg",
                filter.toArray()
        );
    }

    /**
     * 获取成本核算对象对应工单分录
     */
    private List<Long> getCostObjectProbillIds(Set<Long> costobjectIds) {
        // Maps cost object ids to their order entry ids, audited PB objects only, deduplicated.
        QFilter filter = new QFilter("id", "in", costobjectIds);
        filter.and("sotype", "=", "PB");
        filter.and("billstatus", "=", "C");
        DynamicObjectCollection costobjects = QueryServiceHelper.query("cad_costobject", "probill", filter.toArray());

        Set<Long> probillids = new HashSet<>(16);
        for (DynamicObject costobject : costobjects) {
            probillids.add(costobject.getLong("probill"));
        }
        return new ArrayList<>(probillids);
    }

    /**
     * 计划产出量归集
     */
    private void plannAndImport(List<Long> mftorderentryids, Long orgId, List<Long> costcenterIds, String manuOrgIdStr) {
        Object result = DispatchServiceHelper.invokeBizService(
                "macc",
                "cad",
                "plannedOutputService",
                "importPlannedOut",
                new Object[]{
                        orgId,
                        costcenterIds,
                        new ArrayList<>(mftorderentryids),
                        manuOrgIdStr,
                        "sca",
                        null}
        );
        // Each of these import services returns a map; a type of "mutex" becomes a KDBizException
        // with the service's message, which ends up in the failed log rows.
        Map<String, String> map = (Map<String, String>) result;
        if ("mutex".equals(map.get("type"))) {
            throw new KDBizException(map.get("msg"));
        }
        logger.info("计划生产数量校验并做归集处理结果:" + result);
    }

    /**
     * 实际产出量归集
     */
    private void factnAndImport(List<Long> mftorderentryids, Long orgId, List<Long> costcenterIds, String manuOrgIdStr) {
        // Same contract as the planned output import: a mutex reply aborts, anything else is only
        // logged.
        Object result = DispatchServiceHelper.invokeBizService(
                "macc",
                "cad",
                "factnedOutPutService",
                "importCompletion",
                new Object[]{
                        mftorderentryids,
                        orgId,
                        costcenterIds,
                        manuOrgIdStr,
                        "sca",
                        null}
        );
        Map<String, String> map = (Map<String, String>) result;
        if ("mutex".equals(map.get("type"))) {
            throw new KDBizException(map.get("msg"));
        }
        logger.info("完工入库数量校验并做归集处理结果:" + result);
    }

    /**
     * 资源消耗量归集
     */
    private void resourceAndImport(List<Long> mftorderentryids, Long orgId, List<Long> costcenterIds) {
        // This service gets no manufacturing org string; the argument order differs from the other
        // imports.
        Object result = DispatchServiceHelper.invokeBizService(
                "macc",
                "cad",
                "resourceUseService",
                "importResourceUse",
                new Object[]{
                        mftorderentryids,
                        orgId,
                        costcenterIds,
                        null,
                        "sca"
                });
        Map<String, String> map = (Map<String, String>) result;
        if ("mutex".equals(map.get("type"))) {
            throw new KDBizException(map.get("msg"));
        }
        logger.info("资源耗用量校验并做归集处理结果:" + result);
    }

    /**
     * 材料耗用归集
     */
    private void matUseAndImport(List<Long> mftorderentryids, Long orgId, List<Long> costcenterIds, String manuOrgStr) {
        // Material use is imported into sca_matusecollect; a mutex reply aborts before material
        // allocation runs.
        Object result = DispatchServiceHelper.invokeBizService(
                "macc",
                "cad",
                "matUseService",
                "importMatUse",
                new Object[]{
                        mftorderentryids,
                        orgId,
                        costcenterIds,
                        manuOrgStr,
                        "sca",
                        "sca_matusecollect",
                        null
                }
        );
        Map<String, String> map =(Map<String, String>)result;
        if ("mutex".equals(map.get("type"))) {
            throw new KDBizException(map.get("msg"));
        }
        logger.info("材料耗用校验并做归集处理结果:"+result);
    }

    /**
     * 材料耗用分配
     */
    private void matAllocAuto(List<Long> mftorderentryids, Set<Long> accounts) {
        // The account ids travel as a JSON array in an option variable, not as a call argument.
        OperateOption op = OperateOption.create();
        op.setVariableValue("accounts", JSONSerializer.toJSON(accounts).toString());
        // The result is only logged; a gap left by this import shows up later in checkMatAlloc,
        // and those entries are set to FAIL.
        Object result = DispatchServiceHelper.invokeBizService(
                "macc",
                "cad",
                "matAllocImportService",
                "importByWIP",
                new Object[]{
                        mftorderentryids,
                        op
                });
        logger.info("材料耗用分配的自动引入处理结果:"+result);
    }

    /**
     * 启用多工厂
     */
    private Boolean getEnableFactory(Long orgId) {
        // Cached per org, so OrgHelper is asked at most once for each org.
        if (mapEnableFactory.containsKey(orgId)) {
            return mapEnableFactory.get(orgId);
        }
        // 是否多工厂
        boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        mapEnableFactory.put(orgId, isOrgEnableMultiFactory);
        return mapEnableFactory.get(orgId);
    }

    /**
     * 修改自动推成本核算日志
     */
    public void updateAutoCalcLog(List<Long> billIds, String status, String log) {
        // Does nothing for an empty or null id list; this is how FINISH_CALC runs, which have no
        // log ids, skip every log update.
        if (CadEmptyUtils.isEmpty(billIds)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int size = 0;
        if (log == null) {
            log = "";
        }
        // Longer text is cut to its first 1999 characters.
        if (log.length() > 2000) {
            log = log.substring(0, 1999);
        }
        String sqlFormat = UPDATE_AUTOCALC_ERR_LOG;
        // One parameter array and one timestamp serve every batch, so all rows of a call get the
        // same last-exec date.
        Object[] paramArray = new Object[]{
                status,
                new Date(),
                log
        };
        // The running status uses the update that leaves trytimes unchanged; every other status
        // raises it.
        if (AutoCalcStatusEnum.RUNNING.getValue().equals(status)) {
            sqlFormat = UPDATE_AUTOCALC_RUN_LOG;
        }
        for (Long billId : billIds) {
            size++;
            sb.append(billId).append(",");
            // A batch is flushed when its size reaches 51, so 120 ids run as batches of 51, 51 and
            // 18.
            if (size > 50) {
                String sql = String.format(sqlFormat,
                        sb.toString().substring(0, sb.length() - 1));
                this.doSqlExecute(DBRoute.of("cal"), sql, paramArray);
                // The buffer and counter are reset so the next batch starts empty; the trailing
                // comma is cut when the SQL is built.
                sb.delete(0, sb.length());
                size = 0;
            }
        }
        // Flushes the last partial batch, if any.
        if (sb.length() > 0) {
            String sql = String.format(sqlFormat,
                    sb.toString().substring(0, sb.length() - 1));
            DB.execute(DBRoute.of("cal"), sql, paramArray);
        }
    }

    /**
     * Thin wrapper around DB.execute used for full batches.
     */
    private void doSqlExecute(DBRoute cal, String sql, Object[] paramArray) {
        DB.execute(cal, sql, paramArray);
    }


}
