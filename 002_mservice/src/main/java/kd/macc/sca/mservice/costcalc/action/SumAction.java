/*
 * Builds one total row per cost object for a single batch of a cost calculation, from quantities
 * read out of bills and prior results plus amounts already held in memory. doExecute checks the
 * required arguments and then runs doCalculate, whose steps must keep their order. The three
 * quantity queries and the amount pass all add into the shared sumResultRows map, keyed by
 * CostObjectKey. addTotalRows then turns each accumulated row into a total row on its calc result
 * header, creating the header if none exists, and counts the rows per cost center.
 * analysisCoscenter merges those counts into the result manager. When the run is not concurrent,
 * the task record is updated before and after the calculation.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CalcResultHelper;
import kd.macc.sca.algox.utils.FinishCalcHelper;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.TaskRecorder;
import kd.macc.sca.mservice.costcalc.groupkey.CostObjectKey;

/**
 * Instance fields hold the state of a single run: args is set in doExecute, and the maps are
 * filled by doCalculate, so the private steps only work after doExecute has assigned args.
 */
class SumAction extends AbstractSingleBatchAction {

    private static final Log LOG = LogFactory.getLog(SumAction.class);

    /**
     * These three keys name the three queryDataSet calls, one each for planned quantity, completed
     * quantity and prior-period quantity.
     */
    private static final String ALGO_KEY_PLAN = SumAction.class.getName() + ".sumPlanQty";
    private static final String ALGO_KEY_COMP = SumAction.class.getName() + ".sumCompQty";
    private static final String ALGO_KEY_PRE_PERIOD = SumAction.class.getName() + ".sumPrePeriodQty";

    // 入参对象
    private CostCalcArgs args;

    /**
     * Starts empty and is replaced at the start of doCalculate; addTotalRow reads it to decide
     * whether the ending quantity is zeroed or computed.
     */
    private Set<Long> finishedCostObject = new HashSet<>(0);

    /**
     * The accumulator shared by every sum step; a quantity row and an amount row only merge into
     * one entry when their CostObjectKeys match.
     */
    private Map<CostObjectKey, CalcResultEntryRow> sumResultRows = new HashMap<>();

    /**
     * Counts the total rows created per cost center in this batch; analysisCoscenter adds them
     * into the result manager's counts.
     */
    private Map<Long, Integer> successCoCounts = new HashMap<>();

    @Override
    public Long getDetailTaskConfigId() {
        // The finish-calculation flag selects which task detail configuration gets the status
        // updates.
        if (getContext().isFinishCalc()) {
            return FinshCalcCheck.CALCTASKTOTALCALCRESULT;
        } else {
            return TaskHelper.PDENDENTRY_CREATEDIFFBILL_TASKID;
        }
    }

    @Override
    protected void doExecute() {
        TaskRecorder taskRecorder = getResultManager().getTaskRecorder();
        // Status updates are skipped for concurrent runs, so only a non-concurrent run moves the
        // detail from "2" to "4".
        if (!getContext().getIsConcurrency()) {
            taskRecorder.upateTaskRecordDetail(getDetailTaskConfigId(), "2");
        }
        args = getContext().getInputArgs();
        // If org, cost account or period is missing, the method returns before any query, and the
        // later status updates are never made.
        if (args.getOrgId() == null || args.getCostAccountId() == null || args.getPeriodId() == null) {
            // 入参校验不通过
            LOG.info(String.format("args.isNullReqField() == false, return, orgId: %s, costAccountId: %s, periodId: %s",
                    args.getOrgId(), args.getCostAccountId(), args.getPeriodId()));
            return;
        }
        LOG.info(ResManager.loadKDString("汇总计算结果：开始", "SumAction_0", "macc-sca-mservice"));
        doCalculate();
        if (!getContext().getIsConcurrency()) {
            taskRecorder.upateTaskRecord(10, "2");
            taskRecorder.upateTaskRecordDetail(getDetailTaskConfigId(), "4");
        }
        LOG.info(ResManager.loadKDString("汇总计算结果：结束", "SumAction_1", "macc-sca-mservice"));
    }

    private void doCalculate() {
        // Must run before addTotalRows, because addTotalRow looks up each cost object in this set.
        finishedCostObject = loadFinishedCostObject();
        // 获取本期计划数量
        sumPlanQty();
        // 获取本期完工数量
        sumFinishQty();
        // 获取上期期末数量
        sumPrePeriodQty();
        // 重新汇总合法结果的本期金额：【期初金额】【本期合计】【本期完工金额】【期末金额】【合计】【标准金额】【差异额】【成本差异】
        sumCurrAmount();
        // Runs only after all four sum steps, since it copies the fully accumulated values into
        // the total rows.
        addTotalRows();
        // Must follow addTotalRows, which fills successCoCounts.
        analysisCoscenter();
    }

    private void sumPlanQty() {
        Date[] dates = getContext().getCurrPeriodDate(args.getPeriodId());
        // dates[0] is the period start and dates[1] the period end; both bounds are inclusive.
        QFilter planBizDateFilter = new QFilter("bizDate", "<=", dates[1]);
        planBizDateFilter.and(new QFilter("bizDate", ">=", dates[0]));
        QFilter wipFilter = new QFilter("billstatus", "=", "C");
        wipFilter.and(new QFilter("accountorg", "=", args.getOrgId()));

        // Only bills for the batch's main and side cost objects are read, so rows outside this
        // batch never enter the map.
        wipFilter.and(new QFilter("costobject", "in", getSingleBatchContext().getMainSideCostObjectIds()));

        QFilter appnumQf = new QFilter("appnum", "=", "sca");
        StringBuilder sb = new StringBuilder();
        sb.append("id, costobject.costcenter costcenterid,");
        sb.append("costobject.mainproobj costobjectid,costobject.id belongobj,costobject.producttype producttype,");
        sb.append("qty pdcurrqty");
        QFilter[] qFilters = new QFilter[] {wipFilter, planBizDateFilter, appnumQf};
        DataSet planQty = null;
        int rowCount = 0;
        try {
            planQty = QueryServiceHelper.queryDataSet(ALGO_KEY_PLAN, "cad_plannedoutputbill", sb.toString(), qFilters,
                null);
            while (planQty.hasNext()) {
                Row row = planQty.next();
                rowCount++;
                Long costObjectId = row.getLong("costobjectid");
                // When the main product object is empty, the bill's own cost object becomes the
                // key; for example, an empty costobjectid and a belongobj of 42 give a key with
                // cost object 42.
                if (CadEmptyUtils.isEmpty(costObjectId)) {
                    costObjectId = row.getLong("belongobj");
                }
                // Org and cost account come from the arguments, and the cost center comes from the
                // bill's cost object.
                CostObjectKey key = new CostObjectKey(args.getOrgId(), args.getCostAccountId(),
                    row.getLong("costcenterid"), null, null, costObjectId);
                key.setBelongObjectIdAndProductType(row.getLong("belongobj"), row.getString("producttype"));
                // Bills that share a key add into the same accumulator row, so two bills of 10 and
                // 5 give a PdCurrQty of 15.
                CalcResultEntryRow sumRow = sumResultRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
                sumRow.addPdCurrQty(row.getBigDecimal("pdcurrqty"));

                // Records the source bill id and field so the summed value can be traced back;
                // getBigDecimal wraps the raw value.
                sumRow.addTaskValInfo("cad_plannedoutputbill", row.getString("id"),
                    "qty", "PdCurrQty",
                    getBigDecimal(row.getBigDecimal("pdcurrqty")));
            }
        } finally {
            // The DataSet is closed in finally so it is released even if reading a row throws.
            if (planQty != null) {
                planQty.close();
            }
        }
        LOG.info(String.format(ResManager.loadKDString("读取本期计划数量归集单，共取出数据%s行，取数条件：\r\n %s",
            "SumAction_2", "macc-sca-mservice"), rowCount, getContext().getFilterBuilder().buildQFilterLogString(qFilters)));
    }

    private void sumFinishQty() {
        List<QFilter> filters = new ArrayList<>();
        Date[] dates = getContext().getCurrPeriodDate(args.getPeriodId());
        filters.add(new QFilter("bookdate", ">=", dates[0]));
        filters.add(new QFilter("bookdate", "<=", dates[1]));

        // Org and cost center conditions are added by the filter builder, and cost objects are
        // matched on the entry-level cost object field.
        getContext().getFilterBuilder().wrapQFilter4OrgAndCostCenter(filters, "org", "costcenter",
            args);
        getContext().getFilterBuilder().wrapQFilter4CostObjects(filters, "entryentity.costobject",
            getSingleBatchContext().getMainSideCostObjectIds());
        filters.add(new QFilter("billstatus", "=", "C"));
        filters.add(new QFilter("appnum", "=", "sca"));
        StringBuilder sb = new StringBuilder();
        sb.append("id, entryentity.costobject.costcenter costcenterid,");
        sb.append("entryentity.costobject.mainproobj costobjectid,entryentity.costobject.id belongobj,entryentity.costobject.producttype producttype,");
        sb.append("entryentity.qty pdcompqty");
        DataSet finishInputQty = null;
        int rowCount = 0;
        try {
            finishInputQty =
                QueryServiceHelper.queryDataSet(ALGO_KEY_COMP, "cad_factnedoutputbill", sb.toString(),
                    filters.toArray(new QFilter[0]), null);
            while (finishInputQty.hasNext()) {
                Row row = finishInputQty.next();
                rowCount++;
                Long costObjectId = row.getLong("costobjectid");
                if (CadEmptyUtils.isEmpty(costObjectId)) {
                    costObjectId = row.getLong("belongobj");
                }
                CostObjectKey key = new CostObjectKey(args.getOrgId(), args.getCostAccountId(),
                    row.getLong("costcenterid"), null, null, costObjectId);
                key.setBelongObjectIdAndProductType(row.getLong("belongobj"), row.getString("producttype"));
                CalcResultEntryRow sumRow = sumResultRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
                sumRow.addPdCompQty(row.getBigDecimal("pdcompqty"));

                sumRow.addTaskValInfo("cad_factnedoutputbill", row.getString("id"),
                    "qty", "PdCompQty",
                    getBigDecimal(row.getBigDecimal("pdcompqty")));
            }
        } finally {
            if (finishInputQty != null) {
                finishInputQty.close();
            }
        }
        LOG.info(String.format(ResManager.loadKDString("读取本期完工数量归集单，共取出数据%s行，取数条件：\r\n %s",
            "SumAction_3", "macc-sca-mservice"), rowCount, getContext().getFilterBuilder().buildQFilterLogString(filters)));

    }

    private void sumPrePeriodQty() {
        // Calculation type "5" is the same type addTotalRow writes, so this reads the total rows
        // saved for the previous period.
        QFilter calcTypeFilter = new QFilter("entryentity.caltype", "=",
            "5");
        // The previous period's id comes from PeriodHelper; the result rows are filtered to that
        // period together with this batch's cost objects.
        Long prePeriodId = PeriodHelper.getPrePeriodId(args.getPeriodId());
        // 使用核算组织，核算成本中心，成本对象(本期)，上期期间 获取上期的计算结果汇总行
        QFilter orgAndCcFilter = getContext().getFilterBuilder().buildCalcResultCommonFilter(args, null, false, false,
            true);
        QFilter periodFilter = new QFilter("period", "=", prePeriodId);

        QFilter coFilter =
            new QFilter("entryentity.obj", "in",
                getSingleBatchContext().getMainSideCostObjectIds());

        StringBuilder sb = new StringBuilder();
        // The cost center is read as its master id, which becomes the cost center part of the key.
        sb.append("id, costcenter.masterid costcenterid,");
        sb.append("costobject costobjectid,entryentity.obj belongobj,entryentity.producttype producttype,");
        sb.append("entryentity.totalqty totalqty,");
        sb.append("entryentity.stdqty stdqty,");
        sb.append("entryentity.pdendqty pdstartqty");
        QFilter[] qFilters = new QFilter[] {orgAndCcFilter, coFilter, periodFilter, calcTypeFilter};
        DataSet prePeriodQty = null;
        int rowCount = 0;
        try {
            prePeriodQty = QueryServiceHelper.queryDataSet(ALGO_KEY_PRE_PERIOD, "sca_calcresult", sb.toString(),
                qFilters, null);
            while (prePeriodQty.hasNext()) {
                Row row = prePeriodQty.next();
                rowCount++;
                Long costObjectId = row.getLong("costobjectid");
                if (CadEmptyUtils.isEmpty(costObjectId)) {
                    costObjectId = row.getLong("belongobj");
                }
                CostObjectKey key = new CostObjectKey(args.getOrgId(), args.getCostAccountId(),
                    row.getLong("costcenterid"), null, null, costObjectId);
                key.setBelongObjectIdAndProductType(row.getLong("belongobj"), row.getString("producttype"));
                CalcResultEntryRow sumRow = sumResultRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
                // 先只记录合计、标准、期初，借用这三个数量存放上期末数
                sumRow.addTotalQty(row.getBigDecimal("totalqty"));
                sumRow.addStdQty(row.getBigDecimal("stdqty"));
                // The previous period's ending quantity is added as this period's starting
                // quantity.
                sumRow.addPdStartQty(row.getBigDecimal("pdstartqty"));

                sumRow.addTaskValInfo("sca_calcresult", row.getString("id"),
                    "pdendqty", "PdStartQty",
                    getBigDecimal(row.getBigDecimal("pdstartqty")));
                sumRow.addTaskValInfo("sca_calcresult", row.getString("id"),
                    "totalqty", "TotalQty",
                    getBigDecimal(row.getBigDecimal("totalqty")));
                sumRow.addTaskValInfo("sca_calcresult", row.getString("id"),
                    "stdqty", "StdQty",
                    getBigDecimal(row.getBigDecimal("stdqty")));
            }
        } finally {
            if (prePeriodQty != null) {
                prePeriodQty.close();
            }
        }
        LOG.info(String.format(ResManager.loadKDString("读取上期期末计算汇总行，共取出数据%s行，取数条件：\r\n %s",
            "SumAction_4", "macc-sca-mservice"), rowCount, getContext().getFilterBuilder().buildQFilterLogString(qFilters)));
    }

    private void sumCurrAmount() {
        Map<Long, CalcResultHeader> calcResults = getSingleBatchResultManager().getCalcResults();
        // Walks the result headers that are already in the single-batch result manager and sums
        // their entry rows into the same accumulator.
        for (CalcResultHeader calcResult : calcResults.values()) {
            List<CalcResultEntryRow> detailRows = calcResult.getEntryRows();
            for (CalcResultEntryRow detailRow : detailRows) {
                // Each entry row gets its own key, as computeIfAbsent may store it in the map. The
                // amount rows are keyed by the result header's cost center and org, not the
                // argument org.
                CostObjectKey key = new CostObjectKey(calcResult.getOrg(), calcResult.getCostAccount(),
                    calcResult.getCostCenter(), null, null, calcResult.getCostObject());
                key.setBelongObjectIdAndProductType(detailRow.getCostObject(), detailRow.getProductType());
                // Only entry rows of data type "2" contribute amounts; rows of any other type are
                // skipped.
                if (StringUtils.equals("2", detailRow.getDataType())) {
                    CalcResultEntryRow sumRow = sumResultRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
                    // The cost object and product type are set again for each matching row; rows
                    // under the same key carry the same values, which come from the key.
                    sumRow.setCostObject(detailRow.getCostObject());
                    sumRow.setProductType(detailRow.getProductType());
                    sumRow.addPdStartAmount(detailRow.getPdStartAmount());
                    sumRow.addPdCurrAmount(detailRow.getPdCurrAmount());
                    sumRow.addPdCompAmount(detailRow.getPdCompAmount());
                    sumRow.addPdEndAmount(detailRow.getPdEndAmount());
                    sumRow.addTotalAmount(detailRow.getTotalAmount());
                    sumRow.addStdAmount(detailRow.getStdAmount());
                    sumRow.addDiffAmount(detailRow.getDiffAmount());
                    sumRow.addCostUpdateDiffAmount(detailRow.getCostUpdateDiffAmount());

                    // Trace details of each of the eight amount fields are carried over from the
                    // detail row, so the total row can show where every amount came from.
                    sumRow.addAllTaskValInfos(detailRow, "PdStartAmount");
                    sumRow.addAllTaskValInfos(detailRow, "PdCurrAmount");
                    sumRow.addAllTaskValInfos(detailRow, "PdCompAmount");
                    sumRow.addAllTaskValInfos(detailRow, "PdEndAmount");
                    sumRow.addAllTaskValInfos(detailRow, "TotalAmount");
                    sumRow.addAllTaskValInfos(detailRow, "StdAmount");
                    sumRow.addAllTaskValInfos(detailRow, "DiffAmount");
                    sumRow.addAllTaskValInfos(detailRow, "CostUpdateDiffAmount");
                }
            }
        }
    }

    /**
     * 添加合计行，合计行保存在CalcResultHeader的totalRow字段
     */
    private void addTotalRows() {
        // With nothing accumulated, no headers are created and no cost center counts are recorded.
        if (sumResultRows.isEmpty()) {
            return;
        }

        for (Map.Entry<CostObjectKey, CalcResultEntryRow> entry : sumResultRows.entrySet()) {
            CostObjectKey key = entry.getKey();
            CalcResultEntryRow sumRow = entry.getValue();
            // Each key counts once for its cost center, so two belong objects under one cost
            // center add 2.
            addSuccessCount(key.getCostCenterId());
            // Headers are looked up by the key's cost object, which may be the fallback belong
            // object; a header that is missing is created and registered under that same id.
            CalcResultHeader calcResultHeader =
                getSingleBatchResultManager().getCalcResults().get(key.getCostObjectId());
            if (calcResultHeader == null) {
                calcResultHeader = createCalcResult(key);
                getSingleBatchResultManager().getCalcResults().put(calcResultHeader.getCostObject(), calcResultHeader);
            }
            // Several keys can share one header when they differ only in belong object; each call
            // adds a row, and the last call's row remains the header's total row.
            addTotalRow(key, calcResultHeader, sumRow);
        }
    }

    private CalcResultHeader createCalcResult(CostObjectKey key) {
        CalcResultHeader calcResultHeader = new CalcResultHeader();
        // A new global id and the next bill number are assigned, and both bill status and business
        // status start at "A".
        calcResultHeader.setId(DBServiceHelper.genGlobalLongId());
        calcResultHeader.setBillNo("NO." + CalcResultHelper.nextBillNo());
        calcResultHeader.setOrg(key.getOrgId());
        calcResultHeader.setCostAccount(key.getCostAccountId());
        calcResultHeader.setCostCenter(key.getCostCenterId());
        calcResultHeader.setCostObject(key.getCostObjectId());
        calcResultHeader.setCurrency(args.getCurrencyId());
        calcResultHeader.setPeriod(args.getPeriodId());
        // compareToEndDate may return a Date or a Calendar; for any other result the business date
        // is left unset.
        Object bizDate = TimeUtils.compareToEndDate(args.getEndDate());
        if (bizDate instanceof Date) {
            calcResultHeader.setBizDate((Date)bizDate);
        } else if (bizDate instanceof Calendar) {
            calcResultHeader.setBizDate(((Calendar)bizDate).getTime());
        }
        calcResultHeader.setBillStatus("A");
        calcResultHeader.setBizStatus("A");
        return calcResultHeader;
    }

    /**
     * 添加合计行
     */
    private CalcResultEntryRow addTotalRow(CostObjectKey key, CalcResultHeader calcResultHeader,
        CalcResultEntryRow sumRow) {
        // The new entry row is both added to the header and marked as its total row.
        CalcResultEntryRow row = calcResultHeader.addNew();
        calcResultHeader.setTotalRow(row);
        row.setCalType("5");
        // Material calculation type "1" marks the total row with data type "99", and any other
        // value marks it with "98".
        if ("1".equals(args.getMatCalType())) {
            row.setDataType("99");
        } else {
            row.setDataType("98");
        }
        row.setCostObject(key.getBelongCostObjectId());
        row.setProductType(key.getProductType());
        row.setPdStartQty(sumRow.getPdStartQty());
        row.setPdStartAmount(sumRow.getPdStartAmount());
        row.setPdCompQty(sumRow.getPdCompQty());
        row.setPdCompAmount(sumRow.getPdCompAmount());
        row.setPdCurrQty(sumRow.getPdCurrQty());
        row.setPdCurrAmount(sumRow.getPdCurrAmount());
        row.setPdEndQty(sumRow.getPdEndQty());
        row.setPdEndAmount(sumRow.getPdEndAmount());
        row.setTotalQty(sumRow.getTotalQty());
        row.setTotalAmount(sumRow.getTotalAmount());
        row.setStdQty(sumRow.getStdQty());
        row.setStdAmount(sumRow.getStdAmount());
        row.setDiffAmount(sumRow.getDiffAmount());
        row.setCostUpdateDiffAmount(sumRow.getCostUpdateDiffAmount());
        // All trace details are copied over, then the PdEndQty traces are dropped because the
        // ending quantity is set again below.
        row.addAllTaskValInfos(sumRow, null);

        row.clearTaskValInfos("PdEndQty");

        // The finished set is only filled when material calculation type is "1", so otherwise
        // every cost object gets a computed ending quantity.
        if (finishedCostObject.contains(key.getCostObjectId())) {
            row.setPdEndQty(BigDecimal.ZERO);
        } else {
            // 期末未在汇总行计算，这里补上
            BigDecimal pdendqty = sumRow.getPdStartQty().add(sumRow.getPdCurrQty()).subtract(sumRow.getPdCompQty());
            row.setPdEndQty(pdendqty);
            String formula = String.format("PdStartQty %s + PdCurrQty %s - PdCompQty %s", sumRow.getPdStartQty(),
                sumRow.getPdCurrQty(), sumRow.getPdCompQty());

            row.addTaskValInfo("this", "", formula, "PdEndQty", pdendqty);
        }

        // Overrides the copied TotalQty: the prior period's total plus this period's completed
        // quantity, so a prior 200 and completed 30 give 230.
        row.setTotalQty(sumRow.getTotalQty().add(sumRow.getPdCompQty()));
        row.addTaskValInfo("this", "", "PdCompQty", "TotalQty",
            sumRow.getPdCompQty());
        // StdQty receives the same sum as TotalQty, the prior TotalQty plus completed quantity,
        // and it replaces the value copied earlier.
        row.setStdQty(sumRow.getTotalQty().add(sumRow.getPdCompQty()));
        row.addTaskValInfo("this", "", "PdCompQty", "StdQty",
            sumRow.getPdCompQty());
        return row;
    }

    private void addSuccessCount(Long costCenterId) {
        // A cost center's first row starts its count at 1, and each later row increments it.
        if (!successCoCounts.containsKey(costCenterId)) {
            successCoCounts.put(costCenterId, 1);
        } else {
            Integer currSuccess = successCoCounts.get(costCenterId);
            currSuccess++;
            successCoCounts.put(costCenterId, currSuccess);
        }
    }

    private void analysisCoscenter() {
        for (Map.Entry<Long, Integer> entry : this.successCoCounts.entrySet()) {
            Long costCenterId = entry.getKey();
            // The result manager's count for a cost center starts at 0 when absent, and this
            // batch's count is added to it, so counts build up across batches.
            Integer count = getResultManager().getSuccessCoCounts().computeIfAbsent(costCenterId, s -> 0);
            count += entry.getValue();
            getResultManager().getSuccessCoCounts().put(costCenterId, count);
        }
    }

    // 获取已完工的成本对象
    private Set<Long> loadFinishedCostObject() {
        Set<Long> finishedCostObject = new HashSet<>();
        // Finished cost objects are loaded from the old-version input arguments only when material
        // calculation type is "1"; otherwise the empty set is returned.
        if ("1".equals(getContext().getInputArgs().getMatCalType())) {
            finishedCostObject = FinishCalcHelper.getFinishedCostObject(getContext().getOldVerInputArgs());
        }
        return finishedCostObject;
    }
}
