/*
 * Works out the manufacturing overhead that cost objects did not absorb in a period, and writes
 * the matching unabsorbed-difference bills and subelement total-overhead bills. doExecute first
 * runs one unAbsorbCalc pass for the batch's cost objects. In the batch with sequence 1 it then
 * finds the period's other cost objects and runs further passes on them in chunks. Each pass
 * deletes earlier adjustment bills, difference bills and total-fee bills. It then loads opening
 * balances, allocated overhead, absorbed amounts and already-vouchered differences into
 * totalDiffs, keyed by UnAbsorbFeeGroupKey with a source type. Finally doCalculate splits the
 * amounts between work in process, finished output and joint products, and builds the bills.
 * createdMfgEntryRow and isOtherCostObjectIds carry state between passes, so the order of calls in
 * doExecute and unAbsorbCalc matters.
 */
package kd.macc.sca.mservice.costcalc.action;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CadListUtils;
import kd.macc.sca.algox.utils.CalcResultHelper;
import kd.macc.sca.algox.utils.FinishCalcHelper;
import kd.macc.sca.algox.utils.MfgUnAbsorbFeeHelper;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CalcResultMfgEntryRow;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.ShareHelper;
import kd.macc.sca.common.helper.ProAllocStdHelper;
import kd.macc.sca.mservice.costcalc.ProAllocHelper;
import kd.macc.sca.mservice.costcalc.TaskRecorder;
import kd.macc.sca.mservice.costcalc.groupkey.UnAbsorbFeeGroupKey;

/**
 * Instance fields are changed without locking during a run and are only partly reset at its start,
 * so calls on one instance must not overlap.
 */
class MfgUnAbsorbFeeCalcAction extends AbstractSingleBatchAction {

    private static final Log LOG = LogFactory.getLog(MfgUnAbsorbFeeCalcAction.class);
    private static final Log logger = LogFactory.getLog(MfgUnAbsorbFeeCalcAction.class);

    /**
     * Keys passed to getQfilters to choose which filter set it builds; the switch there compares
     * these exact strings, so a new key needs a matching case.
     */
    private static final String LOAD_CAD_MFGFEE_ALLOCCO = "load_cad_mfgfeeallocco";// 费用及分摊表
    private static final String LOAD_SCA_CALCRESULT_SUBELEMENT_MFGFEEAL = "load_sca_calcresult_subelement_mfgfeeal";// 计算结果单
    private static final String LOAD_SCA_UNABSORB_DIFF_SUBELEMENT = "load_sca_unabsorbdiff_subelement";// 未吸收差异单
    private static final String DEL_SCA_TOTAL_MFGFEE = "del_sca_totalmfgfee";// 总制造费用单
    private static final String DEL_SCA_UNABSORB_DIFF = "del_sca_unabsorb_diff";// 未吸收差异单

    /**
     * Used by expireCalcResult in one JDBC batch, with the new org id first and the calc-result id
     * second.
     */
    private static final String SQL_UPDATE_CALC_RESULT = "update t_sca_calcresult set forgid = ? where fid = ?";

    // 计算入参
    private CostCalcArgs args;
    /**
     * Cost objects of the current pass. It is refilled for the batch and then for each chunk of
     * other objects, and most loaders widen it through getMfgMainSideObjIds.
     */
    private Set<Object> currCostObjectIds = new HashSet<>();
    /**
     * Starts false and is set true only in doExecute. Nothing shown resets it, so every later pass
     * on this instance uses the other-object data sources and the rule that moves everything to
     * differences.
     */
    private boolean isOtherCostObjectIds = false;
    /**
     * Amounts summed per key, where the key's source type records the origin: 1 allocated total
     * overhead, 2 absorbed amount, 3 difference bills that survived deletion. It is cleared at the
     * start of each pass.
     */
    private Map<UnAbsorbFeeGroupKey, BigDecimal> totalDiffs = new HashMap<>(32);
    /**
     * Entry rows shared by the loaders, the allocation and the join-row builder. clearVariable
     * does not empty it, so rows built in one pass are still present in later passes of the same
     * doExecute.
     */
    private Map<UnAbsorbFeeGroupKey, CalcResultMfgEntryRow> createdMfgEntryRow = new HashMap<>(32);
    /**
     * Bills collected by insetUnabsorb and insetTotalMfgFee. unAbsorbCalc saves them in one call
     * per pass after doCalculate.
     */
    private List<DynamicObject> saveUnAbsorbDiffList = new ArrayList<>();
    private List<DynamicObject> saveMfgfeeList = new ArrayList<>();
    /**
     * Cost center id mapped to the distinct cost objects that received a difference bill.
     * doExecute adds the set sizes to the result manager's counters. Nothing shown clears this
     * map.
     */
    private Map<Long, Set<Long>> unabsorbCostObjectIds = new HashMap<>();

    // 成本子要素id
    private Set<Long> subElementIds;
    // 要素子要素
    private Map<Long, Long> elementDetails = new HashMap<>();
    // 已生成凭证的未吸收差异单id
    private Set<Long> unabsorbDiffIds_voucher;
    // 需要作废的成本核算对象
    private Set<Long> expireObjectIds = new HashSet<>();
    // 需要生成计算结果单的产品
    private Set<Long> needGenCalcResultObjectIds = new HashSet<>();

    /**
     * Its value labels every task-record update and calc error written by this action.
     */
    @Override
    public Long getDetailTaskConfigId() {
        // 完工结算，没有子任务
        if (getContext().isFinishCalc()) {
            return 0L;
        }
        return TaskHelper.PDENDENTRY_COSTCENTERCALC_TASKID;
    }

    /**
     * Lazy loader for the subelement ids. getQfilters calls it so that elementDetails is ready
     * before the loaders that read it run.
     */
    public Set<Long> getSubElementIds() {
        if (subElementIds == null) {
            subElementIds = loadSubElementId();
        }
        return subElementIds;
    }

    /**
     * Runs the batch pass, then the pass for other objects in the first batch only, then merges
     * the per-cost-center counts into the result manager.
     */
    @Override
    protected void doExecute() {
        // 计算入参
        args = getContext().getInputArgs();

        // Leaves at once when calculation is off, before the task record is touched or any bill is
        // deleted.
        if (!args.isCalc()) {
            return;
        }

        TaskRecorder taskRecorder = getResultManager().getTaskRecorder();
        // In concurrent runs the detail task is not updated, either here or at the end.
        if (!getContext().getIsConcurrency()) {
            taskRecorder.upateTaskRecordDetail(getDetailTaskConfigId(), "2");
        }
        LOG.info(ResManager.loadKDString("未吸收费用计算：开始", "MfgUnAbsorbFeeCalcAction_0", "macc-sca-mservice", new Object[0]));

        // 变量清理
        this.totalDiffs.clear();
        this.createdMfgEntryRow.clear();
        this.saveUnAbsorbDiffList.clear();
        this.saveMfgfeeList.clear();
        this.needGenCalcResultObjectIds.clear();

        // 当前批次待计算的成本对象
        this.currCostObjectIds.clear();
        this.currCostObjectIds.addAll(getSingleBatchContext().getCostObjectIds());

        if (!this.currCostObjectIds.isEmpty()) {
            // 成本中心重算或产品重算
            unAbsorbCalc();
        }
        // Only the batch with sequence 1 picks up the period's other cost objects, so that work
        // does not repeat in every batch.
        if (getSingleBatchContext().getCurrBatchSeq() == 1) {
            Set<Object> otherUnAbCostObjectIds = loadOtherCostObjectIds();
            if (!otherUnAbCostObjectIds.isEmpty()) {
                this.isOtherCostObjectIds = true;
                // Headers for objects that have no calc result yet are built before
                // getFinishCalcResult loads the existing finished ones into the same finResults
                // map.
                if (!this.needGenCalcResultObjectIds.isEmpty()) {
                    this.genCalcResultObject();
                }
                // 读取本期已完工的计算结果单，并清除其未吸收分录
                getFinishCalcResult();
                // 成本中心重算或产品重算
                List<List<Object>> splitLists =
                    CadListUtils.splitLists(new ArrayList<>(otherUnAbCostObjectIds), getSingleBatchContext().getBatchSize());
                for (List<Object> curCostObjects : splitLists) {
                    this.currCostObjectIds.clear();
                    this.currCostObjectIds.addAll(curCostObjects);
                    LOG.info("other unAbCostObjectIds, size = " + curCostObjects.size());
                    unAbsorbCalc();
                }
            }
        }

        // 更新聚合器
        for (Map.Entry<Long, Set<Long>> entry : this.unabsorbCostObjectIds.entrySet()) {
            Integer count =
                getResultManager().getUnAbsorbCoCounts().computeIfAbsent(entry.getKey(), s -> Integer.valueOf(0)).intValue();
            count += entry.getValue().size();
            getResultManager().getUnAbsorbCoCounts().put(entry.getKey(), count);
        }

        if (!getContext().getIsConcurrency()) {
            getResultManager().getTaskRecorder().upateTaskRecordDetail(getDetailTaskConfigId(), "4");
        }
        LOG.info(ResManager.loadKDString("未吸收费用计算：结束", "MfgUnAbsorbFeeCalcAction_1", "macc-sca-mservice", new Object[0]));
    }

    /**
     * Runs one pass over currCostObjectIds. The deletes come first. delCostAdjustByUnabsorbdiff
     * must precede delUnabsorbDiff, because it finds the adjustment bills through the very
     * difference bills that delUnabsorbDiff removes. After the deletes, loadSubElementUnAbsorb can
     * only read difference bills tied to vouchers.
     */
    private void unAbsorbCalc() {

        // Resets the voucher-id cache, so difference bills vouchered since the last pass are seen.
        this.clearVariable();
        // 删除成本调整单
        this.delCostAdjustByUnabsorbdiff();
        // 删除未吸收差异单
        this.delUnabsorbDiff();
        // 删除总制造费用单
        this.delTotalMfgfee();

        // Objects marked for expiry drop out only for other-object passes. If none are left, the
        // pass stops before anything is loaded or saved.
        if (isOtherCostObjectIds) {
            // 排除即将废弃的成本核算对象
            this.currCostObjectIds.removeAll(this.expireObjectIds);
            if (this.currCostObjectIds.isEmpty()) {
                return;
            }
        }

        // 加载上期未吸收数据
        this.loadPrePeriodMfgFee();
        // 加载总制造费用
        this.loadTotalMfgFeeal();
        // 加载子要素吸收
        this.loadSubElementMfgFeeal();
        // 加载子要素未吸收
        this.loadSubElementUnAbsorb();

        this.doCalculate();

        if (!saveUnAbsorbDiffList.isEmpty()) {
            // 保存未吸收数据
            SaveServiceHelper.save(saveUnAbsorbDiffList.toArray(new DynamicObject[0]));
            LOG.info(String.format(ResManager.loadKDString("生成未吸收费用差异单 %s 张", "MfgUnAbsorbFeeCalcAction_2", "macc-sca-mservice", new Object[0]),
                saveUnAbsorbDiffList.size()));
        }
        if (!this.saveMfgfeeList.isEmpty()) {
            // 保存总制造费用
            SaveServiceHelper.save(saveMfgfeeList.toArray(new DynamicObject[0]));
            LOG.info(String.format(ResManager.loadKDString("生成子要素总制造费用单 %s 张", "MfgUnAbsorbFeeCalcAction_3", "macc-sca-mservice", new Object[0]),
                saveMfgfeeList.size()));
        }

        // 对当前主联产品对象执行未吸收费用后续处理
        String param = CostCalcArgs.toJSONString(this.args);
        CalcDataArgs oldVarArgs = FinishCalcHelper.getCalcDataArgs(param);
        Set<Long> mfgMainSideObjIds = getSingleBatchContext().getMfgMainSideObjIds(this.currCostObjectIds);
        oldVarArgs.setCostObjects(new HashSet<>(mfgMainSideObjIds));
        oldVarArgs.setUnAbCostObjects(new HashSet<>(mfgMainSideObjIds));
        MfgUnAbsorbFeeHelper.unabsorbFeeToCal(oldVarArgs);
    }

    /**
     * Builds opening balances from the previous period's calc results. It uses entries with
     * mfgType "1", for the pass's main and side objects and, when given, the run's cost centers.
     * Each row becomes a key with source type 0 and subelement as read, which is the same shape
     * totalSubtractAbsorb uses, so opening and current amounts land on one entry row.
     */
    private void loadPrePeriodMfgFee() {
        // 支持重算，上期未吸收，从计算结果单中取
        List<QFilter> qFilterList = Lists.newArrayList();
        qFilterList.add(new QFilter("org", "=", this.args.getOrgId()));
        qFilterList.add(new QFilter("costaccount", "=", this.args.getCostAccountId()));
        qFilterList.add(new QFilter("period", "=", PeriodHelper.getPrePeriodId(this.args.getPeriodId())));// 上期
        if (!CadEmptyUtils.isEmpty(this.args.getCostCenterIds())) {
            qFilterList.add(new QFilter("costcenter", "in", this.args.getCostCenterIds()));
        }
        // 取制造费用分录
        qFilterList.add(new QFilter("unabsorbentry.mfgType", "=", "1"));
        qFilterList.add(new QFilter("costobject", "in", this.getSingleBatchContext().getMfgMainSideObjIds(this.currCostObjectIds)));
        String selectedFields =
            "costobject,costcenter,period,unabsorbentry.mfgtype as mfgtype,0 as type,unabsorbentry.mfgsubelement subelement,"
                + "unabsorbentry.mfgpdendqty pdendqty,unabsorbentry.mfgpdendamt amount,unabsorbentry.mfgtotaldiffqty totaldiffqty,unabsorbentry.mfgtotaldiffamt totaldiffamt,"
                + "unabsorbentry.mfgobj belongobj,unabsorbentry.mfgprotype producttype";
        int rowCount = 0;
        try (DataSet preCalcResultDs =
            QueryServiceHelper.queryDataSet("mfgUnAbsorbFeeCalcAction.loadPrePeriodMfgFee", "sca_calcresult", selectedFields,
                qFilterList.toArray(new QFilter[0]), "id desc,unabsorbentry.mfgtype desc")) {
            while (preCalcResultDs.hasNext()) {
                Row entryRow = preCalcResultDs.next();
                final BigDecimal preEndAmt = entryRow.getBigDecimal("amount");
                final BigDecimal preEndQty = entryRow.getBigDecimal("pdendqty");

                rowCount++;
                Long subElementId = entryRow.getLong("subelement");
                // 设置制造费用Key
                UnAbsorbFeeGroupKey key = new UnAbsorbFeeGroupKey(entryRow.getLong("costcenter"), entryRow.getLong("costobject"),
                    entryRow.getLong("belongobj"), entryRow.getString("producttype"), entryRow.getLong("subelement"),
                    entryRow.getInteger("type"));
                CalcResultMfgEntryRow mfgEntryRow = this.createdMfgEntryRow.computeIfAbsent(key, s -> new CalcResultMfgEntryRow());
                // The element is set only when a subelement is present. Otherwise the row keeps
                // whatever element it had.
                if (!CadEmptyUtils.isEmpty(subElementId)) {
                    mfgEntryRow.setMfgElement(this.elementDetails.get(subElementId));
                }
                mfgEntryRow.setMfgSubElement(subElementId);
                // 设置上期期末，本期期初
                mfgEntryRow.setMfgPdStartQty(preEndQty);
                mfgEntryRow.setMfgPdStartAmt(preEndAmt);
                mfgEntryRow.addTaskValInfo("this", "",
                    String.format("PreEndAmt %s", preEndAmt), "PdStartAmt", preEndAmt);
                // 设置上期未吸收收据
                mfgEntryRow.setMfgPreTotalDiffQty(entryRow.getBigDecimal("totaldiffqty"));
                mfgEntryRow.setMfgPreTotalDiffAmt(entryRow.getBigDecimal("totaldiffamt"));
            }
        }
        LOG.info(String.format(ResManager.loadKDString("读取上期计算结果单（sca_calcresult）制费未吸收数据，共取出数据%s行，取数条件：\r\n %s", "MfgUnAbsorbFeeCalcAction_24", "macc-sca-mservice", new Object[0]),
            rowCount, this.getContext().getFilterBuilder().buildQFilterLogString(qFilterList)));
    }

    /**
     * Resets per-pass state only. createdMfgEntryRow and needGenCalcResultObjectIds are emptied in
     * doExecute, not here.
     */
    private void clearVariable() {
        this.totalDiffs.clear();
        this.saveUnAbsorbDiffList.clear();
        this.saveMfgfeeList.clear();
        this.unabsorbDiffIds_voucher = null;
    }

    /**
     * 开始核算未吸收
     */
    private void doCalculate() {
        // 存放制造费用子要素
        Map<UnAbsorbFeeGroupKey, BigDecimal> subTotalMap = new HashMap<>();
        Map<UnAbsorbFeeGroupKey, BigDecimal> unAbsorbMap = new HashMap<>();
        Map<UnAbsorbFeeGroupKey, BigDecimal> costobjectUnAbsorbMap = new HashMap<>();
        Map<UnAbsorbFeeGroupKey, Map<Long, BigDecimal>> subTotalResultMap = new HashMap<>();
        Map<UnAbsorbFeeGroupKey, Map<Long, BigDecimal>> unAbsorbResultMap = new HashMap<>();
        // Filled and then emptied inside addSumRowByHeader.
        Map<UnAbsorbFeeGroupKey, CalcResultMfgEntryRow> sumRowMap = new HashMap<>(8);

        // 总制造费用减去吸收数，得到待分摊的未吸收金额unAbsorbMap
        totalSubtractAbsorb(unAbsorbMap, subTotalMap);

        // 获取MfgObject计算结果
        Map<Long, Map<Long, CalcResultObjectInfo>> objectInfosMap = this.getSingleBatchContext().getMfgObjectInfosMap(this.currCostObjectIds);
        // Without object infos from the batch context there is nothing to allocate against, so the
        // pass creates no bills.
        if (CadEmptyUtils.isEmpty(objectInfosMap)) {
            return;
        }
        // 分摊产品未吸收差异到产品
        this.unAbsorbProAlloc(unAbsorbMap, objectInfosMap);
        // 补充联产品分录行
        this.addMainJoinRow(unAbsorbMap, objectInfosMap);
        // 添加主联产品合计行
        this.addMainJoinSumRow(sumRowMap);

        // 没有需要处理的未吸收差异，跳过后续逻辑
        if (CadEmptyUtils.isEmpty(unAbsorbMap)) {
            return;
        }
        // 扣除已生成凭证的未吸收差异
        this.removeVoucher(unAbsorbMap);
        // 核算成本对象的未吸收费用
        this.totalCostObjectUnAbsorbAmount(unAbsorbMap, costobjectUnAbsorbMap);

        // Both maps are regrouped to bill level with per-subelement amounts. Difference bills come
        // from unAbsorbMap and total-fee bills from the unallocated totals in subTotalMap.
        unAbsorbResultMap = getResultAbsorbMap(unAbsorbMap);
        subTotalResultMap = getResultAbsorbMap(subTotalMap);

        // 未吸收差异单
        insetUnabsorb(unAbsorbResultMap, costobjectUnAbsorbMap);
        // 总制造费用
        insetTotalMfgFee(subTotalResultMap);

    }

    /**
     * Loads the current period's calc results with bizstatus "B" for the org and cost account,
     * with no cost-center or cost-object filter. It copies their header fields into finResults,
     * keyed by cost object. Each result's unabsorbed entries are emptied and the whole array is
     * saved, so passes over other objects can rebuild those entries.
     */
    private void getFinishCalcResult() {
        CostCalcArgs inputArgs = this.getContext().getInputArgs();
        Long orgId = inputArgs.getOrgId();
        Long costAccountId = inputArgs.getCostAccountId();
        Long periodId = inputArgs.getPeriodId();
        QFilter orgQf = new QFilter("org", "=", orgId);
        QFilter costAccountQf = new QFilter("costaccount", "=", costAccountId);
        QFilter periodQf = new QFilter("period", "=", periodId);
        QFilter bizStatusQf = new QFilter("bizstatus", "=", "B");
        Set<Long> resultIds = new HashSet<>(64);
        try (DataSet calcDataSet = QueryServiceHelper.queryDataSet("MfgUnAbsorbFeeCalcAction_getFinishCalcResult", "sca_calcresult", "id",
            new QFilter[] {orgQf, costAccountQf, periodQf, bizStatusQf}, "id desc")) {
            while (calcDataSet.hasNext()) {
                Row row = calcDataSet.next();
                resultIds.add(row.getLong("id"));
            }
        }
        if (!CadEmptyUtils.isEmpty(resultIds)) {
            MainEntityType type = EntityMetadataCache.getDataEntityType("sca_calcresult");
            DynamicObject[] calcResults = BusinessDataServiceHelper.load(resultIds.toArray(), type);
            if (!CadEmptyUtils.isEmpty(calcResults)) {
                for (DynamicObject calcResult : calcResults) {
                    // computeIfAbsent reuses a header that genCalcResultObject may already have
                    // placed for this cost object, and the setters below then overwrite its
                    // fields.
                    CalcResultHeader calcResultHeader =
                        this.getSingleBatchResultManager().getFinResults().computeIfAbsent(calcResult.getLong("costobject.id"),
                            (s) -> new CalcResultHeader());
                    calcResultHeader.setId(calcResult.getLong("id"));
                    calcResultHeader.setBillNo(calcResult.getString("billno"));
                    calcResultHeader.setOrg(calcResult.getLong("org.id"));
                    calcResultHeader.setCostAccount(calcResult.getLong("costaccount.id"));
                    calcResultHeader.setCostCenter(calcResult.getLong("costcenter.id"));
                    calcResultHeader.setCurrency(calcResult.getLong("currency.id"));
                    calcResultHeader.setPeriod(calcResult.getLong("period.id"));
                    calcResultHeader.setCostObject(calcResult.getLong("costobject.id"));
                    calcResultHeader.setBizDate(calcResult.getDate("bizdate"));
                    calcResultHeader.setBillStatus(calcResult.getString("billstatus"));
                    calcResultHeader.setBizStatus(calcResult.getString("bizstatus"));
                    // 清除已有的未吸收分录
                    DynamicObjectCollection unAbsorbEntry = calcResult.getDynamicObjectCollection("unabsorbentry");
                    unAbsorbEntry.clear();
                }
            }
            // Saving the loaded objects persists the cleared unabsorbed entries. The other fields
            // are written back as loaded.
            SaveServiceHelper.save(calcResults);
        }
    }

    /**
     * 重算时，本期已经完工入库的产品，本期未参与计算，生成计算结果单值，为生成未吸收差异单提供不可缺少的制造数量数据
     */
    private void genCalcResultObject() {
        expireCalcResult(needGenCalcResultObjectIds);
        CostCalcArgs inputArgs = this.getContext().getInputArgs();
        Long orgId = inputArgs.getOrgId();
        Long costAccountId = inputArgs.getCostAccountId();
        QFilter orgQf = new QFilter("org", "=", orgId);
        QFilter costAccountQf = new QFilter("costaccount", "=", costAccountId);
        QFilter bizStatusQf = new QFilter("bizstatus", "=", "B");
        // and() changes bizStatusQf itself, so that one filter now also limits the query to the
        // target cost objects.
        bizStatusQf.and("costobject", "in", needGenCalcResultObjectIds);
        Set<Long> resultIds = new HashSet<>(64);
        DataSet calcDataSet = QueryServiceHelper.queryDataSet("MfgUnAbsorbFeeCalcAction_getFinishCalcResult", "sca_calcresult",
            "id,costobject,period", new QFilter[] {orgQf, costAccountQf, bizStatusQf}, null);
        // Groups by cost object and applies maxP over period and id, leaving one id per cost
        // object to load.
        calcDataSet = calcDataSet.groupBy(new String[] {"costobject"}).maxP("period", "id").finish();
        for (Row row : calcDataSet) {
            resultIds.add(row.getLong("id"));
        }
        if (CadEmptyUtils.isEmpty(resultIds)) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType("sca_calcresult");
        DynamicObject[] calcResults = BusinessDataServiceHelper.load(resultIds.toArray(), type);
        if (CadEmptyUtils.isEmpty(calcResults)) {
            return;
        }
        for (DynamicObject calcResult : calcResults) {
            Long costobjectId = calcResult.getLong("costobject.id");
            // A header already in finResults is kept, and that object is skipped entirely.
            if (this.getSingleBatchResultManager().getFinResults().containsKey(costobjectId)) {
                continue;
            }
            CalcResultHeader calcResultHeader =
                this.getSingleBatchResultManager().getFinResults().computeIfAbsent(costobjectId, (s) -> new CalcResultHeader());
            this.getSingleBatchResultManager().getNeedGenCalcResult().add(calcResultHeader);
            calcResultHeader.setId(DBServiceHelper.genGlobalLongId());
            // The "NO.WQ." prefix is what loadOtherCostObjectIds tests to leave these generated
            // results out of the other-object list.
            calcResultHeader.setBillNo("NO.WQ." + CalcResultHelper.nextBillNo());
            calcResultHeader.setOrg(calcResult.getLong("org.id"));
            calcResultHeader.setCostAccount(calcResult.getLong("costaccount.id"));
            calcResultHeader.setCostCenter(calcResult.getLong("costcenter.id"));
            calcResultHeader.setCurrency(calcResult.getLong("currency.id"));
            calcResultHeader.setPeriod(inputArgs.getPeriodId());
            calcResultHeader.setCostObject(calcResult.getLong("costobject.id"));
            // compareToEndDate may return a Date or a Calendar. Any other result, or null, leaves
            // the biz date unset.
            Object bizDate = TimeUtils.compareToEndDate(this.getContext().getInputArgs().getEndDate());
            if (bizDate != null) {
                if (bizDate instanceof Date) {
                    calcResultHeader.setBizDate((Date)bizDate);
                } else if (bizDate instanceof Calendar) {
                    calcResultHeader.setBizDate(((Calendar)bizDate).getTime());
                }
            }
            calcResultHeader.setBillStatus(calcResult.getString("billstatus"));
            calcResultHeader.setBizStatus(calcResult.getString("bizstatus"));

            // Every main entry row is copied field by field, so the generated header has the
            // quantities and amounts the later steps read.
            DynamicObjectCollection calcResultEntry = calcResult.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : calcResultEntry) {
                CalcResultEntryRow entryRow = calcResultHeader.addNew();
                entryRow.setResource(entry.getLong("resource.id"));
                entryRow.setCostLevel(entry.getString("costlevel"));
                entryRow.setCalcbasis(entry.getString("calcbasis"));
                entryRow.setElement(entry.getLong("element.id"));
                entryRow.setSubElement(entry.getLong("subelement.id"));
                entryRow.setMaterial(entry.getLong("material.id"));
                entryRow.setAuxpty(entry.getLong("auxpty.id"));
                entryRow.setMatVersion(entry.getLong("matversion.id"));
                entryRow.setCostObject(entry.getLong("obj.id"));
                entryRow.setProductType(entry.getString("producttype"));
                entryRow.setDataType(entry.getString("datatype"));
                entryRow.setCalType(entry.getString("caltype"));
                entryRow.setDiffType(entry.getString("difftype"));
                entryRow.setStdAmount(entry.getBigDecimal("stdamount"));
                entryRow.setStdQty(entry.getBigDecimal("stdqty"));
                entryRow.setTotalAmount(entry.getBigDecimal("totalamount"));
                entryRow.setTotalQty(entry.getBigDecimal("totalqty"));
                entryRow.setCostUpdateDiffAmount(entry.getBigDecimal("costupdatediffamt"));
                entryRow.setCostUpdateDiffQty(entry.getBigDecimal("costupdatediffqty"));
            }

            // Only entries with mfgType "1" are taken. Their closing quantity, closing amount and
            // cumulative difference become opening values, the same way loadPrePeriodMfgFee sets
            // them.
            DynamicObjectCollection calcMftEntry = calcResult.getDynamicObjectCollection("unabsorbentry");
            for (DynamicObject mftentry : calcMftEntry) {
                String mfgType = mftentry.getString("mfgType");
                if (!"1".equals(mfgType)) {
                    continue;
                }
                Long subelementId = mftentry.getLong("mfgsubelement.id");
                UnAbsorbFeeGroupKey key = new UnAbsorbFeeGroupKey(calcResult.getLong("costcenter.id"), calcResult.getLong("costobject.id"),
                    mftentry.getLong("mfgobj.id"), mftentry.getString("mfgprotype"), subelementId, mftentry.getInt("mfgtype"));
                CalcResultMfgEntryRow mfgEntryRow = this.createdMfgEntryRow.computeIfAbsent(key, s -> new CalcResultMfgEntryRow());
                if (!CadEmptyUtils.isEmpty(subelementId)) {
                    mfgEntryRow.setMfgElement(this.elementDetails.get(subelementId));
                }
                mfgEntryRow.setMfgSubElement(subelementId);
                mfgEntryRow.setMfgPdStartQty(mftentry.getBigDecimal("mfgpdendqty"));
                mfgEntryRow.setMfgPdStartAmt(mftentry.getBigDecimal("mfgpdendamt"));
                mfgEntryRow.setMfgPreTotalDiffQty(mftentry.getBigDecimal("mfgtotaldiffqty"));
                mfgEntryRow.setMfgPreTotalDiffAmt(mftentry.getBigDecimal("mfgtotaldiffamt"));
            }
        }
    }

    /**
     * Finds the calc results that the filter builder selects for these cost objects and rewrites
     * their org column straight through JDBC. Queries in this class filter on the run's org, so
     * afterwards they no longer find these rows.
     */
    private void expireCalcResult(final Set<Long> resultObjectIds) {
        List<Object> costobjectIds = new ArrayList<>();
        costobjectIds.addAll(resultObjectIds);
        QFilter filter = getContext().getFilterBuilder().buildCalcResultCommonFilter(this.args, costobjectIds, true, true, true);
        // 实际待重算的成本核算对象的计算结果单
        Set<Long> calcResultIds = new HashSet<>();
        try (final DataSet dataSet =
            QueryServiceHelper.queryDataSet("calcResult", "sca_calcresult", "id", new QFilter[] {filter}, null)) {
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                calcResultIds.add(row.getLong(0));
            }
        }
        // Stops when nothing matched, before any batch update is sent.
        if (calcResultIds == null || calcResultIds.isEmpty()) {
            return;
        }

        // One parameter array per id, with org first and id second as the SQL text expects. All
        // updates go out in a single executeBatch on route "cal".
        List<Object[]> paramsList = new ArrayList<>(calcResultIds.size());
        for (Long id : calcResultIds) {
            // 标记废弃时，将组织设为999999
            SqlParameter[] params = new SqlParameter[2];
            params[0] = new SqlParameter("org", java.sql.Types.BIGINT, 999999L);
            params[1] = new SqlParameter("id", java.sql.Types.BIGINT, id);
            paramsList.add(params);
        }
        DB.executeBatch(new DBRoute("cal"), SQL_UPDATE_CALC_RESULT, paramsList);
    }

    // 添加主联数量合计行
    private void addMainJoinSumRow(Map<UnAbsorbFeeGroupKey, CalcResultMfgEntryRow> sumRowMap) {
        if (!this.isOtherCostObjectIds) {
            this.addSumRowByHeader(this.getSingleBatchResultManager().getCalcResults(), sumRowMap);
        } else {
            this.addSumRowByHeader(this.getSingleBatchResultManager().getFinResults(), sumRowMap);
        }
    }

    /**
     * Builds one sum row per cost center, cost object, belong object and product type, using
     * subelement 0 and source type 0, and appends it to its header as an entry of type "5".
     * Quantities come from the object info and are set, not summed. Amounts are added across
     * subelements. For example, start quantity 10, plan 5 and finish 8 give an end quantity of 7,
     * and subelement start amounts 30 and 70 give 100.
     */
    private void addSumRowByHeader(Map<Long, CalcResultHeader> resultMap, Map<UnAbsorbFeeGroupKey, CalcResultMfgEntryRow> sumRowMap) {
        // 汇总行
        for (Map.Entry<Long, CalcResultHeader> calcResultEntry : resultMap.entrySet()) {
            CalcResultHeader header = calcResultEntry.getValue();
            long costObject = header.getCostObject();
            long costCenter = header.getCostCenter();
            Map<Long, Map<Long, CalcResultObjectInfo>> objectInfosMap =
                this.getSingleBatchContext().getMfgObjectInfosMap(this.currCostObjectIds);

            List<CalcResultMfgEntryRow> mfgEntryRows = header.getMfgEntryRows();
            for (CalcResultMfgEntryRow mfgEntryRow : mfgEntryRows) {
                // The belong object and product type of each entry row pick which sum row the row
                // adds into.
                long belongObjId = mfgEntryRow.getCostObjectId();
                String productType = mfgEntryRow.getProductType();

                UnAbsorbFeeGroupKey sumKey = new UnAbsorbFeeGroupKey(costCenter, costObject, belongObjId, productType, 0L, 0);
                CalcResultMfgEntryRow sumRow = sumRowMap.computeIfAbsent(sumKey, s -> new CalcResultMfgEntryRow());
                // When object infos exist but none matches this belong object, the sum row's
                // quantities are left as they are.
                if (!CadEmptyUtils.isEmpty(objectInfosMap)) {
                    // 数量取自成本核算对象本期核算数据
                    Map<Long, CalcResultObjectInfo> objectInfoMap = objectInfosMap.get(costObject);
                    if (!CadEmptyUtils.isEmpty(objectInfoMap)) {
                        CalcResultObjectInfo objectInfo = objectInfoMap.get(belongObjId);
                        if (objectInfo != null) {
                            BigDecimal startQty = objectInfo.getStartQty();
                            BigDecimal planQty = objectInfo.getPlanQty();
                            BigDecimal finishQty = objectInfo.getFinishQty();
                            sumRow.setMfgPdStartQty(startQty);
                            sumRow.setMfgPdCurrQty(planQty);
                            sumRow.setMfgPdDiffQty(finishQty);
                            // 期末在产品数量 = 期初在产品数量 + 本期产品数量 - 完工入库数量
                            sumRow.setMfgPdEndQty(startQty.add(planQty).subtract(finishQty));
                        }
                    }
                } else {
                    // 无对象信息时，数量直接取分录行
                    sumRow.setMfgPdStartQty(mfgEntryRow.getMfgPdStartQty());
                    sumRow.setMfgPdCurrQty(mfgEntryRow.getMfgPdCurrQty());
                    sumRow.setMfgPdDiffQty(mfgEntryRow.getMfgPdDiffQty());
                    sumRow.setMfgPdEndQty(mfgEntryRow.getMfgPdEndQty());
                }
                // Opening, current, closing and difference amounts are added across subelements.
                sumRow.setMfgPdStartAmt(sumRow.getMfgPdStartAmt().add(mfgEntryRow.getMfgPdStartAmt()));
                sumRow.addMfgPdCurrAmt(mfgEntryRow.getMfgPdCurrAmt());
                sumRow.addMfgPdEndAmt(mfgEntryRow.getMfgPdEndAmt());
                sumRow.addMfgPdDiffAmt(mfgEntryRow.getMfgPdDiffAmt());

                // The cumulative difference quantity is overwritten by each row, so the last row
                // read supplies it, while the cumulative amount keeps adding up.
                sumRow.setMfgTotalDiffQty(mfgEntryRow.getMfgTotalDiffQty());
                sumRow.addMfgTotalDiffAmt(mfgEntryRow.getMfgTotalDiffAmt());

                // Carries the trace records of each named value into the sum row, so the audit
                // trail of the subelement rows stays attached.
                sumRow.addAllTaskValInfos(mfgEntryRow, "PdStartQty");
                sumRow.addAllTaskValInfos(mfgEntryRow, "PdStartAmount");
                sumRow.addAllTaskValInfos(mfgEntryRow, "PdCurrQty");
                sumRow.addAllTaskValInfos(mfgEntryRow, "PdCurrAmount");
                sumRow.addAllTaskValInfos(mfgEntryRow, "DiffAmount");
                sumRow.addAllTaskValInfos(mfgEntryRow, "PdEndQty");
                sumRow.addAllTaskValInfos(mfgEntryRow, "PdEndAmount");
                sumRow.addAllTaskValInfos(mfgEntryRow, "DiffQty");
                sumRow.addAllTaskValInfos(mfgEntryRow, "DiffAmt");
                sumRow.addAllTaskValInfos(mfgEntryRow, "TotalDiffQty");
                sumRow.addAllTaskValInfos(mfgEntryRow, "TotalDiffAmt");
            }
        }

        // 表头填充合计值
        if (!CadEmptyUtils.isEmpty(sumRowMap)) {
            for (Map.Entry<UnAbsorbFeeGroupKey, CalcResultMfgEntryRow> sumRowEntry : sumRowMap.entrySet()) {
                UnAbsorbFeeGroupKey key = sumRowEntry.getKey();
                Long costObjectId = key.getCostObjectId();
                long belongObjectId = key.getBelongObjectId();
                String productType = key.getProductType();
                CalcResultMfgEntryRow sumRow = sumRowEntry.getValue();
                CalcResultHeader calcResultHeader = resultMap.get(costObjectId);
                if (calcResultHeader == null) {
                    return;
                }
                // Each sum key adds one entry to its header and copies every total from the sum
                // row.
                CalcResultMfgEntryRow mfgSumRow = calcResultHeader.addMfgFeeEntry("5");
                mfgSumRow.setCostObjectId(belongObjectId);
                mfgSumRow.setProductType(productType);
                mfgSumRow.setMfgPdStartQty(sumRow.getMfgPdStartQty());
                mfgSumRow.setMfgPdStartAmt(sumRow.getMfgPdStartAmt());
                mfgSumRow.setMfgPdCurrQty(sumRow.getMfgPdCurrQty());
                mfgSumRow.setMfgPdCurrAmt(sumRow.getMfgPdCurrAmt());
                mfgSumRow.setMfgPdEndQty(sumRow.getMfgPdEndQty());
                mfgSumRow.setMfgPdEndAmt(sumRow.getMfgPdEndAmt());
                mfgSumRow.setMfgPdDiffQty(sumRow.getMfgPdDiffQty());
                mfgSumRow.setMfgPdDiffAmt(sumRow.getMfgPdDiffAmt());
                mfgSumRow.setMfgTotalDiffQty(sumRow.getMfgTotalDiffQty());
                mfgSumRow.setMfgTotalDiffAmt(sumRow.getMfgTotalDiffAmt());

                mfgSumRow.addAllTaskValInfos(sumRow, "PdStartQty");
                mfgSumRow.addAllTaskValInfos(sumRow, "PdStartAmount");
                mfgSumRow.addAllTaskValInfos(sumRow, "PdCurrQty");
                mfgSumRow.addAllTaskValInfos(sumRow, "PdCurrAmount");
                mfgSumRow.addAllTaskValInfos(sumRow, "DiffAmount");
                mfgSumRow.addAllTaskValInfos(sumRow, "PdEndQty");
                mfgSumRow.addAllTaskValInfos(sumRow, "PdEndAmount");
                mfgSumRow.addAllTaskValInfos(sumRow, "DiffQty");
                mfgSumRow.addAllTaskValInfos(sumRow, "DiffAmt");
                mfgSumRow.addAllTaskValInfos(sumRow, "TotalDiffQty");
                mfgSumRow.addAllTaskValInfos(sumRow, "TotalDiffAmt");
            }
        }
        // 内存复用，清除本次已处理完的行
        sumRowMap.clear();
    }

    /**
     * 为存在联产品的成本核算对象补充联产品分录行
     */
    private void addMainJoinRow(Map<UnAbsorbFeeGroupKey, BigDecimal> unAbsorbMap, Map<Long, Map<Long, CalcResultObjectInfo>> objectInfosMap) {

        // 生成联产品分录行(仅生成与当前加载的sca_calcresult相关联的主产品)
        Map<UnAbsorbFeeGroupKey, BigDecimal> joinMap = new HashMap<>(16);
        for (Map.Entry<UnAbsorbFeeGroupKey, BigDecimal> unAbsorbEntry : unAbsorbMap.entrySet()) {
            UnAbsorbFeeGroupKey key = unAbsorbEntry.getKey();
            Long costObjectId = key.getCostObjectId();
            // 加载result
            CalcResultHeader calcResultHeader = this.getSingleBatchResultManager().getCalcResults().get(costObjectId);
            if (calcResultHeader == null) {
                calcResultHeader = this.getSingleBatchResultManager().getFinResults().get(costObjectId);
            }
            if (calcResultHeader == null) {
                // The name is loaded only for the error text. A missing cost object produces an
                // empty name instead of an exception.
                DynamicObject costObjectDy = BusinessDataServiceHelper.loadSingleFromCache(costObjectId, "cad_costobject", "name");
                this.getResultManager().getTaskRecorder().insertCalcErrorInfo(this.getDetailTaskConfigId(), key.getCostCenterid(),
                    ResManager.loadKDString("成本核算对象:", "MfgUnAbsorbFeeCalcAction_25", "macc-sca-mservice", new Object[0])
                        .concat(costObjectDy == null ? "" : costObjectDy.getString("name"))
                        .concat(ResManager.loadKDString("未找到计算结果单", "MfgUnAbsorbFeeCalcAction_26", "macc-sca-mservice", new Object[0])));
                continue;
            }
            // 获取是否存在联产品
            Map<Long, CalcResultObjectInfo> objectInfoMap = objectInfosMap.get(costObjectId);
            // Cost objects with no object infos get no product rows.
            if (objectInfoMap == null || objectInfoMap.isEmpty()) {
                continue;
            }
            // 存在联产品
            for (Map.Entry<Long, CalcResultObjectInfo> objectInfoEntry : objectInfoMap.entrySet()) {
                CalcResultObjectInfo objectInfo = objectInfoEntry.getValue();
                String productType = objectInfo.getProductType();
                long joinSideCostObjectId = objectInfo.getCostObjectId();
                // Reuses the outer key's cost center, cost object, subelement and source type, and
                // replaces the belong object and product type with the object info's.
                UnAbsorbFeeGroupKey joinSideKey =
                    new UnAbsorbFeeGroupKey(key.getCostCenterid(), key.getCostObjectId(), joinSideCostObjectId, productType,
                        key.getSubelementId(), key.getSourceType());
                // 判断是否已存在 联产品分录行
                if (this.createdMfgEntryRow.containsKey(joinSideKey)) {
                    // 已计算的联产品分录
                    CalcResultMfgEntryRow joinRow = this.createdMfgEntryRow.get(joinSideKey);
                    // 生成联产品分录行
                    CalcResultMfgEntryRow entryRow = calcResultHeader.addMfgFeeEntry("1");
                    entryRow.setCostObjectId(joinSideCostObjectId);
                    entryRow.setProductType(productType);
                    entryRow.setMfgElement(joinSideKey.getSubelementId());
                    entryRow.setMfgPdDiffQty(joinRow.getMfgPdDiffQty());
                    entryRow.setMfgPdDiffAmt(joinRow.getMfgPdDiffAmt());
                    entryRow.setMfgPdStartQty(joinRow.getMfgPdStartQty());
                    entryRow.setMfgPdStartAmt(joinRow.getMfgPdStartAmt());
                    entryRow.setMfgPdCurrQty(joinRow.getMfgPdCurrQty());
                    entryRow.setMfgPdCurrAmt(joinRow.getMfgPdCurrAmt());
                    entryRow.setMfgPdEndQty(joinRow.getMfgPdEndQty());
                    entryRow.setMfgPdEndAmt(joinRow.getMfgPdEndAmt());
                    entryRow.setMfgElement(joinRow.getMfgElement());
                    entryRow.setMfgSubElement(joinRow.getMfgSubElement());
                    entryRow.addMfgTotalDiffQty(joinRow.getMfgTotalDiffQty());
                    entryRow.addMfgTotalDiffAmt(joinRow.getMfgTotalDiffAmt());

                    entryRow.addAllTaskValInfos(joinRow, "PdStartQty");
                    entryRow.addAllTaskValInfos(joinRow, "PdStartAmount");
                    entryRow.addAllTaskValInfos(joinRow, "PdCurrQty");
                    entryRow.addAllTaskValInfos(joinRow, "PdCurrAmount");
                    entryRow.addAllTaskValInfos(joinRow, "DiffAmount");
                    entryRow.addAllTaskValInfos(joinRow, "PdEndQty");
                    entryRow.addAllTaskValInfos(joinRow, "PdEndAmount");
                    entryRow.addAllTaskValInfos(joinRow, "DiffQty");
                    entryRow.addAllTaskValInfos(joinRow, "DiffAmt");
                    entryRow.addAllTaskValInfos(joinRow, "TotalDiffQty");
                    entryRow.addAllTaskValInfos(joinRow, "TotalDiffAmt");

                    // joinMap holds the new keys until the loop ends, because adding to
                    // unAbsorbMap while iterating its entrySet would break the iteration.
                    if (!unAbsorbMap.containsKey(joinSideKey) && !joinMap.containsKey(joinSideKey)) {
                        joinMap.put(joinSideKey, entryRow.getMfgPdDiffAmt());
                    }
                }
            }
        }

        // The added keys go through removeVoucher and onto the bills together with the original
        // keys.
        if (!CadEmptyUtils.isEmpty(joinMap)) {
            unAbsorbMap.putAll(joinMap);
        }
    }

    /**
     * 分配未吸收差异
     *
     * @param unAbsorbMap    未吸收差异map
     * @param objectInfosMap 主产品PO表头结果集
     */
    private void unAbsorbProAlloc(Map<UnAbsorbFeeGroupKey, BigDecimal> unAbsorbMap,
        Map<Long, Map<Long, CalcResultObjectInfo>> objectInfosMap) {

        Map<String, String> proAllocStdMap = this.getSingleBatchContext().getProAllocStdMap();
        // With no rules loaded at all, the run stops with an exception instead of recording one
        // error per key.
        if (CadEmptyUtils.isEmpty(proAllocStdMap)) {
            throw new KDBizException(ResManager.loadKDString("未找到在产品分配标准，制费未吸收在产分摊失败！",
                "MfgUnAbsorbFeeCalcAction_32", "macc-sca-mservice", new Object[0]));
        }

        for (Map.Entry<UnAbsorbFeeGroupKey, BigDecimal> unAbsorbEntry : unAbsorbMap.entrySet()) {
            UnAbsorbFeeGroupKey key = unAbsorbEntry.getKey();
            Long costObjectId = key.getCostObjectId();

            Long costCenterId = key.getCostCenterid();
            Long subElementId = key.getSubelementId();
            String proAllocStd = null;
            // Other-object passes never look up a rule, because the isOtherCostObjectIds branch
            // below turns everything into a difference anyway.
            if (this.isOtherCostObjectIds) {
                // 非本批核算的对象，不分配
                proAllocStd = "0";
            } else {
                // 在产品分配标准
                proAllocStd = ProAllocStdHelper.getProAllocStd(this.getSingleBatchContext().getProAllocStdMap(),
                    this.getContext().getInputArgs().getCostAccountId(), costCenterId, subElementId);
            }
            // A missing rule is recorded against the cost center and the key is skipped with its
            // map value unchanged.
            if (StringUtils.isEmpty(proAllocStd)) {
                DynamicObject costCenterDy =
                    BusinessDataServiceHelper.loadSingleFromCache(costCenterId, "bos_costcenter", "id,name");
                DynamicObject subElementDy = BusinessDataServiceHelper.loadSingleFromCache(subElementId, "cad_subelement",
                    "name");
                String errDesc = String.format(
                    ResManager.loadKDString("在产品分配失败，成本中心【%1$s】成本子要素【%2$s】，未找到【在产品分配标准】", "MfgUnAbsorbFeeCalcAction_27",
                        "macc-sca-mservice", new Object[0]),
                    getDynamicObjectName(costCenterDy), getDynamicObjectName(subElementDy));
                LOG.info(errDesc);

                this.getResultManager().getTaskRecorder().insertCalcErrorInfo(this.getDetailTaskConfigId(), costCenterId, errDesc);
                continue;
            }
            // 当前主联产品在产品结存
            CalcResultMfgEntryRow entryRow = this.createdMfgEntryRow.computeIfAbsent(key, s -> new CalcResultMfgEntryRow());
            // 当前成本对象结果集
            Map<Long, CalcResultObjectInfo> objectInfoMap = objectInfosMap.get(costObjectId);
            if (CadEmptyUtils.isEmpty(objectInfoMap)) {
                DynamicObject costObjectDy =
                    BusinessDataServiceHelper.loadSingleFromCache(key.getCostObjectId(), "cad_costobject", "name");
                String errDesc = String.format(
                    ResManager.loadKDString("未找到成本核算【%s】对象信息，计算失败。", "MfgUnAbsorbFeeCalcAction_28", "macc-sca-mservice", new Object[0]),
                    getDynamicObjectName(costObjectDy));
                LOG.info(errDesc);

                this.getResultManager().getTaskRecorder().insertCalcErrorInfo(this.getDetailTaskConfigId(), costCenterId, errDesc);
                continue;
            }

            /* 产品分录 */
            entryRow.setCostObjectId(costObjectId);
            entryRow.setProductType("C");

            // 在产品分配标准 0:不分配;1:按产量;2:按约当;5:全部留存在产品
            // 汇总主联产品期末在产品数量与完工数量
            BigDecimal proEndQty = ProAllocHelper.getMainAndJoinEndQty(objectInfosMap.get(costObjectId));
            BigDecimal proFinishQty = ProAllocHelper.getMainAndJoinFinQty(objectInfosMap.get(costObjectId));

            BigDecimal mfgPdStartQty = entryRow.getMfgPdStartQty();
            BigDecimal mfgPdStartAmt = entryRow.getMfgPdStartAmt();
            BigDecimal mfgPdCurrQty = entryRow.getMfgPdCurrQty();
            BigDecimal mfgPdCurrAmt = entryRow.getMfgPdCurrAmt();
            BigDecimal pdendqty = BigDecimal.ZERO;
            BigDecimal pdendamount = BigDecimal.ZERO;
            BigDecimal diffQty = BigDecimal.ZERO;
            BigDecimal diffAmt = BigDecimal.ZERO;
            // Other objects have no work in process to keep. For example, opening amount 40 plus
            // current amount 60 is a difference of 100, and the closing balance stays zero.
            if (this.isOtherCostObjectIds) {
                // 在产品结存和本期归集费用全部结转为差异
                diffQty = mfgPdStartQty.add(mfgPdCurrQty);
                entryRow
                    .addTaskValInfo("this", "",
                        String.format("Std:Fin,PdStartQty %s + PdCurrQty %s", mfgPdStartQty, mfgPdCurrQty), "DiffQty",
                        diffQty);

                diffAmt = mfgPdStartAmt.add(mfgPdCurrAmt).setScale(this.getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
                entryRow
                    .addTaskValInfo("this", "",
                        String.format("Std:Fin,PdStartAmount %s + PdCurrAmount %s", mfgPdStartAmt, mfgPdCurrAmt),
                        "DiffAmount", diffAmt);
                unAbsorbEntry.setValue(diffAmt);
            } else {
                // With no finished output, everything stays in work in process and the key's value
                // becomes zero, so no difference arises from it.
                if (proFinishQty.compareTo(BigDecimal.ZERO) == 0) {// 完工数量==0
                    // 期末在产品=期初在产品+本期发生费用
                    pdendqty = mfgPdStartQty.add(mfgPdCurrQty);
                    entryRow.addTaskValInfo("this", "",
                        String.format("Std:FinQty=0,PdStartQty %s + PdCurrQty %s", mfgPdStartQty, mfgPdCurrQty),
                        "PdEndQty", pdendqty);

                    pdendamount = mfgPdStartAmt.add(mfgPdCurrAmt).setScale(this.getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
                    entryRow.addTaskValInfo("this", "",
                        String.format("Std:FinQty=0,PdStartAmount %s + PdCurrAmount %s", mfgPdStartAmt, mfgPdCurrAmt),
                        "PdEndAmount", pdendamount);
                    unAbsorbEntry.setValue(BigDecimal.ZERO);
                } else {// 完工数量不为0
                    // Rule "5" keeps everything in work in process, and rules "1" and "2" split
                    // it. Any other non-zero rule with a positive closing quantity changes nothing
                    // here and leaves the value as set by totalSubtractAbsorb.
                    if (!"0".equals(proAllocStd) && proEndQty.compareTo(BigDecimal.ZERO) > 0) {
                        if ("5".equals(proAllocStd)) {
                            // 期末在产品=期初在产品+本期发生费用
                            pdendqty = mfgPdStartQty.add(mfgPdCurrQty);
                            entryRow.addTaskValInfo("this", "",
                                String.format("Std:5,PdStartQty %s + PdCurrQty %s ", mfgPdStartQty, mfgPdCurrQty),
                                "PdEndQty", pdendqty);

                            pdendamount = mfgPdStartAmt.add(mfgPdCurrAmt).setScale(this.getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
                            entryRow.addTaskValInfo("this", "",
                                String.format("Std:5,PdStartAmount %s + PdCurrAmount %s ", mfgPdStartAmt, mfgPdCurrAmt),
                                "PdEndAmount", pdendamount);
                            unAbsorbEntry.setValue(BigDecimal.ZERO);
                        } else if ("1".equals(proAllocStd)
                            || "2".equals(proAllocStd)) {// 1按产量 / 2按约当

                            // 获取约当系数
                            BigDecimal equivalent = BigDecimal.ONE;
                            // Only rule "2" looks up a factor. Rule "1" keeps factor 1, so closing
                            // work in process counts fully against finished output.
                            if ("2".equals(proAllocStd)) {
                                equivalent = ScaCalcHelper.getCostobjectEquivalent(this.getSingleBatchContext().getEquivalentMap(),
                                    key.getCostCenterid(), key.getCostObjectId(), key.getSubelementId());
                                if (equivalent == null) {
                                    DynamicObject costCenterDy = BusinessDataServiceHelper.loadSingleFromCache(key.getCostCenterid(),
                                        "bos_costcenter", "id,name");
                                    DynamicObject costObjectDy =
                                        BusinessDataServiceHelper.loadSingleFromCache(key.getCostObjectId(), "cad_costobject",
                                            "name");
                                    DynamicObject subElementDy = BusinessDataServiceHelper.loadSingleFromCache(key.getSubelementId(),
                                        "cad_subelement", "name");
                                    String errDesc = String.format(ResManager.loadKDString(
                                        "在产品分配失败，成本中心【%1$s】成本对象【%2$s】子要素【%3$s】未设置约当系数。", "MfgUnAbsorbFeeCalcAction_29",
                                        "macc-sca-mservice", new Object[0]), getDynamicObjectName(costCenterDy),
                                        getDynamicObjectName(costObjectDy), getDynamicObjectName(subElementDy));
                                    LOG.info(errDesc);

                                    this.getResultManager().getTaskRecorder().insertCalcErrorInfo(this.getDetailTaskConfigId(), costCenterId,
                                        errDesc);
                                    continue;
                                }
                            }
                            // 分母 = 期末在产品数量*约当系数+完工数量
                            BigDecimal devider = proEndQty.multiply(equivalent).add(proFinishQty);
                            if (devider.compareTo(BigDecimal.ZERO) == 0) {
                                DynamicObject costCenterDy = BusinessDataServiceHelper.loadSingleFromCache(key.getCostCenterid(),
                                    "bos_costcenter", "id,name");
                                DynamicObject costObjectDy = BusinessDataServiceHelper.loadSingleFromCache(key.getCostObjectId(),
                                    "cad_costobject", "name");
                                DynamicObject subElementDy = BusinessDataServiceHelper.loadSingleFromCache(key.getSubelementId(),
                                    "cad_subelement", "name");
                                String errDesc = String.format(ResManager.loadKDString(
                                    "成本中心:%1$s ,子要素: %2$s , 成本核算对象 :%3$s , 期末在产品数量*约当系数+完工入库数量=0。", "MfgUnAbsorbFeeCalcAction_30",
                                    "macc-sca-mservice", new Object[0]), getDynamicObjectName(costCenterDy),
                                    getDynamicObjectName(subElementDy), getDynamicObjectName(costObjectDy));
                                LOG.info(errDesc);

                                this.getResultManager().getTaskRecorder().insertCalcErrorInfo(this.getDetailTaskConfigId(), costCenterId,
                                    errDesc);
                                continue;
                            }
                            // 差异=（期初在产品+本期发生）*完工数量/分母
                            BigDecimal totalQty = mfgPdStartQty.add(mfgPdCurrQty);
                            BigDecimal totalAmt = mfgPdStartAmt.add(mfgPdCurrAmt).setScale(this.getContext().getCurrencyAmtScale(),
                                RoundingMode.HALF_UP);
                            // The quantity keeps 10 decimals, while the amount is rounded to the
                            // currency scale during the division. The closing values are taken as
                            // the remainder, so difference plus closing always equals the total.
                            diffQty = totalQty.multiply(proFinishQty).divide(devider, 10, BigDecimal.ROUND_HALF_UP).setScale(10,
                                BigDecimal.ROUND_HALF_UP);
                            diffAmt =
                                totalAmt.multiply(proFinishQty).divide(devider, this.getContext().getCurrencyAmtScale(),
                                    BigDecimal.ROUND_HALF_UP);
                            // 期末在产品=期初在产品+本期发生-差异
                            pdendqty = totalQty.subtract(diffQty);
                            pdendamount = totalAmt.subtract(diffAmt);
                            entryRow.addTaskValInfo("this", "",
                                String.format(
                                    "Std:1/2,(PdStartQty %s + PdCurrQty %s )* ProFinQty %s /(ProEndQty %s* Equivalent %s + ProFinQty %s)",
                                    mfgPdStartQty, mfgPdCurrQty, proFinishQty, proEndQty, equivalent, proFinishQty),
                                "DiffQty", diffQty);

                            entryRow.addTaskValInfo("this", "",
                                String.format(
                                    "Std:1/2,(PdStartAmt %s + PdCurrAmt %s )* ProFinQty %s /(ProEndQty %s* Equivalent %s + ProFinQty %s)",
                                    mfgPdStartAmt, mfgPdCurrAmt, proFinishQty, proEndQty, equivalent, proFinishQty),
                                "DiffAmount", diffAmt);

                            entryRow.addTaskValInfo("this", "",
                                String.format("Std:1/2,(PdStartQty %s + PdCurrQty %s ) -DiffQty %s", mfgPdStartQty, mfgPdCurrQty, diffQty),
                                "PdEndQty", pdendqty);

                            entryRow.addTaskValInfo("this", "",
                                String.format("Std:1/2,(PdStartAmt %s + PdCurrAmt %s ) -DiffAmount %s", mfgPdStartAmt, mfgPdCurrAmt, diffAmt),
                                "PdEndAmount", pdendamount);

                            unAbsorbEntry.setValue(diffAmt);
                        }
                    } else {
                        // 0不分配或期末在产品数量为0：期初在产品+本期发生全部结转为差异
                        diffQty = mfgPdStartQty.add(mfgPdCurrQty);
                        entryRow.addTaskValInfo("this", "",
                            String.format("Std:0/EndQty=0,PdStartQty %s + PdCurrQty %s", mfgPdStartQty, mfgPdCurrQty),
                            "DiffQty", diffQty);

                        diffAmt = mfgPdStartAmt.add(mfgPdCurrAmt).setScale(this.getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
                        entryRow.addTaskValInfo("this", "",
                            String.format("Std:0/EndQty=0,PdStartAmount %s + PdCurrAmount %s", mfgPdStartAmt, mfgPdCurrAmt),
                            "DiffAmount", diffAmt);
                        unAbsorbEntry.setValue(diffAmt);
                    }
                }
            }

            // The closing values are added to the row, not set, so they add to anything the row
            // already holds.
            entryRow.addMfgPdEndQty(pdendqty);
            entryRow.addMfgPdEndAmt(pdendamount);

            // 如果存在联产品完工, 需要按完工数量*权重对差异进行分摊
            if (ShareHelper.existsJoinFin(objectInfoMap)
                && (BigDecimal.ZERO.compareTo(diffQty) != 0 || BigDecimal.ZERO.compareTo(diffAmt) != 0)) {
                logger.info("成本核算对象:{}存在联产品完工需要按权重分摊完工结算差异");
                Map<Long, CalcResultObjectInfo> objInfoMap = objectInfosMap.get(costObjectId);
                BigDecimal totalRatio = BigDecimal.ZERO;// 总权重
                BigDecimal maxRatio = null;
                boolean isAllFinQtyZero = true;
                for (Map.Entry<Long, CalcResultObjectInfo> objectInfoEntry : objInfoMap.entrySet()) {
                    CalcResultObjectInfo objectInfo = objectInfoEntry.getValue();
                    // 1.计算分摊比率：主产品权重比率 = 主产品完工数量*主产品权重系数 ；联产品权重比率 = 联产品完工数量*联产品权重系数
                    if ("B".equals(objectInfo.getProductType())) {
                        continue;
                    }
                    BigDecimal finQty = objectInfo.getFinishQty();// 计算权重时只取完工数量
                    if (BigDecimal.ZERO.compareTo(finQty) == 0) {
                        continue;
                    }
                    isAllFinQtyZero = false;
                    BigDecimal weight = objectInfo.getWeight();
                    BigDecimal finRatio = finQty.multiply(weight);
                    totalRatio = totalRatio.add(finRatio);
                    if (maxRatio == null || maxRatio.compareTo(finRatio.abs()) < 0) {
                        maxRatio = finRatio.abs();
                    }
                }

                // When the weights cancel to zero, the largest absolute weight stands in as the
                // total. For example, +50 and −50 give ratios 1 and −1, and the remainder step
                // then places the full difference.
                if (totalRatio.compareTo(BigDecimal.ZERO) == 0 && maxRatio != null) {
                    totalRatio = maxRatio;
                }

                // After that fallback, the total can only still be zero when every product with
                // finished output has weight zero. That case is recorded as an error and the key
                // is skipped.
                if (totalRatio.compareTo(BigDecimal.ZERO) == 0 && !isAllFinQtyZero) {
                    DynamicObject costObjectDyo =
                        BusinessDataServiceHelper.loadSingleFromCache(costObjectId, "cad_costobject", "costcenter,name");
                    DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(key.getSubelementId(),
                        "cad_subelement", "name");
                    String errDesc =
                        String.format(ResManager.loadKDString(
                            "主联产品完工比例分配失败，【∑主产品完工入库数量*权重+∑联产品完工入库数量*权重=0】，成本对象【%2$s】，子要素【%3$s】。",
                            "MfgUnAbsorbFeeCalcAction_31", "macc-sca-mservice", new Object[0]),
                            "",
                            costObjectDyo != null ? costObjectDyo.getString("name") : "",
                            subElementDyo != null ? subElementDyo.getString("name") : "");
                    logger.info(errDesc);

                    this.getResultManager().getTaskRecorder().insertCalcErrorInfo(this.getDetailTaskConfigId(), costCenterId, errDesc);
                    continue;
                }

                BigDecimal diffFinQty = diffQty;
                BigDecimal diffFinAmt = diffAmt;
                CalcResultMfgEntryRow allocMaxRow = null;
                boolean isContainMainFact = false;
                boolean isContainJoinFact = false;
                // Each non-"B" product gets the ratio times the difference, with the ratio rounded
                // to 10 places. For example, weights 80 and 40 out of 120 split 266.67 into 177.78
                // and 88.89. Rows of product type "C" add onto the main entry row, and every other
                // product gets its own row in createdMfgEntryRow.
                for (Map.Entry<Long, CalcResultObjectInfo> entry : objectInfoMap.entrySet()) {
                    CalcResultObjectInfo objectInfo = entry.getValue();
                    if ("B".equals(objectInfo.getProductType())) {
                        continue;
                    }
                    BigDecimal qty = objectInfo.getFinishQty();
                    BigDecimal weight = objectInfo.getWeight();
                    // 2.按比率分摊差异并生成对应的分录行
                    BigDecimal finRatio = qty.multiply(weight);
                    BigDecimal ratio = BigDecimal.ZERO;
                    if (totalRatio.compareTo(BigDecimal.ZERO) != 0) {
                        ratio = finRatio.divide(totalRatio, 10, RoundingMode.HALF_UP);
                    }

                    BigDecimal allocAmt =
                        ratio.multiply(diffAmt).setScale(this.getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
                    BigDecimal allocQty = ratio.multiply(diffQty).setScale(10, RoundingMode.HALF_UP);
                    diffFinQty = diffFinQty.subtract(allocQty);
                    diffFinAmt = diffFinAmt.subtract(allocAmt);
                    if ("C".equals(objectInfo.getProductType())) {
                        entryRow.addMfgPdDiffAmt(allocAmt);
                        entryRow.addTaskValInfo("this", "",
                            String.format("DiffAmt %s * FinRatio %s / TotalRatio %s", diffAmt, finRatio, totalRatio),
                            "DiffAmt", allocAmt);
                        entryRow.addMfgPdDiffQty(allocQty);
                        entryRow.addTaskValInfo("this", "",
                            String.format("DiffQty %s * FinRatio %s / TotalRatio %s", diffQty, finRatio, totalRatio),
                            "DiffQty", allocQty);
                        // The row with the largest share seen so far is tracked, and ties keep the
                        // earlier row. It later receives the rounding remainder.
                        if (allocMaxRow == null || allocMaxRow.getMfgPdDiffAmt().compareTo(allocAmt) < 0) {
                            allocMaxRow = entryRow;
                        }
                        isContainMainFact = true;
                        continue;
                    }
                    String productType = objectInfo.getProductType();
                    long joinCostObjectId = objectInfo.getCostObjectId();
                    UnAbsorbFeeGroupKey joinKey =
                        new UnAbsorbFeeGroupKey(key.getCostCenterid(), key.getCostObjectId(), joinCostObjectId, productType,
                            key.getSubelementId(), key.getSourceType());
                    CalcResultMfgEntryRow joinRow = this.createdMfgEntryRow.computeIfAbsent(joinKey, s -> new CalcResultMfgEntryRow());
                    joinRow.setCostObjectId(joinCostObjectId);
                    joinRow.setProductType(productType);
                    joinRow.setMfgElement(entryRow.getMfgElement());
                    joinRow.setMfgSubElement(entryRow.getMfgSubElement());
                    joinRow.addMfgPdDiffQty(allocQty);
                    joinRow.addTaskValInfo("this", "",
                        String.format("DiffQty %s * FinRatio %s / TotalRatio %s", diffQty, finRatio, totalRatio),
                        "DiffQty", allocQty);

                    joinRow.addMfgPdDiffAmt(allocAmt);
                    joinRow.addTaskValInfo("this", "",
                        String.format("DiffAmt %s * FinRatio %s / TotalRatio %s", diffAmt, finRatio, totalRatio),
                        "DiffAmt", allocAmt);

                    // Joint rows add their share to the cumulative difference here, because the
                    // cumulative step at the end of the loop touches only the main entry row.
                    joinRow.addMfgTotalDiffAmt(allocAmt);
                    joinRow.addTaskValInfo("this", "",
                        String.format("MfgTotalDiffAmt %s + DiffAmt %s", joinRow.getMfgTotalDiffAmt(), allocAmt),
                        "TotalDiffAmt", joinRow.getMfgTotalDiffAmt());
                    // 记录分摊差异金额最大的产品用于取余数分配
                    if (allocMaxRow == null || allocMaxRow.getMfgPdDiffAmt().compareTo(allocAmt) < 0) {
                        allocMaxRow = joinRow;
                    }
                    isContainJoinFact = true;
                }

                // 3.尾差计入分摊金额最大的分录行
                if (diffFinQty.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null) {
                    allocMaxRow.addMfgPdDiffQty(diffFinQty);

                }
                if (diffFinAmt.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null) {
                    allocMaxRow.addMfgPdDiffAmt(diffFinAmt);

                }

                // When only joint products have finished output, the main row gets zero additions
                // and trace records that explain why it has no difference.
                if (!isContainMainFact && isContainJoinFact) {
                    entryRow.addMfgPdDiffAmt(BigDecimal.ZERO);
                    entryRow.addTaskValInfo("this", "", "Not exists mainProduct finishQty",
                        "DiffQty", BigDecimal.ZERO);
                    entryRow.addMfgPdDiffQty(BigDecimal.ZERO);
                    entryRow.addTaskValInfo("this", "", "Not exists mainProduct finishQty",
                        "DiffAmt", BigDecimal.ZERO);
                }

            }
            // 无联产品完工时，差异直接记入主产品
            else {
                entryRow.addMfgPdDiffQty(diffQty);
                entryRow.addMfgPdDiffAmt(diffAmt);
            }

            // After a split the map holds only the main product's share. The joint shares reach
            // unAbsorbMap later through addMainJoinRow.
            unAbsorbEntry.setValue(entryRow.getMfgPdDiffAmt());

            BigDecimal mfgPreTotalDiffQty = entryRow.getMfgPreTotalDiffQty();
            BigDecimal mfgPdDiffQty = entryRow.getMfgPdDiffQty();
            // 累计差异数量 = 上期累计差异数量 + 本期差异数量
            BigDecimal totalDiffQty = mfgPreTotalDiffQty.add(mfgPdDiffQty);
            entryRow.addMfgTotalDiffQty(totalDiffQty);
            entryRow.addTaskValInfo("this", "",
                String.format("PreTotalDiffQty %s + DiffQty %s ", mfgPreTotalDiffQty, mfgPdDiffQty),
                "TotalDiffQty", totalDiffQty);

            BigDecimal mfgPreTotalDiffAmt = entryRow.getMfgPreTotalDiffAmt();
            BigDecimal mfgPdDiffAmt = entryRow.getMfgPdDiffAmt();
            // 累计差异金额 = 上期累计差异金额 + 本期差异金额
            BigDecimal totalDiffAmt = mfgPreTotalDiffAmt.add(mfgPdDiffAmt);
            entryRow.addMfgTotalDiffAmt(totalDiffAmt);
            entryRow.addTaskValInfo("this", "",
                String.format("PreTotalDiffAmount %s + DiffAmt %s ", mfgPreTotalDiffAmt, mfgPdDiffAmt),
                "TotalDiffAmt", totalDiffAmt);
        }

    }

    /**
     * Returns an empty string for a missing object, so the error messages above still format.
     */
    private String getDynamicObjectName(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return "";
        }
        return dynamicObject.getString("name");
    }

    /**
     * 加载本期归集的总制造费用数据
     */
    private void loadTotalMfgFeeal() {
        String totalSelect = "entryentity.costobject.costcenter as costcenter,entryentity.costobject.mainproobj costobject,entryentity.costobject belongobj,entryentity.costobject.producttype producttype,"
            + "subelement,entryentity.allocamt as amount,1 as type";

        QFilter[] qFilters = this.getQfilters(LOAD_CAD_MFGFEE_ALLOCCO);

        int rowCount = 0;
        try (DataSet totalDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadTotalMfgFeeal"),
            "cad_mfgfeeallocco", totalSelect, qFilters, null)) {
            while (totalDataSet.hasNext()) {
                Row row = totalDataSet.next();
                rowCount++;
                this.addTotalDiffs(row);
            }
        }
        LOG.info(String.format(ResManager.loadKDString("读取总制造费用(sca_mfgfeeallocco)数据，共取出数据%s行，取数条件：\r\n %s", "MfgUnAbsorbFeeCalcAction_4", "macc-sca-mservice", new Object[0]),
            rowCount, this.getContext().getFilterBuilder().buildQFilterLogString(qFilters)));
    }

    /**
     * 加载本期归集各子要素的吸收数
     */
    private void loadSubElementMfgFeeal() {
        // 非本批核算的对象，从计算结果单读取吸收数
        if (this.isOtherCostObjectIds) {
            String absorbSelect =
                "costcenter,costobject,entryentity.obj belongobj,entryentity.producttype producttype,entryentity.subelement as subelement,entryentity.pdcurramount as amount,2 as type";

            QFilter[] qFilters = this.getQfilters(LOAD_SCA_CALCRESULT_SUBELEMENT_MFGFEEAL);

            int rowCount = 0;
            try (DataSet absorbDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadSubElementMfgFeeal"),
                "sca_calcresult", absorbSelect, qFilters, null)) {
                while (absorbDataSet.hasNext()) {
                    Row row = absorbDataSet.next();
                    rowCount++;
                    this.addTotalDiffs(row);
                }
            }

            LOG.info(String.format(ResManager.loadKDString("读取子要素吸收制造费用，共取出数据%s行，取数条件：\r\n %s", "MfgUnAbsorbFeeCalcAction_5", "macc-sca-mservice", new Object[0]),
                rowCount, this.getContext().getFilterBuilder().buildQFilterLogString(qFilters)));
        } else {
            // 数据直接取自本批计算结果

            Set<String> calTypes = new HashSet<>(2);
            calTypes.add("2");
            calTypes.add("4");

            int rowCount = 0;
            // Only cost objects that have an in-memory result add anything. The cast expects the
            // batch context to supply Long ids.
            for (Object costObjectId : this.currCostObjectIds) {
                CalcResultHeader calcResult = this.getSingleBatchResultManager().getCalcResults().get((Long)costObjectId);
                // 从归集、分配中，获取本期吸收数
                if (calcResult == null) {
                    continue;
                }
                for (CalcResultEntryRow entryRow : calcResult.getEntryRows()) {

                    if (!calTypes.contains(entryRow.getCalType()) || !StringUtils.equals("3",
                        entryRow.getDataType())) {
                        continue;
                    }

                    // Uses source type 2, the same type addTotalDiffs gives the calc-result rows
                    // in the other branch, so totalSubtractAbsorb treats both alike.
                    UnAbsorbFeeGroupKey key =
                        new UnAbsorbFeeGroupKey(calcResult.getCostCenter(), calcResult.getCostObject(), entryRow.getCostObject(),
                            entryRow.getProductType(), entryRow.getSubElement(), 2);
                    BigDecimal sum = this.totalDiffs.computeIfAbsent(key, s -> BigDecimal.ZERO);
                    sum = sum.add(entryRow.getPdCurrAmount());
                    this.totalDiffs.put(key, sum);
                    rowCount++;
                }

            }

            LOG.info(String.format(ResManager.loadKDString("读取子要素吸收制造费用，共取出数据%s行", "MfgUnAbsorbFeeCalcAction_6", "macc-sca-mservice", new Object[0]),
                rowCount));
        }
    }

    /**
     * 查询本期未吸收差异金额
     */
    private void loadSubElementUnAbsorb() {
        String unAbsorbSelect =
            "costcenter,costobject.mainproobj costobject,costobject belongobj,costobject.producttype producttype,"
                + "entryentity.subelement as subelement,entryentity.amount as amount,3 as type";
        QFilter[] qFilters = this.getQfilters(LOAD_SCA_UNABSORB_DIFF_SUBELEMENT);
        int rowCount = 0;
        try (DataSet unAbsorbDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadSubElementUnAbsorb"),
            "sca_unabsorbdiff", unAbsorbSelect, qFilters, null)) {
            while (unAbsorbDataSet.hasNext()) {
                Row row = unAbsorbDataSet.next();
                rowCount++;
                this.addTotalDiffs(row);
            }
        }
        LOG.info(String.format(ResManager.loadKDString("读取子要素未吸收费用，共取出数据%s行，取数条件：\r\n %s", "MfgUnAbsorbFeeCalcAction_7", "macc-sca-mservice", new Object[0]),
            rowCount, this.getContext().getFilterBuilder().buildQFilterLogString(qFilters)));
    }

    /**
     * Folds one query row into totalDiffs. A row without a belong object is treated as its own
     * main product with type "C". A row without a cost object takes the belong object's id.
     * Emptiness is judged by CadEmptyUtils, and amounts for equal keys add up.
     */
    private void addTotalDiffs(Row row) {

        Long costCenterId = row.getLong("costcenter");
        Long costObjectId = row.getLong("costobject");
        Long belongObjId = row.getLong("belongobj");
        String productType = row.getString("producttype");
        Long subelementId = row.getLong("subelement");
        Integer sourceType = row.getInteger("type");

        if (CadEmptyUtils.isEmpty(belongObjId) && !CadEmptyUtils.isEmpty(costObjectId)) {
            belongObjId = costObjectId;
            productType = "C";
        }
        // 总制造费用明细costobject为空时，取所属对象
        if (CadEmptyUtils.isEmpty(costObjectId)) {
            costObjectId = belongObjId;
        }

        UnAbsorbFeeGroupKey key =
            new UnAbsorbFeeGroupKey(costCenterId, costObjectId, belongObjId, productType, subelementId, sourceType);
        BigDecimal sum = this.totalDiffs.computeIfAbsent(key, s -> BigDecimal.ZERO);
        sum = sum.add(this.getBigDecimal(row.getBigDecimal("amount")));
        this.totalDiffs.put(key, sum);

    }

    // 未吸收费用 = 总制造费用 - 已吸收
    private void totalSubtractAbsorb(Map<UnAbsorbFeeGroupKey, BigDecimal> unAbsorbMap,
        Map<UnAbsorbFeeGroupKey, BigDecimal> subTotalMap) {
        // 准备吸收数据
        Map<UnAbsorbFeeGroupKey, BigDecimal> absorbMap = new HashMap<>(16);
        Set<Map.Entry<UnAbsorbFeeGroupKey, BigDecimal>> totalEntrySet = this.totalDiffs.entrySet();
        for (Map.Entry<UnAbsorbFeeGroupKey, BigDecimal> totalentry : totalEntrySet) {

            UnAbsorbFeeGroupKey key = new UnAbsorbFeeGroupKey(totalentry.getKey().getCostCenterid(),
                totalentry.getKey().getCostObjectId(), totalentry.getKey().getBelongObjectId(), totalentry.getKey().getProductType(),
                totalentry.getKey().getSubelementId(), 0);
            if (1 == totalentry.getKey().getSourceType()) {
                subTotalMap.put(key, totalentry.getValue());
            }
            if (2 == totalentry.getKey().getSourceType()) {
                absorbMap.put(key, totalentry.getValue());
            }
        }

        // Declared outside the loops but set again in each iteration, so no value carries over
        // between keys.
        BigDecimal totalAmt = BigDecimal.ZERO;
        BigDecimal absorbAmt = BigDecimal.ZERO;
        for (Map.Entry<UnAbsorbFeeGroupKey, BigDecimal> entry : subTotalMap.entrySet()) {
            Long subElementId = entry.getKey().getSubelementId();
            CalcResultMfgEntryRow entryRow = this.createdMfgEntryRow.computeIfAbsent(entry.getKey(), (s) -> new CalcResultMfgEntryRow());
            entryRow.setMfgElement(this.elementDetails.get(subElementId));
            entryRow.setMfgSubElement(subElementId);

            totalAmt = entry.getValue() == null ? BigDecimal.ZERO : entry.getValue();
            if (absorbMap.containsKey(entry.getKey())) {
                absorbAmt = absorbMap.get(entry.getKey()) == null ? BigDecimal.ZERO : absorbMap.get(entry.getKey());
                BigDecimal mfgCurrAmt = totalAmt.subtract(absorbAmt);
                unAbsorbMap.put(entry.getKey(), mfgCurrAmt);
                entryRow.addMfgPdCurrAmt(mfgCurrAmt);

                entryRow.addTaskValInfo("this", "",
                    String.format("TotalAmt %s - AbsorbAmt %s", totalAmt, absorbAmt), "PdCurrAmount",
                    mfgCurrAmt);
            } else {
                // 无吸收时，未吸收费用为总制造费用
                unAbsorbMap.put(entry.getKey(), totalAmt);
                entryRow.addMfgPdCurrAmt(totalAmt);
                entryRow.addTaskValInfo("this", "",
                    String.format("TotalAmt %s - AbsorbAmt %s", totalAmt, 0), "PdCurrAmount", totalAmt);
            }
        }

        // Only keys with no total are still missing from unAbsorbMap. A key already handled above
        // is skipped, so its amount is not counted twice.
        for (Map.Entry<UnAbsorbFeeGroupKey, BigDecimal> entry : absorbMap.entrySet()) {
            CalcResultMfgEntryRow entryRow = this.createdMfgEntryRow.computeIfAbsent(entry.getKey(), s -> new CalcResultMfgEntryRow());
            entryRow.setMfgElement(this.elementDetails.get(entry.getKey().getSubelementId()));
            entryRow.setMfgSubElement(entry.getKey().getSubelementId());

            totalAmt = BigDecimal.ZERO;

            absorbAmt = entry.getValue() == null ? BigDecimal.ZERO : entry.getValue();
            if (!unAbsorbMap.containsKey(entry.getKey())) {
                // 无总制造费用时，未吸收费用为负的吸收数
                BigDecimal mfgPdCurrAmt = totalAmt.subtract(absorbAmt);
                unAbsorbMap.put(entry.getKey(), mfgPdCurrAmt);
                entryRow.addMfgPdCurrAmt(mfgPdCurrAmt);
                entryRow.addTaskValInfo("this", "",
                    String.format("TotalAmt %s - AbsorbAmt %s", totalAmt, absorbAmt), "PdCurrAmount",
                    mfgPdCurrAmt);
            }
        }
    }

    private CalcResultHeader addNewCalcResultHeader(long costCenterId, long costObjectId) {

        if (CadEmptyUtils.isEmpty(costObjectId) || CadEmptyUtils.isEmpty(costCenterId)) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("创建计算结果单失败，成本核算对象为空%1$s或者成本中心%2$s为空", "MfgUnAbsorbFeeCalcAction_33",
                    "macc-sca-mservice", new Object[0]),
                costObjectId, costCenterId));
        }

        CalcResultHeader calcResultHeader = new CalcResultHeader();
        this.getSingleBatchResultManager().getCalcResults().put(costObjectId, calcResultHeader);
        calcResultHeader.setId(DBServiceHelper.genGlobalLongId());
        calcResultHeader.setBillNo("NO." + CalcResultHelper.nextBillNo());
        calcResultHeader.setOrg(this.args.getOrgId());
        calcResultHeader.setCostAccount(this.args.getCostAccountId());
        calcResultHeader.setCostCenter(costCenterId);
        // 币别
        calcResultHeader.setCurrency(this.args.getCurrencyId());
        calcResultHeader.setPeriod(this.args.getPeriodId());
        calcResultHeader.setCostObject(costObjectId);
        Object bizDate = TimeUtils.compareToEndDate(this.getContext().getInputArgs().getEndDate());
        if (bizDate != null) {
            if (bizDate instanceof Date) {
                calcResultHeader.setBizDate((Date)bizDate);
            } else if (bizDate instanceof Calendar) {
                calcResultHeader.setBizDate(((Calendar)bizDate).getTime());
            }
        }
        calcResultHeader.setBillStatus("A");
        calcResultHeader.setBizStatus("A");
        return calcResultHeader;
    }

    /**
     * 按成本对象汇总各子要素的未吸收费用
     */
    private void totalCostObjectUnAbsorbAmount(Map<UnAbsorbFeeGroupKey, BigDecimal> unAbsorbMap,
        Map<UnAbsorbFeeGroupKey, BigDecimal> costTotalMap) {

        for (Map.Entry<UnAbsorbFeeGroupKey, BigDecimal> unAbsorbEntry : unAbsorbMap.entrySet()) {
            UnAbsorbFeeGroupKey key = new UnAbsorbFeeGroupKey(unAbsorbEntry.getKey().getCostCenterid(),
                unAbsorbEntry.getKey().getCostObjectId(), unAbsorbEntry.getKey().getBelongObjectId(),
                unAbsorbEntry.getKey().getProductType(), 0L, 0);
            if (!costTotalMap.containsKey(key)) {
                costTotalMap.put(key, unAbsorbEntry.getValue());
            } else {
                BigDecimal value = costTotalMap.get(key);
                value = value.add(unAbsorbEntry.getValue());
                costTotalMap.put(key, value);
            }
        }
    }

    /**
     * 扣除已经生成凭证的未吸收差异
     */
    private void removeVoucher(Map<UnAbsorbFeeGroupKey, BigDecimal> unAbsorbMap) {

        Map<UnAbsorbFeeGroupKey, BigDecimal> voucherUnAbsorbMap = new HashMap<>(16);
        Set<Map.Entry<UnAbsorbFeeGroupKey, BigDecimal>> totalEntrySet = this.totalDiffs.entrySet();
        for (Map.Entry<UnAbsorbFeeGroupKey, BigDecimal> totalentry : totalEntrySet) {
            if (3 == totalentry.getKey().getSourceType()) {
                UnAbsorbFeeGroupKey key = new UnAbsorbFeeGroupKey(totalentry.getKey().getCostCenterid(),
                    totalentry.getKey().getCostObjectId(), totalentry.getKey().getBelongObjectId(),
                    totalentry.getKey().getProductType(), totalentry.getKey().getSubelementId(), 0);
                voucherUnAbsorbMap.put(key, totalentry.getValue());
            }
        }

        // 执行扣减操作
        for (Map.Entry<UnAbsorbFeeGroupKey, BigDecimal> newEntry : voucherUnAbsorbMap.entrySet()) {

            if (unAbsorbMap.containsKey(newEntry.getKey())) {
                BigDecimal unAbsorb = newEntry.getValue();
                unAbsorb = unAbsorbMap.get(newEntry.getKey()).subtract(unAbsorb);
                unAbsorbMap.put(newEntry.getKey(), unAbsorb);
            } else {
                // 本期无对应未吸收差异时，直接冲减已生成凭证的金额
                unAbsorbMap.put(newEntry.getKey(), newEntry.getValue().negate());
            }
        }

        // 扣减后为0的差异不应生成差异单
        Iterator<Map.Entry<UnAbsorbFeeGroupKey, BigDecimal>> it = unAbsorbMap.entrySet().iterator();
        // Removing through the iterator is what lets entries be dropped while the map is being
        // walked.
        while (it.hasNext()) {
            Map.Entry<UnAbsorbFeeGroupKey, BigDecimal> next = it.next();
            if (BigDecimal.ZERO.compareTo(next.getValue()) == 0) {
                it.remove();
            }
        }
    }

    /**
     * Creates one total-fee bill per bill key, with one line per subelement, and zero amounts are
     * kept. The belong object is written as the bill's cost object. Each bill number is fetched on
     * its own, and the new ids are registered in the result manager before saving.
     */
    private void insetTotalMfgFee(Map<UnAbsorbFeeGroupKey, Map<Long, BigDecimal>> subTotalResultMap) {
        Date now = TimeServiceHelper.now();

        for (Map.Entry<UnAbsorbFeeGroupKey, Map<Long, BigDecimal>> unAbsorbEntry : subTotalResultMap.entrySet()) {
            UnAbsorbFeeGroupKey cost = unAbsorbEntry.getKey();
            DynamicObject totalmfgfee = BusinessDataServiceHelper.newDynamicObject("sca_totalmfgfee");
            StringBuilder totalSb = new StringBuilder();
            String[] totalnumberArr = CodeRuleServiceHelper.getBatchNumber("sca_totalmfgfee",
                BusinessDataServiceHelper.newDynamicObject("sca_totalmfgfee"), "", 1);
            // Without a coding rule, the bill number is built from a fixed prefix and short random
            // hex pieces of two UUIDs.
            if (totalnumberArr == null || totalnumberArr.length == 0) {// 找不到编码规则
                String number1 = UUID.randomUUID().toString().replace("-", "").substring(0, 3);
                String number2 = UUID.randomUUID().toString().replace("-", "").substring(0, 2);
                totalSb.append("ZZFEE-0").append(number1).append('-').append(number2);
            } else {
                totalSb.append(totalnumberArr[0]);
            }

            Long id = DBServiceHelper.genGlobalLongId();
            this.getResultManager().getTotalMfgFeeIds().add(id);
            totalmfgfee.set("id", id);
            totalmfgfee.set("billno", totalSb.toString());
            totalmfgfee.set("period", this.args.getPeriodId());
            totalmfgfee.set("org", this.args.getOrgId());
            totalmfgfee.set("costaccount", this.args.getCostAccountId());
            totalmfgfee.set("currency", this.args.getCurrencyId());
            totalmfgfee.set("costcenter", cost.getCostCenterid());
            totalmfgfee.set("costobject", cost.getBelongObjectId());
            totalmfgfee.set("billstatus", "C");
            // 操作人
            totalmfgfee.set("creator", Long.parseLong(RequestContext.get().getUserId()));
            // 操作时间
            totalmfgfee.set("createtime", now);
            DynamicObjectCollection entryentity = totalmfgfee.getDynamicObjectCollection("entryentity");
            for (Map.Entry<Long, BigDecimal> unAbsorbEntity : unAbsorbEntry.getValue().entrySet()) {
                DynamicObject newEntity = entryentity.addNew();
                Long subElementId = unAbsorbEntity.getKey();
                BigDecimal amount = unAbsorbEntity.getValue();
                newEntity.set("element", this.elementDetails.get(subElementId));
                newEntity.set("subelement", subElementId);
                newEntity.set("totalproduce", amount);
            }
            this.saveMfgfeeList.add(totalmfgfee);
        }
    }

    /**
     * Fetches all bill numbers at once for the number of keys and moves through them only when one
     * is used. Each bill's total comes from costobjectUnAbsorbMap, which uses the same keys, and
     * its lines are the subelement amounts that are not zero.
     */
    private void insetUnabsorb(Map<UnAbsorbFeeGroupKey, Map<Long, BigDecimal>> unAbsorbResultMap,
        Map<UnAbsorbFeeGroupKey, BigDecimal> costobjectUnAbsorbMap) {
        int numberCount = 0;
        String[] numberArr =
            CodeRuleServiceHelper.getBatchNumber("sca_unabsorbdiff", BusinessDataServiceHelper.newDynamicObject("sca_unabsorbdiff"),
                "", unAbsorbResultMap.size());
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        Date now = TimeServiceHelper.now();
        for (Map.Entry<UnAbsorbFeeGroupKey, Map<Long, BigDecimal>> unAbsorbEntry : unAbsorbResultMap.entrySet()) {
            UnAbsorbFeeGroupKey cost = unAbsorbEntry.getKey();

            DynamicObject unAbsorbDiff = BusinessDataServiceHelper.newDynamicObject("sca_unabsorbdiff");
            StringBuilder sb = new StringBuilder();
            if (numberArr == null || numberArr.length == 0) {// 找不到编码规则
                String number1 = UUID.randomUUID().toString().replace("-", "").substring(0, 3);
                String number2 = UUID.randomUUID().toString().replace("-", "").substring(0, 2);
                sb.append("WXSCYD-0").append(number1).append('-').append(number2);
            } else {
                sb.append(numberArr[numberCount]);
                numberCount++;
            }
            Long id = DBServiceHelper.genGlobalLongId();
            this.getResultManager().getUnabsorbDiffIds().add(id);

            unAbsorbDiff.set("id", id);
            unAbsorbDiff.set("billno", sb.toString());
            unAbsorbDiff.set("period", this.args.getPeriodId());
            unAbsorbDiff.set("org", this.args.getOrgId());
            unAbsorbDiff.set("costaccount", this.args.getCostAccountId());
            unAbsorbDiff.set("currency", this.args.getCurrencyId());
            unAbsorbDiff.set("costcenter", cost.getCostCenterid());
            unAbsorbDiff.set("costobject", cost.getBelongObjectId());

            // The manufacturing org is read from the main product object. Only batch passes mark
            // the bill as produced by work-in-process allocation.
            if (cost.getCostObjectId() != null) {
                DynamicObject costObject =
                    BusinessDataServiceHelper.loadSingleFromCache(cost.getCostObjectId(), "cad_costobject");
                // 制造组织
                unAbsorbDiff.set("manuorg", costObject.get("manuorg"));
                // 是否在产品分配生成
                if (!this.isOtherCostObjectIds) {
                    unAbsorbDiff.set("proallocgen", "1");
                }

            }
            unAbsorbDiff.set("difftype", "4");
            // 差异总额
            unAbsorbDiff
                .set("difftotal", costobjectUnAbsorbMap.get(cost).setScale(this.getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP));

            unAbsorbDiff.set("vouchernum", null);
            unAbsorbDiff.set("billstatus", "C");

            unAbsorbDiff.set("creator", userId);
            unAbsorbDiff.set("createtime", now);

            unAbsorbDiff.set("modifier", userId);
            unAbsorbDiff.set("modifytime", now);

            unAbsorbDiff.set("auditor", userId);
            unAbsorbDiff.set("auditdate", now);
            DynamicObjectCollection entryentity = unAbsorbDiff.getDynamicObjectCollection("entryentity");
            int i = 0;
            for (Map.Entry<Long, BigDecimal> unAbsorbEntity : unAbsorbEntry.getValue().entrySet()) {
                Long subElementId = unAbsorbEntity.getKey();
                // Rounding comes before the zero test, so an amount that rounds to zero is
                // skipped. For example, 0.004 at scale 2 becomes 0.00. seq counts only the lines
                // that are kept.
                BigDecimal amount = unAbsorbEntity.getValue().setScale(this.getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
                if (amount == null || BigDecimal.ZERO.compareTo(amount) == 0) {
                    continue;
                }
                DynamicObject newEntity = entryentity.addNew();
                newEntity.set("element", this.elementDetails.get(subElementId));
                newEntity.set("subelement", subElementId);
                newEntity.set("amount", amount);
                newEntity.set("seq", i++);
            }
            // Bills whose lines were all zero are dropped, and their cost objects are not counted.
            if (entryentity.size() > 0) {
                this.saveUnAbsorbDiffList.add(unAbsorbDiff);
                // 产生未吸收差异单的成本对象计数
                this.addUnAbsorbCostObjectCount(cost.getCostCenterid(), cost.getBelongObjectId());
            }

        }
    }

    /**
     * Null ids are ignored. The set counts a cost object once per cost center, however many bills
     * it gets.
     */
    private void addUnAbsorbCostObjectCount(Long costCenterId, Long costObjectId) {
        if (costCenterId == null || costObjectId == null) {
            return;
        }
        Set<Long> costObjectIds = this.unabsorbCostObjectIds.computeIfAbsent(costCenterId, s -> new HashSet<>());
        costObjectIds.add(costObjectId);
    }

    /**
     * Groups amounts under a key with subelement 0 and type 0 as subelement id mapped to amount.
     * The first time a key is seen it gets a new inner map and later entries reuse it. For
     * example, keys (k, sub 7) = 80 and (k, sub 9) = −30 become k → {7: 80, 9: −30}.
     */
    private Map<UnAbsorbFeeGroupKey, Map<Long, BigDecimal>> getResultAbsorbMap(
        Map<UnAbsorbFeeGroupKey, BigDecimal> unAbsorbMap) {
        Map<UnAbsorbFeeGroupKey, Map<Long, BigDecimal>> unAbsorbRsultMap = new HashMap<>(10);
        Set<Object> unAbosrbResultSet = new HashSet<>(10);

        for (Map.Entry<UnAbsorbFeeGroupKey, BigDecimal> unAbsorbEntry : unAbsorbMap.entrySet()) {

            UnAbsorbFeeGroupKey costObjectKey = new UnAbsorbFeeGroupKey(unAbsorbEntry.getKey().getCostCenterid(),
                unAbsorbEntry.getKey().getCostObjectId(), unAbsorbEntry.getKey().getBelongObjectId(),
                unAbsorbEntry.getKey().getProductType(), 0L, 0);
            Long subElementId = unAbsorbEntry.getKey().getSubelementId();
            Map<Long, BigDecimal> reMap;
            if (unAbosrbResultSet.add(costObjectKey)) {
                reMap = new HashMap<>();
            } else {
                reMap = unAbsorbRsultMap.get(costObjectKey);
            }
            reMap.put(subElementId, unAbsorbEntry.getValue());
            unAbsorbRsultMap.put(costObjectKey, reMap);
        }
        return unAbsorbRsultMap;
    }

    /**
     * 根据未吸收收费查询成本调整单，反审核成本调整单，并删除成本调整单
     */
    private void delCostAdjustByUnabsorbdiff() {
        LOG.info(ResManager.loadKDString("反审核并删除标准成本差异单（成本调整单）：开始", "MfgUnAbsorbFeeCalcAction_8", "macc-sca-mservice", new Object[0]));
        Set<Long> unabsorbDiffIds = new HashSet<>();
        QFilter[] filters_delUnabsorbDiff = this.getQfilters(DEL_SCA_UNABSORB_DIFF);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey(".delCostAdjustByUnabsorbdiff"),
            "sca_unabsorbdiff", "id", filters_delUnabsorbDiff, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                unabsorbDiffIds.add(row.getLong("id"));
            }
        }
        LOG.info(String.format(ResManager.loadKDString("共取出 %s 张相关的未吸收差异单，取数条件： \r\n %s", "MfgUnAbsorbFeeCalcAction_9", "macc-sca-mservice", new Object[0]),
            unabsorbDiffIds.size(), this.getContext().getFilterBuilder().buildQFilterLogString(filters_delUnabsorbDiff)));
        if (unabsorbDiffIds.isEmpty()) {
            LOG.info(ResManager.loadKDString("没找到符合条件的未吸收差异单，无关联的标准成本差异单需要被删除", "MfgUnAbsorbFeeCalcAction_10", "macc-sca-mservice",
                new Object[0]));
            return;
        }

        // 2. 查询相关成本调整单
        Set<Long> costAdjustIds = this.loadCostAdjustIdByUnabsorbIds(unabsorbDiffIds);
        if (costAdjustIds.isEmpty()) {
            LOG.info(ResManager.loadKDString("根据未吸收差异单，没有找到关联的标准成本差异单，不需要执行删除", "MfgUnAbsorbFeeCalcAction_11", "macc-sca-mservice", new Object[0]));
            return;
        }
        // 3. 反审核成本调整单
        LOG.info(String.format(ResManager.loadKDString("开始反审核标准成本差异单，共%s张单", "MfgUnAbsorbFeeCalcAction_12", "macc-sca-mservice", new Object[0]), costAdjustIds.size()));
        OperateOption opr = OperateOption.create();
        // Both operations run with the operation variable diffAlloc set to true.
        opr.setVariableValue("diffAlloc", "true");
        OperationServiceHelper.executeOperate("unaudit", "cal_costadjust_subentity", costAdjustIds.toArray(), opr);
        // 4. 反提交
        try {
            OperationServiceHelper.executeOperate("unsubmit", "cal_costadjust_subentity", costAdjustIds.toArray(), opr);
        } catch (Exception ex) {
            LOG.error(ResManager.loadKDString("执行反提交操作报错：", "MfgUnAbsorbFeeCalcAction_13", "macc-sca-mservice", new Object[0]) + ex.getMessage());
        }
        LOG.info(ResManager.loadKDString("反审核标准成本差异单完毕，开始执行删除", "MfgUnAbsorbFeeCalcAction_14", "macc-sca-mservice", new Object[0]));
        // 5. 删除反审核后的成本调整单
        QFilter billStatusQf = new QFilter("billstatus", "=", "A");
        QFilter idQf = new QFilter("id", "in", costAdjustIds);
        QFilter[] qFilters = new QFilter[] {billStatusQf, idQf};
        Set<Long> delCostAdjustIds = new HashSet<>();
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet(this.getAlgoKey(".delCostAdjustByUnabsorbdiff"), "cal_costadjust_subentity", "id", qFilters,
                null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                delCostAdjustIds.add(row.getLong("id"));
            }
        }
        if (!delCostAdjustIds.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"), delCostAdjustIds.toArray());
        }

        LOG.info(String.format(ResManager.loadKDString("反审核并删除标准成本差异单(成本调整单)：结束，共删除%s张单据", "MfgUnAbsorbFeeCalcAction_15", "macc-sca-mservice", new Object[0]),
            delCostAdjustIds.size()));
    }

    /**
     * Deletes difference bills of type "4" for the pass's objects and cost centers that have no
     * voucher number and are not linked to a vouchered adjustment.
     */
    private void delUnabsorbDiff() {
        Set<Long> ids = new HashSet<>();
        QFilter[] qfFilters = this.getQfilters(DEL_SCA_UNABSORB_DIFF);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey(".delUnabsorbDiff"), "sca_unabsorbdiff", "id", qfFilters,
            null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong("id"));
            }
        }
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sca_unabsorbdiff"), ids.toArray());
        }
        LOG.info(String.format(ResManager.loadKDString("共删除%s张未吸收费用差异单，删除条件：\r\n %s", "MfgUnAbsorbFeeCalcAction_16", "macc-sca-mservice", new Object[0]),
            ids.size(), this.getContext().getFilterBuilder().buildQFilterLogString(qfFilters)));
    }

    /**
     * Deletes every total-fee bill of the period for the pass's main and side objects, within the
     * run's cost centers when those are given.
     */
    private void delTotalMfgfee() {

        Set<Long> ids = new HashSet<>();
        QFilter[] qFilters = this.getQfilters(DEL_SCA_TOTAL_MFGFEE);
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet(this.getAlgoKey(".delTotalMfgfee"), "sca_totalmfgfee", "id", qFilters, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong("id"));
            }
        }
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sca_totalmfgfee"), ids.toArray());
        }
        LOG.info(String.format(ResManager.loadKDString("共删除 %s 张成本子要素总制造费用单，删除条件：\r\n %s", "MfgUnAbsorbFeeCalcAction_17", "macc-sca-mservice", new Object[0]),
            ids.size(), this.getContext().getFilterBuilder().buildQFilterLogString(qFilters)));
    }

    // 取本批之外、本期已有计算结果单或已分配制造费用的成本核算对象
    private Set<Object> loadOtherCostObjectIds() {
        Set<Object> otherCostObjectIds = new HashSet<>();
        QFilter orgFilter = new QFilter("org", "=", this.args.getOrgId());
        orgFilter.and(new QFilter("costaccount", "=", this.args.getCostAccountId()));
        orgFilter.and(new QFilter("period", "=", this.args.getPeriodId()));

        QFilter newFilter = new QFilter("org", "=", this.args.getOrgId());
        newFilter.and("costaccount", "=", this.args.getCostAccountId());
        newFilter.and("period", "=", this.args.getPeriodId());

        if (!CollectionUtils.isEmpty(this.args.getCostCenterIds())) {
            orgFilter.and(new QFilter("costcenter", "in", this.args.getCostCenterIds()));
            newFilter.and(new QFilter("entryentity.costobject.costcenter.id", "in", this.args.getCostCenterIds()));
        }
        if (this.args.getManuOrgId() != null && this.args.getManuOrgId() > 0) {
            orgFilter.and(new QFilter("costobject.manuorg", "=", this.args.getManuOrgId()));
            newFilter.and(new QFilter("manuorg", "=", this.args.getManuOrgId()));
        }
        // 先查计算结果单数据 再查单据已有对象
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadOtherCostObjectIds"), "sca_calcresult",
            "billno, costobject,bizstatus", new QFilter[] {orgFilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long costObjectId = row.getLong("costobject");
                String billNo = row.getString("billno");
                // Generated "NO.WQ" results and objects already in the input are left out, so they
                // are not processed twice.
                if (!this.args.getCostObjectIds().contains(costObjectId) && !billNo.startsWith("NO.WQ")) {
                    otherCostObjectIds.add(costObjectId);
                    if ("A".equals(row.getString("bizstatus"))) {
                        this.expireObjectIds.add(costObjectId);
                    }
                }
            }
        }
        // 已分配制造费用但尚无计算结果单的对象，需要生成计算结果单
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadOtherCostObjectIds"), "cad_mfgfeeallocco",
            "entryentity.costobject.id costobject", new QFilter[] {newFilter}, null)) {
            // Grouping reduces the allocation entries to distinct cost objects.
            DataSet dataSet1 = dataSet.groupBy(new String[] {"costobject"}).finish();
            while (dataSet1.hasNext()) {
                Row row = dataSet1.next();
                Long costObjectId = row.getLong("costobject");
                // add returns false for objects already taken from calc results, so only objects
                // with no calc result are queued for generation.
                if (!this.args.getCostObjectIds().contains(costObjectId) && otherCostObjectIds.add(costObjectId)) {
                    this.needGenCalcResultObjectIds.add(costObjectId);
                }
            }
        }
        LOG.info(String.format(ResManager.loadKDString("获取完工产品结算的产生了吸收费用的成本核算对象，共取出 %s 张，取数条件：\r\n %s", "MfgUnAbsorbFeeCalcAction_18",
            "macc-sca-mservice", new Object[0]), otherCostObjectIds.size(),
            this.getContext().getFilterBuilder().buildQFilterLogString(orgFilter)));
        return otherCostObjectIds;
    }

    /*
     * 子要素和要素的对应关系
     */
    private Set<Long> loadSubElementId() {

        Set<Long> subElementIds = new HashSet<>();

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadSubElementId"), "cad_subelement", "id",
            null, null)) {

            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                subElementIds.add(row.getLong(0));
            }
        }

        if (!subElementIds.isEmpty()) {

            QFilter subElementIdFilter = new QFilter("subelement", "in", subElementIds);
            try (DataSet dataSet1 = QueryServiceHelper.queryDataSet("loadElementDetail", "cad_elementdetail",
                "subelement, element", new QFilter[] {subElementIdFilter}, null)) {

                while (dataSet1.hasNext()) {
                    Row row = dataSet1.next();
                    Long subElementId = row.getLong("subelement");
                    Long elementId = row.getLong("element");
                    this.elementDetails.put(subElementId, elementId);
                }
            }
        }
        return subElementIds;
    }

    /**
     * Starts from org, cost account and period, then adds the conditions for the requested
     * purpose. Cost objects come from the pass's main and side objects. The getSubElementIds call
     * is only there so that elementDetails is filled.
     */
    private QFilter[] getQfilters(String type) {
        List<QFilter> qfList = new ArrayList<>(10);
        qfList.add(new QFilter("org", "=", this.args.getOrgId()));
        qfList.add(new QFilter("costaccount", "=", this.args.getCostAccountId()));
        qfList.add(new QFilter("period", "=", this.args.getPeriodId()));

        QFilter voucherQf;
        Set<Long> unabsorbDiffIds = null;
        Set<Long> costObjectIds = this.getSingleBatchContext().getMfgMainSideObjIds(this.currCostObjectIds);
        this.getSubElementIds();
        switch (type) {
            case LOAD_CAD_MFGFEE_ALLOCCO:
                if (this.args.getCostCenterIds() != null && !this.args.getCostCenterIds().isEmpty()) {
                    qfList.add(new QFilter("entryentity.costobject.costcenter", "in", this.args.getCostCenterIds()));
                }
                if (!CadEmptyUtils.isEmpty(costObjectIds)) {
                    qfList.add(new QFilter("entryentity.costobject", "in", costObjectIds));
                }
                // 已分配
                qfList.add(new QFilter("allocstatus", "=", "2"));
                break;
            case LOAD_SCA_CALCRESULT_SUBELEMENT_MFGFEEAL:
                if (this.args.getCostCenterIds() != null && !this.args.getCostCenterIds().isEmpty()) {
                    qfList.add(new QFilter("costcenter", "in", this.args.getCostCenterIds()));
                }
                if (!CadEmptyUtils.isEmpty(costObjectIds)) {
                    qfList.add(new QFilter("costobject", "in", costObjectIds));
                }
                qfList.add(new QFilter("entryentity.caltype", "in", new String[] {"2", "4"}));
                qfList.add(new QFilter("entryentity.datatype", "in", "3"));
                break;
            case LOAD_SCA_UNABSORB_DIFF_SUBELEMENT:
                // Keeps difference bills that have a voucher number or appear in the
                // vouchered-link set. This is the reverse of the voucher condition in
                // DEL_SCA_UNABSORB_DIFF, which requires a blank voucher number and an id outside
                // that set.
                voucherQf = new QFilter("vouchernum", "!=", " ");
                qfList.add(new QFilter("difftype", "=", "4"));
                if (!CadEmptyUtils.isEmpty(costObjectIds)) {
                    qfList.add(new QFilter("costobject", "in", costObjectIds));
                }
                unabsorbDiffIds = this.loadUnabsorbDiffIds2Voucher();
                if (!CadEmptyUtils.isEmpty(unabsorbDiffIds)) {
                    voucherQf.or(new QFilter("id", "in", unabsorbDiffIds));
                }
                qfList.add(voucherQf);
                break;
            case DEL_SCA_TOTAL_MFGFEE:
                if (this.args.getCostCenterIds() != null && !this.args.getCostCenterIds().isEmpty()) {
                    qfList.add(new QFilter("costcenter", "in", this.args.getCostCenterIds()));
                }
                if (!CadEmptyUtils.isEmpty(costObjectIds)) {
                    qfList.add(new QFilter("costobject", "in", costObjectIds));
                }
                break;
            case DEL_SCA_UNABSORB_DIFF:
                if (this.args.getCostCenterIds() != null && !this.args.getCostCenterIds().isEmpty()) {
                    qfList.add(new QFilter("costcenter", "in", this.args.getCostCenterIds()));
                }
                if (!CadEmptyUtils.isEmpty(costObjectIds)) {
                    qfList.add(new QFilter("costobject", "in", costObjectIds));
                }
                // Only bills with a blank voucher number that are not tied to a vouchered
                // adjustment are deleted, so booked differences stay and are reloaded as source
                // type 3.
                qfList.add(new QFilter("vouchernum", "=", " "));
                qfList.add(new QFilter("difftype", "=", "4"));
                unabsorbDiffIds = this.loadUnabsorbDiffIds2Voucher();
                if (!CadEmptyUtils.isEmpty(unabsorbDiffIds)) {
                    qfList.add(new QFilter("id", "not in", unabsorbDiffIds));
                }
                break;

            default:
                break;
        }
        return qfList.toArray(new QFilter[0]);
    }

    /**
     * 获取已生成凭证的未吸收差异单，以及通过成本调整单与其关联的未吸收差异单id
     */
    private Set<Long> loadUnabsorbDiffIds2Voucher() {
        if (this.unabsorbDiffIds_voucher != null) {
            return this.unabsorbDiffIds_voucher;
        }
        this.unabsorbDiffIds_voucher = new HashSet<>(16);
        QFilter createTypeQf = new QFilter("createtype", "=", "R");
        QFilter voucherNumQf = new QFilter("vouchernum", "!=", " ");
        Date[] dates = this.getContext().getCurrPeriodDate(this.args.getPeriodId());
        // When the period dates are unknown, both bounds become the current time.
        QFilter bizDateQf = new QFilter("bizdate", "<=", dates == null ? TimeServiceHelper.now() : dates[1]);
        bizDateQf.and(new QFilter("bizdate", ">=", dates == null ? TimeServiceHelper.now() : dates[0]));
        // 1. 以调整单已生成为入口，查找绑定的未吸收单
        QFilter[] filters_costAdjust = new QFilter[] {createTypeQf, voucherNumQf, bizDateQf};
        Set<Long> unabsorbDiffIds1 = this.loadUnabsorbIdByCostAdjustIds(filters_costAdjust);
        this.unabsorbDiffIds_voucher.addAll(unabsorbDiffIds1);
        LOG.info(
            String.format(
                ResManager.loadKDString("根据本期已生成凭证的标准成本差异单，反查出%s张未吸收费用差异单", "MfgUnAbsorbFeeCalcAction_19",
                    "macc-sca-mservice", new Object[0]),
                unabsorbDiffIds1.size()));

        // 2. 以未吸收单已生成为入口，去重

        List<QFilter> qfList = new ArrayList<>(10);
        qfList.add(new QFilter("org", "=", this.args.getOrgId()));
        qfList.add(new QFilter("costaccount", "=", this.args.getCostAccountId()));
        qfList.add(new QFilter("period", "=", this.args.getPeriodId()));
        qfList.add(voucherNumQf);
        qfList.add(new QFilter("difftype", "=", "4"));
        // The cost objects are finished-result objects plus the batch context's main and side
        // objects. They limit the second route only when the set is not empty.
        Set<Object> costObjectIds = this.loadFinishCalcCostObject();
        costObjectIds.addAll(this.getSingleBatchContext().getMainSideCostObjectIds());
        if (!CadEmptyUtils.isEmpty(costObjectIds)) {
            qfList.add(new QFilter("costobject", "in", costObjectIds));
        }
        Set<Long> unabsorbDiffIds2 = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey(".getVoucherFromCal1"), "sca_unabsorbdiff",
            "id", qfList.toArray(new QFilter[0]), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                unabsorbDiffIds2.add(row.getLong("id"));
            }
        }
        this.unabsorbDiffIds_voucher.addAll(unabsorbDiffIds2);
        LOG.info(String.format(ResManager.loadKDString("共读取 %s 张已经生成了凭证的未吸收费用差异单，取数条件：\r\n %s", "MfgUnAbsorbFeeCalcAction_20",
            "macc-sca-mservice", new Object[0]), unabsorbDiffIds2.size(),
            this.getContext().getFilterBuilder().buildQFilterLogString(qfList)));

        if (!unabsorbDiffIds2.isEmpty()) {
            // 以未吸收为入口，查找绑定的成本调整单
            Set<Long> costAdjustIds = this.loadCostAdjustIdByUnabsorbIds(unabsorbDiffIds2);
            if (!costAdjustIds.isEmpty()) {
                // 以调整单已生成为入口，查找绑定的未吸收单
                QFilter idQf = new QFilter("id", "in", costAdjustIds);
                Set<Long> unabsorbDiffIds3 = this.loadUnabsorbIdByCostAdjustIds(new QFilter[] {idQf});
                this.unabsorbDiffIds_voucher.addAll(unabsorbDiffIds3);
                LOG.info(String.format(ResManager
                    .loadKDString("%s张已生成凭证的未吸收费用差异单，联查到%s张成本调整单，再反查到%s张未吸收费用差异单", "MfgUnAbsorbFeeCalcAction_21", "macc-sca-mservice",
                        new Object[0]), unabsorbDiffIds2.size(), costAdjustIds.size(), unabsorbDiffIds3.size()));
            }
        }
        return this.unabsorbDiffIds_voucher;
    }

    /**
     * 以成本调整单为入口，查找绑定的未吸收差异单
     * 
     * @param filters_costAdjust
     *            成本调整单的查询条件
     * @return 未吸收差异id信息
     */
    private Set<Long> loadUnabsorbIdByCostAdjustIds(QFilter[] filters_costAdjust) {
        Set<Long> unabsorbDiffIds = new HashSet<>();
        int rowCount = 0;
        // 以成本调整为入口，查找未吸收
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("getVoucherFromCal1"),
            "cal_costadjust_subentity", "entryentity.invbillid invbillid, entryentity.srcbillid srcbillid",
            filters_costAdjust, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                rowCount++;
                Long invbillid = row.getLong("invbillid");
                Long srcbillid = row.getLong("srcbillid");
                if (invbillid != null && 0L != Long.compare(0L, invbillid)) {
                    unabsorbDiffIds.add(invbillid);
                }
                if (srcbillid != null && 0L != Long.compare(0L, srcbillid)) {
                    unabsorbDiffIds.add(srcbillid);
                }
            }
        }
        LOG.info(String.format(
            ResManager.loadKDString("根据条件读取标准成本差异单（成本调整单）完毕，共取出%s行，关联%s张未吸收费用单，取数条件：\r\n %s",
                "MfgUnAbsorbFeeCalcAction_23", "macc-sca-mservice", new Object[0]),
            rowCount, unabsorbDiffIds.size(), this.getContext().getFilterBuilder().buildQFilterLogString(filters_costAdjust)));
        return unabsorbDiffIds;
    }

    /**
     * 以未吸收差异单为入口，查找绑定的成本调整单
     * 
     * @param unabsorbDiffIds
     *            未吸收差异单id
     * @return 成本调整单信息
     */
    private Set<Long> loadCostAdjustIdByUnabsorbIds(Set<Long> unabsorbDiffIds) {
        Set<Long> costAdjustIds = new HashSet<>();
        if (unabsorbDiffIds == null || unabsorbDiffIds.isEmpty()) {
            return costAdjustIds;
        }

        // 2.1 按来源单据id查找
        QFilter srcBillQf = new QFilter("entryentity.srcbillid", "in", unabsorbDiffIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey(".loadCostAdjustIdByUnabsorbIds1"),
            "cal_costadjust_subentity", "id", new QFilter[] {srcBillQf}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                costAdjustIds.add(row.getLong("id"));
            }
        }

        // 2.2 按关联单据id查找，且无来源单据
        QFilter invBillQf = new QFilter("entryentity.invbillid", "in", unabsorbDiffIds);
        // and() returns the combined filter, and the assignment keeps that result.
        invBillQf = invBillQf.and(new QFilter("entryentity.srcbillid", "=", 0L));
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet(this.getAlgoKey(".loadCostAdjustIdByUnabsorbIds2"), "cal_costadjust_subentity", "id",
                new QFilter[] {invBillQf}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                costAdjustIds.add(row.getLong("id"));
            }
        }
        LOG.info(String.format(ResManager.loadKDString("共取出 %s 张相关的成本调整单，取数条件： \r\n %s", "MfgUnAbsorbFeeCalcAction_22",
            "macc-sca-mservice", new Object[0]), costAdjustIds.size(),
            this.getContext().getFilterBuilder().buildQFilterLogString(new QFilter[] {srcBillQf, invBillQf})));
        return costAdjustIds;
    }

    /**
     * Returns the cost objects of the period's calc results whose cost object has bizstatus "B",
     * within the run's cost centers when given. The set is mutable, and
     * loadUnabsorbDiffIds2Voucher adds the batch objects to it.
     */
    private Set<Object> loadFinishCalcCostObject() {

        QFilter orgFilter = new QFilter("org", "=", this.args.getOrgId());
        orgFilter.and(new QFilter("costaccount", "=", this.args.getCostAccountId()));
        orgFilter.and(new QFilter("period", "=", this.args.getPeriodId()));
        orgFilter.and(new QFilter("costobject.bizstatus", "=", "B"));
        if (!CollectionUtils.isEmpty(this.args.getCostCenterIds())) {
            orgFilter.and(new QFilter("costcenter", "in", this.args.getCostCenterIds()));
        }
        DynamicObjectCollection calcResults =
            QueryServiceHelper.query("sca_calcresult", "billno,costobject",
                new QFilter[] {orgFilter});
        Set<Object> costObjectIds = new HashSet<>(16);
        calcResults.forEach((c) -> {
            costObjectIds.add(c.getLong("costobject"));
        });
        return costObjectIds;
    }

}
