/*
 * Builds the completed-production and cumulative cost rows of the calculation result for one batch
 * of cost objects. doCalcuate runs loaders in a fixed order, and each adds quantities and amounts
 * into sumEntryRows, keyed by MatFinalGroupKey. Standard-cost completion and prior cumulative data
 * for joint products go into the batch context's main-side completion map instead. Standard costs
 * are cached in the shared context so later batches reuse them. doCalcResultSumRow runs last: it
 * turns each summed key into result entry rows, splits the remaining balance into ending work in
 * process and difference, spreads differences over joint products, and derives the cumulative
 * totals.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CalcResultHelper;
import kd.macc.sca.algox.utils.CostTypeHelper;
import kd.macc.sca.algox.utils.FinishCalcHelper;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.ShareHelper;
import kd.macc.sca.common.costcalc.groupkey.MatFinalGroupKey;
import kd.macc.sca.common.helper.ProAllocStdHelper;
import kd.macc.sca.mservice.costcalc.CalcTaskType;
import kd.macc.sca.mservice.costcalc.CostCalcFilterBuilder;
import kd.macc.sca.mservice.costcalc.ProAllocHelper;
import kd.macc.sca.mservice.costcalc.TaskRecorder;
import kd.macc.sca.mservice.costcalc.groupkey.MatStdCostItem;
import kd.macc.sca.mservice.costcalc.groupkey.MatStdCostKey;
import kd.macc.sca.mservice.costcalc.groupkey.MaterialKey;

/* 完工及累计计算 */
class MatFinalCalcAction extends AbstractSingleBatchAction {

    /**
     * Two loggers for the same class. LOG carries the resource-formatted messages; logger is used
     * with placeholder-style messages in the two sharing methods.
     */
    private static final Log LOG = LogFactory.getLog(MatFinalCalcAction.class);
    private static final Log logger = LogFactory.getLog(MatFinalCalcAction.class);
    /**
     * Data types under which each absorb adjustment amount is booked, so one adjustment row feeds
     * three summed keys. A key with data type "3" later gets the manufacturing cal type in
     * addCalcResultEntryRow, while "1" and "2" get the material cal type.
     */
    private static final String[] ADJUST_DATATYPES = {"1", "2", "3"};

    /**
     * Input arguments of the whole calculation. doExecute sets them and doCalcCurrentUpdateDiff
     * reads them again from the context. Every loader that builds filters or sets cal types reads
     * them, so they must be set before doCalcuate runs.
     */
    private CostCalcArgs args;
    /**
     * 成本核算参数
     */

    private CalcDataArgs calcDataArgs;

    /**
     * Taken from the result manager in doExecute. It receives progress updates and the error
     * records written when sharing or allocation fails.
     */
    private TaskRecorder taskRecorder;
    /**
     * Shared filter builder from the context. It adds the org, cost center, period and cost-object
     * conditions and renders filter lists for the log lines.
     */
    private CostCalcFilterBuilder filterBuilder;

    /**
     * Central accumulator: one summed row per group key. Every loader adds into it through
     * computeIfAbsent, so sources with identical keys merge. For example, a prior ending qty of 5
     * and a current qty of 3 under one key become start 5 and curr 3 on the same row. The scalar
     * setters overwrite, so for a shared key the last loader's cost object and product type
     * remain.
     */
    private Map<MatFinalGroupKey, CalcResultEntryRow> sumEntryRows = new HashMap<>();

    /**
     * Ids of result headers already prepared in this run. Many keys share one cost object, and
     * without this set clearCalcResultSpecialEntry would run again for each key. It would then
     * remove rows that earlier keys added to the same header in the same loop.
     */
    private Set<Long> onlyClearOnce = new HashSet<>();

    /**
     * Select template for sca_calcresult with two placeholders: the datatype column first, then
     * the period quantity and amount columns. The CASE gives datatype '1' rows an empty cost
     * level. Cumulative and standard columns are zero literals so that rows from this query add
     * nothing to totals.
     */
    private String getSelectField() {
        return "id,org orgid,costaccount costaccountid,costobject costobjectid,entryentity.obj belongobj,entryentity.producttype producttype,costcenter costcenterid,period periodid,entryentity.resource resourceid,case when entryentity.datatype = '1' then '' else entryentity.costlevel end costlevel,entryentity.calcbasis calcbasis,entryentity.element elementid,entryentity.subelement subelementid,entryentity.material materialid,entryentity.auxpty auxptyid,entryentity.matversion matversionid,%s,entryentity.difftype difftype,entryentity.caltype caltype,0 stdqty,0 stdcost,0 totalqty,0 totalamount,%s,entryentity.diff diff,0 totalstdqty,0 totalstdamount,0 costupdatediffamt";
    }

    /**
     * Variant of getSelectField that reads the entry's obj as costobjectid and always yields an
     * empty cost level. It has no belongobj column, so buildGroupKey(Row) cannot be used on its
     * rows.
     */
    private String getSelectFieldOfDatatype() {
        return "id,org orgid,costaccount costaccountid,entryentity.obj costobjectid,entryentity.producttype producttype,costcenter costcenterid,period periodid,entryentity.resource resourceid,'' costlevel,entryentity.calcbasis calcbasis,entryentity.element elementid,entryentity.subelement subelementid,entryentity.material materialid,entryentity.auxpty auxptyid,entryentity.matversion matversionid,%s,entryentity.difftype difftype,entryentity.caltype caltype,0 stdqty,0 stdcost,0 totalqty,0 totalamount,%s,entryentity.diff diff,0 totalstdqty,0 totalstdamount,0 costupdatediffamt";
    }

    /**
     * Select list for the prior-period cumulative read. Period columns are zeroed, and the stored
     * totals, standard qty and amount, and cost-update difference are read under the names that
     * doCalcPrevPeriodTotalCompData adds from. The cost level is kept as stored, unlike the CASE
     * in getSelectField.
     */
    private String getSelectField4TotalComp() {
        return "id,org orgid,costaccount costaccountid,costobject costobjectid,entryentity.obj belongobj,entryentity.producttype producttype,costcenter costcenterid,period periodid,entryentity.resource resourceid,entryentity.costlevel costlevel,entryentity.calcbasis calcbasis,entryentity.element elementid,entryentity.subelement subelementid,entryentity.material materialid,entryentity.auxpty auxptyid,entryentity.matversion matversionid,entryentity.datatype datatype,entryentity.difftype difftype,entryentity.caltype caltype,0 stdqty,0 stdcost,entryentity.totalqty totalqty,entryentity.totalamount totalamount,"
                + "0 pdstartqty,0 pdstartamount,0 pdcurrqty,0 pdcurramount,0 pdcompqty,0 pdcompanount,0 pdendqty,0 pdendamount,"
                + "entryentity.diff diff,entryentity.stdqty totalstdqty,entryentity.stdamount totalstdamount,entryentity.costupdatediffamt costupdatediffamt";
    }

    /**
     * Detail task id used for progress updates and for every insertCalcErrorInfo call. The result
     * depends only on whether the context runs a finish calculation.
     */
    @Override
    public Long getDetailTaskConfigId() {
        if(getContext().isFinishCalc()) {
            return FinshCalcCheck.CALCTASKTOTALFINISHFEE;
        }else {
            return TaskHelper.PDENDENTRY_MFGCALC_TASKID;
        }
    }

    /**
     * Precision used when multiplying receipt quantity by standard price in addCompletedEntryRow.
     * Without a context it falls back to 10 significant digits rounded half up.
     */
    public MathContext getMathContext() {
        if (getContext() != null) {
            return getContext().getAmountMathContext();
        }
        return new MathContext(10, RoundingMode.HALF_UP);
    }

    @Override
    protected void doExecute() {
        // Logs the batch position and the number of cost objects in this batch.
        LOG.info(String.format(ResManager.loadKDString(
                "完工及累计费用：开始，第 %s/ %s批，共 %s 张", "MatFinalCalcAction_0",
                "macc-sca-mservice", new Object[0]), getSingleBatchContext().getCurrBatchSeq(),
            getSingleBatchContext().getBatchCount(), getSingleBatchContext().getCostObjectIds().size()));
        this.args = getContext().getInputArgs();

        // calcDataArgs is derived from a JSON copy of the input arguments. Its cost objects are
        // then replaced with this batch's cost object ids only.
        String param = CostCalcArgs.toJSONString(args);
        calcDataArgs = FinishCalcHelper.getCalcDataArgs(param);
        Set<Object> costObjects = new HashSet<>(getSingleBatchContext().getCostObjectIds());
        calcDataArgs.setCostObjects(costObjects);
        //记录日志的类
        this.taskRecorder = this.getResultManager().getTaskRecorder();
        this.filterBuilder = this.getContext().getFilterBuilder();

        // Progress is recorded only for non-concurrent runs. The same condition guards the closing
        // update below, so a concurrent run leaves the task record untouched.
        if (!getContext().getIsConcurrency()) {
            this.taskRecorder.upateTaskRecordDetail(this.getDetailTaskConfigId(), "2");
        }
        // All loading and result building happens here. The task record is marked finished only
        // after it returns without an exception.
        doCalcuate();
        if (!getContext().getIsConcurrency()) {
            // Each batch adds an equal integer share of 20 to the overall progress. With 3 batches
            // each adds 6; with more than 20 batches the integer division yields 0.
            this.taskRecorder.upateTaskRecord(20 / getSingleBatchContext().getBatchCount(), "2");
            this.taskRecorder.upateTaskRecordDetail(this.getDetailTaskConfigId(), "4");
        }

        LOG.info(ResManager.loadKDString("完工及累计费用：结束",
                "MatFinalCalcAction_1", "macc-sca-mservice", new Object[0]));
    }

    /**
     * Steps that only add into sumEntryRows commute for the sums. doCalcCompleted must precede
     * doCalcResultSumRow because it fills the main-side completion map that the result step reads.
     * doCalcResultSumRow must be last because it consumes everything accumulated.
     */
    private void doCalcuate() {

        // 上期期末数据
        doCalcPrePeriodData();

        // 本期核算数据
        doCalcCurrentPeriodData();
        // 吸收成本调整单
        doCalcAbsorbAdjustData();

        // 本期成本更新数据
        doCalcCurrentUpdateDiff();

        // 本期完工入库数据
        doCalcCompleted();

        // 累计完工入库金额和数量
        doCalcPrevPeriodTotalCompData();

        // 根据汇总行生成结果行
        doCalcResultSumRow();
    }

    /**
     * 本期成本更新差异数据
     */
    private void doCalcCurrentUpdateDiff() {

        LOG.info(String.format(ResManager.loadKDString("成本更新差异：开始，第 %s/ %s批，共 %s 张",
                        "MatFinalCalcAction_12", "macc-sca-mservice", new Object[] {}),
                getSingleBatchContext().getCurrBatchSeq(), getSingleBatchContext().getBatchCount(), getSingleBatchContext().getCostObjectIds()
                        .size()));
        // Re-reads the input arguments from the context before building the cost-update filters.
        args = this.getContext().getInputArgs();
        // Cost-update confirmations are selected by org and cost center, this period, this cost
        // account, the batch's main and side cost objects, and a non-null, non-zero update
        // difference. The non-null condition guarantees that getBigDecimal("updatediff") below
        // returns a value.
        List<QFilter> costupdateeQF = new ArrayList<>();
        filterBuilder.wrapQFilter4OrgAndCostCenter(costupdateeQF, "productentry.org", "productentry.costcenter", this.getContext().getInputArgs());
        costupdateeQF.add(new QFilter("productentry.period", "=", this.getContext().getInputArgs().getPeriodId()));
        costupdateeQF.add(new QFilter("productentry.costaccountbook", "=", this.getContext().getInputArgs().getCostAccountId()));
        costupdateeQF.add(new QFilter("productentry.costobject", "in", getSingleBatchContext().getMainSideCostObjectIds()));
        costupdateeQF.add(new QFilter("productentry.updatediff", "!=", 0));
        costupdateeQF.add(new QFilter("productentry.updatediff", "is not null", null));

        // costobjectid is the main product of the entry's cost object, and belongobj is the
        // entry's own cost object. difftype is the literal '3', so every row here becomes a
        // cost-update difference key.
        String selectFields =
                "id, productentry.org orgid,productentry.costaccountbook costaccountid,productentry.costcenter costcenterid,"
                        + "productentry.costobject.mainproobj costobjectid,productentry.costobject belongobj,productentry.costobject.producttype producttype,"
                        + "productentry.calcbasis calcbasis,productentry.procelement.masterid elementid,"
                        + "productentry.procsubelement.masterid subelementid,"
                        + "productentry.prosubmaterial.masterid materialid,productentry.promatversion.id matversionid,"
                        + "productentry.proauxpty.id auxptyid,productentry.resource resourceid,productentry.updatediff updatediff,"
                        + "productentry.costlevel costlevel,'3' difftype";
        int rowCount = 0;
        // Each confirmation row is booked twice, once under data type "1" and once under "2". That
        // lets both the material-level and the sub-part-level result rows carry the difference.
        String[] dataTypes = {"1", "2"};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadCostUpdateEstablished"),
                "cad_costupdateestablished", selectFields, costupdateeQF.toArray(new QFilter[0]), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                rowCount++;
                BigDecimal amount = row.getBigDecimal("updatediff");
                for (String dataType : dataTypes) {
                    MatFinalGroupKey key = buildGroupKey(row, dataType);
                    // When the main-product link is empty, the entry's own cost object stands in.
                    // This matches the fallback inside buildGroupKey(row, dataType), so the row's
                    // cost object agrees with its key.
                    Long costObjectId = row.getLong("costobjectid");
                    if(CadEmptyUtils.isEmpty(costObjectId)) {
                        costObjectId = row.getLong("belongobj");
                    }
                    CalcResultEntryRow sumRow = sumEntryRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
                    sumRow.setCostObject(costObjectId);
                    sumRow.setProductType(row.getString("producttype"));
                    sumRow.setElement(row.getLong("elementid"));
                    sumRow.setSubElement(row.getLong("subelementid"));
                    sumRow.setResource(row.getLong("resourceid"));
                    sumRow.setCostLevel(row.getString("costlevel"));
                    sumRow.setCalcbasis(row.getString("calcbasis"));
                    sumRow.setCalType(args.getMfgCalType());
                    sumRow.setDataType(dataType);
                    // The same amount, rounded to the currency scale, goes into both the current
                    // amount and the cost-update difference. For example, an updatediff of 12.345
                    // with scale 2 adds 12.35 to both fields on each of the two keys. The task
                    // trace records the unrounded amount.
                    sumRow.addPdCurrAmount(amount.setScale(this.getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP));
                    sumRow.setDiffType(row.getString("difftype"));
                    sumRow.addCostUpdateDiffAmount(amount.setScale(this.getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP));
                    sumRow.addTaskValInfo("cad_costupdateestablished", row.getLong("id").toString(), "amount",
                            "CostUpdateDiffAmount", amount);
                    sumRow.addTaskValInfo("cad_costupdateestablished", row.getLong("id").toString(), "amount",
                            "PdCurrAmount", amount);
                }
            }
        }
        LOG.info(String.format(ResManager.loadKDString("读取成本更新确认单，共取出数据%s行，取数条件：\r\n %s",
                "MatFinalCalcAction_13", "macc-sca-mservice", new Object[0]), rowCount,
            this.getContext().getFilterBuilder().buildQFilterLogString(costupdateeQF)));
    }

    /**
     * 吸收成本调整处理
     */
    private void doCalcAbsorbAdjustData() {
        LOG.info(String.format(ResManager.loadKDString("吸收成本调整处理：开始，第 %s / %s批，共 %s 张",
                        "MatFinalCalcAction_14", "macc-sca-mservice", new Object[0]), getSingleBatchContext().getCurrBatchSeq(),
                getSingleBatchContext().getBatchCount(), getSingleBatchContext().getCostObjectIds()
                        .size()));
        List<QFilter> filters = new ArrayList<>();
        // Absorb adjustments are limited by org and period, by this batch's cost objects (not the
        // main and side list), and by audited status "C".
        this.getContext().getFilterBuilder().warpQFilter4Period(filters, "org", true, args);
        this.getContext().getFilterBuilder().wrapQFilter4CostObjects(filters, "costobject", getSingleBatchContext().getCostObjectIds());
        filters.add(new QFilter("billstatus", "=", "C"));

        // The query fixes cost level '2', calc basis '001', diff type '2', and zero material, aux
        // and version. Only the element, subelement and amount come from the entry. Both cost
        // object columns read the header cost object.
        String selectedFields = "id,org orgid,costaccount costaccountid,costobject costobjectid,costobject belongobj,costobject.producttype producttype,"
                + "costcenter costcenterid,period periodid,resource resourceid,'2' costlevel,'001' calcbasis,"
                + "entryentity.element elementid,entryentity.subelement subelementid,0 materialid,0 auxptyid,0 matversionid,"
                + "'2' difftype,'1' caltype,0 stdqty,0 stdcost,0 totalqty,0 totalamount,"
                + "0 pdstartqty,0 pdstartamount,0 pdcurrqty,entryentity.amount pdcurramount,0 pdcompqty,0 pdcompanount,0 pdendqty,0 pdendamount,"
                + "0 diffqty,0 diff,0 totalstdqty,0 totalstdamount,0 costupdatediffamt";
        int rowCount = 0;
        try (DataSet ds = QueryServiceHelper.queryDataSet("MatFinalCalcAction_doCalcAbsorbAdjustData",
                "sca_absorbadjust", selectedFields, filters.toArray(new QFilter[0]), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                rowCount++;
                BigDecimal amount = row.getBigDecimal("pdcurramount");
                // The adjustment amount is added under every data type in ADJUST_DATATYPES. One
                // entry of 50 therefore adds 50 of current amount to three keys.
                for (String dataType : ADJUST_DATATYPES) {
                    MatFinalGroupKey key = buildGroupKey(row, dataType);
                    CalcResultEntryRow sumRow = sumEntryRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
                    sumRow.setCostObject(row.getLong("belongobj"));
                    // The key uses the cost object's stored product type, but the summed row is
                    // always marked as main product "C".
                    sumRow.setProductType("C");
                    sumRow.setElement(row.getLong("elementid"));
                    sumRow.setSubElement(row.getLong("subelementid"));
                    sumRow.setResource(row.getLong("resourceid"));
                    sumRow.setCostLevel("2");
                    sumRow.setCalcbasis("001");
                    sumRow.setCalType(args.getMfgCalType());
                    sumRow.setDataType(dataType);
                    sumRow.addPdCurrAmount(amount.setScale(this.getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP));
                    sumRow.setDiffType("2");
                    sumRow.addTaskValInfo("sca_absorbadjust", row.getLong("id").toString(), "amount",
                            "PdCurrAmount", amount);
                }
            }
        }
        LOG.info(String.format(ResManager.loadKDString("读取吸收调整单，共取出数据%s行，取数条件：\r\n %s",
                "MatFinalCalcAction_15", "macc-sca-mservice", new Object[0]), rowCount,
            this.getContext().getFilterBuilder().buildQFilterLogString(filters)));
    }

    /**
     * 上期期末数据
     */
    private void doCalcPrePeriodData() {
        List<QFilter> filters = new ArrayList<>();
        // Reads the previous period's results for this batch's cost objects, with diff types "1",
        // "2" and "3". Their ending columns are mapped to this period's starting columns in the
        // select below.
        filterBuilder.warpQFilter4Org(filters, "org", args);
        filterBuilder.wrapQFilter4CostObjects(filters, "costobject", getSingleBatchContext().getCostObjectIds());
        filters.add(new QFilter("period", "=", PeriodHelper.getPrePeriodId(args.getPeriodId())));
        filters.add(new QFilter("entryentity.difftype", "in", Arrays.asList("1", "2", "3")));

        String selectField = String.format(this.getSelectField(),
                "entryentity.datatype datatype",
                "entryentity.pdendqty pdstartqty,entryentity.pdendamount pdstartamount,"
                        + "0 pdcurrqty,0 pdcurramount,"
                        + "0 pdcompqty,0 pdcompanount,0 pdendqty,0 pdendamount");
        int rowCount = 0;
        try (DataSet matAndMfgDataSet = QueryServiceHelper.queryDataSet(
                getAlgoKey("sumPrePeriodData"), "sca_calcresult", selectField,
                filters.toArray(new QFilter[0]), null)) {
            while (matAndMfgDataSet.hasNext()) {
                Row row = matAndMfgDataSet.next();
                String diffType = row.getString("difftype");
                String productType = row.getString("producttype");
                MatFinalGroupKey key = buildGroupKey(row);
                // Cost-update difference rows ("3") carry over for any product type. Other diff
                // types carry over only for main product "C", so ending balances of joint and
                // by-product rows are not brought forward here.
                if("3".equals(diffType)) {
                    CalcResultEntryRow sumRow = sumEntryRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
                    sumRow.setCostObject(row.getLong("belongobj"));
                    sumRow.setProductType(row.getString("producttype"));
                    sumRow.addPdStartQty(row.getBigDecimal("pdstartqty"));
                    sumRow.addPdStartAmount(row.getBigDecimal("pdstartamount"));
                    sumRow.addTaskValInfo("sca_calcresult", row.getString("id"),
                            "pdendqty", "PdStartQty", row.getBigDecimal("pdstartqty"));
                    sumRow.addTaskValInfo("sca_calcresult", row.getString("id"),
                            "costupdatediffamt", "PdStartAmount", row.getBigDecimal("pdstartamount"));
                }else if("C".equals(productType)) {
                    CalcResultEntryRow sumRow = sumEntryRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
                    sumRow.setCostObject(row.getLong("belongobj"));
                    sumRow.setProductType(row.getString("producttype"));
                    sumRow.addPdStartQty(row.getBigDecimal("pdstartqty"));
                    sumRow.addPdStartAmount(row.getBigDecimal("pdstartamount"));
                    sumRow.addTaskValInfo("sca_calcresult", row.getString("id"),
                            "pdendqty", "PdStartQty", row.getBigDecimal("pdstartqty"));
                    sumRow.addTaskValInfo("sca_calcresult", row.getString("id"),
                            "pdendamount", "PdStartAmount", row.getBigDecimal("pdstartamount"));
                }
                // rowCount counts every row read, including the rows that neither branch takes.
                rowCount++;
            }
        }
        LOG.info(String.format(ResManager.loadKDString("读取上期期末成本，共取出分录%s条，取数条件：\r\n %s",
                        "MatFinalCalcAction_2", "macc-sca-mservice", new Object[0]), rowCount,
                this.getContext().getFilterBuilder().buildQFilterLogString(filters)));
    }

    /**
     * 上期成本更新明细行
     */
    private void doCalcPreCostUpdateDiff() {
        // Same query as the diffType "3" branch of doCalcPrePeriodData, restricted to diff type
        // "3". It adds the prior ending qty and amount as starting values on the matching keys.
        List<QFilter> filters = new ArrayList<>();
        filterBuilder.warpQFilter4Org(filters, "org", args);
        filterBuilder.wrapQFilter4CostObjects(filters, "costobject", getSingleBatchContext().getCostObjectIds());
        filters.add(new QFilter("period", "=", PeriodHelper.getPrePeriodId(args.getPeriodId())));
        filters.add(new QFilter("entryentity.difftype", "=", "3"));

        String selectField = String.format(this.getSelectField(),
                "entryentity.datatype datatype",
                "entryentity.pdendqty pdstartqty,entryentity.pdendamount pdstartamount,"
                        + "0 pdcurrqty,0 pdcurramount,"
                        + "0 pdcompqty,0 pdcompanount,0 pdendqty,0 pdendamount");
        int rowCount = 0;
        try (DataSet updateCostDiffDataSet = QueryServiceHelper.queryDataSet(
                getAlgoKey("sumPrePeriodData"), "sca_calcresult", selectField,
                filters.toArray(new QFilter[0]), null)) {
            while (updateCostDiffDataSet.hasNext()) {
                Row row = updateCostDiffDataSet.next();
                MatFinalGroupKey key = buildGroupKey(row);
                CalcResultEntryRow sumRow = sumEntryRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
                sumRow.setCostObject(row.getLong("belongobj"));
                sumRow.setProductType(row.getString("producttype"));
                sumRow.addPdStartQty(row.getBigDecimal("pdstartqty"));
                sumRow.addPdStartAmount(row.getBigDecimal("pdstartamount"));
                sumRow.addTaskValInfo("sca_calcresult", row.getString("id"),
                        "pdendqty", "PdStartQty", row.getBigDecimal("pdstartqty"));
                sumRow.addTaskValInfo("sca_calcresult", row.getString("id"),
                        "costupdatediffamt", "PdStartAmount", row.getBigDecimal("pdstartamount"));
                rowCount++;
            }
        }
        LOG.info(String.format(ResManager.loadKDString("读取上期成本更新明细行，共取出分录%s条，取数条件：\r\n %s",
                        "MatFinalCalcAction_3", "macc-sca-mservice", new Object[0]), rowCount,
                this.getContext().getFilterBuilder().buildQFilterLogString(filters)));
    }

    /**
     * 本期核算数据
     */
    private void doCalcCurrentPeriodData() {
        // Walks the result rows that earlier actions already placed in the batch result manager.
        // Only rows with the material or manufacturing cal type and with diff type "1" or "2" are
        // summed. Cost-update rows ("3") come from doCalcCurrentUpdateDiff instead.
        Set<String> diffTypes = new HashSet<>(2);
        diffTypes.add("1");
        diffTypes.add("2");
        Set<String> calTypes = new HashSet<>(2);
        calTypes.add(args.getMatCalType());
        calTypes.add(args.getMfgCalType());
        for (Map.Entry<Long, CalcResultHeader> entry : getSingleBatchResultManager().getCalcResults()
                .entrySet()) {
            CalcResultHeader calcResult = entry.getValue();
            for (CalcResultEntryRow entryRow : calcResult.getEntryRows()) {
                if (!calTypes.contains(entryRow.getCalType()) || !diffTypes.contains(
                        entryRow.getDiffType())) {
                    continue;
                }

                // The material cal type is tested first, so if both cal types were equal every row
                // would take the material branch. Material rows with a data type other than "1" or
                // "2" are ignored.
                if (StringUtils.equals(entryRow.getCalType(), args.getMatCalType())) {
                    // 物料
                    if (StringUtils.equals(entryRow.getDataType(), "1")) {
                        // 物料
                        this.doCalcMatCurrentPeriodData(calcResult, entryRow);
                    } else if (StringUtils.equals(entryRow.getDataType(), "2")) {
                        // 子件
                        this.doCalcSubMatCurrentPeriodData(calcResult, entryRow);
                    }
                } else if (StringUtils.equals(entryRow.getCalType(), args.getMfgCalType())) {
                    // 费用
                    this.doCalcFeeCurrentPeriodData(calcResult, entryRow);

                    // 子件费用
                    this.doCalcSubFeeCurrentPeriodData(calcResult, entryRow);
                }
            }
        }
    }

    /**
     * Adds the entry's current qty and amount under a key that keeps the entry's own data type and
     * dimensions. The source entry's task traces are copied for both fields.
     */
    private void doCalcMatCurrentPeriodData(CalcResultHeader calcResult,
            CalcResultEntryRow entryRow) {
        MatFinalGroupKey key = buildGroupKey(calcResult, entryRow);
        CalcResultEntryRow sumRow = sumEntryRows.computeIfAbsent(key,
                s -> new CalcResultEntryRow());
        sumRow.setCostObject(entryRow.getCostObject());
        sumRow.setProductType(entryRow.getProductType());
        sumRow.addPdCurrQty(entryRow.getPdCurrQty());
        sumRow.addPdCurrAmount(entryRow.getPdCurrAmount());
        sumRow.addAllTaskValInfos(entryRow, "PdCurrQty");
        sumRow.addAllTaskValInfos(entryRow, "PdCurrAmount");
    }

    /**
     * Identical to doCalcMatCurrentPeriodData. It is kept as its own path for data type "2"
     * entries.
     */
    private void doCalcSubMatCurrentPeriodData(CalcResultHeader calcResult,
            CalcResultEntryRow entryRow) {
        MatFinalGroupKey key = buildGroupKey(calcResult, entryRow);
        CalcResultEntryRow sumRow = sumEntryRows.computeIfAbsent(key,
                s -> new CalcResultEntryRow());
        sumRow.setCostObject(entryRow.getCostObject());
        sumRow.setProductType(entryRow.getProductType());
        sumRow.addPdCurrQty(entryRow.getPdCurrQty());
        sumRow.addPdCurrAmount(entryRow.getPdCurrAmount());
        sumRow.addAllTaskValInfos(entryRow, "PdCurrQty");
        sumRow.addAllTaskValInfos(entryRow, "PdCurrAmount");
    }

    private void doCalcFeeCurrentPeriodData(CalcResultHeader calcResult,
            CalcResultEntryRow entryRow) {
        // The key is built from the entry and its data type is then forced to "1", so fee amounts
        // land on the material-level key. The key is new for each call, so changing it before
        // insertion affects no other entry.
        MatFinalGroupKey key = buildGroupKey(calcResult, entryRow);
        key.setDataType("1");
        CalcResultEntryRow sumRow = sumEntryRows.computeIfAbsent(key,
                s -> new CalcResultEntryRow());
        sumRow.setCostObject(entryRow.getCostObject());
        sumRow.setProductType(entryRow.getProductType());
        sumRow.addPdCurrQty(entryRow.getPdCurrQty());
        sumRow.addPdCurrAmount(entryRow.getPdCurrAmount());
        sumRow.addAllTaskValInfos(entryRow, "PdCurrQty");
        sumRow.addAllTaskValInfos(entryRow, "PdCurrAmount");
    }

    private void doCalcSubFeeCurrentPeriodData(CalcResultHeader calcResult,
            CalcResultEntryRow entryRow) {
        // Same as doCalcFeeCurrentPeriodData, but the data type is forced to "2" so the fee also
        // reaches the sub-part-level key.
        MatFinalGroupKey key = buildGroupKey(calcResult, entryRow);
        key.setDataType("2");
        CalcResultEntryRow sumRow = sumEntryRows.computeIfAbsent(key,
                s -> new CalcResultEntryRow());
        sumRow.setCostObject(entryRow.getCostObject());
        sumRow.setProductType(entryRow.getProductType());
        sumRow.addPdCurrQty(entryRow.getPdCurrQty());
        sumRow.addPdCurrAmount(entryRow.getPdCurrAmount());
        sumRow.addAllTaskValInfos(entryRow, "PdCurrQty");
        sumRow.addAllTaskValInfos(entryRow, "PdCurrAmount");
    }

    /**
     * 本期完工入库数据
     */
    private void doCalcCompleted() {
        // Standard costs for every material of the batch's main and side cost objects come from
        // the context cache, which loadMatStdCost fills on a miss.
        Map<MaterialKey, Map<MatStdCostKey, List<MatStdCostItem>>> matStdCosts = loadMatStdCost();

        int rowCount = 0;
        // 遍历完工入库单
        try (DataSet compDataSet = loadFactnedoutputBill()) {
            while (compDataSet.hasNext()) {
                Row row = compDataSet.next();
                rowCount++;
                // matversionid is 0 when the cost account does not use material versions, matching
                // the 0 version used when loadMatStdCost builds its keys.
                MaterialKey matKey = new MaterialKey(row.getLong("materialid"),
                        row.getLong("matversionid"), row.getLong("auxptyid"));
                Map<MatStdCostKey, List<MatStdCostItem>> matStdCost = matStdCosts.get(matKey);
                // A receipt whose material key has no standard cost adds nothing; it is logged and
                // skipped.
                if (matStdCost == null) {
                    LOG.info(String.format(ResManager.loadKDString(
                                    "物料没有找到标准成本，略过本行完工成本计算。完工单id = %s, 物料 = %s, 版本 = %s, 辅助属性 =%s ",
                                    "MatFinalCalcAction_4", "macc-sca-mservice", new Object[0]), row.getLong("id"),
                            matKey.getMaterialId(), matKey.getMatVersionId(), matKey.getAuxptyId()));
                    continue;
                }

                boolean existEffectCost = false;
                // Purchase-price keys always apply. Other standard cost keys apply only when the
                // effect date is at or before bizDate and bizDate is before the expiry date; a
                // bizDate exactly equal to the expiry date is skipped. Every key that passes is
                // applied, so several overlapping validity ranges each add their items.
                for (Map.Entry<MatStdCostKey, List<MatStdCostItem>> entry :
                        matStdCost.entrySet()) {
                    MatStdCostKey costKey = entry.getKey();
                    Date bizDate = row.getDate("bizdate");
                    if (!costKey.isPurPrice()
                            && (costKey.getEffectDate().getTime() > bizDate.getTime()
                            || bizDate.getTime() >= costKey.getExpDate().getTime())) {
                        continue;
                    }
                    // 外购价目始终生效，其他标准成本需业务日期在有效期内
                    doCalcCompletedRow(row, matKey, entry.getKey(), entry.getValue());

                    existEffectCost = true;
                }

                if (!existEffectCost) {
                    LOG.info(String.format(ResManager.loadKDString(
                            "业务日期没有找到有效的标准成本，略过本行完工成本计算。完工单id = %s, 物料 = %s, 版本 = %s, "
                                    + "辅助属性 =%s, 现有标准成本价目数 = %s ", "MatFinalCalcAction_5", "macc-sca-mservice",
                            new Object[0]), row.getLong("id"),
                            matKey.getMaterialId(), matKey.getMatVersionId(), matKey.getAuxptyId(),
                            matStdCost.size()));
                }
            }
        }
        LOG.info(String.format(ResManager.loadKDString("读取本期完工入库数据，共取出分录%s条 ",
                        "MatFinalCalcAction_6", "macc-sca-mservice", new Object[0]), rowCount));
    }

    /**
     * 将完工入库单标准成本，拆分到分录
     */
    private void doCalcCompletedRow(Row row, MaterialKey matKey,
            MatStdCostKey costKey, List<MatStdCostItem> costItems) {
        // Routes each cost item to the sub-part data type "2" when it is a purchase price or its
        // data type is "2" or "3". It routes the item to data type "1" when it is a purchase price
        // or its data type is "2" or "4". A purchase item or a type "2" item therefore lands on
        // both.
        for (MatStdCostItem costItem : costItems) {
            if (costKey.isPurPrice() || StringUtils.equals(costItem.getDataType(),
                    "2")
                    || StringUtils.equals(costItem.getDataType(),
                    "3")) {
                this.addCompletedEntryRow(row, costItem, "2");
            }
            if (costKey.isPurPrice()
                    ||
                    StringUtils.equals(costItem.getDataType(),
                            "2")
                    || StringUtils.equals(costItem.getDataType(),
                    "4")
            ) {
                this.addCompletedEntryRow(row, costItem, "1");
            }
        }
    }

    private void addCompletedEntryRow(Row row, MatStdCostItem costItem,
            String dataType) {
        // Subelement types "001" and "002" map to diff type "1"; any other subelement type maps to
        // "2".
        String diffType = "";
        if (StringUtils.equals(costItem.getSubElementType(),
                "001") || StringUtils.equals(costItem.getSubElementType(),
                "002")) {
            diffType = "1";
        } else {
            diffType = "2";
        }

        String costlevel = "";

        // The cost level is empty for a diff type "1" item without resource. Otherwise it is "2"
        // for an item of data type "2" and "3" for the rest. For example, type "001" with resource
        // 0 gives ""; type "003" with item data type "2" gives "2".
        if (!"2".equals(diffType)
                && costItem.getResourceId().longValue() == 0L) {
            //物料
            costlevel = "";
        } else if (StringUtils.equals(costItem.getDataType(),
                "2")) {
            costlevel = "2";
        } else {
            costlevel = "3";
        }

        // Falls back to the receipt entry's own cost object when the main-product link is empty,
        // as the other loaders do.
        Long mainObjId = row.getLong("costobjectid");
        if(CadEmptyUtils.isEmpty(mainObjId)) {
            mainObjId = row.getLong("belongobj");
        }
        // The summed key uses the main cost object for both object fields and product type "C".
        // Completion from the main product and from every joint product of the receipt therefore
        // adds onto one main-product key.
        MatFinalGroupKey key = new MatFinalGroupKey(row.getLong("orgid"),
                row.getLong("costaccountid"), row.getLong("costcenterid"), mainObjId,
                mainObjId /*此处成本核算对象应该也保存为主联产品*/,
                "C",
                costItem.getResourceId(), costlevel, costItem.getCalcbasis(),
                costItem.getElementId(), costItem.getSubElementId(),
                costItem.getMaterialId(), costItem.getAuxptyId(), costItem.getMatVersionId(),
                dataType, diffType);

        Long belongObj = row.getLong("belongobj");
        String productType = row.getString("producttype");
        CalcResultEntryRow sumRow = sumEntryRows.computeIfAbsent(key,
                s -> new CalcResultEntryRow());
        sumRow.setCostObject(mainObjId);
        sumRow.setProductType("C");
        // stdqty is receipt qty times item qty. stdcost is receipt qty times standard price,
        // rounded to the currency scale. For example, qty 10, item qty 2 and price 3.456 at scale
        // 2 give stdqty 20 and stdcost 34.56.
        BigDecimal stdqty = this.getBigDecimal(row.getBigDecimal("qty")).multiply(costItem.getQty());
        sumRow.addPdCompQty(stdqty);
        BigDecimal stdcost = this.getBigDecimal(row.getBigDecimal("qty"))
                .multiply(costItem.getStdPrice(), getMathContext());
        stdcost = stdcost.setScale(this.getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
        sumRow.addPdCompAmount(stdcost);

        // The completion is also recorded per actual output in the shared main-side completion
        // map, using the receipt's own cost object and product type. For a main-product receipt
        // this key equals the summed key above, which is how addCalcResultEntryRow finds the main
        // product's own completion.
        MatFinalGroupKey sideJoinKey = new MatFinalGroupKey(row.getLong("orgid"),
                row.getLong("costaccountid"), row.getLong("costcenterid"), mainObjId,
                belongObj,
                productType,
                costItem.getResourceId(), costlevel, costItem.getCalcbasis(),
                costItem.getElementId(), costItem.getSubElementId(),
                costItem.getMaterialId(), costItem.getAuxptyId(), costItem.getMatVersionId(),
                dataType, diffType);
        CalcResultEntryRow sideJoinRow = getSingleBatchContext().getMainSideCompletionMap()
                .computeIfAbsent(sideJoinKey, s -> new CalcResultEntryRow());
        sideJoinRow.setCostObject(belongObj);
        sideJoinRow.setProductType(productType);
        sideJoinRow.addPdCompQty(stdqty);
        sideJoinRow.addTaskValInfo("cad_factnedoutputbill", row.getString("id"),
                String.format("qty %s * stdQty %s", row.getBigDecimal("qty"), costItem.getQty()),
                "PdCompQty", stdqty);
        sideJoinRow.addPdCompAmount(stdcost);
        sideJoinRow.addTaskValInfo("cad_factnedoutputbill", row.getString("id"),
                String.format("qty %s * stdPrice %s", row.getBigDecimal("qty"), costItem.getStdPrice()),
                "PdCompAmount", stdcost);
    }

    /**
     * 查询生产完工入库单
     */
    private DataSet loadFactnedoutputBill() {
        // Audited sca production receipts are selected by org and cost center, a book date inside
        // the period with both ends included, and an entry cost object among the batch's main and
        // side objects.
        List<QFilter> filters = new ArrayList<>();
        this.filterBuilder.wrapQFilter4OrgAndCostCenter(filters, "org", "costcenter", args);

        filters.add(new QFilter("bookdate", "<=", args.getEndDate()));
        filters.add(new QFilter("bookdate", ">=", args.getStartDate()));
        filters.add(new QFilter("entryentity.costobject", "in",
                getSingleBatchContext().getMainSideCostObjectIds()));
        filters.add(new QFilter("billstatus", "=", "C"));
        filters.add(new QFilter("appnum", "=", "sca"));

        Long costAccountId = Long.valueOf(String.valueOf(args.getCostAccountId()));
        boolean isUseMatVer = CostTypeHelper.isUseMatVer(costAccountId);

        // Org, cost account and period are written into the select as literal columns, so every
        // row carries the current run's values. The cost center comes from the entry's cost
        // object.
        String selectFields = "id," + args.getOrgId().toString() + " orgid,entryentity.costobject"
                + ".costcenter costcenterid," + args.getCostAccountId().toString()
                + " costaccountid," + args.getPeriodId().toString()
                + " periodid,entryentity.costobject.mainproobj "
                + "costobjectid,entryentity.costobject.id belongobj,producttype,entryentity"
                + ".costobject.material.masterid materialid,entryentity.costobject.bomversion.id "
                + "matversionid,entryentity.costobject.auxpty.id auxptyid,entryentity.qty "
                + "qty,srcauditdate bizdate";

        // Without material versions the version column is the literal 0, matching the 0 version in
        // loadMatStdCost's keys. The caller must close the returned DataSet; doCalcCompleted does
        // so with try-with-resources.
        if (!isUseMatVer) {
            selectFields =
                    "id," + args.getOrgId().toString() + " orgid,entryentity.costobject.costcenter "
                            + "costcenterid," + args.getCostAccountId().toString()
                            + " costaccountid," + args.getPeriodId().toString()
                            + " periodid,entryentity.costobject.mainproobj "
                            + "costobjectid,entryentity.costobject.id belongobj,producttype,"
                            + "entryentity.costobject.material.masterid materialid,0 "
                            + "matversionid,entryentity.costobject.auxpty.id auxptyid,entryentity"
                            + ".qty " + "qty,srcauditdate bizdate";
        }
        LOG.info(String.format(ResManager.loadKDString("读取本期完工入库数据，"
                        + "取数条件： \r\n %s ", "MatFinalCalcAction_7", "macc-sca-mservice",
                new Object[0]), this.getContext().getFilterBuilder().buildQFilterLogString(filters)));
        return QueryServiceHelper.queryDataSet(getAlgoKey(""), "cad_factnedoutputbill", selectFields,
                filters.toArray(new QFilter[0]), null);
    }

    /**
     * 累计完工入库金额和数量
     */
    private void doCalcPrevPeriodTotalCompData() {
        // Reads the previous period's cumulative columns for every row whose entry object is in
        // the batch's main and side list. Both main and joint-product rows are returned.
        List<QFilter> filters = new ArrayList<>();
        this.filterBuilder.warpQFilter4Org(filters, "org", args);
        this.filterBuilder.wrapQFilter4CostObjects(filters, "entryentity.obj", getSingleBatchContext().getMainSideCostObjectIds());
        // 物料和费用
        filters.add(new QFilter("entryentity.caltype", "in", Arrays.asList(new String[] {"1", "3"})));
        // 上期完工成本
        filters.add(new QFilter("period", "=", PeriodHelper.getPrePeriodId(args.getPeriodId())));

        // 累计完工入库成本
        String selectField = this.getSelectField4TotalComp();
        int rowCount = 0;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                getAlgoKey("sumPrevPeriodTotalCompData"), "sca_calcresult", selectField,
                filters.toArray(new QFilter[0]), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                rowCount++;

                // The key's cost object is the stored header's cost object, and its belong object
                // is the entry's object.
                MatFinalGroupKey key = buildGroupKey(row);
                // 联产品的金额和数量统计
                if(!"C".equals(key.getProductType())) {
                    CalcResultEntryRow joinSideRow = getSingleBatchContext().getMainSideCompletionMap()
                            .computeIfAbsent(key, s -> new CalcResultEntryRow());
                    joinSideRow.setCostObject(row.getLong("belongobj"));
                    joinSideRow.setProductType(row.getString("producttype"));
                    joinSideRow.addTotalQty(row.getBigDecimal("totalqty"));
                    joinSideRow.addTotalAmount(row.getBigDecimal("totalamount"));
                    joinSideRow.addStdQty(row.getBigDecimal("totalstdqty"));
                    joinSideRow.addStdAmount(row.getBigDecimal("totalstdamount"));
                    joinSideRow.addCostUpdateDiffAmount(row.getBigDecimal("costupdatediffamt"));
                    joinSideRow.addTaskValInfo("sca_calcresult", row.getString("id"),
                            "totalqty", "TotalQty", this.getBigDecimal(row.getBigDecimal("totalqty")));
                    joinSideRow.addTaskValInfo("sca_calcresult", row.getString("id"),
                            "totalamount", "TotalAmount", this.getBigDecimal(row.getBigDecimal("totalamount")));
                    joinSideRow.addTaskValInfo("sca_calcresult", row.getString("id"),
                            "stdqty", "StdQty", this.getBigDecimal(row.getBigDecimal("totalstdqty")));
                    joinSideRow.addTaskValInfo("sca_calcresult", row.getString("id"),
                            "stdamount", "StdAmount", this.getBigDecimal(row.getBigDecimal("totalstdamount")));
                    joinSideRow.addTaskValInfo("sca_calcresult", row.getString("id"),
                            "costupdatediffamt", "CostUpdateDiffAmount", this.getBigDecimal(row.getBigDecimal("costupdatediffamt")));
                }else {
                    // 主联产品的金额和数量统计
                    CalcResultEntryRow sumRow = sumEntryRows.computeIfAbsent(key,
                            s -> new CalcResultEntryRow());
                    sumRow.setCostObject(row.getLong("belongobj"));
                    sumRow.setProductType(row.getString("producttype"));
                    sumRow.addTotalQty(row.getBigDecimal("totalqty"));
                    sumRow.addTotalAmount(row.getBigDecimal("totalamount"));
                    sumRow.addStdQty(row.getBigDecimal("totalstdqty"));
                    sumRow.addStdAmount(row.getBigDecimal("totalstdamount"));
                    sumRow.addCostUpdateDiffAmount(row.getBigDecimal("costupdatediffamt"));
                    sumRow.addTaskValInfo("sca_calcresult", row.getString("id"),
                            "totalqty", "TotalQty", this.getBigDecimal(row.getBigDecimal("totalqty")));
                    sumRow.addTaskValInfo("sca_calcresult", row.getString("id"),
                            "totalamount", "TotalAmount", this.getBigDecimal(row.getBigDecimal("totalamount")));
                    sumRow.addTaskValInfo("sca_calcresult", row.getString("id"),
                            "stdqty", "StdQty", this.getBigDecimal(row.getBigDecimal("totalstdqty")));
                    sumRow.addTaskValInfo("sca_calcresult", row.getString("id"),
                            "stdamount", "StdAmount", this.getBigDecimal(row.getBigDecimal("totalstdamount")));
                    sumRow.addTaskValInfo("sca_calcresult", row.getString("id"),
                            "costupdatediffamt", "CostUpdateDiffAmount", this.getBigDecimal(row.getBigDecimal("costupdatediffamt")));
                }
            }
        }

        LOG.info(String.format(ResManager.loadKDString(
                        "读取上一期累计完工入库成本明细行，共取出分录%s条，取数条件：\r\n %s",
                        "MatFinalCalcAction_8", "macc-sca-mservice", new Object[0]), rowCount,
                this.getContext().getFilterBuilder().buildQFilterLogString(filters)));
    }

    /**
     * The header supplies org, cost account, cost center and cost object. The entry supplies the
     * belong object, product type and every detail dimension, including its own data type and diff
     * type.
     */
    private MatFinalGroupKey buildGroupKey(CalcResultHeader calcResult,
            CalcResultEntryRow entryRow) {
        return new MatFinalGroupKey(calcResult.getOrg(), calcResult.getCostAccount(),
                calcResult.getCostCenter(),
                calcResult.getCostObject(), entryRow.getCostObject(), entryRow.getProductType(),
                entryRow.getResource(),
                entryRow.getCostLevel(), entryRow.getCalcbasis(), entryRow.getElement(),
                entryRow.getSubElement(),
                entryRow.getMaterial(), entryRow.getAuxpty(), entryRow.getMatVersion(),
                entryRow.getDataType(), entryRow.getDiffType());
    }

    /**
     * Builds a key from the aliased query columns exactly as read, with no fallback. Every select
     * used with it must provide all sixteen aliases, including datatype and belongobj.
     */
    private MatFinalGroupKey buildGroupKey(Row row) {
        return new MatFinalGroupKey(row.getLong("orgid"), row.getLong("costaccountid"),
                row.getLong("costcenterid"), row.getLong("costobjectid"),
                row.getLong("belongobj"), row.getString("producttype"), row.getLong("resourceid"),
                row.getString("costlevel"), row.getString("calcbasis"), row.getLong("elementid"),
                row.getLong("subelementid"), row.getLong("materialid"), row.getLong("auxptyid"),
                row.getLong("matversionid"), row.getString("datatype"), row.getString("difftype"));
    }

    /**
     * Like buildGroupKey(Row), but the data type is given by the caller, and an empty costobjectid
     * falls back to belongobj. Loaders use it to book one source row under several data types.
     */
    private MatFinalGroupKey buildGroupKey(Row row, String dataType) {
        Long costObjectId = row.getLong("costobjectid");
        if(CadEmptyUtils.isEmpty(costObjectId)) {
            costObjectId = row.getLong("belongobj");
        }
        return new MatFinalGroupKey(row.getLong("orgid"), row.getLong("costaccountid"),
                row.getLong("costcenterid"), costObjectId,
                row.getLong("belongobj"), row.getString("producttype"), row.getLong("resourceid"),
                row.getString("costlevel"), row.getString("calcbasis"), row.getLong("elementid"),
                row.getLong("subelementid"), row.getLong("materialid"), row.getLong("auxptyid"),
                row.getLong("matversionid"), dataType, row.getString("difftype"));
    }

    /**
     * 根据汇总行生成结果行
     */
    private void doCalcResultSumRow() {
        // Keys whose cost object is outside this batch's own list are skipped. Such keys can come
        // from the main and side queries, and they get no result rows here.
        Set<Object> currCostObjectIds = new HashSet<>(getSingleBatchContext().getCostObjectIds());
        for (Map.Entry<MatFinalGroupKey, CalcResultEntryRow> entry : sumEntryRows.entrySet()) {
            MatFinalGroupKey key = entry.getKey();
            CalcResultEntryRow srcSumRow = entry.getValue();
            if(!currCostObjectIds.contains(key.getCostObjectId())) {
                continue;
            }

            // 获取核算结果资源
            CalcResultHeader calcResult = getSingleBatchResultManager().getCalcResults()
                    .get(key.getCostObjectId());
            if (calcResult == null) {
                calcResult = addNewCalcResultHeader(key);
                onlyClearOnce.add(calcResult.getId());
            } else if (!onlyClearOnce.contains(calcResult.getId())) {
                onlyClearOnce.add(calcResult.getId());
                // 清除上次计算结果的其他单据生成的汇总行和计算生成的汇总行
                clearCalcResultSpecialEntry(calcResult);
            }

            // Only keys with a non-zero subelement produce rows, but the header is still created
            // or cleared above for every key. addSideJoinEntryRow must follow
            // addCalcResultEntryRow because mainJoinFinShare writes the shared differences into
            // the completion-map rows that the joint rows copy.
            if(key.getSubelementId() != null && Long.compare(key.getSubelementId().longValue(), 0) != 0) {
                // 增加一个结果行
                addCalcResultEntryRow(key, calcResult, srcSumRow);
                //增加一个辅联产品成本
                addSideJoinEntryRow(key, calcResult);
            }
        }
    }

    private void addSideJoinEntryRow(MatFinalGroupKey key, CalcResultHeader calcResult) {
        // Object infos of the main cost object are keyed by the cost object id. A missing map, or
        // a map with a single entry, means no joint outputs, so nothing is added.
        Map<Long, Map<Long, CalcResultObjectInfo>> objectInfosMap = getSingleBatchContext().getObjectInfosMap();
        Map<Long, CalcResultObjectInfo> objectInfoMap = objectInfosMap.get(key.getCostObjectId());
        if(CadEmptyUtils.isEmpty(objectInfoMap) || objectInfoMap.size() <= 1) {
            return;
        }

        for(Map.Entry<Long, CalcResultObjectInfo> objectInfoEntry : objectInfoMap.entrySet()) {
            CalcResultObjectInfo objectInfo = objectInfoEntry.getValue();
            String productType = objectInfo.getProductType();
            if("C".equals(productType)) {
                continue;
            }
            long costObjectId = objectInfo.getCostObjectId();
            // The key passed in is the one being iterated in doCalcResultSumRow. It is changed in
            // place to the joint object and product type, and the change remains after this method
            // returns.
            key.setBelongCostObjectId(costObjectId);
            key.setProductType(productType);
            // Only joint outputs with an entry in the completion map for this exact key get a row.
            // Entries come from receipts, from prior cumulative data, or from mainJoinFinShare.
            if(!getSingleBatchContext().getMainSideCompletionMap().containsKey(key)) {
                continue;
            }

            CalcResultEntryRow joinSideRow = getSingleBatchContext().getMainSideCompletionMap().get(key);
            CalcResultEntryRow entryRow = calcResult.addNew();
            entryRow.setResource(key.getResourceId());
            entryRow.setCostLevel(key.getCostLevel());
            entryRow.setCalcbasis(key.getCalcBasis());
            entryRow.setElement(key.getElementId());
            entryRow.setSubElement(key.getSubelementId());
            entryRow.setMaterial(key.getMaterialId());
            entryRow.setAuxpty(key.getAuxptyId());
            entryRow.setMatVersion(key.getMatVersionId());

            entryRow.setCostObject(joinSideRow.getCostObject());
            entryRow.setProductType(joinSideRow.getProductType());

            entryRow.setPdCompQty(joinSideRow.getPdCompQty());
            entryRow.addAllTaskValInfos(joinSideRow, "PdCompQty");
            entryRow.setPdCompAmount(joinSideRow.getPdCompAmount());
            entryRow.addAllTaskValInfos(joinSideRow, "PdCompAmount");
            // Cumulative standard qty is the prior cumulative plus this period's completion; for
            // example, 40 brought forward plus 10 completed gives 50. Amounts follow the same rule
            // on the next lines.
            entryRow.addStdQty(joinSideRow.getStdQty().add(joinSideRow.getPdCompQty()));
            entryRow.addAllTaskValInfos(joinSideRow, "StdQty");
            entryRow.addTaskValInfo("this", "", "PdCompQty",
                    "StdQty", joinSideRow.getPdCompQty());

            entryRow.addStdAmount(
                    joinSideRow.getStdAmount().add(joinSideRow.getPdCompAmount()));
            entryRow.addAllTaskValInfos(joinSideRow, "StdAmount");
            entryRow.addTaskValInfo("this", "", "PdCompAmount",
                    "StdAmount", joinSideRow.getPdCompAmount());
            entryRow.setDiffQty(joinSideRow.getDiffQty());
            entryRow.addAllTaskValInfos(joinSideRow, "DiffQty");
            entryRow.setDiffAmount(joinSideRow.getDiffAmount());
            entryRow.addAllTaskValInfos(joinSideRow, "DiffAmt");
            // Joint rows always take the material cal type. Their diff type follows the same rule
            // as main rows in addCalcResultEntryRow.
            entryRow.setCalType(args.getMatCalType());
            entryRow.setDataType(key.getDataType());
            if ("3".equals(key.getDiffType())) {
                entryRow.setDiffType("3");
            } else {
                entryRow.setDiffType(
                        getContext().getMatSubElement().contains(key.getSubelementId()) ?
                                "1" : "2");
            }
        }
    }

    private CalcResultHeader addNewCalcResultHeader(MatFinalGroupKey key) {
        CalcResultHeader calcResultHeader = new CalcResultHeader();
        // The header is put into the batch results before its fields are filled, keyed by the
        // key's cost object. Later keys of the same cost object then find it instead of creating
        // another.
        getSingleBatchResultManager().getCalcResults().put(key.getCostObjectId(), calcResultHeader);
        calcResultHeader.setId(DBServiceHelper.genGlobalLongId());
        calcResultHeader.setBillNo("NO." + CalcResultHelper.nextBillNo());
        calcResultHeader.setOrg(this.args.getOrgId());
        calcResultHeader.setCostAccount(this.args.getCostAccountId());
        calcResultHeader.setCostCenter(key.getCostCenterid());
        calcResultHeader.setCurrency(this.args.getCurrencyId());
        calcResultHeader.setPeriod(this.args.getPeriodId());
        calcResultHeader.setCostObject(key.getCostObjectId());
        // TimeUtils may return a Date or a Calendar; any other result, or null, leaves the
        // business date unset.
        Object bizDate =
                TimeUtils.compareToEndDate(this.getContext().getInputArgs().getEndDate());
        if (bizDate != null) {
            if (bizDate instanceof Date) {
                calcResultHeader.setBizDate((Date) bizDate);
            } else if (bizDate instanceof Calendar) {
                calcResultHeader.setBizDate(((Calendar) bizDate).getTime());
            }

        }

        calcResultHeader.setBillStatus("A");
        calcResultHeader.setBizStatus("A");
        return calcResultHeader;
    }
    /**
     * 完工、累计结果行
     */
    private CalcResultEntryRow addCalcResultEntryRow(MatFinalGroupKey key,
                                                     CalcResultHeader calcResultHeader,
                                                     CalcResultEntryRow srcSumRow) {
        // The row is added to the header first, so it stays in the header even when a later step
        // returns null. Dimensions come from the key; cost object and product type come from the
        // summed row.
        CalcResultEntryRow entryRow = calcResultHeader.addNew();
        entryRow.setResource(key.getResourceId());
        entryRow.setCostLevel(key.getCostLevel());
        entryRow.setCalcbasis(key.getCalcBasis());
        entryRow.setElement(key.getElementId());
        entryRow.setSubElement(key.getSubelementId());
        entryRow.setMaterial(key.getMaterialId());
        entryRow.setAuxpty(key.getAuxptyId());
        entryRow.setMatVersion(key.getMatVersionId());

        entryRow.setCostObject(srcSumRow.getCostObject());
        entryRow.setProductType(srcSumRow.getProductType());

        //期初
        BigDecimal pdstartqty = srcSumRow.getPdStartQty();
        entryRow.setPdStartQty(pdstartqty);
        entryRow.addAllTaskValInfos(srcSumRow, "PdStartQty");
        // Start and current amounts are rounded to the currency scale here; quantities are kept as
        // summed. mainProEndShare later reads these rounded values from the entry row.
        BigDecimal pdstartamount = srcSumRow.getPdStartAmount().setScale(this.getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
        entryRow.setPdStartAmount(pdstartamount);
        entryRow.addAllTaskValInfos(srcSumRow, "PdStartAmount");
        //本期
        BigDecimal pdcurrqty = srcSumRow.getPdCurrQty();
        entryRow.setPdCurrQty(pdcurrqty);
        entryRow.addAllTaskValInfos(srcSumRow, "PdCurrQty");
        BigDecimal pdcurramount = srcSumRow.getPdCurrAmount().setScale(this.getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
        entryRow.setPdCurrAmount(pdcurramount);
        entryRow.addAllTaskValInfos(srcSumRow, "PdCurrAmount");
        // 完工数量
        BigDecimal pdcompqty = srcSumRow.getPdCompQty();
        // 完工金额
        BigDecimal pdcompanount = srcSumRow.getPdCompAmount().setScale(this.getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
        // 期末数量
        BigDecimal pdendqty = BigDecimal.ZERO;
        // 期末金额
        BigDecimal pdendamount = BigDecimal.ZERO;

        String proAllocStd = "";//在产品分配标准
        // Both finish-calculation task types use allocation standard "5". Any other task takes the
        // standard configured for the key's cost account, cost center and subelement.
        if (CalcTaskType.FinishCalc == this.getContext().getTaskType() || CalcTaskType.RealtimeFinishCalc == this.getContext().getTaskType()) {
            proAllocStd = "5";//产品完工成本
        } else {
            proAllocStd = ProAllocStdHelper.getProAllocStd(this.getSingleBatchContext().getProAllocStdMap(), key.getCostAccountId(), key.getCostCenterid(), key.getSubelementId());
        }
        // 在产品分配标准为空时，记录错误，跳过
        if (StringUtils.isEmpty(proAllocStd)) {
            DynamicObject costCenterDy = BusinessDataServiceHelper.loadSingleFromCache(key.getCostCenterid(), "bos_costcenter", "id,name");
            DynamicObject subElementDy = BusinessDataServiceHelper.loadSingleFromCache(key.getSubelementId(), "cad_subelement", "name");
            String errDesc =
                    String.format(ResManager.loadKDString("在产品分配失败，成本中心【%1$s】成本子要素【%2$s】，未找到【在产品分配标准】", "MatFinalCalcAction_16", "macc-sca-mservice", new Object[0]),
                            getDynamicObjectName(costCenterDy), getDynamicObjectName(subElementDy));
            LOG.info(errDesc);
            taskRecorder.insertCalcErrorInfo(this.getDetailTaskConfigId(), key.getCostCenterid(), errDesc);
            return null;
        }

        Long costObjectId = key.getCostObjectId();
        Map<Long, CalcResultObjectInfo> objectInfoMap = getSingleBatchContext().getObjectInfosMap().get(costObjectId);
        // Sharing needs the object info map to contain the main cost object itself. The
        // end-of-period split must run before the joint sharing because mainJoinFinShare
        // distributes the difference that mainProEndShare computed.
        if(!CadEmptyUtils.isEmpty(objectInfoMap) && objectInfoMap.containsKey(costObjectId)) {
            boolean success = this.mainProEndShare(key, objectInfoMap, proAllocStd, entryRow, srcSumRow);
            if(!success) {
                return null;
            }

            success = this.mainJoinFinShare(key, objectInfoMap, entryRow);
            if(!success) {
                return null;
            }
        }else {
            DynamicObject costObjectDy = BusinessDataServiceHelper.loadSingleFromCache(key.getCostObjectId(), "cad_costobject", "name");
            String errDesc = String.format(ResManager.loadKDString("未找到成本核算【%s】对象信息，计算失败。", "MatFinalCalcAction_17", "macc-sca-mservice", new Object[0]),
                    getDynamicObjectName(costObjectDy));
            LOG.info(errDesc);
            taskRecorder.insertCalcErrorInfo(this.getDetailTaskConfigId(), key.getCostCenterid(), errDesc);
            return null;
        }
        // Ending values are those mainProEndShare stored on the row. They feed the totals below.
        pdendqty = entryRow.getPdEndQty();
        pdendamount = entryRow.getPdEndAmount();

        // 计算完工
        Map<MatFinalGroupKey, CalcResultEntryRow> mainSideCompletionMap = getSingleBatchContext().getMainSideCompletionMap();
        // The entry's completion becomes the main product's own receipts only, through the
        // main-side key that equals this key. The end split and the cumulative standard values
        // below still use srcSumRow, which holds completion from every output.
        if(mainSideCompletionMap.containsKey(key)) {
            CalcResultEntryRow mainRow = mainSideCompletionMap.get(key);
            entryRow.setPdCompQty(mainRow.getPdCompQty());
            entryRow.addAllTaskValInfos(mainRow, "PdCompQty");
            entryRow.setPdCompAmount(mainRow.getPdCompAmount());
            entryRow.addAllTaskValInfos(mainRow, "PdCompAmount");
        }

        // The end balance comes from mainProEndShare, so the total is the previous total + start +
        // current - end.
        BigDecimal totalqty = srcSumRow.getTotalQty().add(pdstartqty).add(pdcurrqty).subtract(pdendqty);
        String totalQtyFormula = String.format("PdStartQty %s + PdCurrQty %s - PdEndpQty %s", pdstartqty, pdcurrqty, pdendqty);
        BigDecimal totalamount = srcSumRow.getTotalAmount().add(pdstartamount).add(pdcurramount).subtract(pdendamount);
        String totalAmountFrmula = String.format("PdStartAmount %s + PdCurrAmount %s - PdEndAmount %s", pdstartamount, pdcurramount, pdendamount);

        // With material cal type "3" the ending qty and amount are added back, so the example
        // gives 170. The task trace records only this period's increase over the prior total.
        if ("3".equals(args.getMatCalType())) {
            // 累计金额和数量，不需要减去期末数量和期末金额
            totalqty = totalqty.add(pdendqty);
            totalQtyFormula = String.format("PdStartQty %s + PdCurrQty %s", pdstartqty, pdcurrqty);
            totalamount = totalamount.add(pdendamount);
            totalAmountFrmula = String.format("PdStartAmount %s + PdCurrAmount %s", pdstartamount, pdcurramount);
        }
        entryRow.setTotalQty(totalqty);
        entryRow.addAllTaskValInfos(srcSumRow, "TotalQty");
        entryRow.addTaskValInfo("this", "", totalQtyFormula,
                "TotalQty", totalqty.subtract(srcSumRow.getTotalQty()));
        entryRow.setTotalAmount(totalamount.setScale(this.getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP));
        entryRow.addAllTaskValInfos(srcSumRow, "TotalAmount");
        entryRow.addTaskValInfo("this", "", totalAmountFrmula,
                "TotalAmount", totalamount.subtract(srcSumRow.getTotalAmount()));

        // 累计完工数据，有完工，就有累计的完工
        BigDecimal stdqty = srcSumRow.getStdQty().add(pdcompqty);
        entryRow.setStdQty(stdqty);
        entryRow.addAllTaskValInfos(srcSumRow, "StdQty");
        entryRow.addTaskValInfo("this", "", "PdCompQty",
                "StdQty", pdcompqty);
        BigDecimal stdamount = srcSumRow.getStdAmount().add(pdcompanount).setScale(this.getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
        entryRow.setStdAmount(stdamount);
        entryRow.addAllTaskValInfos(srcSumRow, "StdAmount");
        entryRow.addTaskValInfo("this", "", "PdCompAmount",
                "StdAmount", pdcompanount);

        // For cost-update keys, the current amount minus the difference computed above is added as
        // cost-update difference. For example, current 12.35 and difference 2.00 add 10.35.
        if ("3".equals(key.getDiffType())) {
            entryRow.addCostUpdateDiffAmount(entryRow.getPdCurrAmount().subtract(entryRow.getDiffAmount()));
            entryRow.addAllTaskValInfos(srcSumRow, "CostUpdateDiffAmount");
        }

        // Data type "3" keys take the manufacturing cal type; data types "1" and "2" take the
        // material cal type.
        if ("3".equals(key.getDataType())) {
            entryRow.setCalType(args.getMfgCalType());
        } else {
            // 物料和子件默认，成本类型为物料，子件也是物料数据
            entryRow.setCalType(args.getMatCalType());
        }

        entryRow.setDataType(key.getDataType());

        // Diff type "3" is kept. Otherwise the subelement's membership in the context's material
        // subelement set gives "1", and anything else gives "2".
        if ("3".equals(key.getDiffType())) {
            entryRow.setDiffType("3");
        } else {
            entryRow.setDiffType(
                    getContext().getMatSubElement().contains(key.getSubelementId()) ?
                            "1" : "2");
        }
        return entryRow;
    }

    private boolean mainJoinFinShare(MatFinalGroupKey key, Map<Long, CalcResultObjectInfo> objectInfoMap, CalcResultEntryRow entryRow) {
        Long costObjectId = key.getCostObjectId();
        // 共有完工差异数量和差异金额
        BigDecimal diffQty = entryRow.getDiffQty();
        BigDecimal diffAmt = entryRow.getDiffAmount();

        // Without joint completion the row keeps its values unchanged. With joint completion but a
        // zero quantity and zero amount difference, nothing needs sharing.
        if(!ShareHelper.existsJoinFin(objectInfoMap)) {
            entryRow.setDiffQty(diffQty);
            entryRow.setDiffAmount(diffAmt);
            return true;
        }else if(BigDecimal.ZERO.compareTo(diffQty) == 0
                && BigDecimal.ZERO.compareTo(diffAmt) == 0){
            //存在联产品完工，但没有差异
            return true;
        }

        // 存在完工共有部分，按照权重进行分摊
        logger.info("成本核算对象:{}存在联产品完工需要按权重分摊完工结算差异");
        // 计算权重
        BigDecimal totalRatio = BigDecimal.ZERO;
        BigDecimal maxRatio = null;
        boolean isAllFinQtyZero = true;
        // The denominator is the sum of finish qty times weight over non-by-product outputs with
        // non-zero finish qty. maxRatio keeps the largest absolute term. For example, finish 10
        // with weight 1 and finish 20 with weight 0.5 give a total of 20.
        for(Map.Entry<Long, CalcResultObjectInfo> objectInfoEntry : objectInfoMap.entrySet()) {
            CalcResultObjectInfo objectInfo = objectInfoEntry.getValue();
            if("B".equals(objectInfo.getProductType())) {
                continue;//忽略副产品数量
            }

            BigDecimal finQty = objectInfo.getFinishQty();
            if (BigDecimal.ZERO.compareTo(finQty) == 0) {
                continue;
            }
            isAllFinQtyZero = false;
            BigDecimal weight = objectInfo.getWeight();
            BigDecimal finRatio = finQty.multiply(weight);
            totalRatio = totalRatio.add(finRatio);
            if(maxRatio == null || maxRatio.compareTo(finRatio.abs()) < 0) {
                maxRatio = finRatio.abs();
            }
        }
        // If positive and negative terms cancel, the largest absolute term becomes the
        // denominator. For example, terms 5 and -5 give a total of 0, so the denominator becomes
        // 5.
        if(totalRatio.compareTo(BigDecimal.ZERO) == 0 && maxRatio != null) {
            // 比例为0，则用比例最大的，数量分摊成本，金额查看日志
            totalRatio = maxRatio;
        }

        // The total can still be zero with some non-zero finish qty only when every such output
        // has weight zero. In that case an error is recorded and false stops the row.
        if(totalRatio.compareTo(BigDecimal.ZERO) == 0 && !isAllFinQtyZero) {
            //所有完工核算对象的完工数量不为零，检测出来共有部分未设置权重
            DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(costObjectId, "cad_costobject", "costcenter,name");
            DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(key.getSubelementId(), "cad_subelement", "name");
            String errStr = String.format(ResManager.loadKDString("主联产品完工比例分配失败，【∑主产品完工入库数量*权重+∑联产品完工入库数量*权重=0】，成本对象【%2$s】，子要素【%3$s】。",
                    "MatFinalCalcAction_18", "macc-sca-mservice", new Object[]{}), costObjectId, costObjectDyo!=null?costObjectDyo.getString("name"):"", subElementDyo!=null?subElementDyo.getString("name"):"");
            taskRecorder.insertCalcErrorInfo(this.getDetailTaskConfigId(), costObjectDyo!=null?costObjectDyo.getLong("costcenter.id"):0L, errStr);
            return false;
        }

        BigDecimal diffFinQty = diffQty;
        BigDecimal diffFinAmt = diffAmt;
        CalcResultEntryRow allocMaxRow = null;
        boolean isContainMainFact = false;
        boolean isContainJoinFact = false;
        // Each non-by-product output gets its ratio to 10 places. The amount is rounded to the
        // currency scale and the quantity to 10 places, and the unallocated rest is tracked. When
        // every finish qty is zero, all ratios stay zero and the full difference remains as rest.
        for(Map.Entry<Long, CalcResultObjectInfo> entry : objectInfoMap.entrySet()) {
            CalcResultObjectInfo objectInfo = entry.getValue();
            if("B".equals(objectInfo.getProductType())) {
                continue;//忽略副产品的数量
            }

            BigDecimal qty = objectInfo.getFinishQty();
            BigDecimal weight = objectInfo.getWeight();
            BigDecimal finRatio = qty.multiply(weight);

            BigDecimal ratio = BigDecimal.ZERO;
            if(totalRatio.compareTo(BigDecimal.ZERO) != 0) {
                ratio = finRatio.divide(totalRatio, 10, RoundingMode.HALF_UP);
            }

            BigDecimal allocAmt =
                    ratio.multiply(diffAmt).setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
            BigDecimal allocQty =
                    ratio.multiply(diffQty).setScale(10, RoundingMode.HALF_UP);
            diffFinQty = diffFinQty.subtract(allocQty);
            diffFinAmt = diffFinAmt.subtract(allocAmt);

            // The main product's share replaces the entry row's difference. A joint product's
            // share is written to its completion-map row under the main cost object's key with the
            // joint object as belong object, where addSideJoinEntryRow later picks it up.
            if("C".equals(objectInfo.getProductType())) {
                // 主产品保存到自己的结果行
                entryRow.setDiffAmount(allocAmt);
                entryRow.addTaskValInfo("this", "", String.format("DiffAmt %s * FinRatio %s / TotalRatio %s",
                        diffAmt, finRatio, totalRatio), "DiffAmt", allocAmt);
                entryRow.setDiffQty(allocQty);
                entryRow.addTaskValInfo("this", "", String.format("DiffQty %s * FinRatio %s / TotalRatio %s",
                        diffQty, finRatio, totalRatio), "DiffQty", allocQty);
                // allocMaxRow is the output with the largest allocated amount. With ties, the
                // first one met is kept because the comparison is strict.
                if(allocMaxRow == null ||
                        allocMaxRow.getDiffAmount().compareTo(allocAmt) < 0) {
                    allocMaxRow = entryRow;
                }
                isContainMainFact = true;
            }else {
                // 联产品保存到联产品的结果行
                String productType = objectInfo.getProductType();
                long joinCostObjectId = objectInfo.getCostObjectId();
                MatFinalGroupKey joinKey = new MatFinalGroupKey(key.getOrgId(), key.getCostAccountId(),
                        key.getCostCenterid(), key.getCostObjectId(), joinCostObjectId,
                        productType, key.getResourceId(),
                        key.getCostLevel(), key.getCalcBasis(), key.getElementId(),
                        key.getSubelementId(), key.getMaterialId(), key.getAuxptyId(),
                        key.getMatVersionId(), key.getDataType(), key.getDiffType());
                CalcResultEntryRow joinRow = getSingleBatchContext().getMainSideCompletionMap()
                        .computeIfAbsent(joinKey, s -> new CalcResultEntryRow());
                joinRow.setCostObject(joinCostObjectId);
                joinRow.setProductType(productType);
                joinRow.setDiffQty(allocQty);
                joinRow.addTaskValInfo("this", "", String.format("DiffQty %s * FinRatio %s / TotalRatio %s",
                        diffQty, finRatio, totalRatio), "DiffQty", allocQty);
                joinRow.setDiffAmount(allocAmt);
                joinRow.addTaskValInfo("this", "", String.format("DiffAmt %s * FinRatio %s / TotalRatio %s",
                        diffAmt, finRatio, totalRatio), "DiffAmt", allocAmt);
                if(allocMaxRow == null ||
                        allocMaxRow.getDiffAmount().compareTo(allocAmt) < 0) {
                    allocMaxRow = joinRow;
                }
                isContainJoinFact = true;
            }
        }

        // 把差异分摊的余额，加到一个分摊的结果行里
        if(diffFinQty.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null) {
            allocMaxRow.setDiffQty(allocMaxRow.getDiffQty().add(diffFinQty));
        }
        if(diffFinAmt.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null) {
            allocMaxRow.setDiffAmount(allocMaxRow.getDiffAmount().add(diffFinAmt));
        }

        // 存在完工分摊时，若本产品没完工，则本产品结果行的差异数量和差异金额清0
        if(!isContainMainFact && isContainJoinFact) {
            entryRow.setDiffQty(BigDecimal.ZERO);
            entryRow.setDiffAmount(BigDecimal.ZERO);
        }
        return true;
    }

    private boolean mainProEndShare(MatFinalGroupKey key, Map<Long, CalcResultObjectInfo> objectInfoMap, String proAllocStd, CalcResultEntryRow entryRow, CalcResultEntryRow srcSumRow) {
        Long costObjectId = key.getCostObjectId();
        // 期初数量、期初金额、本期数量、本期金额
        BigDecimal pdstartqty = entryRow.getPdStartQty();
        BigDecimal pdstartamount = entryRow.getPdStartAmount();
        BigDecimal pdcurrqty = entryRow.getPdCurrQty();
        BigDecimal pdcurramount = entryRow.getPdCurrAmount();

        BigDecimal pdcompqty = srcSumRow.getPdCompQty();
        BigDecimal pdcompanount = srcSumRow.getPdCompAmount().setScale(this.getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);

        // 期末数量和期末金额
        BigDecimal pdendqty = BigDecimal.ZERO;
        BigDecimal pdendamount = BigDecimal.ZERO;
        // 差异数量和差异金额
        BigDecimal diffQty = BigDecimal.ZERO;
        BigDecimal diffAmt = BigDecimal.ZERO;

        // Ending and finish quantities of the main and joint outputs come from the object infos.
        // The branches below choose between them.
        BigDecimal proEndQty = ProAllocHelper.getMainAndJoinEndQty(objectInfoMap);
        BigDecimal proFinishQty = ProAllocHelper.getMainAndJoinFinQty(objectInfoMap);


        // Finish-calculation tasks leave everything not completed as ending balance, with no
        // difference. For example, start 10, current 30 and completion 25 leave 15.
        if (CalcTaskType.FinishCalc == getContext().getTaskType() || CalcTaskType.RealtimeFinishCalc == getContext().getTaskType()) {
            // 期末数量 = 本期数量（期初+本期入库-本期出库）
            pdendqty = pdstartqty.add(pdcurrqty).subtract(pdcompqty);
            entryRow.addTaskValInfo("this", "",
                    String.format("Std:5,PdStartQty %s + PdCurrQty %s - PdCompQty %s", pdstartqty, pdcurrqty, pdcompqty),
                    "PdEndQty", pdendqty);
            // 期末金额 = 本期金额（期初+本期入库-本期出库）
            pdendamount = pdstartamount.add(pdcurramount).subtract(pdcompanount).setScale(this.getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
            entryRow.addTaskValInfo("this", "",
                    String.format("Std:5,PdStartAmount %s + PdCurrAmount %s - PdCompAmount %s", pdstartamount, pdcurramount, pdcompanount),
                    "PdEndAmount", pdendamount);
        } else {
            // With zero total finish qty, nothing is completed, so start plus current stays as
            // ending balance and this period's completion is not subtracted.
            if (proFinishQty.compareTo(BigDecimal.ZERO) == 0) {
                // 完工数量为0，期末数量 = 本期数量（期初+本期入库）
                pdendqty = pdstartqty.add(pdcurrqty);
                entryRow.addTaskValInfo("this", "",
                        String.format("Std:FinQty=0,PdStartQty %s + PdCurrQty %s ", pdstartqty, pdcurrqty),
                        "PdEndQty", pdendqty);
                // 期末金额 = 本期金额（期初+本期入库）
                pdendamount = pdstartamount.add(pdcurramount).setScale(this.getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
                entryRow.addTaskValInfo("this", "",
                        String.format("Std:FinQty=0,PdStartAmount %s + PdCurrAmount %s ", pdstartamount, pdcurramount),
                        "PdEndAmount", pdendamount);
            } else {
                // 在产品分配标准
                // 完工数量不为0
                if ("0".equals(proAllocStd) || proEndQty.compareTo(BigDecimal.ZERO) <= 0) {
                    // 在产品分配标准=0 或 期末数量=0
                    //差异数量 = 期初数量+本期数量-完工数量
                    diffQty = pdstartqty.add(pdcurrqty).subtract(pdcompqty);
                    entryRow.addTaskValInfo("this", "",
                            String.format("Std:0 or EndQty=0,PdStartQty %s + PdCurrQty %s - PdCompQty %s",
                                    pdstartqty, pdcurrqty, pdcompqty),
                            "DiffQty", diffQty);
                    diffAmt = pdstartamount.add(pdcurramount).subtract(pdcompanount).setScale(this.getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
                    entryRow.addTaskValInfo("this", "",
                            String.format("Std:0 or EndQty=0,PdStartAmount %s + PdCurrAmount %s - PdCompAmount %s",
                                    pdstartamount, pdcurramount, pdcompanount),
                            "DiffAmount", diffAmt);
                } else {
                    if ("5".equals(proAllocStd)) {
                        // 期末数量 = 本期数量（期初+本期入库-本期出库）
                        pdendqty = pdstartqty.add(pdcurrqty).subtract(pdcompqty);
                        entryRow.addTaskValInfo("this", "",
                                String.format("Std:5,PdStartQty %s + PdCurrQty %s - PdCompQty %s", pdstartqty, pdcurrqty, pdcompqty),
                                "PdEndQty", pdendqty);
                        // 期末金额 = 本期金额（期初+本期入库-本期出库）
                        pdendamount = pdstartamount.add(pdcurramount).subtract(pdcompanount).setScale(this.getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
                        entryRow.addTaskValInfo("this", "",
                                String.format("Std:5,PdStartAmount %s + PdCurrAmount %s - PdCompAmount %s", pdstartamount, pdcurramount, pdcompanount),
                                "PdEndAmount", pdendamount);
                    } else if ("1".equals(proAllocStd) || "2".equals(proAllocStd)) {
                        //在产品分配标准=按数量或按约当数量，按数量为1，按约当数量取约当系数
                        BigDecimal equivalent = BigDecimal.ONE;
                        // Standard "2" needs an equivalence factor for the cost center, cost
                        // object and subelement. If none is found, an error is recorded and false
                        // is returned.
                        if ("2".equals(proAllocStd)) {
                            equivalent = ScaCalcHelper.getCostobjectEquivalent(this.getSingleBatchContext().getEquivalentMap(), key.getCostCenterid(), key.getCostObjectId(), key.getSubelementId());
                            if (equivalent == null) {
                                DynamicObject costCenterDy = BusinessDataServiceHelper.loadSingleFromCache(key.getCostCenterid(), "bos_costcenter", "id,name");
                                DynamicObject costObjectDy = BusinessDataServiceHelper.loadSingleFromCache(key.getCostObjectId(), "cad_costobject", "name");
                                DynamicObject subElementDy = BusinessDataServiceHelper.loadSingleFromCache(key.getSubelementId(), "cad_subelement", "name");
                                String errDesc = String.format(ResManager.loadKDString("在产品分配失败，成本中心【%1$s】成本对象【%2$s】子要素【%3$s】未设置约当系数。", "MatFinalCalcAction_19", "macc-sca-mservice", new Object[0]),
                                        getDynamicObjectName(costCenterDy), getDynamicObjectName(costObjectDy), getDynamicObjectName(subElementDy));
                                LOG.info(errDesc);
                                taskRecorder.insertCalcErrorInfo(this.getDetailTaskConfigId(), key.getCostCenterid(), errDesc);
                                return false;
                            }
                        }

                        // With joint completion, both quantities are recomputed over
                        // non-by-products and weighted. For example, start 5, plan 20, finish 15
                        // and weight 2 add 30 to finish and 20 to ending.
                        if(ShareHelper.existsJoinPro(objectInfoMap)) {
                            //存在联产品完工入库，则重新计算比例
                            logger.info("成本核算对象id：{}存在联副产品入库信息", costObjectId);
                            proFinishQty = BigDecimal.ZERO;
                            proEndQty = BigDecimal.ZERO;
                            for(Map.Entry<Long, CalcResultObjectInfo> objectInfoEntry : objectInfoMap.entrySet()) {
                                CalcResultObjectInfo info = objectInfoEntry.getValue();
                                if("B".equals(info.getProductType())) {
                                    continue;//忽略副产品的数量
                                }
                                proFinishQty = proFinishQty.add(info.getFinishQty().multiply(info.getWeight()));
                                proEndQty = proEndQty.add(
                                        info.getStartQty().add(info.getPlanQty())
                                                .subtract(info.getFinishQty())
                                                .multiply(info.getWeight()));
                            }
                        }
                        logger.info("成本核算对象id【{}】,主联产品完工入库数量【{}】,期末在产数量【{}】", new Object[]{costObjectId, proFinishQty, proEndQty});

                        // divider is ending qty times factor plus finish qty. If it is zero, no
                        // split is possible, so an error is recorded and false is returned.
                        BigDecimal divider = proEndQty.multiply(equivalent).add(proFinishQty);
                        if (divider.compareTo(BigDecimal.ZERO) == 0) {
                            DynamicObject costCenterDy = BusinessDataServiceHelper.loadSingleFromCache(key.getCostCenterid(), "bos_costcenter", "id,name");
                            DynamicObject costObjectDy = BusinessDataServiceHelper.loadSingleFromCache(key.getCostObjectId(), "cad_costobject", "name");
                            DynamicObject subElementDy = BusinessDataServiceHelper.loadSingleFromCache(key.getSubelementId(), "cad_subelement", "name");
                            String errDesc = String.format(ResManager.loadKDString("成本中心:%1$s ,子要素: %2$s , 成本核算对象 :%3$s , 期末在产品数量*约当系数+完工入库数量=0。", "MatFinalCalcAction_20", "macc-sca-mservice", new Object[0]),
                                    getDynamicObjectName(costCenterDy), getDynamicObjectName(subElementDy), getDynamicObjectName(costObjectDy));
                            LOG.info(errDesc);
                            taskRecorder.insertCalcErrorInfo(this.getDetailTaskConfigId(), key.getCostCenterid(), errDesc);
                            return false;
                        } else {

                            // Example: remainder qty 10+30-25 = 15, finish 25, ending 10, factor
                            // 0.5, so divider 30. The difference is 15*25/30 = 12.5 and the ending
                            // balance is 2.5; amounts follow at the currency scale.
                            pdendqty = pdstartqty.add(pdcurrqty).subtract(pdcompqty);
                            pdendamount = pdstartamount.add(pdcurramount).subtract(pdcompanount).setScale(this.getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);

                            BigDecimal ratio = proFinishQty.divide(divider, 10, BigDecimal.ROUND_HALF_UP);

                            diffQty = pdendqty.multiply(proFinishQty)
                                    .divide(divider, 10, BigDecimal.ROUND_HALF_UP)
                                    .setScale(10, BigDecimal.ROUND_HALF_UP);
                            entryRow.addTaskValInfo("this", "", String.format("(PdStartQty %s + PdCurrQty %s - PdCompQty %s ) * Ratio %s ",
                                    pdstartqty, pdcurrqty, pdcompqty, ratio), "DiffQty", diffQty);

                            diffAmt = pdendamount.multiply(proFinishQty)
                                    .divide(divider, getContext().getCurrencyAmtScale(), BigDecimal.ROUND_HALF_UP);
                            entryRow.addTaskValInfo("this", "", String.format("(PdStartAmount %s + PdCurrAmount %s - PdCompAmount %s ) * Ratio %s",
                                    pdstartamount, pdcurramount, pdcompanount, ratio), "DiffAmt", diffAmt);


                            pdendqty = pdendqty.subtract(diffQty);
                            entryRow.addTaskValInfo("this", "", String.format("Std:1/2,PdStartQty %s + PdCurrQty %s - PdCompQty %s - DiffQty %s ",
                                    pdstartqty, pdcurrqty, pdcompqty, diffQty),
                                    "PdEndQty", pdendqty);

                            pdendamount = pdendamount.subtract(diffAmt);
                            entryRow.addTaskValInfo("this", "", String.format("Std:1/2,PdStartAmount %s + PdCurrAmount %s - PdCompAmount %s - DiffAmt %s ",
                                    pdstartamount, pdcurramount, pdcompanount, diffAmt),
                                    "PdEndAmount", pdendamount);
                        }
                    }
                }
            }
        }
        // All four results are written back whichever branch ran. Branches that set no difference
        // write zero.
        entryRow.setPdEndQty(pdendqty);
        entryRow.setPdEndAmount(pdendamount);
        entryRow.setDiffQty(diffQty);
        entryRow.setDiffAmount(diffAmt);
        return true;
    }

    /**
     * Returns an empty string for a missing object so error messages can still be formatted.
     */
    private String getDynamicObjectName(DynamicObject dynamicObject){
        if(dynamicObject == null){
            return "";
        }else{
            return dynamicObject.getString("name");
        }
    }

    /**
     * 清除上次计算生成的汇总行，成本更新差异行保留
     */
    private void clearCalcResultSpecialEntry(CalcResultHeader calcResult) {
        // Rows of cal types "1", "3" and "5" are removed, plus "2" when the material cal type is
        // "3" and "4" otherwise. Rows of diff type "3" are kept and moved to the material cal
        // type.
        Set<String> clearCalTypes = new HashSet<>(4);
        if (StringUtils.equals(args.getMatCalType(), "3")) {
            clearCalTypes.add("2");//平行结转要清空其他单据中的平行结转数据
        } else {
            clearCalTypes.add("4");
        }
        clearCalTypes.add("1");
        clearCalTypes.add("3");
        clearCalTypes.add("5");
        // Iterating from the end lets remove(i) delete rows without shifting entries that are
        // still to be checked.
        for(int i = calcResult.getEntryRows().size() - 1;i >= 0;i--) {
            CalcResultEntryRow entryRow = calcResult.getEntryRows().get(i);
            if("3".equals(entryRow.getDiffType())) {
                // 成本更新差异，核算类型改为物料核算类型
                entryRow.setCalType(args.getMatCalType());
            }else if(clearCalTypes.contains(entryRow.getCalType())) {
                calcResult.getEntryRows().remove(i);
            }
        }
    }

    /**
     * Set-based alternative to loadMatStdCost and doCalcCompleted. It joins this period's receipts
     * with standard costs and purchase prices, splits them into data types "2" and "1", and sums
     * per key. It reads the CalcDataArgs passed in, not the field.
     */
    private DataSet getStdCost(CalcDataArgs args) {
        String alokey =
                "kd.macc.sca.algox.utils.MatCostHelper" + ".getStdCost";//设置操作的标识,可按操作区分
        //取数过滤条件：核算组织 、当期
        QFilter commonFilter = FinishCalcHelper.getOrgAndCostCenterFilter(args);
        commonFilter.and(new QFilter("bookdate", "<=", args.getEndDate()));
        commonFilter.and(new QFilter("bookdate", ">=", args.getStartDate()));

        QFilter costObjectFilter =
                new QFilter("entryentity.costobject", "in", args.getCostObjects());//归集到成本核算对象的
        QFilter billstatus = new QFilter("billstatus", "=", "C");//已审核
        QFilter appNumQf = new QFilter("appnum", "=", "sca");

        Long costAccountId = Long.valueOf(String.valueOf(args.getCostAcctId()));
        boolean isUseMatVer = CostTypeHelper.isUseMatVer(costAccountId);

        String selectFields = Long.valueOf(args.getOrgId().toString()) + " orgid,"
                + "costcenter.masterid costcenterid," +
                Long.valueOf(args.getCostAcctId().toString()) + " costaccountid,"
                + Long.valueOf(args.getPeriodId().toString())
                + " periodid,entryentity.costobject.id costobjectid,entryentity.costobject.material"
                + ".masterid "
                + "materialid,entryentity.costobject.bomversion.id "
                + "matversionid,entryentity.costobject.auxpty.id auxptyid,entryentity.qty "
                + "qty,srcauditdate bizdate";
        //根据核算参数配置，重新设置匹配内容
        if (!isUseMatVer) {
            selectFields = Long.valueOf(args.getOrgId().toString()) + " orgid,"
                    + "costcenter.masterid "
                    + "costcenterid," +
                    Long.valueOf(args.getCostAcctId().toString()) + " costaccountid,"
                    + Long.valueOf(args.getPeriodId().toString())
                    + " periodid,entryentity.costobject.id "
                    + "costobjectid,entryentity.costobject.material.masterid materialid,0 "
                    + "matversionid,entryentity.costobject.auxpty.id auxptyid,"
                    + "entryentity.qty " + "qty,srcauditdate bizdate";
        }
        DataSet finishInputQty =
                QueryServiceHelper.queryDataSet(alokey, "cad_factnedoutputbill", selectFields,
                        new QFilter[] {commonFilter,
                                costObjectFilter, billstatus, appNumQf}, null);

        // The cost type filter is reached through the cost account's cost type record, so both
        // loads must succeed for the filter to be built.
        DynamicObject costaccountInfo =
                BusinessDataServiceHelper.loadSingle(args.getCostAcctId(),
                        "cal_bd_costaccount");
        DynamicObject costTypeInfo =
                BusinessDataServiceHelper.loadSingle(costaccountInfo.getLong("costtype.masterid"),
                        "cad_costtype");
        QFilter costtypeFilter =
                new QFilter("costtype", "=", costTypeInfo.getLong("masterid"));//成本类型

        QFilter calcTypeFilter =
                new QFilter("entryentity.datatype", "in", new String[] {"2", "3", "4"});
        QFilter stdIsMainDataFilter = new QFilter("ismaindata", "=", 1); //最新标准
        // 抽取外购物料明细行中外购物料、子件和费用
        Set<Long> notInCalcIds = new HashSet<>(16);
        Set<Long> purPricesIds = new HashSet<>(16);
        // A null material filter is passed, so purchase materials are resolved over the whole cost
        // type.
        dealPurPricesMat(notInCalcIds, purPricesIds, costtypeFilter, calcTypeFilter,
                stdIsMainDataFilter, null);
        //费用标准、外购物料、子件成本
        QFilter calcIdFilter = new QFilter("id", "not in", notInCalcIds);
        DataSet calcDataSet = QueryServiceHelper.queryDataSet(
                "kd.macc.cad.business.check.ProductStdCostCheckAction.getCalcCostObjectDataSet",
                "cad_calceffectiveresult",
                "material.masterid matid,matvers.id matverId,auxproperty.id auxptyId,entryentity"
                        + ".submaterial.id submatid,entryentity.submatvers.id "
                        + "submatverId,entryentity"
                        + ".subauxproperty" + ".id " + "subauxptyId,"
                        + "effectdate,expdate,entryentity"
                        + ".resource."
                        + "id "
                        + "resourceid,entryentity.calcbasis calcbasis,entryentity.element"
                        + ".masterid "
                        + "elementid,entryentity.subelement.masterid subelementid,entryentity"
                        + ".subelement"
                        + ".type subelementtype,entryentity.qty subqty,entryentity.stdprice "
                        + "stdprice,entryentity.datatype calcdatatype,0 ispurprice",
                new QFilter[] {costtypeFilter, calcTypeFilter, stdIsMainDataFilter,
                        calcIdFilter}, null);

        //取外购物料成本价格的数据集合
        QFilter purPriceIdFilter = new QFilter("id", "in", purPricesIds);
        DataSet purPriceDataSet = QueryServiceHelper.queryDataSet(
                "kd.macc.cad.business.check.ProductStdCostCheckAction.getPurpriceDataSet",
                "cad_purprices",
                "material.masterid matid,0 matverId,0 auxptyId,material.masterid "
                        + "submatid,matversion"
                        + ".id submatverId,auxpty.id subauxptyId,createtime effectdate,createtime "
                        + "expdate,0 resourceid,'' calcbasis,entryentity.element.masterid elementid,"
                        + "entryentity.subelement.masterid subelementid,entryentity.subelement.type "
                        + "subelementtype,1 "
                        + "subqty,entryentity.price stdprice,'' calcdatatype,1 ispurprice",
                new QFilter[] {purPriceIdFilter}, null);
        // Null version and aux ids become 0 so that purchase rows can match receipts on all three
        // join columns.
        DataSet purPDataSet = purPriceDataSet.select("matid,case when matverId is null "
                + "then 0 else matverId end matverId,case when auxptyId is null "
                + "then 0 else auxptyId end auxptyId,submatid,case when submatverId is "
                + "null then 0 else submatverId end "
                + "submatverId,case when subauxptyId is null then 0 else subauxptyId end "
                + "subauxptyId,"
                + "effectdate,expdate,resourceid,calcbasis,elementid, subelementid,"
                + "subelementtype,subqty,stdprice,calcdatatype,ispurprice").copy();
        calcDataSet = calcDataSet.union(purPDataSet);

        // A left join keeps receipts without standard cost. The following filter keeps rows dated
        // within validity at both ends, or purchase prices, and computes stdqty and stdcost from
        // receipt qty.
        JoinDataSet joinDataSet = finishInputQty.join(calcDataSet, JoinType.LEFT);
        joinDataSet.on("materialid", "matid");
        joinDataSet.on("matversionid", "matverId");
        joinDataSet.on("auxptyid", "auxptyId");
        DataSet calcAllDataSet = joinDataSet.select(
                new String[] {"orgid", "costaccountid", "periodid", "costcenterid",
                        "costobjectid", "qty", "bizdate"},
                new String[] {"matid", "matverId", "auxptyId", "submatid", "submatverId",
                        "subauxptyId", "effectdate", "expdate", "resourceid", "calcbasis",
                        "elementid", "subelementid", "subelementtype", "subqty", "stdprice",
                        "calcdatatype", "ispurprice"}).finish();
        //根据业务日期、有效期过来出正确的标准设置的标准成本数据（明细与汇总数据）
        calcAllDataSet = calcAllDataSet.select("orgid,costaccountid,periodid,"
                + "costcenterid,"
                + "costobjectid,matid materialid,matverId matversionid,"
                + " auxptyId auxptyid,"
                + "bizdate,effectdate,expdate,"
                + " submatid,submatverId,subauxptyId,resourceid,calcbasis,"
                + "elementid,subelementid,subelementtype,qty*subqty stdqty,qty*stdprice "
                + "stdcost,"
                + "calcdatatype,"
                + "ispurprice")
                //根据业务日期筛选有效的标准成本
                .where(" (expdate >= bizdate and effectdate <= bizdate) or ispurprice =1");

        // Sub-part rows take data type '2' from items of type 2, 3 or purchase; the next set takes
        // data type '1' from types 2, 4 or purchase. This is the same routing as
        // doCalcCompletedRow.
        DataSet stdCostSubData =
                calcAllDataSet.select("orgid,costaccountid,periodid,costcenterid,"
                        + "costobjectid,"
                        + "submatid materialid,submatverId matversionid,subauxptyId auxptyid,"
                        + "resourceid,case when resourceid == 0 then '' else calcdatatype end "
                        + "costlevel,calcbasis,"
                        + "elementid,subelementid,"
                        + "subelementtype,stdqty,stdcost,'3' "
                        + "caltype,case when subelementtype == '001' OR subelementtype == '002' then '1' else '2' end  "
                        + "difftype,'2' datatype,calcdatatype,0 pdstartqty,0 pdstartamount,0 pdcurrqty,"
                        + "0 pdcurramount,0 pdcompqty,0 "
                        + "pdcompanount,0 pdendqty,0 pdendamount,0 diff,0 totalqty,0 totalamount,0 totalstdqty,"
                        + "0 totalstdamount,ispurprice")
                        //datatype为'2'：calcdatatype为2或3，或者是外购
                        .where(" (calcdatatype = '2' or calcdatatype = '3') or ispurprice =1");
        //datatype为'1'的数据
        DataSet stdCostCompData =
                calcAllDataSet.select("orgid,costaccountid,periodid,costcenterid,"
                        + "costobjectid,"
                        + "submatid materialid,submatverId matversionid,subauxptyId auxptyid,"
                        + "resourceid,'' costlevel,"
                        + "calcbasis,elementid,subelementid,"
                        + "subelementtype,stdqty,stdcost,'3' "
                        + "caltype,case when subelementtype == '001' OR subelementtype == '002' then '1' else '2' end "
                        + " difftype,'1' datatype,calcdatatype,0 pdstartqty,0 pdstartamount,0 "
                        + "pdcurrqty,"
                        + "0 pdcurramount,0 pdcompqty,0 pdcompanount,0 pdendqty,"
                        + "0 pdendamount,0 diff,0 totalqty,0 totalamount,0 totalstdqty,0 "
                        + "totalstdamount,ispurprice")
                        //datatype为'1'：calcdatatype为2或4，或者是外购
                        .where(" (calcdatatype = '2' or calcdatatype = '4') or ispurprice =1");
        // The union is grouped by every key column and all numeric columns are summed. Rows with
        // equal keys from both sets stay apart because datatype is a grouping column.
        DataSet stdCostAllDataSet = stdCostSubData.union(stdCostCompData);

        GroupbyDataSet groupDataSet = stdCostAllDataSet.groupBy(
                new String[] {"orgid", "costaccountid", "periodid", "costcenterid",
                        "costobjectid", "materialid", "matversionid", "auxptyid", "resourceid",
                        "costlevel", "calcbasis", "elementid", "subelementid", "difftype",
                        "caltype", "datatype"});
        groupDataSet.sum("pdstartqty");
        groupDataSet.sum("pdstartamount");
        groupDataSet.sum("pdcurrqty");
        groupDataSet.sum("pdcurramount");
        groupDataSet.sum("pdcompqty");
        groupDataSet.sum("pdcompanount");
        groupDataSet.sum("pdendqty");
        groupDataSet.sum("pdendamount");
        groupDataSet.sum("diff");
        groupDataSet.sum("totalqty");
        groupDataSet.sum("totalamount");
        groupDataSet.sum("totalstdqty");
        groupDataSet.sum("totalstdamount");
        groupDataSet.sum("stdqty");
        groupDataSet.sum("stdcost");
        String seleFields =
                "orgid, costaccountid, costobjectid, costcenterid, periodid, "
                        + "resourceid,costlevel,calcbasis,elementid, "
                        + "subelementid, materialid, auxptyid, matversionid, datatype, difftype, "
                        + "caltype, stdqty, stdcost, "
                        + "pdstartqty, pdstartamount, pdcurrqty, pdcurramount, pdcompqty, "
                        + "pdcompanount, pdendqty, pdendamount, diff, totalqty, "
                        + "totalamount, totalstdqty, totalstdamount,0 costupdatediffamt";
        return groupDataSet.finish().select(seleFields);
    }

    //获取外购的成本对象的外购物料、子，非外购的物料、子
    private void dealPurPricesMat(Set<Long> notInCalcIds, Set<Long> purPricesIds,
            QFilter costtypeFilter,
            QFilter calcTypeFilter, QFilter stdIsMainDataFilter, QFilter materialIdFilter) {
        // Bom settings of the cost type sort materials: isdowncalc marks self-calculated
        // materials, and the others become purchase keys. A material with any self-calculated
        // setting is removed from the purchase list.
        Set<Long> purPriceMats = new HashSet<>(16);
        Set<Long> selfPriceMats = new HashSet<>(16);
        Set<MaterialKey> purPricesSet = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("dealPurPricesMat1"),
                "cad_bomsetting",
                "number,material.masterid matid,material.number matnumber,bomversion"
                        + ".id matverId,auxprop.id auxptyId,isdowncalc",
                new QFilter[] {costtypeFilter, materialIdFilter}, null)) {
            //从物料与成本类型的bom参数配置中，找出哪些物料是采购的，哪些不是采购的
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long matId = row.getLong("matid");
                if (row.getBoolean("isdowncalc")) {
                    selfPriceMats.add(matId);
                } else {
                    MaterialKey matInfo =
                            new MaterialKey(matId, row.getLong("matverId"), row.getLong("auxptyId"));
                    purPricesSet.add(matInfo);
                }
                purPriceMats.add(matId);
            }
            if (!selfPriceMats.isEmpty()) {
                purPriceMats.removeAll(selfPriceMats);//保留外购的物料
            }
        }
        // Both sets must be non-empty. Effective standard results whose key is a purchase key are
        // excluded, and purchase price records with a matching key are collected instead.
        if (!purPricesSet.isEmpty() && !purPriceMats.isEmpty()) {
            QFilter matQf = new QFilter("material", "in", purPriceMats);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("dealPurPricesMat2"),
                    "cad_calceffectiveresult", "id,material.masterid matid,matvers.id matverId,"
                            + "auxproperty.id auxptyId", new QFilter[] {costtypeFilter,
                            calcTypeFilter, stdIsMainDataFilter, matQf, materialIdFilter}, null)) {
                //剔除标准成本价目表中本身就是外购的物料
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    MaterialKey matInfo =
                            new MaterialKey(row.getLong("matid"), row.getLong("matverId"),
                                    row.getLong("auxptyId"));
                    if (purPricesSet.contains(matInfo)) {
                        notInCalcIds.add(row.getLong("id"));
                    }
                }
            }

            try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("dealPurPricesMat3"),
                    "cad_purprices", "id,material.masterid matid,matversion.id matverId,auxpty.id auxptyId",
                    new QFilter[] {costtypeFilter, materialIdFilter, matQf}, null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    MaterialKey matInfo = new MaterialKey(row.getLong("matid"), row.getLong("matverId"),
                            row.getLong("auxptyId"));
                    if (purPricesSet.contains(matInfo)) {
                        purPricesIds.add(row.getLong("id"));
                    }
                }
            }
        }
        LOG.info(String.format(ResManager.loadKDString("扫描到需要排除的生效卷算结果表 %s 张，"
                        + " 外购价目表 %s 张", "MatFinalCalcAction_9", "macc-sca-mservice",
                new Object[0]), notInCalcIds.size(), purPricesIds.size()));
    }

    /**
     * Collects the material keys of the batch's main and side cost objects. Only materials missing
     * from the context cache are queried, and the whole cache is returned.
     */
    private Map<MaterialKey, Map<MatStdCostKey, List<MatStdCostItem>>> loadMatStdCost() {
        Set<MaterialKey> matKeys = new HashSet<>(10);
        Set<String> selectFields = new HashSet<>(4);
        selectFields.add("material");
        selectFields.add("bomversion");
        selectFields.add("auxpty");
        MainEntityType subType =
                (MainEntityType) EntityMetadataCache.getSubDataEntityType("cad_costobject",
                        selectFields);
        // 本批的主产品及联副产品成本核算对象
        DynamicObject[] costObjectObjs = BusinessDataServiceHelper.load(
                getSingleBatchContext().getMainSideCostObjectIds().toArray(), (DynamicObjectType) subType);
        // Without material versions the version part of each key is 0, matching the receipt keys
        // built in loadFactnedoutputBill.
        boolean isUseMatVer = CostTypeHelper.isUseMatVer(args.getCostAccountId());
        for (DynamicObject costObject : costObjectObjs) {
            MaterialKey matKey = new MaterialKey(costObject.getLong("material.masterid"),
                    isUseMatVer ? costObject.getLong("bomversion.id") : 0L,
                    costObject.getLong("auxpty.id")
            );
            matKeys.add(matKey);
        }

        Set<Long> materialIds = new HashSet<>();
        for (MaterialKey matKey : matKeys) {
            // The cache is checked per full key, but the query filters by material id, so every
            // version and aux of a missing material is loaded at once.
            if (!getContext().getMatStdCosts().containsKey(matKey)) {
                materialIds.add(matKey.getMaterialId());
            }
        }
        if (!materialIds.isEmpty()) {
            Map<MaterialKey, Map<MatStdCostKey, List<MatStdCostItem>>> matStdCosts = new HashMap<>();
            Long costTypeId =
                    kd.macc.sca.algox.utils.CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(args.getCostAccountId(),
                            args.getOrgId(), args.getManuOrgId());
            //排除机差和外购的数据
            QFilter costtypeFilter =
                    new QFilter("costtype", "=", costTypeId);
            QFilter calcTypeFilter = new QFilter("entryentity.datatype", "in",
                    new String[] {"2", "3", "4"});


            QFilter stdIsMainDataFilter = new QFilter("ismaindata", "=", 1); //最新标准
            // Keeps standards whose validity overlaps the period. doCalcCompleted then checks each
            // receipt's business date against the exact range.
            QFilter effectDateFilter = new QFilter("effectdate", "<=", args.getEndDate());//生效日期要生效
            QFilter expDateFilter = new QFilter("expdate", ">=", args.getStartDate());//失效日期要未失效
            QFilter materilIdFilter = new QFilter("material", "in", materialIds);

            // 抽取外购物料明细行中外购物料、子件和费用
            Set<Long> notInCalcIds = new HashSet<>(16);
            Set<Long> purPricesIds = new HashSet<>(16);
            dealPurPricesMat(notInCalcIds, purPricesIds, costtypeFilter, calcTypeFilter,
                    stdIsMainDataFilter, materilIdFilter);
            //费用标准、外购物料、子件成本
            QFilter calcIdFilter = null;
            // The exclusion filter is added only when ids exist; otherwise a null element takes
            // its place in the filter array.
            if(!notInCalcIds.isEmpty()) {
                calcIdFilter = new QFilter("id", "not in", notInCalcIds);
            }
            this.loadCalcEffectiveResult(matStdCosts,
                    new QFilter[] {costtypeFilter, calcTypeFilter,
                            stdIsMainDataFilter, calcIdFilter, effectDateFilter, expDateFilter,
                            materilIdFilter});

            // 外购物料成本
            if (!purPricesIds.isEmpty()) {
                QFilter purPriceIdFilter = new QFilter("id", "in", purPricesIds);
                this.loadPurPrice(matStdCosts, new QFilter[] {purPriceIdFilter, materilIdFilter});
            }
            // Newly loaded standards are merged into the shared context, so later batches in the
            // same run reuse them.
            getContext().getMatStdCosts().putAll(matStdCosts);
        }

        return getContext().getMatStdCosts();
    }

    private void loadCalcEffectiveResult(
            Map<MaterialKey, Map<MatStdCostKey, List<MatStdCostItem>>> matStdCosts,
            QFilter[] filters) {
        // Each row becomes one cost item under its material key and validity range, marked as not
        // a purchase price. Rows sharing the material and the range end up in the same item list.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey(""),
                "cad_calceffectiveresult",
                "material.masterid matid,matvers.id matverId,auxproperty.id auxptyId,"
                        + "entryentity.submaterial.id submatid,entryentity.submatvers"
                        + ".id submatverId,entryentity.subauxproperty.id subauxptyId,"
                        + "effectdate,expdate,"
                        + "entryentity.resource.id resourceid,entryentity.calcbasis "
                        + "calcbasis,entryentity"
                        + ".element" + ".masterid elementid,entryentity.subelement"
                        + ".masterid subelementid,entryentity.subelement.type subelementtype,"
                        + "entryentity.qty "
                        + "subqty,entryentity.stdprice stdprice,entryentity.datatype "
                        + "calcdatatype,0 ispurprice", filters, null)) {
            int rowCount = 0;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                rowCount++;
                MaterialKey matKey = new MaterialKey(row.getLong("matid"),
                        row.getLong("matverId"), row.getLong("auxptyId"));
                MatStdCostKey costKey = new MatStdCostKey(
                        matKey.getMaterialId(), matKey.getMatVersionId(), matKey.getAuxptyId(),
                        row.getDate("effectdate"), row.getDate("expdate"), false);
                MatStdCostItem costItem = new MatStdCostItem(
                        row.getLong("submatid"), row.getLong("submatverId"),
                        row.getLong("subauxptyId"), row.getLong("resourceid"),
                        row.getString("calcbasis"),
                        row.getLong("elementid"), row.getLong("subelementid"),
                        row.getString("subelementtype"),
                        row.getBigDecimal("subqty"), row.getBigDecimal("stdprice"),
                        row.getString("calcdatatype")
                );
                Map<MatStdCostKey, List<MatStdCostItem>> map = matStdCosts.computeIfAbsent(matKey,
                        s -> new HashMap<>());
                List<MatStdCostItem> costItems = map.computeIfAbsent(costKey,
                        s -> new ArrayList<>());
                costItems.add(costItem);
            }
            LOG.info(String.format(ResManager.loadKDString(
                    "读取生效卷算结果表完毕，共取出数据%s行，取数条件：\r\n %s", "MatFinalCalcAction_10",
                    "macc-sca-mservice", new Object[0]), rowCount,
                    this.getContext().getFilterBuilder().buildQFilterLogString(filters)));
        }
    }

    private void loadPurPrice(
            Map<MaterialKey, Map<MatStdCostKey, List<MatStdCostItem>>> matStdCosts,
            QFilter[] filters) {
        // Purchase prices are keyed with version 0 and aux 0 and a validity range of the creation
        // time. They are marked as purchase prices, so doCalcCompleted skips the date check and
        // doCalcCompletedRow books them under both data types.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey(""), "cad_purprices",
                "material.masterid matid,0 matverId,0 auxptyId,material.masterid "
                        + "submatid,"
                        + "matversion.id submatverId,auxpty.id subauxptyId,createtime "
                        + "effectdate,"
                        + "createtime expdate,0 resourceid,'' calcbasis,entryentity.element"
                        + ".masterid "
                        + "elementid,entryentity.subelement.masterid subelementid,"
                        + "entryentity.subelement.type subelementtype,1 "
                        + "subqty,entryentity.price stdprice,'' calcdatatype,1 ispurprice",
                filters, null)) {
            // Item qty is 1 and the price is the entry price, so completion qty equals receipt qty
            // and the amount equals receipt qty times price.
            int rowCount = 0;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                rowCount++;
                MaterialKey matKey = new MaterialKey(row.getLong("matid"),
                        row.getLong("matverId"), row.getLong("auxptyId"));
                MatStdCostKey costKey = new MatStdCostKey(
                        matKey.getMaterialId(), matKey.getMatVersionId(), matKey.getAuxptyId(),
                        row.getDate("effectdate"), row.getDate("expdate"), true);
                MatStdCostItem costItem = new MatStdCostItem(
                        row.getLong("submatid"), row.getLong("submatverId"),
                        row.getLong("subauxptyId"), row.getLong("resourceid"),
                        row.getString("calcbasis"),
                        row.getLong("elementid"), row.getLong("subelementid"),
                        row.getString("subelementtype"),
                        row.getBigDecimal("subqty"), row.getBigDecimal("stdprice"),
                        row.getString("calcdatatype")
                );
                Map<MatStdCostKey, List<MatStdCostItem>> map = matStdCosts.computeIfAbsent(matKey,
                        s -> new HashMap<>());
                List<MatStdCostItem> costItems = map.computeIfAbsent(costKey,
                        s -> new ArrayList<>());
                costItems.add(costItem);
            }
            LOG.info(String.format(ResManager.loadKDString("读取外购物料价目表完毕，共取出数据%s行，取数条件：\r\n %s",
                    "MatFinalCalcAction_11", "macc-sca-mservice", new Object[0]), rowCount,
                this.getContext().getFilterBuilder().buildQFilterLogString(filters)));
        }
    }
}
