/*
 * Drives the period-end work-in-process cost calculation and the helpers around it.
 * `calcPeriodEnd` deletes old `sca_calcresult` rows and splits the cost objects into batches. For
 * each batch it runs the material, manufacturing-fee and final-material strategies through
 * `updateTaskInfo`, which also records each step's status against the period-end task. It then
 * applies absorption adjustments, runs the unabsorbed-fee calculation, builds total results and
 * folds cost-update differences into the saved results. A single `CalcDataArgs` instance is shared
 * by every step and is repeatedly narrowed to the current batch, so its cost-object set must be
 * restored before any step that needs the full set. The remaining static methods load, save or
 * prune calculation-result entries, convert hour and second units to minutes, and report
 * completion.
 */
package kd.macc.sca.algox.wip;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.macc.sca.algox.utils.CostAccountHelper;
import kd.macc.sca.algox.alloc.output.CalcResult;
import kd.macc.sca.algox.constants.CalcEnum;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CadListUtils;
import kd.macc.sca.algox.utils.CalcReportHelper;
import kd.macc.sca.algox.utils.CalcResultHelper;
import kd.macc.sca.algox.utils.CommonUtils;
import kd.macc.sca.algox.utils.CostAbsorbAdjustHelper;
import kd.macc.sca.algox.utils.CostConfirmBillHelper;
import kd.macc.sca.algox.utils.LogHelper;
import kd.macc.sca.algox.utils.MessageHelper;
import kd.macc.sca.algox.utils.MfgUnAbsorbFeeHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * Stateless helper: every member is static and all per-run state travels in the `CalcDataArgs`
 * passed in.
 */
public class CalcHelper {

    private static final Log logger = LogFactory.getLog(CalcHelper.class);

    /**
     * Returns the existing calculation result for one cost object in the args' period and org, or
     * a new unsaved `sca_calcresult` object when none exists; at most one primary key is fetched,
     * so with several matches only the first returned is loaded.
     */
    public static DynamicObject newCalResultDynamicObject(Object costObject, CalcDataArgs args) {
        List<QFilter> filters = new ArrayList<>();
        args.warpQFilter4Period(filters, "org", true);
        // The cost object id is compared as a string parameter, so any id type reaches the filter
        // through `String.valueOf`.
        filters.add(QFilter.of("costobject =?", String.valueOf(costObject)));
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("sca_calcresult",
                filters.toArray(new QFilter[0]), null, 1);
        if (CadEmptyUtils.isEmpty(pks)) {
            return BusinessDataServiceHelper.newDynamicObject("sca_calcresult");
        }
        return BusinessDataServiceHelper.loadSingle(pks.get(0), "sca_calcresult");
    }

    /**
     * Bulk form of the single lookup: loads every result for the given cost objects in the period
     * and org and indexes them by cost object id.
     */
    public static Map<Object, DynamicObject> loadCalResultDynamicObject(Object[] costObjectIds, CalcDataArgs args) {
        Map<Object, DynamicObject> calcResultMap = new HashMap<>();
        MainEntityType calcResultType = EntityMetadataCache.getDataEntityType("sca_calcresult");
        List<QFilter> filters = new ArrayList<>();
        args.warpQFilter4Period(filters, "org", true);
        filters.add(new QFilter("costobject", "in", costObjectIds));
        List<Object> calcResultPKs = QueryServiceHelper.queryPrimaryKeys("sca_calcresult",
                filters.toArray(new QFilter[0]), null, -1);
        if (calcResultPKs != null && !calcResultPKs.isEmpty()) {
            DynamicObject[] costObjectObjs = BusinessDataServiceHelper.load(calcResultPKs.toArray(), calcResultType);
            for (DynamicObject obj : costObjectObjs) {
                // Keys are `Long` values from `getLong`, so callers must look up with `Long` ids;
                // when several results share a cost object, the one loaded last replaces the
                // earlier ones.
                calcResultMap.put(obj.getLong("costobject.id"), obj);
            }
        }
        return calcResultMap;
    }
    
    /**
     * Saves with the entity type named by `args.getEntity()` in chunks of 1000, e.g. 2500 objects
     * become saves of 1000, 1000 and 500.
     */
    public static void saveResult(Collection<DynamicObject> saveList, CalcDataArgs args) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(args.getEntity());
        List<List<DynamicObject>> splitList = CadListUtils.splitList(new ArrayList<>(saveList), 1000);
        for (List<DynamicObject> list : splitList) {
            SaveServiceHelper.save(type, list.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 清除指定分录（差异类型为3的分录不删）
     * @param entrys
     * @param delCalType
     * @param delDataType
     * @return
     */
    public static boolean clearSpecialEntry(DynamicObjectCollection entrys, String delCalType, String delDataType) {
        // Entries whose difftype is "3" (the cost-update difference entries added by
        // `addUpdateDiffToResult`) are never removed here. With no calc type, entries are matched
        // on datatype alone; with a calc type, on caltype, further narrowed by datatype when one
        // is given. Any exception is logged and reported as false instead of being thrown.
        try {
            entrys.removeIf(entry -> {
                if (StringUtils.isEmpty(delCalType)) {
                    // With both filters empty, only entries whose datatype equals the empty filter
                    // value are dropped.
                    return StringUtils.equals(delDataType, entry.getString("datatype"))
                            && !"3".equals(entry.getString("difftype"));
                } else {
                    boolean isDel = StringUtils.equals(delCalType, entry.getString("caltype"))
                            && !"3".equals(entry.getString("difftype"));
                    if (StringUtils.isEmpty(delDataType)) {
                        return isDel;
                    } else {
                        return isDel && StringUtils.equals(delDataType, entry.getString("datatype"))
                                && !"3".equals(entry.getString("difftype"));
                    }
                }
            });
            return true;
        } catch (Exception e) {
            logger.error("清除指定分录有误！", e);
            return false;
        }
    }

    /**
     * 清除计算类型在指定列表中的分录
     * @param entrys
     * @param delCalTypes
     * @return
     */
    public static boolean clearSpecialEntry(DynamicObjectCollection entrys, List<String> delCalTypes) {
        // Unlike the three-argument overload, this one does not protect difftype "3" entries: any
        // entry whose caltype is in the list is removed.
        try {
            entrys.removeIf(entry -> {
                return delCalTypes.contains(entry.getString("caltype"));
            });
            return true;
        } catch (Exception e) {
            logger.error("清除指定分录有误！", e);
            return false;
        }
    }
    
    /**
     * 清除指定字段值在指定列表中的分录，分录为空时返回false
     * @param entrys
     * @param field
     * @param dels
     * @return
     */
    public static boolean clearSpecialPriceEntry(DynamicObjectCollection entrys, String field,
                                                 List<String> dels) {
        // An empty or missing collection is reported as false before any removal is attempted, so
        // false can mean either nothing to clear or a failure.
        if(CadEmptyUtils.isEmpty(entrys)) {
            return false;
        }
        try {
            entrys.removeIf(entry -> {
                return dels.contains(entry.getString(field));
            });
            return true;
        } catch (Exception e) {
            logger.error("清除指定分录有误！", e);
            return false;
        }
    }
    
    /**
     * 期末成计算
     * @param args
     */
    public static void calcPeriodEnd(CalcDataArgs args) {
        // Entry point of the period-end run. The task record moves to "2" at 20 progress here and
        // ends in the finally block at 100 with `finalStatus`. That status is "3" unless the whole
        // calculation branch finishes, in which case it is "4".
        Long user = Long.parseLong(RequestContext.get().getUserId());
        String finalStatus = "3";
        try {
            //更新总体计算状态
            TaskHelper.upateTaskRecord(TaskHelper.PDEND_TASKID, 20, "2", user);
            // 计算
            if (args.isCalc()
                    && !CadEmptyUtils.isEmpty(args.getCostObjects())) {
                //更新计算分录状态
                TaskHelper.upateTaskRecordDetail(TaskHelper.PDEND_TASKID, TaskHelper.PDENDENTRY_CHECK_TASKID, "4", user);
                // 删除之前已生成的核算结果报表
                deleteOldCalcData(args);
                // Holds the full set because the batch loop overwrites the cost objects in `args`.
                Set<Object> costObjects = args.getCostObjects();
                LogHelper.writeLog(ResManager.loadKDString("期末成计算分批前成本核算对象个数：",
                        "CalcHelper_0", "macc-sca-algox", new Object[0]), costObjects.size());
                // The same batch size is reused for the absorption, difference and unabsorbed-fee
                // loops, so all of them walk identical slices.
                int costObjectSize = getCostObjectBatSize();
                List<List<Object>> splitLists = CadListUtils.splitLists(new ArrayList<>(costObjects), costObjectSize);
                boolean islast = false;
                for (int i = 0; i < splitLists.size(); i++) {
                    LogHelper.writeLog(ResManager.loadKDString("期末成计算分批执行次数",
                            "CalcHelper_1", "macc-sca-algox", new Object[0]), i);
                    Set<Object> curCostObjects = new HashSet<>(splitLists.get(i));
                    LogHelper.writeLog(ResManager.loadKDString("期末成计算当前比次成本计算个数",
                            "CalcHelper_2", "macc-sca-algox", new Object[0]), curCostObjects.size());
                    LogHelper.writeLog(ResManager.loadKDString("期末成计算当前批次成本核算对象",
                            "CalcHelper_3", "macc-sca-algox", new Object[0]), curCostObjects);
                    // Narrows `args` to the current batch; the strategies invoked from
                    // `calcPeriodEnds` read their cost objects from `args`.
                    args.setCostObjects(curCostObjects);
                    // Only the final batch is flagged, letting the strategies know when no more
                    // batches follow.
                    if (i == splitLists.size() - 1) {
                        islast = true;
                    }
                    calcPeriodEnds(args, user, splitLists.size(), islast);
                }
                // Restores the full set: `dealUnAbsorbCalc` and later steps read
                // `args.getCostObjects()` and would otherwise see only the last batch.
                args.setCostObjects(costObjects);
                //　处理吸收成本调整单
                Map<Object, List<Row>> absorbCostAdjustMap =
                        CostAbsorbAdjustHelper.getAbsorbAdjustMap(costObjects.toArray(), args);
                Map<Object, DynamicObject> cacheSaveItemMap = loadCalResultDynamicObject(costObjects.toArray(), args);
                for (int i = 0; i < splitLists.size(); i++) {
                    LogHelper.writeLog(ResManager.loadKDString("期末成计算处理吸收成本调整单分批执行次数",
                            "CalcHelper_4", "macc-sca-algox", new Object[0]), i);
                    Set<Object> curCostObjects = new HashSet<>(splitLists.get(i));
                    CostAbsorbAdjustHelper.handleAbsorbAdjust(cacheSaveItemMap, curCostObjects,
                            absorbCostAdjustMap, args);
                    LogHelper.writeLog(ResManager.loadKDString("期末成计算处理吸收成本调整单当前批次成本计算个数",
                            "CalcHelper_5", "macc-sca-algox", new Object[0]), curCostObjects.size());
                }
                // Runs after the batch loops so the unabsorbed fee is computed over the full
                // cost-object set plus the objects reported by `MfgUnAbsorbFeeHelper`.
                dealUnAbsorbCalc(args, user, costObjectSize);
                logger.info("生成汇总数据");
                //更新计算分录状态
                TaskHelper.upateTaskRecordDetail(TaskHelper.PDEND_TASKID, TaskHelper.PDENDENTRY_CREATEDIFFBILL_TASKID,
                        "2", user);

                // Totals are generated before the update differences are added, so
                // `addUpdateDiffToResult` finds the caltype "5" total entries and can overwrite
                // their amounts.
                CalcResultHelper.genCalcTotalResult(args);
                //更新计算分录状态
                TaskHelper.upateTaskRecordDetail(TaskHelper.PDEND_TASKID, TaskHelper.PDENDENTRY_CREATEDIFFBILL_TASKID,
                        "4", user);
                // 更新差异
                for (int i = 0; i < splitLists.size(); i++) {
                    LogHelper.writeLog(ResManager.loadKDString("期末成计算处理更新差异分批执行次数",
                            "CalcHelper_6", "macc-sca-algox", new Object[0]), i);
                    Set<Object> curCostObjects = new HashSet<>(splitLists.get(i));
                    LogHelper.writeLog(ResManager.loadKDString("期末成计算处理更新差异当前批次成本计算个数",
                            "CalcHelper_7", "macc-sca-algox", new Object[0]), curCostObjects.size());
                    LogHelper.writeLog(ResManager.loadKDString("期末成计算处理更新差异当前批次成本核算对象",
                            "CalcHelper_8", "macc-sca-algox", new Object[0]), curCostObjects);
                    // 处理更新差异单
                    addUpdateDiffToResult(args, curCostObjects);
                }
                // Reached only when every step above returned without throwing.
                finalStatus = "4";

            }

            //处理无成本计算对象的未吸收系数部分
            if (args.isCalc() && CadEmptyUtils.isEmpty(args.getCostObjects())) {
                int costObjectSize = getCostObjectBatSize();
                dealUnAbsorbCalc(args, user, costObjectSize);
            }

            // A failed legality check marks the check detail as "3" and leaves `finalStatus` at
            // "3".
            if (!args.isCalc()) {
                logger.info("合法性检查未通过，请分析检查结果。");
                //更新计算分录状态            
                TaskHelper.upateTaskRecordDetail(TaskHelper.PDEND_TASKID, TaskHelper.PDENDENTRY_CHECK_TASKID, "3", user);
            }
        } catch (Exception e) {
            logger.error("计算过程出现未知错误，请联系管理员！", e);
            // The early return still runs the finally block, so the task is closed and the mutex
            // released even after a failure.
            return;
        } finally {
            // Runs on every path. It serializes the args, closes the task, sends the finish
            // message and releases the period-end mutex.
            updateCalcEndArgs(args, user);
            logger.info("计算已结束");
            //更新总体计算状态
            TaskHelper.upateTaskRecord(TaskHelper.PDEND_TASKID, 100, finalStatus, user);
            updateFinishMsg(Long.valueOf(args.getCalcReportId()), TaskHelper.PDEND_TASKID, user);
            //释放互斥量
            Object manuOrgId = args.getManuOrgId();
            // The mutex key is the cost account id followed by the manufacturing org id, or by
            // nothing when that org is null.
            String manuOrg = args.getManuOrgId() != null ? args.getManuOrgId().toString() : "";

            boolean enableMulFactory = CostAccountHelper.isEnableMulFactory((Long)args.getCostAcctId());
            CalcMutexHelper.releaseMuteInFinally("pdend", enableMulFactory ,(Long)args.getCostAcctId(), args.getCostAcctId() + manuOrg);
        }
    }

    /**
     * @Description 处理更新差异单
     **/
    protected static void addUpdateDiffToResult(CalcDataArgs args, Set<Object> costObjects) {
        // Maps "org@book@center@object@" to the summed update difference of each dimension key.
        // Each key is stored twice, once with prefix "2" and once with "1", so entries of both
        // data types are created.
        Map<String, Map<String, BigDecimal>> prodCostDiffInfoMap = new HashMap<>();
        List<QFilter> costupdateeQF = new ArrayList<>();
        // 正常单
        costupdateeQF.add(new QFilter("productentry.org","=",  args.getOrgId()));
        costupdateeQF.add(new QFilter("productentry.period","=",  args.getPeriodId()));
        costupdateeQF.add(new QFilter("productentry.costaccountbook","=",  args.getCostAcctId()));
        if (args.getCostCenterIds() != null) {
            costupdateeQF.add(new QFilter("productentry.costcenter", "in", args.getCostCenterIds()));
        }
        // The first query filters on cost center when given, but the later result query does not,
        // so results for other cost centers are skipped only through the key lookup.
        costupdateeQF.add(new QFilter("productentry.costobject", "in", costObjects));

        String selectFields = "productentry.org org," // 组织
                + "productentry.costaccountbook costaccountbook,"  // 成本账簿
                + "productentry.costcenter costcenter,"    // 成本中心
                + "productentry.costobject costobject,"    // 成本核算对象
                + "productentry.calcbasis calcbasis,"  // 计算依据
                + "productentry.procelement.masterid procelement,"    // 成本项目
                + "productentry.procsubelement.masterid procsubelement,"   // 成本要素
                + "productentry.prosubmaterial.masterid prosubmaterial,"  // 物料
                + "productentry.promatversion.id promatversion,"  // 版本
                + "productentry.proauxpty.id proauxpty,"    // 辅助属性
                + "productentry.resource resource,"    // 资源
                + "productentry.updatediff updatediff";   // 更新差异

        DataSet rows = QueryServiceHelper.queryDataSet("CalcHelper", "cad_costupdateestablished", selectFields, costupdateeQF.toArray(new QFilter[0]), null);
        for (Row row : rows) {
            // 按成本中心和核算对象分组
            StringBuilder key = new StringBuilder();
            List<String> keyFields = Arrays.asList("org", "costaccountbook", "costcenter", "costobject");
            keyFields.forEach(field -> key.append(row.getString(field)).append("@"));
            // 因为按成本中心和核算对象分成的小组，后续汇总时需要按维度去汇总，给一个diffInfoKey，组成部分包含维度
            String calcBasis = "".equals(row.getString("calcbasis")) ? "0" : row.getString("calcbasis");
            String diffInfoKey = "2@" + row.getString("procelement") + "@" + row.getString("procsubelement") + "@"
                    + row.getString("prosubmaterial") + "@" + row.getString("promatversion") + "@"
                    + row.getString("proauxpty") + "@" + row.get("resource") + "@" + calcBasis;
            // 另存一份数据类型为1的汇总数据
            String diffInfoKey1 = "1@" + row.getString("procelement") + "@" + row.getString("procsubelement") + "@"
                    + row.getString("prosubmaterial") + "@" + row.getString("promatversion") + "@"
                    + row.getString("proauxpty") + "@" + row.get("resource") + "@" + calcBasis;

            BigDecimal diffcost = row.getBigDecimal("updatediff");
            // Zero differences create no key, which also prevents empty entries from being
            // appended later.
            if (BigDecimal.ZERO.compareTo(diffcost) == 0) {
                continue;
            }
            if (!prodCostDiffInfoMap.containsKey(key.toString())) {
                Map<String, BigDecimal> diffInfos = new HashMap<>();
                diffInfos.put(diffInfoKey, diffcost);
                diffInfos.put(diffInfoKey1, diffcost);
                prodCostDiffInfoMap.put(key.toString(), diffInfos);
            } else {// 同一个品
                if (!prodCostDiffInfoMap.get(key.toString()).containsKey(diffInfoKey)) {
                    prodCostDiffInfoMap.get(key.toString()).put(diffInfoKey, diffcost);
                    prodCostDiffInfoMap.get(key.toString()).put(diffInfoKey1, diffcost);
                } else {
                    BigDecimal newDiffcost = prodCostDiffInfoMap.get(key.toString()).get(diffInfoKey).add(diffcost);
                    prodCostDiffInfoMap.get(key.toString()).put(diffInfoKey, newDiffcost);
                    prodCostDiffInfoMap.get(key.toString()).put(diffInfoKey1, newDiffcost);
                }
            }
        }
        costupdateeQF.clear();
        costupdateeQF.add(new QFilter("org", "=", args.getOrgId()));
        costupdateeQF.add(new QFilter("period", "=", args.getPeriodId()));
        costupdateeQF.add(new QFilter("costaccount", "=", args.getCostAcctId()));
        costupdateeQF.add(new QFilter("costobject", "in", costObjects));

        String selectedFields = "org,costaccount.id,period.id,costcenter.id,costobject.id,entryentity.element,"
                + "entryentity.subelement,entryentity.pdstartamount,entryentity.pdendamount," + "entryentity.datatype,entryentity.caltype,entryentity.difftype,"
                + "entryentity.material,entryentity.auxpty,entryentity.matversion," + "entryentity.resource,entryentity.calcbasis,entryentity.pdcurramount,"
                + "entryentity.pdendamount,entryentity.costupdatediffamt" // 更新差异
        ;

        DynamicObject[] wipCalcResults =
                BusinessDataServiceHelper.load("sca_calcresult", selectedFields, costupdateeQF.toArray(new QFilter[0]));

        for (DynamicObject wipCalcResult : wipCalcResults) {
            DynamicObjectCollection wipCalcResultEntrys = wipCalcResult.getDynamicObjectCollection("entryentity");
            StringBuilder key = new StringBuilder();
            List<String> keyFields = Arrays.asList("org.id", "costaccount.id", "costcenter.id", "costobject.id");
            // This key is built from ids and must render exactly like the group key above, or the
            // result is skipped without any difference being added.
            keyFields.forEach(field -> key.append(wipCalcResult.getString(field)).append("@"));
            if (!prodCostDiffInfoMap.containsKey(key.toString())) {
                continue;
            }
            Map<String, BigDecimal> diffInfos = prodCostDiffInfoMap.get(key.toString());
            if (diffInfos == null || diffInfos.size() == 0) {
                continue;
            }
            for (Map.Entry<String, BigDecimal> entrySet : diffInfos.entrySet()) {
                String[] diffInfosStrs = entrySet.getKey().split("@");
                BigDecimal diffcost = entrySet.getValue();
                if (diffcost == null || BigDecimal.ZERO.compareTo(diffcost) == 0) {
                    continue;
                }
                // One entry is added per map key, so each dimension produces a datatype "2" and a
                // datatype "1" entry of caltype 1 and difftype "3". Those entries are protected
                // from the three-argument `clearSpecialEntry`.
                DynamicObject entry = wipCalcResultEntrys.addNew();
                entry.set("caltype", 1);
                entry.set("datatype", diffInfosStrs[0]);
                entry.set("difftype", "3");
                entry.set("element", diffInfosStrs[1]);
                entry.set("subelement", diffInfosStrs[2]);
                // 物料、版本、辅助属性、资源
                entry.set("material", diffInfosStrs[3] == null ? Long.valueOf(0L) : diffInfosStrs[3]);
                entry.set("matversion", diffInfosStrs[4] == null ? Long.valueOf(0L) : diffInfosStrs[4]);
                entry.set("auxpty", diffInfosStrs[5] == null ? Long.valueOf(0L) : diffInfosStrs[5]);
                entry.set("resource", diffInfosStrs[6] == null ? Long.valueOf(0L) : diffInfosStrs[6]);

                entry.set("calcbasis", "0".equals(diffInfosStrs[7]) ? "" : diffInfosStrs[7]);

                entry.set("pdcurramount", diffcost);
                entry.set("pdendamount", diffcost);
                entry.set("costupdatediffamt", diffcost);
            }

            // The total row is recomputed after the new entries are appended, so their amounts are
            // part of the sums.
            BigDecimal totalDiff = BigDecimal.ZERO;
            BigDecimal pdendTotalDiff = BigDecimal.ZERO;
            BigDecimal pdCurrTotalDiff = BigDecimal.ZERO;
            DynamicObject totalEntry = null;
            for (DynamicObject wipCalcResultEntry : wipCalcResultEntrys) {
                if ("3".equals(wipCalcResultEntry.getString("difftype"))
                        && "2".equals(wipCalcResultEntry.getString("datatype"))) {
                    totalDiff = totalDiff.add(wipCalcResultEntry.getBigDecimal("costupdatediffamt"));
                }
                if ("2".equals(wipCalcResultEntry.getString("datatype"))) {
                    pdendTotalDiff = pdendTotalDiff.add(wipCalcResultEntry.getBigDecimal("pdendamount"));
                    pdCurrTotalDiff = pdCurrTotalDiff.add(wipCalcResultEntry.getBigDecimal("pdcurramount"));
                }
                // If several entries have caltype "5", the last one in the collection is the one
                // updated.
                if ("5".equals(wipCalcResultEntry.getString("caltype"))) {
                    totalEntry = wipCalcResultEntry;
                }
            }

            if (totalEntry != null) {
                totalEntry.set("costupdatediffamt", totalDiff);
                totalEntry.set("pdendamount", pdendTotalDiff);
                totalEntry.set("pdcurramount", pdCurrTotalDiff);
            }
        }
        // Saves every loaded result, including those with no matching difference.
        SaveServiceHelper.save(wipCalcResults);
    }

    /**
     * @Description 未吸收相关处理
     **/
    private static void dealUnAbsorbCalc(CalcDataArgs args, Long user, int costObjectSize) {
        { // 拼接其他的未吸收制造费用
            // Combines the cost objects that `MfgUnAbsorbFeeHelper` finds for these args with the
            // run's own cost objects, adding to the set that call returned; a set removes
            // duplicates.
            Set<Object> unAbcostObjects = MfgUnAbsorbFeeHelper.getCostObjectByCalcArgs(args);
            unAbcostObjects.addAll(args.getCostObjects());
            LogHelper.writeLog(ResManager.loadKDString("未吸收计算分批前成本核算对象个数：",
                    "CalcHelper_9", "macc-sca-algox", new Object[0]), unAbcostObjects.size());
            List<List<Object>> splitLists = CadListUtils.splitLists(new ArrayList<>(unAbcostObjects), costObjectSize);
            boolean islast = false;
            for (int i = 0; i < splitLists.size(); i++) {
                LogHelper.writeLog(ResManager.loadKDString("未吸收计算分批执行次数",
                        "CalcHelper_10", "macc-sca-algox", new Object[0]), i);
                Set<Object> curCostObjects = new HashSet<>(splitLists.get(i));
                LogHelper.writeLog(ResManager.loadKDString("未吸收计算当前比次成本计算个数",
                        "CalcHelper_11", "macc-sca-algox", new Object[0]), curCostObjects.size());
                LogHelper.writeLog(ResManager.loadKDString("未吸收计算当前批次成本核算对象",
                        "CalcHelper_12", "macc-sca-algox", new Object[0]), curCostObjects);
                // Batches are passed through the separate unabsorbed cost-object field, leaving
                // `args.getCostObjects()` at the full set.
                args.setUnAbCostObjects(curCostObjects);

                if (i == splitLists.size() - 1) {
                    islast = true;
                }
                unAbsorbCalcs(args, user, splitLists.size(), islast);
            }
            logger.info("未吸收制造费用计算结束");
        }
    }

    /**
     * @Description 期末处理分批
     **/
    private static void calcPeriodEnds(CalcDataArgs args, Long user, int size, boolean islast) {
        // Group size and the last-batch flag are stored on `args` so the strategies can see the
        // batch context.
        args.setGroupSize(size);
        args.setlast(islast);
        // 本期材料计算
        logger.info("本期材料计算");
        // The three strategies run in a fixed order: current material, manufacturing fee, then
        // final material. The progress values are integer shares of 15, 10 and 15; with 3 batches
        // they are 5, 3 and 5, and with more than 15 batches they are 0.
        updateTaskInfo(args, CalcEnum.MATERIAL,
                TaskHelper.PDEND_TASKID, TaskHelper.PDENDENTRY_MATCALC_TASKID, 15 / size, islast);

        // 制造费用计算
        logger.info("制造费用计算");
        updateTaskInfo(args, CalcEnum.MFGFEE, TaskHelper.PDEND_TASKID, TaskHelper.PDENDENTRY_MFGALLOC_TASKID, 10 / size, islast);

        // 期末材料计算
        logger.info("期末材料计算");
        updateTaskInfo(args, CalcEnum.MATFINAL, TaskHelper.PDEND_TASKID, TaskHelper.PDENDENTRY_MFGCALC_TASKID, 15 / size, islast);

        // 处理未确认的确认单
        logger.info("删除未确认的确认单");
        // Runs once per batch, after the batch's three calculations.
        CostConfirmBillHelper.deleteUnconfirmBillData(args);
    }

    /**
     * @Description 未吸收分批计算
     **/
    private static void unAbsorbCalcs(CalcDataArgs args, Long user, int size, boolean islast) {
        // 未吸收费用计算
        logger.info("未吸收费用分批计算开始");
        // The progress value is 10 / batch count, truncated; for 4 batches it is 2.
        updateTaskInfo(args, CalcEnum.MFGUNABSORBFEE, TaskHelper.PDEND_TASKID, TaskHelper.PDENDENTRY_COSTCENTERCALC_TASKID, 10 / size, islast);
        // 处理未吸收的
        MfgUnAbsorbFeeHelper.unabsorbFeeToCal(args);
    }

    // 修改差异类型为3的分录的caltype值
    public static void updateCalType(DynamicObjectCollection entrys, String calType) {
        if (CadEmptyUtils.isEmpty(entrys)) {
            return;
        }
        for (DynamicObject entry : entrys) {
            if ("3".equals(entry.getString("difftype"))) {
                entry.set("caltype", calType);
            }
        }
    }

    // 计算结束后，更新计算参数
    private static void updateCalcEndArgs(CalcDataArgs args, Long user) {
        //移除请求无关的数据对象
        args.clearNotRequestData();

        // On entry `getTime()` holds the start in milliseconds, and it is replaced by the elapsed
        // whole seconds; e.g. start 1,000,000 and now 1,125,500 give 125.
        args.setTime((System.currentTimeMillis() - args.getTime()) / 1000);
        args.setCalcType(2); // 期末结束计算
        args.setFinishPageTitle(ResManager.LoadKDString(
                ResManager.loadKDString("期末在产品成本计算结果", "CalcHelper_13",
                        "macc-sca-algox", new Object[0]),"CalcHelper_0"));
        // `clearNotRequestData` ran first so that only request data is serialized into the JSON
        // page parameter.
        TaskHelper.updateNextPagePara(TaskHelper.PDEND_TASKID, user, SerializationUtils.toJsonString(args));
    }

    /**
     * Wraps one calculation step. It marks the task detail as running ("2") and runs the strategy
     * chosen by `calcEnum`. It then marks the detail "4" only when the result reports all success;
     * a null result or a partial failure gives "3".
     */
    private static void updateTaskInfo(CalcDataArgs args, CalcEnum calcEnum, long taskId,  long taskDetalId, int progress, boolean islast) {
        Long user = Long.parseLong(RequestContext.get().getUserId());
        TaskHelper.upateTaskRecordDetail(taskId,
                taskDetalId, "2", user);
        CalcStrategyProcessor processor = new CalcStrategyProcessor(calcEnum, args);
        CalcResult calcResult = processor.calculate();
        boolean allOk = Optional.ofNullable(calcResult).map(result -> result.getAllSuccess())
                .orElse(false);
        String taskStatus = allOk ? "4" : "3";
        TaskHelper.upateTaskRecordDetail(taskId,
                taskDetalId, taskStatus, user);
        // The overall record stays at status "2"; only `calcPeriodEnd` sets its final status.
        TaskHelper.upateTaskRecord(taskId, progress, "2",user);
    }

    /**
     * Converts a per-unit price to a per-minute price: "hour" divides by 60 to 10 decimals with
     * half-up rounding (legacy mode 4), e.g. 120 per hour becomes 2, and "second" multiplies by
     * 60. Other units return the number unchanged, and a null unit throws `NullPointerException`
     * from the string switch.
     */
    public static BigDecimal changeNumberByUnit4Price(String unit,BigDecimal number){
        switch (unit){
            case "hour":{
                //标准单位为分钟时,需要转换
                return number.divide(new BigDecimal(60),10,4);
            }
            case "second":{
                return number.multiply(new BigDecimal(60));
            }
            default:{
                return number;
            }
        }
    }
    
    /**
     * Converts a quantity into minutes, the inverse direction of the price conversion: 2 hours
     * become 120 and 90 seconds become 1.5 (10 decimals, half-up). Other units are returned
     * unchanged.
     */
    public static BigDecimal changeNumberByUnit4Qty(String unit,BigDecimal number){
        switch (unit){
            case "hour":{
                //标准单位为分钟时,需要转换
                // 返回按分钟算
                return number.multiply(new BigDecimal(60));
            }
            case "second":{
                // 返回按分钟算
                return number.divide(new BigDecimal(60),10,4);
            }
            default:{
                return number;
            }
        }
    }
    
    /**
     * Deletes the results of the org, cost account and period, narrowed by cost objects and cost
     * centers only when those sets are non-empty. With both empty, every result of that org,
     * account and period is deleted.
     */
    private static void deleteOldCalcData(CalcDataArgs args) {
        QFilter orgFilter = new QFilter("org","=",args.getOrgId());
        orgFilter.and(new QFilter("costaccount", "=", args.getCostAcctId()));
        orgFilter.and(new QFilter("period", "=", args.getPeriodId()));

        Set<Object> curCostObject = args.getCostObjects();
        if (!CollectionUtils.isEmpty(curCostObject)) {
            orgFilter.and(new QFilter("costobject", "in", curCostObject));
        }
        
        if (!CollectionUtils.isEmpty(args.getCostCenterIds())) {
            orgFilter.and(new QFilter("costcenter", "in",  args.getCostCenterIds()));
        }

        DeleteServiceHelper.delete("sca_calcresult",
                new QFilter[]{orgFilter});
    }
    
    /**
     * 获取成本核算对象批次处理大小，未配置时默认200
     * 
     * @return
     */
    private static int getCostObjectBatSize() {
        // Used when the parameter row is missing.
        int defaultSize = 200;
        // 直接查询批次大小参数
        String strSql =
                "SELECT FVALUE FROM T_IM_INVDBPARAM WHERE FID = 987516786381424641 AND FKEY = 'costobjsize'";
        // If several rows match, the last one read wins. A non-integer value makes `parseInt`
        // throw, which `calcPeriodEnd` catches as a failed run.
        DataSet batSizeData = DB.queryDataSet(CalcHelper.class.getName() + ".getCostObjectBatSize",
                CommonUtils.getScmDBRouteKey(), strSql);
        Iterator<Row> it = batSizeData.iterator();
        if (batSizeData != null) {
            while (it.hasNext()) {
                defaultSize = Integer.parseInt(it.next().get("FVALUE").toString());
            }
        }
        return defaultSize;
    }
    
    /**
     * Updates the calculation report with the executor's latest task record for this task, passing
     * zero for the three numeric arguments. It then sends that executor a "period-end cost
     * calculation completed" message.
     */
    private static void updateFinishMsg(Long calcReportId, Long taskId, Long excutorId) {
        Long latestRecordId = TaskHelper.getLastTaskRecordId(taskId, excutorId);
        // 更新报告单任务状态及消息
        CalcReportHelper.updateCalcRreport(calcReportId,
                (DynamicObject)BusinessDataServiceHelper.loadSingle(latestRecordId, "sca_taskrecord"),
                0L, 0L, 0L);
        MessageInfo msgInfo = MessageHelper.getMessageInfo(excutorId,
                ResManager.loadKDString("期末成本计算", "CalcHelper_14",
                        "macc-sca-algox", new Object[0]));
        msgInfo.setContent(ResManager.loadKDString("期末成本计算已完成",
                "CalcHelper_15", "macc-sca-algox", new Object[0]));
        MessageCenterServiceHelper.sendMessage(msgInfo);
    }

}
