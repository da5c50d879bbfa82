/*
 * Builds one batch's cost confirmation bills ("sca_costconfirm") from the batch's calculation
 * results, saves them along with calc-report exception rows, and then runs the bill's confirm
 * operation on them. doExecute writes a task-detail status, stores the input args in the args
 * field, calls createAndSave, and writes the task record and detail status again. createAndSave
 * first loads the existing bills, keyed by cost account, period and cost object. A recalculation
 * then reuses and overwrites a matching bill instead of adding a second one. It also loads the
 * batch's cost objects, whose material, BOM version and auxiliary property are copied onto each
 * bill.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.common.costcalc.CalcReportExpEntryRow;
import kd.macc.sca.algox.restore.common.CalcReportHeader;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CostCalcFilterBuilder;
import kd.macc.sca.mservice.costcalc.groupkey.CostObjectKey;

class CreateCostConfirmAction extends AbstractSingleBatchAction {

    private static final Log LOG = LogFactory.getLog(CreateCostConfirmAction.class);

    /**
     * Identifies the query on cost change records in loadChangedObjectIds; the next constant does
     * the same for the finished-object query.
     */
    private static final String ALGO_KEY_LOAD_CHANGED = CreateCostConfirmAction.class.getName() + ".loadChangedObject";

    private static final String ALGO_KEY_LOAD_FINISHED = CreateCostConfirmAction.class.getName() + ".loadCompletedObject";

    /**
     * Assigned in doExecute before createAndSave runs; loadExistCostConfirm and the other helpers
     * read it, so they depend on that order.
     */
    private CostCalcArgs args;

    @Override
    protected void doExecute() {

        LOG.info(String.format(
                ResManager.loadKDString("生成成本确认单：开始，第 %s/ %s批，共 %s 张", "CreateCostConfirmAction_0", "macc-sca-mservice", new Object[0]),
                getSingleBatchContext().getCurrBatchSeq(), getSingleBatchContext().getBatchCount(), getSingleBatchContext().getCostObjectIds().size()));

        // Task records are written only for non-concurrent runs; the detail entry gets status "2"
        // here and "4" after the bills are produced.
        if (!getContext().getIsConcurrency()){
            getResultManager().getTaskRecorder().upateTaskRecordDetail(FinshCalcCheck.CALCTASKGENCOSTCONFIRM, "2");
        }

        // This must come before createAndSave, because loading existing bills builds its period
        // filter from args.
        args = getContext().getInputArgs();

        // 产生成本确认单
        createAndSave();

        if (!getContext().getIsConcurrency()) {
            getResultManager().getTaskRecorder().upateTaskRecord(10, "2");
            getResultManager().getTaskRecorder().upateTaskRecordDetail(FinshCalcCheck.CALCTASKGENCOSTCONFIRM, "4");
        }

        LOG.info(ResManager.loadKDString("生成成本确认单：结束", "CreateCostConfirmAction_1", "macc-sca-mservice", new Object[0]));
    }

    /**
     * 生成并保存成本确认单，然后执行自动确认
     */
    private Set<Long> createAndSave() {
        Set<Long> confirmIds = new HashSet<>(10);
        Set<Long> autoConfirmIds = new HashSet<>(10);
        List<DynamicObject> costConfirBills = new ArrayList<>(10);
        List<CalcReportExpEntryRow> rptExpEntryRows = new ArrayList<>(10);// 异常报告实体

        // 查询已存在的成本确认单
        Map<CostObjectKey, DynamicObject> existCostConFirmObjs = loadExistCostConfirm();

        CalcReportHeader rpt = getResultManager().getCalcReport();
        Map<Long, CalcResultHeader> mapResults = getSingleBatchResultManager().getCalcResults();

        // 载入成本对象
        Map<Long, DynamicObject> costObjects = loadCostObjects();

        // Each calculation result produces exactly one bill, new or reused, so the bill count
        // equals the number of results in this batch.
        for (Map.Entry<Long, CalcResultHeader> entry : mapResults.entrySet()) {
            CalcResultHeader calcResult = entry.getValue();
            CalcResultEntryRow totalRow = calcResult.getTotalRow();

            // 按核算账簿、期间、成本对象组成键，匹配已存在的成本确认单
            CostObjectKey key = new CostObjectKey(null, calcResult.getCostAccount(), null, null, calcResult.getPeriod(), calcResult.getCostObject());
            // The key uses the same argument positions, with nulls in the first, third and fourth
            // places, as loadExistCostConfirm, so a lookup only matches when both build it
            // identically.
            DynamicObject costConfirmBill = existCostConFirmObjs.get(key);

            if (costConfirmBill == null) {
                costConfirmBill = BusinessDataServiceHelper.newDynamicObject("sca_costconfirm");
                // The id is assigned before saving so it can be recorded in the result managers
                // and passed to the confirm operation after the batch save.
                costConfirmBill.set("id", DBServiceHelper.genGlobalLongId());// 生成id
            }
            Long confirmId = (Long) costConfirmBill.getPkValue();

            // The id goes into both the batch's and the whole run's result manager.
            getSingleBatchResultManager().getCostConfirmIds().add(confirmId);
            getResultManager().getCostConfirmIds().add(confirmId);

            costConfirmBill.set("org", calcResult.getOrg());
            costConfirmBill.set("costaccount", calcResult.getCostAccount());
            costConfirmBill.set("costcenter", calcResult.getCostCenter());
            costConfirmBill.set("period", calcResult.getPeriod());
            costConfirmBill.set("costobject", calcResult.getCostObject());

            // 从成本对象表冗余到成本确认单上
            DynamicObject costObject = costObjects.get(calcResult.getCostObject());
            // If the cost object was not loaded, these three fields are not set; a reused bill
            // keeps its earlier values.
            if (costObject != null) {
                costConfirmBill.set("material", costObject.get("material.masterid"));
                costConfirmBill.set("bomversion", costObject.get("bomversion.id"));
                costConfirmBill.set("auxpty", costObject.get("auxpty.id"));
            }

            costConfirmBill.set("currency", args.getCurrencyId());

            BigDecimal diffRate = BigDecimal.ZERO;
            BigDecimal totalamount = totalRow.getTotalAmount();
            BigDecimal totalstdamount = totalRow.getStdAmount();
            BigDecimal diffAmount = totalamount.subtract(totalstdamount);
            // Difference ratio = (actual - standard) / standard, rounded half-up to 4 places; e.g.
            // actual 110, standard 100 gives diff 10 and rate 0.1000. A zero standard leaves the
            // rate at 0.
            if (diffAmount != null && totalstdamount != null && BigDecimal.ZERO.compareTo(totalstdamount) != 0) {
                diffRate = diffAmount.divide(totalstdamount, 4, BigDecimal.ROUND_HALF_UP);
            }
            costConfirmBill.set("absorbamount", totalRow.getTotalAmount());
            costConfirmBill.set("stdamount", totalstdamount);
            costConfirmBill.set("diff", diffAmount);
            costConfirmBill.set("diffrate", diffRate);

            // Every run resets the status to "A", including on reused bills.
            costConfirmBill.set("bizstatus", "A");

            costConfirmBill.set("srcbill", calcResult.getId());

            costConfirBills.add(costConfirmBill);

            // A rate below the minimum or above the maximum is an exception; both bounds count as
            // normal. E.g. min -0.05, max 0.05 and rate 0.1000 adds a row.
            if (diffRate.compareTo(args.getMinDiffRate()) < 0 || diffRate.compareTo(args.getMaxDiffRate()) > 0) {
                // The row is created on the run's calc report and is also collected here so it can
                // be saved in one call after the loop.
                CalcReportExpEntryRow expEntryRow = rpt.addNewExpEntryRow();
                expEntryRow.setCostObject(calcResult.getCostObject());
                expEntryRow.setActualCost(totalRow.getTotalAmount());
                expEntryRow.setStandardCost(totalstdamount);
                expEntryRow.setDifferentMoney(diffAmount);
                expEntryRow.setDifferentRatio(diffRate);
                rptExpEntryRows.add(expEntryRow);
            }

            confirmIds.add(confirmId);
            autoConfirmIds.add(confirmId);
        }

        // All bills of the batch are saved in a single call, after every field has been filled.
        SaveServiceHelper.save(costConfirBills.toArray(new DynamicObject[0]));

        SaveServiceHelper.save(CalcReportExpEntryRow.getDataEntityType(), rptExpEntryRows.toArray());

        // 自动确认
        if (!autoConfirmIds.isEmpty()) {
            // If neither "op_confirm" nor "confirm" exists, only a warning is logged, and the
            // saved bills stay at status "A".
            Map<String, Object> opMeta = loadConfirmOp();
            if (opMeta == null) {
                LOG.warn(ResManager.loadKDString("成本确认单不存在确认操作(op_confirm或confirm)，无法自动确认", "CreateCostConfirmAction_2", "macc-sca-mservice", new Object[0]));
            } else {
                String opKey = (String) opMeta.get("key");
                // All of this batch's bills are confirmed in one operation call; the ids are then
                // recorded in the batch result manager as auto-confirmed.
                OperationServiceHelper.executeOperate(opKey, "sca_costconfirm", autoConfirmIds.toArray(), OperateOption.create());
                getSingleBatchResultManager().getAutoConfirmIds().addAll(autoConfirmIds);
            }
        }

        return confirmIds;
    }

    /**
     * Loads only id, material, bomversion and auxpty of the batch's cost objects through a sub
     * entity type, and maps each object by its primary key; a null load result yields an empty
     * map.
     */
    private Map<Long, DynamicObject> loadCostObjects() {
        Set<String> selectFields = new HashSet<>(4);
        selectFields.add("id");
        selectFields.add("material");
        selectFields.add("bomversion");
        selectFields.add("auxpty");
        MainEntityType subType = (MainEntityType) EntityMetadataCache.getSubDataEntityType("cad_costobject", selectFields);
        DynamicObject[] objs = BusinessDataServiceHelper.load(getSingleBatchContext().getCostObjectIds().toArray(), (DynamicObjectType) subType);
        Map<Long, DynamicObject> costObjects = new HashMap<>();
        if (objs != null) {
            for (DynamicObject obj : objs) {
                costObjects.put((Long) obj.getPkValue(), obj);
            }
        }
        return costObjects;
    }

    /**
     * 从当期成本变动记录上，加载相关的成本对象ID
     */
    private Set<Long> loadChangedObjectIds() {
        // Index 0 is the period start and index 1 its end; both bounds are inclusive in the
        // createtime filters below.
        Date[] dates = getContext().getCurrPeriodDate(args.getPeriodId());
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("org", "=", args.getOrgId()));
        filters.add(new QFilter("costaccount", "=", args.getCostAccountId()));
        filters.add(new QFilter("costobject", "in", getSingleBatchContext().getCostObjectIds()));
        filters.add(new QFilter("bizstatus", "!=", "B"));
        filters.add(new QFilter("createtime", ">=", dates[0]));
        filters.add(new QFilter("createtime", "<=", dates[1]));
        // 加载变动记录
        Set<Long> changeRecordCostObjects = new HashSet<>();
        // Try-with-resources closes the DataSet; several change records for one cost object
        // collapse into one id in the set.
        try (DataSet changeRecords = QueryServiceHelper.queryDataSet(ALGO_KEY_LOAD_CHANGED, "sca_costchangerecord", "id, costobject", filters.toArray(new QFilter[0]), null)) {
            while (changeRecords.hasNext()) {
                Row row = changeRecords.next();
                changeRecordCostObjects.add(row.getLong("costobject"));
            }
            return changeRecordCostObjects;
        }
    }

    /**
     * 过滤出核算已经完工的成本对象ID
     * 
     * @param costObjectIds
     * @return
     */
    private Set<Long> loadFinishedObjectIds(Set<Long> costObjectIds) {
        // Empty input returns at once, so no query is run with an empty "in" list.
        if (costObjectIds.isEmpty()) {
            return new HashSet<>(0);
        }
        QFilter commonQF = new QFilter("costobject", "in", costObjectIds);
        commonQF.and("costaccount", "=", args.getCostAccountId());
        // An object counts as finished when it has an account row for the current cost account
        // with bizstatus "B".
        commonQF.and("bizstatus", "=", "B");
        Set<Long> compcostObjectIds = new HashSet<>(costObjectIds.size());
        try (DataSet costObjectAccounts = QueryServiceHelper.queryDataSet(ALGO_KEY_LOAD_FINISHED, "cad_costobjectaccount", "id, costobject", new QFilter[] {commonQF}, null)) {
            while (costObjectAccounts.hasNext()) {
                Row row = costObjectAccounts.next();
                compcostObjectIds.add(row.getLong("costobject"));
            }
        }
        return compcostObjectIds;
    }

    /**
     * Scans the operations of "sca_costconfirm" in metadata order and returns the first whose key
     * is "op_confirm" or "confirm"; returns null when neither exists.
     */
    public Map<String, Object> loadConfirmOp() {
        List<Map<String, Object>> opList = EntityMetadataCache.getDataEntityOperate("sca_costconfirm");
        for (Map<String, Object> opMeta : opList) {
            final String key = (String) opMeta.get("key");
            if (!StringUtils.equals("op_confirm", key) && !StringUtils.equals("confirm", key)) {
                continue;
            }
            return opMeta;
        }
        return null;
    }

    /**
     * 查询已存在的成本确认单
     * 
     * @return
     */
    private Map<CostObjectKey, DynamicObject> loadExistCostConfirm() {
        Map<CostObjectKey, DynamicObject> costConFirmMap = new HashMap<>(16);
        List<QFilter> qfList = new ArrayList<>(10);
        CostCalcFilterBuilder filterBuilder = getContext().getFilterBuilder();
        // The filter builder adds period conditions from args on the "org" field, then limits the
        // bills to this batch's cost objects.
        filterBuilder.warpQFilter4Period(qfList, "org", true, args);
        filterBuilder.wrapQFilter4CostObjects(qfList, "costobject", getSingleBatchContext().getCostObjectIds());
        List<Object> costConfirmIds =
            QueryServiceHelper.queryPrimaryKeys("sca_costconfirm", qfList.toArray(new QFilter[0]), null, -1);
        DynamicObject[] costConfirmLoads =
            BusinessDataServiceHelper.load(costConfirmIds.toArray(), (DynamicObjectType) MetadataServiceHelper.getDataEntityType("sca_costconfirm"));
        // If two bills share a key, the one loaded later replaces the earlier one in the map.
        for (DynamicObject costConfirmLoad : costConfirmLoads) {
            CostObjectKey key =
                new CostObjectKey(null, costConfirmLoad.getLong("costaccount.id"), null, null, costConfirmLoad.getLong("period.id"),
                    costConfirmLoad.getLong("costobject.id"));
            costConFirmMap.put(key, costConfirmLoad);
        }
        return costConFirmMap;
    }
}
