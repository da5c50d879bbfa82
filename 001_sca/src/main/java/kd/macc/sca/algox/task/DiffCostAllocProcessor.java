/*
 * Runs difference allocation for the materials in the current calculation. It collects cost
 * adjustment rows for the org, cost account and period, then left-joins each row to the cost
 * record entry it adjusts to pick up the business bill and entry ids. When the price reversal form
 * metadata exists, it appends price reversal rows shaped to the same columns. The merged set goes
 * to the calculate function, which must be a DiffAllocDealFunction, and on success an outsourced
 * cost trace service is invoked. beforCalculate must run before doCalculate, because it fills the
 * material id set that every query filters on.
 */
package kd.macc.sca.algox.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.alloc.function.AbstractCalcFunction;
import kd.macc.sca.algox.alloc.output.CalcResult;
import kd.macc.sca.algox.calc.function.DiffAllocDealFunction;
import kd.macc.sca.algox.calc.input.CalcDataArgs;
import kd.macc.sca.algox.calc.input.CalcMaterial;
import kd.macc.sca.algox.utils.DiffCalcResultHelper;

/**
 * Description: 差异分配 运行处理
 *
 */
public class DiffCostAllocProcessor extends AbstractCalcProcessor {

    private Log logger = LogFactory.getLog(DiffCostAllocProcessor.class);
    /**
     * Material ids of the current calculation, empty until beforCalculate fills it, and shared by
     * all three queries and the trace call.
     */
    private Set<Object> materialIds = new HashSet<Object>(16);

    DiffCostAllocProcessor(AbstractCalcFunction calculateFunction, CalcDataArgs args) {
        super(calculateFunction, args);
    }

    public DiffCostAllocProcessor(AbstractCalcFunction calculateFunction,
                                  CalcDataArgs args, Map params) {
        super(calculateFunction, args);
    }

    //最先执行
    @Override
    public void beforCalculate(CalcDataArgs args) {
        // Collecting into a set drops duplicate ids when several materials of the current
        // calculation share one material id.
        materialIds = args.getCurCalcMat().stream().map(CalcMaterial::getMaterialId).collect(Collectors.toSet());
    }

    /**
     * 查询成本调整单及跌价冲回数据, 进行差异分配
     */
    @Override
    public CalcResult doCalculate() {
        // Starts empty and only ever gets a success flag or error info below, never row-level
        // results.
        CalcResult calcResult = new CalcResult();
        DataSet costadjbills = null;
        DataSet costadjds = null;
        try {
            logger.info("开始获取出库类型成本调整单数据");
            costadjbills = getCostAdjustCollData(this.materialIds);
            logger.info("开始获取核算成本记录数据");
            DataSet costCheckRecord = getCostCheckRecord(this.materialIds);
            // The left join keeps adjustment rows that have no matching cost record entry, and
            // their bizbillid and bizbillentryid come out null. Matching on both bill id and entry
            // id pairs a record only with the exact inventory bill entry it covers.
            JoinDataSet joinDataSet = costadjbills.leftJoin(costCheckRecord).on("invbillid", "recordid")
                    .on("invbillentryid", "rentryid");
            String[] adjBillFieldNames = costadjbills.getRowMeta().getFieldNames();
            String[] recordFieldNames = {"bizbillid", "bizbillentryid"};
            // Output columns are every adjustment column in query order followed by the two record
            // columns; the price reversal query lists its columns in this same order, which the
            // union below depends on.
            String[] allFields = (String[]) ArrayUtils.addAll(adjBillFieldNames, recordFieldNames);
            costadjds = joinDataSet.select(allFields).finish();

            // 跌价冲回单: 直接构造一个CostAdjust虚拟数据集, 然后与CostAdjustCollData数据集合并即可
            DataSet fallPriceData = getFallPrice();
            logger.info("获取跌价冲回单据数据集合是否为空：" + (fallPriceData == null || fallPriceData.isEmpty()));
            // Null means the extension form metadata is missing and the union is skipped; an empty
            // but non-null set is still unioned.
            if (fallPriceData != null){
                // 统一字段类型, 才能进行合并
                costadjds = changFiledDataType(costadjds, "mentryid", Long.class);
                costadjds = changFiledDataType(costadjds, "invbillid", Long.class);
                costadjds = changFiledDataType(costadjds, "invbillentryid", Long.class);
                costadjds = changFiledDataType(costadjds, "bizbillid", Long.class);
                costadjds = changFiledDataType(costadjds, "bizbillentryid", Long.class);
                costadjds = changFiledDataType(costadjds, "entryseq", Integer.class);
                costadjds = costadjds.union(fallPriceData);
            }


            logger.info("开始差异分配");
            // 进行差异分配
            ((DiffAllocDealFunction) getCalculateFunction()).calculate(costadjds);
            calcResult.setAllSuccess(true);
            // 跟外协差异追溯联动
            DispatchServiceHelper.invokeBizService("fi", "cal", "OutsourcedCostTraceableService", "doTraceCost",
                    new Object[]{args.getCostAccount(), args.getPeriod(), materialIds});
        } catch (Exception e) {
            logger.error("" + e.getLocalizedMessage());
            // The exception object itself is stored under the key error so callers can inspect it.
            Map<String, Object> errInfo = new HashMap<String, Object>();
            errInfo.put("error", e);
            calcResult.setErrInfo(errInfo);
            calcResult.setAllSuccess(false);
            return calcResult;
        } finally {
            // Closes the raw adjustment set and the final merged set on both the success and error
            // paths.
            DiffCalcResultHelper.closeDataSet(costadjbills, costadjds);
        }
        return calcResult;
    }

    /**
     * Exposes the record header id as recordid and the entry id as rentryid so they can be joined
     * against invbillid and invbillentryid of the adjustment rows.
     */
    protected DataSet getCostCheckRecord(Set<Object> materialIds) {

        String algoKey = "kd.macc.sca.algox.task.DiffCostAllocProcessor.getCostCheckRecord";
        // 获取核算成本记录
        QFilter orgId = new QFilter("calorg", "=", args.getOrgId());
        QFilter qfCostAccount = new QFilter("costaccount", "=", args.getCostAccount());
        QFilter period = new QFilter("period", "=", args.getPeriod());
        QFilter material = new QFilter("entry.material.id", "in", materialIds);

        String selectFields = "id AS recordid,entry.id rentryid," +
                "bizbillid AS bizbillid,entry.bizbillentryid AS bizbillentryid";
        DataSet costRecord = QueryServiceHelper.queryDataSet(algoKey, "cal_costrecord_subentity", selectFields
                , new QFilter[]{qfCostAccount, orgId, period, material}, null);
        return costRecord;
    }

    /**
     * Reads at sub-entry level, one row per cost element line, so an entry with several elements
     * yields several rows sharing mentryid.
     */
    private DataSet getCostAdjustCollData(Set<Object> materialIds) {
        String algoKey = "kd.macc.sca.algox.task.DiffCostAllocProcessor.getCostAdjustCollData";
        // 根据条件筛选,并查询需要的字段
        QFilter billType = new QFilter("biztype", "=", "B");
        // 排除差异类型为B的调整单
        billType.and("difftype", "!=", "B");
        QFilter orgId = new QFilter("calorg", "=", args.getOrgId());
        QFilter qfCostAccount = new QFilter("costaccount", "=", args.getCostAccount());
        QFilter period = new QFilter("period", "=", args.getPeriod());
        QFilter material = new QFilter("entryentity.material.id", "in", materialIds);
        // Sub-entries with a zero adjustment amount are dropped, so every row carries a non-zero
        // subadjustamt.
        QFilter subadjamt = new QFilter("entryentity.subentryentity.sub_adjustamt", "!=", BigDecimal.ZERO);
        // difftype is exposed as createtype; the price reversal rows put the constant C in that
        // column.
        String selectFields = "costaccount.id AS costaccount,calorg.id AS org,entryentity.material.id AS material," +
                "entryentity.mversion.id AS mversion,entryentity.assist.id AS assist," +
                "entryentity.adjustamt AS adjustamt,id,billno,entryentity.id AS mentryid," +
                "entryentity.seq AS entryseq,difftype createtype,billtype.number AS billtypeno," +
                "entryentity.invbillid AS invbillid," +
                "entryentity.invbillentryid AS invbillentryid, " +
                "entryentity.subentryentity.costelement.id AS costelement," +
                "entryentity.subentryentity.costsubelement.id AS costsubelement, " +
                "entryentity.subentryentity.costelement.type AS elementProp," +
                "entryentity.subentryentity.costsubelement.type AS subelementProp," +
                "entryentity.subentryentity.sub_adjustamt AS subadjustamt," +
                "entryentity.subentryentity.id AS detailId," +
                "entryentity.id AS entryid";
        DataSet costRecord = QueryServiceHelper.queryDataSet(algoKey, "cal_costadjust_subentity", selectFields
                , new QFilter[]{qfCostAccount, billType, orgId, period, material, subadjamt}, null);
        return costRecord;
    }

    /**
     * Returns null when the price reversal extension metadata is not registered. Otherwise it
     * returns rows of bills in status C for the org, cost account and period, limited to two
     * business bill types and the current materials, already cast to the column types the
     * adjustment set uses.
     */
    private DataSet getFallPrice(){
        // 跌价冲回单扩展元数据不存在时不查询
        QFilter metaFilter = new QFilter("number", "=", "ynzy_cal_price_revbil_ext");
        // This lookup runs on every call, so no extension field path is queried when the form is
        // absent.
        boolean exist = QueryServiceHelper.exists("bos_formmeta", metaFilter.toArray());
        logger.info("跌价冲回单是否存在：" + exist);
        if (!exist){
            return null;
        }

        String algoKey = "kd.macc.sca.algox.task.DiffCostAllocProcessor.getFallPrice";
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccount());
        filter.and("periodid.id", "=", args.getPeriod());
        filter.and("billstatus","=","C");
        // 限定的业务单据类型
        Set<Long> bizBilltypes = new HashSet<>(16);
        bizBilltypes.add(1051649321084129280L);
        bizBilltypes.add(1055789466989421568L);
        filter.and("entry.ynzy_issueentry.ynzy_bizbilltype","in", bizBilltypes);
        // Uses the same material set as the adjustment query, so the union only adds rows for
        // materials in this calculation.
        filter.and("entry.material", "in", this.materialIds);
        logger.info("跌价数据查询过滤条件：" + filter.toString());
        DataSet fallPriceData = QueryServiceHelper.queryDataSet(algoKey, "cal_price_revbill", getFallPricefields(), filter.toArray(), null);

        // These are the same casts in the same order as in doCalculate, because the union needs
        // matching column order and types.
        fallPriceData = changFiledDataType(fallPriceData, "mentryid", Long.class);
        fallPriceData = changFiledDataType(fallPriceData, "invbillid", Long.class);
        fallPriceData = changFiledDataType(fallPriceData, "invbillentryid", Long.class);
        fallPriceData = changFiledDataType(fallPriceData, "bizbillid", Long.class);
        fallPriceData = changFiledDataType(fallPriceData, "bizbillentryid", Long.class);
        fallPriceData = changFiledDataType(fallPriceData, "entryseq", Integer.class);
        return fallPriceData;
    }

    /**
     * Selects every field except filedName, then appends cast(filedName as SimpleName)as
     * filedName. For fields a, b, c with filedName b and Long, it selects a, c, cast(b as Long)as
     * b, so the cast field always moves to the end.
     */
    public static <T> DataSet changFiledDataType(DataSet dataSet, String filedName, Class<T> clazz){
        dataSet = dataSet.select(arraysToString(
                addFileds(removeFiled(dataSet.getRowMeta().getFieldNames(),filedName), "cast("+filedName+" as "+clazz.getSimpleName()+")"+"as "+filedName+"")
        ));
        return dataSet;
    }

    /**
     * Arrays.toString gives [a, b]; stripping the first and last character leaves the
     * comma-separated list a, b for select.
     */
    public static String arraysToString(String[] sourceFileds){
        String arrayS = Arrays.toString(sourceFileds);
        return arrayS.substring(1,arrayS.length()-1);
    }

    public static String[] addFileds(String[] source, String... addFiled){
        return (String[]) ArrayUtils.addAll(source,addFiled);
    }

    /**
     * Keeps the order of source and drops every occurrence of the given names; names not present
     * in source are ignored.
     */
    public static String[] removeFiled(String[] source,String... removeFileds){
        Set<String> removeFiledSet = new HashSet<>(removeFileds.length);
        for (String removeFiled:removeFileds) {
            removeFiledSet.add(removeFiled);
        }
        List<String> fileds = new ArrayList<>(source.length);
        for (String string:source) {
            if (!removeFiledSet.contains(string)){
                fileds.add(string);
            }
        }
        return fileds.toArray(new String[fileds.size()]);
    }

    /**
     * Mirrors the adjustment query column by column, using constants where the reversal bill has
     * no such field. Amounts are negated as 0 minus the issue amount, so an issue of 100 becomes
     * an adjustment of -100. One bill entry id fills mentryid, invbillentryid and bizbillentryid
     * alike, and one bill id fills both invbillid and bizbillid.
     */
    private String getFallPricefields(){
        return  "costaccount.id AS costaccount,org.id AS org,entry.material.id AS material," +
                "0L AS mversion,entry.assist.id AS assist," +
                "0-entry.ynzy_issueentry.ynzy_issueamount AS adjustamt," +
                "id,billno,entry.ynzy_issueentry.ynzy_bizbillentryid AS mentryid," +
                "entry.ynzy_issueentry.ynzy_bizbillentryseq AS entryseq,'C'" +
                " as createtype,entry.ynzy_issueentry.ynzy_billtype AS billtypeno," +
                "entry.ynzy_issueentry.ynzy_bizbillid AS invbillid," +
                "entry.ynzy_issueentry.ynzy_bizbillentryid AS invbillentryid," +
                "773126985240072192L AS costelement," + // 固定成本要素
                "773175233367685120L AS costsubelement," + // 固定成本子要素
                "'001' AS elementProp," +
                "'001' AS subelementProp," +
                "0-entry.ynzy_issueentry.ynzy_issueamount AS subadjustamt," +
                "0L AS detailId," +
                "entry.ynzy_issueentry.id AS entryid," +
                "entry.ynzy_issueentry.ynzy_bizbillid as bizbillid," +
                "entry.ynzy_issueentry.ynzy_bizbillentryid as bizbillentryid";
    }
}
