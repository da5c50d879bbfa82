/*
 * Computes manufacturing-fee absorption for one batch of cost objects in a cost calculation run.
 * First it handles outsourced cost objects: it prices audited completed-output quantities with the
 * outsource standard price in force at the audit date and adds calc result rows. Next it loads the
 * resource rate tables (cached in the shared context so later batches reuse them), deletes this
 * period's resource absorption bills that have no voucher, and sums the ones that do. Each
 * resource usage row then yields calc result rows at full amount plus a new absorption bill for
 * only the difference against vouchered amounts. Vouchered bills whose resource changed or whose
 * usage row is gone get negating bills, and every new bill is saved in one call at the end.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CalcResultHelper;
import kd.macc.sca.algox.utils.CostTypeHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CostCalcFilterBuilder;
import kd.macc.sca.mservice.costcalc.TaskRecorder;
import kd.macc.sca.mservice.costcalc.groupkey.OutSourcePrice;
import kd.macc.sca.mservice.costcalc.groupkey.ResAbsorbResourceKey;
import kd.macc.sca.mservice.costcalc.groupkey.ResAbsorbSubElementKey;
import kd.macc.sca.mservice.costcalc.groupkey.ResourceRate;

/**
 * Keeps per-run working state in fields that doExecute and its helpers share. doExecute must run
 * first, because it sets args and taskRecorder, which every other method reads.
 */
class MfgFeeCalcAction extends AbstractSingleBatchAction {
    private static final Log LOG = LogFactory.getLog(MfgFeeCalcAction.class);
    /**
     * Unit codes compared with the unit of a usage row or a rate. They drive the 60-fold
     * conversions in changeNumberByUnit4Qty and changeNumberByUnit4Price, and the rescaling of
     * absorb quantity and unit price in doCalculateRow.
     */
    private static final String HOUR_UNIT = "10";
    private static final String SECOND_UNIT = "8";

    private CostCalcArgs args;
    private TaskRecorder taskRecorder;
    // 所有资源的成本价目表，按照分组存储
    private Map<Long, Set<ResourceRate>> allResMap = new HashMap<>();
    // 所有委外标准价目表
    private Map<Long, Set<OutSourcePrice>> allOutSourceMap = new HashMap<>();

    /**
     * Quantity (item1) and amount (item2) already carried by vouchered absorption bills, summed
     * per source bill, resource, source entry and sub element. sumResAbsorbFacthour fills it, and
     * doCalculateRow subtracts it so that only the remaining difference is absorbed again.
     */
    private Map<ResAbsorbSubElementKey, Tuple<BigDecimal, BigDecimal>> vouchMap = new HashMap<>();
    /**
     * Maps a source bill to the resource of its vouchered absorption bills; when one source bill
     * has several, the last row read wins. doCalcuate uses it to find bills whose resource changed
     * or whose usage row disappeared.
     */
    private Map<Long, Long> vouchSourceMap =  new HashMap<>();
    // 对于同一个成本对象，每项任务仅需清空一次
    private Set<Long> onlyClearOnce = new HashSet<>();
    // 待保存的资源吸收单
    private List<DynamicObject> resourceAbsorbList = new ArrayList<>(10);

    /**
     * Bill numbers already in the database for this org and batch, plus the ones handed out in
     * this run. Loaded lazily by getExitBillNo and emptied (not set back to null) at the end of
     * doCalcuate and doOutSourceCalculate.
     */
    private Set<String> exist_ResourceAbsorbBillNos;

    /**
     * Counters used only for the closing log message of doExecute.
     */
    private int resUseRowCount = 0;
    private int calResultRowCount = 0;

    /**
     * Resources that had more than one matching rate in force for the same price date; doExecute
     * logs them as an error once the calculation ends.
     */
    private Set<Long> duplicateResIds = new HashSet<>(0);

    @Override
    public Long getDetailTaskConfigId() {
        // Chooses the task detail record that progress is written to: the finish-calculation check
        // entry when the context runs a finish calculation, otherwise the manufacturing allocation
        // entry.
        return getContext().isFinishCalc() ? FinshCalcCheck.CALCTASKGETBEGINFEE : TaskHelper.PDENDENTRY_MFGALLOC_TASKID;
    }

    /**
     * Ignores its parameter and reads the args field instead. It passes the manufacturing org only
     * when multi-factory is enabled and that org is set, so with multi-factory off the lookup
     * always goes by cost account and org alone.
     */
    private Long getCostTypeId(CostCalcArgs costCalcArgs) {//获取成本类型
        if (args.isEnableMulFactory() && args.getManuOrgId() != null)  {
            return CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(args.getCostAccountId(), args.getOrgId(), args.getManuOrgId());
        } else {
            return CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(args.getCostAccountId(), args.getOrgId(), null);
        }
    }

    /**
     * Entry point for one batch: set up the shared references, run doCalcuate, then update
     * progress and write the summary logs.
     */
    @Override
    protected void doExecute() {
        LOG.info(String.format(ResManager.loadKDString("吸收制造费用：开始，第 %s / %s批，共 %s 张", "MfgFeeCalcAction_0", "macc-sca-mservice",
                new Object[0]),
                getSingleBatchContext().getCurrBatchSeq(),
                getSingleBatchContext().getBatchCount(),
                getSingleBatchContext().getCostObjectIds().size()));
        // Has to come before doCalcuate, because getCostTypeId, the filters and the bill-header
        // setters all read args from the field.
        args = getContext().getInputArgs();
        taskRecorder = getResultManager().getTaskRecorder();
        // Task detail status is written only in non-concurrent mode, both here and after the
        // calculation.
        if (!getContext().getIsConcurrency()) {
            taskRecorder.upateTaskRecordDetail(getDetailTaskConfigId(), "2");
        }

        // Each execution must be able to clear every calc result header once more, so that rows
        // from an earlier run are not appended twice.
        onlyClearOnce.clear();// 相同成本对象仅清空一次
        doCalcuate();

        if (!getContext().getIsConcurrency()) {
            // Integer division adds a share of 15 progress points per batch: with 4 batches each
            // adds 3, and with more than 15 batches each adds 0.
            taskRecorder.upateTaskRecord(15 / getSingleBatchContext().getBatchCount(),
                    "2");
            taskRecorder.upateTaskRecordDetail(getDetailTaskConfigId(), "4");
        }
        if (!duplicateResIds.isEmpty()) {
            LOG.error(ResManager.loadKDString("如下资源价目表的有效期重叠了：", "MfgFeeCalcAction_1", "macc-sca-mservice", new Object[0])
                    + StringUtils.join(duplicateResIds.toArray(), ","));
        }
        LOG.info(String.format(ResManager.loadKDString("吸收制造费用：结束。共处理 %s 条资源归集分录行，生成 %s 条计算结果制造费用明细行",
                "MfgFeeCalcAction_2", "macc-sca-mservice",
                new Object[0]),
                this.resUseRowCount, this.calResultRowCount));
    }

    /**
     * Runs the outsource path, then the resource path: load rates, delete unvouchered bills, sum
     * vouchered bills, compute each usage row, build reversals, and save every new absorption
     * bill.
     */
    private void doCalcuate() {
        Long costTypeId = this.getCostTypeId(args);
        // Runs before the cost-type and rate checks below, so outsourced output is priced even
        // when the resource path exits early.
        doOutSourceCalculate(costTypeId);
        // The rate map is cached on the shared context, so only the first batch queries and groups
        // the rate table; later batches reuse that result.
        allResMap = getContext().getAllResMap();
        if (allResMap == null) {
            if (costTypeId==null) {
                taskRecorder.upateTaskRecordDetailPara(
                        getDetailTaskConfigId(), ResManager.loadKDString("退出计算，在产品制造吸收费用，没有符合要求的成本类型", "MfgFeeCalcAction_3", "macc-sca-mservice", new Object[0]), null);
                LOG.info(ResManager.loadKDString("退出计算，在产品制造吸收费用，没有符合要求的成本类型", "MfgFeeCalcAction_3", "macc-sca-mservice", new Object[0]));
                return;
            }
            DynamicObjectCollection allRes = this.queryResuses(costTypeId);
            if (CadEmptyUtils.isEmpty(allRes)) {
                taskRecorder.upateTaskRecordDetailPara(getDetailTaskConfigId(),
                        ResManager.loadKDString("退出计算，在产品制造吸收费用，资源标准价目表没有符合要求的数据", "MfgFeeCalcAction_4", "macc-sca-mservice", new Object[0]), null);
                LOG.info(ResManager.loadKDString("退出计算，在产品制造吸收费用，资源标准价目表没有符合要求的数据", "MfgFeeCalcAction_4", "macc-sca-mservice", new Object[0]));
                return;
            }
            LOG.info(String.format(ResManager
                    .loadKDString("读取资源标准价目表完毕，共读取 %s 条数据", "MfgFeeCalcAction_5", "macc-sca-mservice", new Object[0]),
                    allRes.size()));
            // Stored back on the context only after a non-empty query, so an empty result makes
            // the next batch query again.
            allResMap = this.getResDataMap(allRes);
            getContext().setAllResMap(allResMap);
        }

        // Must run before sumResAbsorbFacthour and before getExitBillNo first loads, so
        // unvouchered bills are rebuilt from scratch and their freed bill numbers can be used
        // again.
        deleteNotVoucher(allResMap);// 清除

        // Emptied because sumResAbsorbFacthour refills it as it reads vouchered rows.
        vouchSourceMap.clear();
        // 费用归集后，产生记录里已经生成过制造费用分录的数据，本次计算需要扣除的金额和数量
        vouchMap =  this.sumResAbsorbFacthour(allResMap);//记录已生成分录
        // Source bill mapped to the previously vouchered resource whose absorption must be
        // negated.
        Map<Long, Long> reverseBillMap = new HashMap<>(16);
        try (DataSet ds = queryResourceUseDataSet(allResMap)) {
            // Records which source bills still appear among the usage rows, for the leftover check
            // after the loop.
            Map<Long, Long> resourceBillMap = new HashMap<>(16);
            while (ds.hasNext()) {
                Row row = ds.next();
                Long sourceBill = row.getLong("sourcebill");
                Long  resource= row.getLong("resource");
                resourceBillMap.put(sourceBill,resource);
                // Example: a source bill vouchered under resource A now arrives with resource B.
                // If A's vouchered quantity for that bill is non-zero, A's absorption is queued
                // for reversal.
                if (vouchSourceMap.get(sourceBill) != null && !vouchSourceMap.get(sourceBill).equals(resource)){
                    if(isAbsorbNeedChange(vouchMap,sourceBill,vouchSourceMap.get(sourceBill))) {
                        reverseBillMap.put(sourceBill, vouchSourceMap.get(sourceBill));
                    }
                }
                // The row is computed even when a reversal was queued, so the new resource gets
                // its own bill alongside the negating one.
                this.doCalculateRow(row, allResMap);
                resUseRowCount++;
            }

            // Source bills that have vouchered absorption but no usage row left in this run are
            // reversed as well, provided their vouchered quantity is non-zero.
            for (Map.Entry<Long, Long> entry : vouchSourceMap.entrySet()) {
                if (!resourceBillMap.containsKey(entry.getKey())) {
                    if(isAbsorbNeedChange(vouchMap, entry.getKey(), entry.getValue())) {
                        reverseBillMap.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        // Reversal bills go into resourceAbsorbList, so they are saved in the same call as the
        // bills from doCalculateRow.
        if(reverseBillMap.size() >0 ) {
            this.reverseAbsorbFacthour(reverseBillMap);
        }
        // All absorption bills built in this execution are saved together in one call.
        if (!CadEmptyUtils.isEmpty(resourceAbsorbList)) {
            SaveServiceHelper.save(resourceAbsorbList.toArray(new DynamicObject[0]));
            LOG.info(String.format(ResManager.loadKDString("共创建资源吸收单 %s 张",
                    "MfgFeeCalcAction_6", "macc-sca-mservice",
                    new Object[0]), resourceAbsorbList.size()));
        }
        if (exist_ResourceAbsorbBillNos != null) {
            exist_ResourceAbsorbBillNos.clear();
        }
    }

    /**
     * Prices the completed output of outsourced cost objects: each output row is matched to the
     * outsource prices of its material that are in force at the source audit date, and each
     * non-zero amount becomes a calc result row.
     */
    private void doOutSourceCalculate(Long costTypeId) {
        // 取委外标准价目表中的SKU
        allOutSourceMap = getContext().getAllOutSourceMap();
        if (allOutSourceMap == null) {
            DynamicObjectCollection allOutSourcePrice = this.queryOutSourcePrice(costTypeId);
            if (CadEmptyUtils.isEmpty(allOutSourcePrice)) {
                // Without any outsource price there is nothing to add, so the output query is
                // skipped entirely.
                return;
            }
            allOutSourceMap = this.getOutSourceDataMap(allOutSourcePrice);
            getContext().setAllOutSourceMap(allOutSourceMap);
        }
        // 完工产量表
        try (DataSet ds = this.queryFactOutPutDataSet()) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long costObjectId = row.getLong("costobject");//主键，用于集合查询数据

                CalcResultHeader calcResultHeader = getSingleBatchResultManager().getCalcResults()
                        .get(costObjectId);//根据成本对象查询数据
                // The first touch of a cost object in this execution either creates its header or
                // clears that header's entries for this calculation type. Later rows then append
                // without clearing again.
                if (calcResultHeader == null) {
                    calcResultHeader = addNewCalcResultHeader(row, costObjectId);//新增数据
                    this.onlyClearOnce.add(calcResultHeader.getId());
                } else {
                    // 必须清空之前的,要不每次计算都追加一次
                    if (!onlyClearOnce.contains(calcResultHeader.getId())) {
                        onlyClearOnce.add(calcResultHeader.getId());
                        calcResultHeader.clearSpecialEntry(getContext().getInputArgs().getMfgCalType(),null);//首次计算清除原数据
                    }
                }
                Long material = row.getLong("material");
                Date srcAuditDate = row.getDate("srcauditdate");
                // 按物料取委外标准价目
                Set<OutSourcePrice> outSourcePrices = allOutSourceMap.get(material);
                // Materials that have no outsource price are skipped and add no rows.
                if (outSourcePrices == null) {
                    continue;
                }
                for (OutSourcePrice materialPrice : outSourcePrices) {
                    // The effective date is inclusive and the expiry date exclusive, so a bill
                    // audited exactly at a price's expiry falls into the next price window.
                    if (srcAuditDate.getTime() >= materialPrice.getEffectDate().getTime()
                            && srcAuditDate.getTime() < materialPrice.getExpDate().getTime()) {
                        BigDecimal qty = row.getBigDecimal("completeqty");
                        BigDecimal unitPrice = materialPrice.getPrice();
                        // Example: quantity 10 at price 2.345 with amount scale 2 gives 23.45.
                        // Quantity 10 at price 0.0004 gives 0.004, which rounds to 0.00 and is
                        // skipped below.
                        BigDecimal amount = unitPrice.multiply(qty, getContext().getAmountMathContext());
                        amount = amount.setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
                        long element =materialPrice.getElement();
                        long subElement = materialPrice.getSubElement();
                        if (BigDecimal.ZERO.compareTo(amount) == 0) {
                            continue;
                        }
                        CalcResultEntryRow resultRow = calcResultHeader.addNew();// 新增计算结果明细行

                        resultRow.setElement(element);
                        resultRow.setSubElement(subElement);
                        resultRow.setCostLevel("2");
                        resultRow.setMaterial(material);
                        resultRow.setCostObject(costObjectId);
                        resultRow.setProductType("C");
                        resultRow.setCalType(args.getMfgCalType());
                        resultRow.setDataType("3");// 产生方式
                        resultRow.setDiffType("2");// 差异分类
                        resultRow.setPdCurrQty(qty);
                        resultRow.setPdCurrAmount(amount);
                        // 写过程数据
                        resultRow.addTaskValInfo("cad_factnedoutputbill", row.getString("sourcebill"), "completeqty",
                                "PdCurrQty", qty);
                        resultRow.addTaskValInfo("cad_factnedoutputbill", row.getString("sourcebill"),
                                String.format("%s %s * price %s", "completeqty", qty, unitPrice), "PdCurrAmount",
                                amount);
                        calResultRowCount++;
                    }
                }
            }
        }
        if (exist_ResourceAbsorbBillNos != null) {
            exist_ResourceAbsorbBillNos.clear();
        }
    }

    /**
     * Scans all of vouchMap and returns true when any sub-element entry for this source bill and
     * resource has a non-zero summed quantity. Only the quantity is tested; a non-zero amount with
     * zero quantity does not count.
     */
    private boolean isAbsorbNeedChange(Map<ResAbsorbSubElementKey, Tuple<BigDecimal, BigDecimal>> vouchMap, Long sourcebillId, Long resourceId) {
        for (Map.Entry<ResAbsorbSubElementKey, Tuple<BigDecimal, BigDecimal>> entry : vouchMap.entrySet()) {
            if (entry.getKey().getSrcBill().equals(sourcebillId) && entry.getKey().getResource().equals(resourceId)) {
                if (entry.getValue().item1.compareTo(BigDecimal.ZERO) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads audited completed-output bills of this application, within the book-date range, for
     * the batch's cost objects whose cost object is marked as outsourced.
     */
    private DataSet queryFactOutPutDataSet() {
        CostCalcFilterBuilder filterBuilder = getContext().getFilterBuilder();
        List<QFilter> fiters = new ArrayList<>();
        //过滤条件
        filterBuilder.warpQFilter4BookDate(fiters,"org",false,args);
        filterBuilder.wrapQFilter4CostObjects(fiters, "entryentity.costobject",
                getSingleBatchContext().getCostObjectIds());
        fiters.add(new QFilter("entryentity.costobject.isoutsource", "=", true));//成本对象是否委外生产 = true
        fiters.add(new QFilter("appnum", "=", "sca"));//业务应用简称 = sca
        fiters.add(new QFilter("billstatus", "=", "C"));//单据状态 = 已审核

        // The aliases sourcebill, costobject, costcenter, material, srcauditdate and completeqty
        // are the column names that doOutSourceCalculate and addNewCalcResultHeader read.
        String selectFields = "id sourcebill,billno,org,costcenter,bizdate,srcauditdate,bookdate,entryentity.costobject costobject,material,auxpty,baseunit,completeqty,entryentity.seq entryseq,entryentity.id sourcebillentry";

        LOG.info(String.format(ResManager.loadKDString("读取完工产量单，取数条件：\r\n %s", "MfgFeeCalcAction_13", "macc-sca-mservice", new Object[0]),
                this.getContext().getFilterBuilder().buildQFilterLogString(fiters)));
        return QueryServiceHelper.queryDataSet("kd.macc.sca.mservice.costcalc.action.MfgFeeCalcAction.queryFactOutPutDataSet", "cad_factnedoutputbill",
                selectFields, fiters.toArray(new QFilter[0]), null);
    }

    /**
     * Reads audited resource usage entries within the book-date range for the batch's cost
     * objects, limited to resources that have a rate, and ordered by creation time.
     */
    private DataSet queryResourceUseDataSet(Map<Long, Set<ResourceRate>> map) {
        CostCalcFilterBuilder filterBuilder = getContext().getFilterBuilder();
        List<QFilter> fiters = new ArrayList<>();
        //过滤条件
        filterBuilder.warpQFilter4BookDate(fiters,"org",false,args);
        filterBuilder.wrapQFilter4CostObjects(fiters,"entryentity.costobject",
                getSingleBatchContext().getCostObjectIds());
        // Usage of resources without any rate never reaches doCalculateRow from this query.
        fiters.add(new QFilter("resource", "in", map.keySet()));
        fiters.add(new QFilter("appnum", "=", "sca"));
        fiters.add(new QFilter("billstatus", "=", "C"));

        // The column aliases match what doCalculateRow and setBaseField(Row) read. The constant
        // type and subelement columns mirror the absorption query in sumResAbsorbFacthour.
        String selectFields =
                "id sourcebill,org,entryentity.costobject.costcenter costcenter,resource,billno,bizdate,pricedate,bookdate,'1' type,source,entryentity.seq entryseq,entryentity.id sourcebillentry,entryentity.workhour unit,0 subelement,entryentity.facthour facthour,entryentity.factuse factuse,entryentity.factbatch factbatch,entryentity.opra opra,entryentity.costobject costobject,entryentity.material material,entryentity.version matversion,entryentity.auxpty auxpty";

        LOG.info(String.format(ResManager.loadKDString("读取资源归集单，取数条件：\r\n %s", "MfgFeeCalcAction_7", "macc-sca-mservice", new Object[0]),
                this.getContext().getFilterBuilder().buildQFilterLogString(fiters)));
        return QueryServiceHelper.queryDataSet("kd.macc.sca.mservice.costcalc.action.MfgFeeCalcAction.queryResourceUseDataSet", "sca_resourceuse",
                selectFields, fiters.toArray(new QFilter[0]), "createtime");
    }

    /**
     * Builds one negating absorption bill per source bill entry whose vouchered absorption belongs
     * to a resource queued in reverseBillMap. Each bill has one line per sub element, and the new
     * bills are added to resourceAbsorbList.
     */
    private void reverseAbsorbFacthour(Map<Long, Long> reverseBillMap) {
        List<QFilter> fiters = new ArrayList<>();
        CostCalcFilterBuilder filterBuilder = getContext().getFilterBuilder();
        //过滤条件
        filterBuilder.warpQFilter4Period(fiters,"org",true,args);
        filterBuilder.wrapQFilter4CostObjects(fiters,"costobject",
                getSingleBatchContext().getCostObjectIds());
        // The two "in" filters allow any pairing of source bill and resource, so the loop below
        // checks that each row's resource is the one queued for its own source bill.
        fiters.add(new QFilter("sourcebill", "in", reverseBillMap.keySet()));
        fiters.add(new QFilter("resource", "in", reverseBillMap.values()));
        fiters.add(new QFilter("vouchernum", "!=", " "));

        String absorbSelectFields =
                "org,period,costaccount,costcenter,resource,billno,bizdate,sourcebill,sourcebillentry,costobject,"
                + "entryentity.element element,entryentity.subelement subelement,"
                + "entryentity.baseunit baseunit,entryentity.unitprice unitprice,entryentity.qty qty,entryentity.amount amount,"
                + "currency,material,auxpty,resourceusebillno,resourceuserow,opra";
        // Grouped first by source bill entry, then by sub element, so each entry's sub elements
        // are netted separately.
        Map<ResAbsorbResourceKey,  Map<Long, List<DynamicObject>>> sourceBillObjs = new HashMap<>(16);
        DynamicObjectCollection sourceBills = QueryServiceHelper.query("sca_resourceabsorb", absorbSelectFields,
                fiters.toArray(new QFilter[0]));
        for (DynamicObject absorbObj : sourceBills) {
            Long sourceBillId = absorbObj.getLong("sourcebill");
            Long  sourcebillentry = absorbObj.getLong("sourcebillentry");
            Long resourceId = absorbObj.getLong("resource");
            Long  subelementId = absorbObj.getLong("subelement");
            if (reverseBillMap.containsKey(sourceBillId) && resourceId.equals(reverseBillMap.get(sourceBillId))){
                ResAbsorbResourceKey key = new ResAbsorbResourceKey(sourceBillId, sourcebillentry);
                Map<Long,  List<DynamicObject>> subElementMap = sourceBillObjs.computeIfAbsent(key, t-> new HashMap<>());
                subElementMap.computeIfAbsent(subelementId, t -> new ArrayList<>()).add(absorbObj);
            }

        }
        for (Map.Entry<ResAbsorbResourceKey,  Map<Long, List<DynamicObject>>> entry :sourceBillObjs.entrySet()) {
            Map<Long, List<DynamicObject>> entryValue = entry.getValue();
            DynamicObject resourceAbsorb = BusinessDataServiceHelper.newDynamicObject("sca_resourceabsorb");
            DynamicObject subElementFirstObj = null;
            for (Map.Entry<Long, List<DynamicObject>> subentry : entryValue.entrySet()) {
                BigDecimal sumQty = BigDecimal.ZERO;
                List<DynamicObject> subElementDatas = subentry.getValue();
                // The first row of each sub-element group supplies the element, unit price and
                // base unit for its line.
                subElementFirstObj = subElementDatas.get(0);
                for (DynamicObject obj : subElementDatas) {
                    sumQty = sumQty.add(obj.getBigDecimal("qty"));
                }
                // A group whose quantities already net to zero, for example after an earlier
                // reversal, gets no line.
                if (sumQty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // Example: vouchered rows with quantities 3 and 2 and unit price 10 give a line of
                // quantity -5 and amount -50. The amount is not rounded here.
                sumQty = sumQty.negate();
                BigDecimal unitprice = subElementFirstObj.getBigDecimal("unitprice");
                BigDecimal sumAmount = sumQty.multiply(unitprice);
                DynamicObjectCollection raEntrys = resourceAbsorb.getDynamicObjectCollection("entryentity");
                DynamicObject raEntry = raEntrys.addNew();//新增分录
                raEntry.set("element", subElementFirstObj.getLong("element"));
                raEntry.set("subelement", subElementFirstObj.getLong("subelement"));
                raEntry.set("qty", sumQty);
                raEntry.set("unitprice", unitprice);
                raEntry.set("amount", sumAmount);
                raEntry.set("baseunit", subElementFirstObj.getLong("baseunit"));
            }
            // A source entry whose sub elements all net to zero produces no bill.
            if (resourceAbsorb.getDynamicObjectCollection("entryentity").size() == 0) {
                continue;
            }
            if (subElementFirstObj == null) {
                continue;
            }
            // Header fields are copied from the first row of the last sub-element group iterated;
            // all of that entry's rows were filtered to the same source bill and resource.
            setBaseField(resourceAbsorb, subElementFirstObj);//新增字段值
            // The number is based on the stored usage bill number and row, starting at suffix 1
            // and skipping any number already taken.
            String billNo = getResourceAbsorbBillno(subElementFirstObj.getString("resourceusebillno"), subElementFirstObj.getString("resourceuserow"),
                    getExitBillNo(), 1);
            resourceAbsorb.set("billno", billNo);
            resourceAbsorbList.add(resourceAbsorb);
        }
    }

    /**
     * Sums quantity and amount of vouchered absorption bills in the period for the batch's cost
     * objects and rated resources, per source bill, resource, source entry and sub element. It
     * also refills vouchSourceMap as a side effect.
     */
    private  Map<ResAbsorbSubElementKey, Tuple<BigDecimal, BigDecimal>>  sumResAbsorbFacthour(Map<Long, Set<ResourceRate>> map) {
        Map<ResAbsorbSubElementKey, Tuple<BigDecimal, BigDecimal>>  vouchMap = new HashMap<>();
        //数据隔离获取过滤条件
        CostCalcFilterBuilder filterBuilder = getContext().getFilterBuilder();
        List<QFilter> fiters = new ArrayList<>();
        //过滤条件
        filterBuilder.warpQFilter4Period(fiters,"org", true,args);
        filterBuilder.wrapQFilter4CostObjects(fiters,"costobject",
                getSingleBatchContext().getCostObjectIds());
        fiters.add(new QFilter("resource", "in", map.keySet()));
        fiters.add(new QFilter("vouchernum", "!=", " "));

        // The entry qty is selected under several aliases; this method reads only facthour and
        // amount.
        String absorbSelectFields =
                "sourcebill,org,costcenter,resource,billno,bizdate,'2' type,resourceuserow entryseq,sourcebillentry,entryentity.baseunit unit,entryentity.subelement subelement,entryentity.qty facthour,entryentity.qty factuse,entryentity.qty factbatch,opra opra,costobject costobject,material material,0 matversion,auxpty auxpty,entryentity.amount amount";

        int rowCount = 0;
        try (DataSet ds =  QueryServiceHelper.queryDataSet("kd.macc.sca.mservice.costcalc.action.MfgFeeCalcAction.sumResAbsorbFacthour", "sca_resourceabsorb", absorbSelectFields,
                fiters.toArray(new QFilter[0]), "createtime")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ResAbsorbSubElementKey key = new ResAbsorbSubElementKey(row.getLong("sourcebill"),
                        row.getLong("resource"), row.getLong("sourcebillentry"), row.getLong("subelement"));
                BigDecimal qty = BigDecimal.ZERO;
                BigDecimal amount = BigDecimal.ZERO;
                // Several absorption rows with the same key add together: rows with quantities 2
                // and 3 end up as one tuple with quantity 5.
                if (vouchMap.containsKey(key)) {
                    Tuple<BigDecimal, BigDecimal> tuple = vouchMap.get(key);
                    qty = tuple.item1;
                    amount = tuple.item2;
                }
                qty = qty.add(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("facthour")));
                amount = amount.add(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("amount")));
                // Overwritten on every row, so for a source bill vouchered under two resources the
                // last one read by creation time is kept.
                vouchSourceMap.put(row.getLong("sourcebill"), row.getLong("resource"));
                vouchMap.put(key, new Tuple<BigDecimal, BigDecimal>(qty, amount));
                rowCount ++;
            }
        }
        LOG.info(String.format(ResManager.loadKDString("查询资源费用吸收成本单生成凭证的，共查询到数据%s条，取数条件：\r\n %s", "MfgFeeCalcAction_8", "macc-sca-mservice", new Object[0]),
                rowCount, getContext().getFilterBuilder().buildQFilterLogString(fiters)));
        return vouchMap;
    }

    /**
     * Deletes the absorption bills in the period for the batch's cost objects and rated resources
     * whose voucher number is a single space, the opposite of the filter used in
     * sumResAbsorbFacthour.
     */
    private void deleteNotVoucher(Map<Long, Set<ResourceRate>> map) {
        //数据隔离获取过滤条件
        CostCalcFilterBuilder filterBuilder = getContext().getFilterBuilder();
        List<QFilter> fiters = new ArrayList<>();
        //过滤条件
        filterBuilder.warpQFilter4Period(fiters,"org",true,args);
        filterBuilder.wrapQFilter4CostObjects(fiters,"costobject",
                getSingleBatchContext().getCostObjectIds());
        fiters.add(new QFilter("resource", "in", map.keySet()));
        fiters.add(new QFilter("vouchernum", "=", " "));
        fiters.set(fiters.size() - 1, new QFilter("vouchernum", "=", " "));

        Set<Long> ids = new HashSet<>();
        // Only ids are read; the delete is skipped when nothing matches.
        try (DataSet ds =  QueryServiceHelper.queryDataSet(getAlgoKey(".deleteNotVoucher"), "sca_resourceabsorb", "id",
                fiters.toArray(new QFilter[0]), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ids.add(row.getLong("id"));
            }
        }
        if(!ids.isEmpty())  {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sca_resourceabsorb"),ids.toArray());
        }
        LOG.info(String.format(ResManager.loadKDString("删除无凭证的资源费用吸收成本单 %s 张，删除条件：\r\n %s", "MfgFeeCalcAction_9", "macc-sca-mservice", new Object[0]),
                ids.size(), getContext().getFilterBuilder().buildQFilterLogString(fiters)));
    }

    /**
     * Turns one resource usage row into calc result rows and at most one absorption bill. Each
     * rate of the resource that is in force at the row's price date gives one line; result rows
     * keep the full amount, while absorption lines keep only what is not yet vouchered.
     */
    private void doCalculateRow(Row row, Map<Long, Set<ResourceRate>> allResMap) {
        DynamicObject currency = getContext().getCurrencyObj();//币别
        // These currency precisions round only the absorption lines; the calc result rows use the
        // context's amount scale.
        int pricePrecision = currency.getInt("priceprecision");//单价精度
        int amtPrecision = currency.getInt("amtprecision");//金额精度

        Set<ResourceRate> resSet = allResMap.get(row.getLong("resource"));//资源标准费率表
        // A resource without rates is logged and skipped, so it gives no result rows and no bill.
        if (CadEmptyUtils.isEmpty(resSet)) {
            LOG.info(String.format(
                    ResManager.loadKDString("资源没有维护价目表，退出运算，资源id = %s，成本核算对象 = %s ",
                            "MfgFeeCalcAction_10", "macc-sca-mservice", new Object[0]),
                    row.getLong("resource"), row.getLong("costobject")));
            return;
        }
        // Because rates are taken in effect-date order, the first match is kept when rates
        // overlap, and later rates that equalsResource treats as the same are recorded and
        // skipped.
        List<ResourceRate> resList = ResourceRate.sortByEffectDate(resSet);//按有效期排序
        // Loaded before any bill of this row is numbered; the first call reads the database after
        // deleteNotVoucher has run.
        Set<String> exitBillNo = this.getExitBillNo();//已有的资源吸收单号
        Long costObjectId = row.getLong("costobject");
        CalcResultHeader calcResultHeader = getSingleBatchResultManager().getCalcResults()
                .get(costObjectId);//获取计算结果

        // Same once-per-execution rule as in doOutSourceCalculate: create or clear the header on
        // first touch, then append.
        if (calcResultHeader == null) {
            calcResultHeader = addNewCalcResultHeader(row, costObjectId);//新增单据头
            this.onlyClearOnce.add(calcResultHeader.getId());
        } else {
            if (! onlyClearOnce.contains(calcResultHeader.getId())) {//相同成本对象仅清空一次
                onlyClearOnce.add(calcResultHeader.getId());
                calcResultHeader.clearSpecialEntry(getContext().getInputArgs().getMfgCalType(), null);
            }
        }
        // A new bill is created for every row, but it is kept only if at least one line is added
        // below.
        DynamicObject resourceAbsorb = BusinessDataServiceHelper.newDynamicObject("sca_resourceabsorb");//新增资源吸收单
        DynamicObjectCollection raEntrys = resourceAbsorb.getDynamicObjectCollection("entryentity");//资源吸收单明细行
        // The price date picks the rate window: inclusive at the effective date and exclusive at
        // the expiry date.
        Date bizDate = row.getDate("pricedate");//取价日期
        List<ResourceRate> effectResRates = new ArrayList<>(2);
        //大于等于生效日期&&小于失效日期
        for (ResourceRate resRate : resList) {

            if (bizDate.getTime() >= resRate.getEffectDate().getTime()
                    && bizDate.getTime() < resRate.getExpDate().getTime()) {

                boolean isDuplicate = false;
                for (ResourceRate item : effectResRates) {
                    if( item.equalsResource(resRate)) {
                        duplicateResIds.add(resRate.getResource());//记录有效期重叠的资源
                        isDuplicate = true;
                        break;
                    }
                }
                if (isDuplicate) {
                    continue;
                }
                effectResRates.add(resRate);

                BigDecimal qty = BigDecimal.ZERO;
                String qtyField = "";
                // A calculation basis outside these three cases leaves quantity 0, so the amount
                // is 0 and no result row is written.
                switch (resRate.getCalcbasis()) {
                case "001":// 工时工资率
                    // The usage row's unit converts the hours to the same base that
                    // changeNumberByUnit4Price used for the rate, so price times quantity keeps
                    // its amount.
                    qty = this.changeNumberByUnit4Qty(row.getString("unit"), row.getBigDecimal("facthour"));
                    qtyField = "facthour";
                    break;
                case "002":// 包干工资
                    qty = row.getBigDecimal("factuse");
                    qtyField = "factuse";
                    break;
                case "003":// 批量工资
                    qty = row.getBigDecimal("factbatch");
                    qtyField = "factbatch";
                    break;
                default:
                    break;
                }
                BigDecimal unitPrice = resRate.getPrice();
                // Rounded with the same scale as the outsource rows, because both feed the same
                // calc result.
                BigDecimal amount = unitPrice.multiply(qty, getContext().getAmountMathContext());
                amount = amount.setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
                Long newSubEle = resRate.getSubelement();
                Long newEle = resRate.getElement();
                // Built from the same four parts as the keys in sumResAbsorbFacthour, so the
                // lookup below finds the vouchered totals.
                ResAbsorbSubElementKey key = new ResAbsorbSubElementKey(row.getLong("sourcebill"),
                        row.getLong("resource"), row.getLong("sourcebillentry"), newSubEle);

                BigDecimal absorbQty = qty;
                BigDecimal absorbAmount  = amount;
                // Example: 2 hours in HOUR_UNIT become quantity 120 and a rate of 30 becomes 0.5,
                // so the amount is 60. The bill then shows quantity 2 and price 30 again, the
                // amount being unchanged.
                if(HOUR_UNIT.equals(resRate.getResourceunit())) {
                    absorbQty =  absorbQty.divide(new BigDecimal(60), 10, RoundingMode.HALF_UP);
                    unitPrice = unitPrice.multiply(new BigDecimal(60));
                }
                if(SECOND_UNIT.equals(resRate.getResourceunit())) {
                    absorbQty =  absorbQty.multiply(new BigDecimal(60));
                    unitPrice = unitPrice.divide(new BigDecimal(60), 10, RoundingMode.HALF_UP);
                }

                // Example: an amount of 60 with 45 already vouchered leaves 15 to absorb. If the
                // vouchered total equals the amount, the difference is 0 and no line is added.
                Tuple<BigDecimal, BigDecimal> tuple = vouchMap.get(key);//根据子要素查询
                if (tuple != null) {
                    absorbQty = absorbQty.subtract(tuple.item1);//数量
                    absorbAmount = absorbAmount.subtract(tuple.item2);//金额
                }

                // A line is added for any non-zero difference, including a negative one when less
                // is absorbed now than was vouchered.
                if (BigDecimal.ZERO.compareTo(absorbAmount) != 0) {

                    DynamicObject raEntry = raEntrys.addNew();//新增分录
                    raEntry.set("element", newEle);//按价目表成本要素写入
                    raEntry.set("subelement", newSubEle);//按价目表子成本要素写入
                    raEntry.set("qty", absorbQty);//数量
                    raEntry.set("unitprice", unitPrice.setScale(pricePrecision, RoundingMode.HALF_UP));//单价按单价精度设置
                    raEntry.set("amount", absorbAmount.setScale(amtPrecision, RoundingMode.HALF_UP));//金额
                    raEntry.set("baseunit", resRate.getResourceunit()); // 计量单位
                }


                // Result rows use the full amount, not the difference, because the header was
                // cleared for this execution and is being rebuilt completely.
                if (BigDecimal.ZERO.compareTo(amount) == 0) {
                    continue;
                }

                CalcResultEntryRow resultRow = calcResultHeader.addNew();// 新增计算结果明细行
                //业务信息
                resultRow.setElement(newEle);
                resultRow.setSubElement(newSubEle);

                resultRow.setResource(row.getLong("resource"));// 资源
                resultRow.setCostObject(row.getLong("costobject"));// 成本核算对象
                //财务信息
                resultRow.setProductType("C");      // 生产类型
                resultRow.setCostLevel(CadEmptyUtils.isEmpty(row.getString("resource")) ? "" : "2");
                resultRow.setCalcbasis(resRate.getCalcbasis());
                resultRow.setCalType(args.getMfgCalType());
                //信息标识
                resultRow.setDataType("3");         // 产生方式
                resultRow.setDiffType("2");         // 差异分类
                resultRow.setPdCurrQty(qty);//本期产量
                resultRow.setPdCurrAmount(amount);// 本期产量金额

                // 写过程数据
                resultRow.addTaskValInfo("sca_resourceuse", row.getString("sourcebill"), qtyField, "PdCurrQty", qty);
                resultRow.addTaskValInfo("sca_resourceuse", row.getString("sourcebill"),
                        String.format("%s %s * resPrice %s", qtyField, qty, resRate.getPrice()), "PdCurrAmount", amount);
                calResultRowCount++;
            }
        }
        // Logs when the resource has rates but none is in force at the price date; the row then
        // gives nothing.
        if (!resSet.isEmpty() && effectResRates.isEmpty()) {
            LOG.info(String.format(ResManager.loadKDString(
                    "资源价目表有%s条，但没有找到有效期内的价目，资源Id = %s, 取价时间 = %s", "MfgFeeCalcAction_11",
                    "macc-sca-mservice", new Object[0]), resSet.size(),
                    row.getLong("resource"), bizDate));
        }
        if (raEntrys.size() > 0) {
            this.setBaseField(resourceAbsorb, row, true);// 资源信息
            // Numbered from the usage bill number and its raw entry sequence, whereas the
            // resourceuserow field is set from the entry sequence inside setBaseField.
            resourceAbsorb.set("billno", this.getResourceAbsorbBillno(row.getString("billno"), row.getString("entryseq"), exitBillNo, 1));
            resourceAbsorbList.add(resourceAbsorb);
        }
    }

    /**
     * Creates the calc result header for a cost object, fills it from args and the row's cost
     * center, and registers it in the batch result map.
     */
    private CalcResultHeader addNewCalcResultHeader(Row row, Long costObjectId) {
        CalcResultHeader calcResultHeader = new CalcResultHeader();

        // Registered under the cost object at once, so the next row of that cost object finds this
        // header and does not create a second one.
        getSingleBatchResultManager().getCalcResults().put(costObjectId, calcResultHeader);//按成本对象登记计算结果
        calcResultHeader.setId(DBServiceHelper.genGlobalLongId());
        calcResultHeader.setBillNo("NO." + CalcResultHelper.nextBillNo());
        calcResultHeader.setOrg(args.getOrgId());
        calcResultHeader.setCostAccount(args.getCostAccountId());
        calcResultHeader.setCostCenter(row.getLong("costcenter"));
        calcResultHeader.setCurrency(args.getCurrencyId());
        calcResultHeader.setPeriod(args.getPeriodId());
        calcResultHeader.setCostObject(costObjectId);
        // The helper may return a Date or a Calendar, and both are handled; any other result
        // leaves the business date unset.
        Object bizDate = TimeUtils.compareToEndDate(getContext().getInputArgs().getEndDate());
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
     * Reads audited outsource price bills of the cost type. The entry columns put the extended
     * element, sub element and amount on the same row as the header price.
     */
    private DynamicObjectCollection queryOutSourcePrice(Long costTypeId) {
        QFilter filter = QFilter.of("billstatus ='C' and costtype =?", costTypeId);
        String selectFields =  "id,material,element,subelement,price,effectdate,expdate,entryentity.extelement extelement,"
                + "entryentity.extsubelement extsubelement,entryentity.amount amount";
        DynamicObjectCollection rows =  QueryServiceHelper.query("cad_outsourceprice", selectFields, new QFilter[] {filter});
        LOG.info(String.format(ResManager.loadKDString("读取产品委外标准价目表，共取出数据%s条，取数条件：\r\n %s",
                "MfgFeeCalcAction_14", "macc-sca-mservice", new Object[0]), rows.size(), getContext().getFilterBuilder().buildQFilterLogString(filter)));

        return rows;
    }

    /**
     * Reads audited rate bills of the cost type that have a resource. resourceunit is selected
     * twice so that getPriceBy can read it under the alias unit.
     */
    private DynamicObjectCollection queryResuses(Long costTypeId) {
        QFilter filter = QFilter.of("resource >0 and billstatus ='C' and costtype =?", costTypeId);
        String selectFields =  "id,resource,resourceunit resourceunit,resourceunit unit,effectdate,expdate,element,subelement,calcbasis,qty,amount,entryentity.attaelement ele_e,entryentity.attasubelement subele_e,entryentity.attaqty qty_e,entryentity.attaamt amount_e";
        DynamicObjectCollection rows =  QueryServiceHelper.query("cad_resourcerate", selectFields, new QFilter[] {filter});
        LOG.info(String.format(ResManager.loadKDString("读取资源价目表，共取出数据%s条，取数条件：\r\n %s", "MfgFeeCalcAction_12",
                "macc-sca-mservice", new Object[0]), rows.size(), getContext().getFilterBuilder().buildQFilterLogString(filter)));
        return rows;
    }

    /**
     * Groups outsource prices by material. The header element always gives a price with tag 1, and
     * a filled extended element adds a second price with tag 2, both with the header's validity
     * window.
     */
    private Map<Long, Set<OutSourcePrice>> getOutSourceDataMap(DynamicObjectCollection allOutSourcePrice) {
        Map<Long, Set<OutSourcePrice>> map = new HashMap<>();
        for (DynamicObject outSourcePrice : allOutSourcePrice) {

            long material = outSourcePrice.getLong("material");//委外标准价目表，根据物料重新组织数据
            Set<OutSourcePrice> set = map.computeIfAbsent(material, s -> new HashSet<>());
            // 主成本要素和主子成本要素
            Long element = outSourcePrice.getLong("element");
            Long subElement = outSourcePrice.getLong("subelement");
            BigDecimal price = outSourcePrice.getBigDecimal("price");
            Date effectDate = outSourcePrice.getDate("effectdate");
            Date expDate = outSourcePrice.getDate("expdate");
            OutSourcePrice outSource = new OutSourcePrice(material, 1,
                    element, subElement, price, effectDate, expDate);
            set.add(outSource);

            // 扩展成本要素和扩展子成本要素
            Long extElement = outSourcePrice.getLong("extelement");
            if (CadEmptyUtils.isEmpty(extElement)) {
                continue;
            }
            Long extSubElement = outSourcePrice.getLong("extsubelement");
            // The extended price comes from the entry amount, not from the header price.
            BigDecimal extPrice = outSourcePrice.getBigDecimal("amount");
            OutSourcePrice extOutPrice = new OutSourcePrice(material, 2,
                    extElement, extSubElement, extPrice, effectDate, expDate);
            set.add(extOutPrice);
        }
        return map;
    }

    /**
     * Groups rates by resource. Each row gives a main rate with tag 1, plus an extended rate with
     * tag 2 when ele_e is filled; both share the header's basis, unit and validity window.
     */
    private Map<Long, Set<ResourceRate>> getResDataMap(DynamicObjectCollection allRes) {
        Map<Long, Set<ResourceRate>> map = new HashMap<>();
        for (DynamicObject res : allRes) {

            Long resource = res.getLong("resource");//资源标准费率，根据资源重新组织数据
            Set<ResourceRate> set =  map.computeIfAbsent(resource, s -> new HashSet<>());
            // 主成本要素和主子成本要素
            String calcbasis = res.getString("calcbasis");
            String resourceunit = res.getString("resourceunit");
            Long element1 = res.getLong("element");
            Long subelement1 = res.getLong("subelement");
            // The empty suffix reads the header qty and amount, and the suffix _e reads the entry
            // columns aliased qty_e and amount_e.
            BigDecimal price1 = getPriceBy(res, calcbasis, "" );
            Date effectDate = res.getDate("effectdate");
            Date expDate = res.getDate("expdate");
            ResourceRate resourceRate1 = new ResourceRate(
                    resource, 1,  element1, subelement1,
                    calcbasis, resourceunit, price1, effectDate, expDate);
            set.add(resourceRate1);

            // 扩展成本要素和扩展子成本要素,扩展成本要素空，则跳过
            Long element2 = res.getLong("ele_e");
            if (CadEmptyUtils.isEmpty(element2)) {
                continue;
            }
            Long subelement2 = res.getLong("subele_e");
            BigDecimal price2 = getPriceBy(res, calcbasis, "_e" );
            ResourceRate resourceRate2 = new ResourceRate(
                    resource, 2,  element2, subelement2,
                    calcbasis, resourceunit, price2, effectDate, expDate);
            set.add(resourceRate2);
        }
        return map;
    }

    /**
     * Picks the price column for a calculation basis. Basis 001 uses the qty column converted by
     * the rate's unit, 002 and 003 use the amount column, and any other basis prices at zero.
     */
    private BigDecimal getPriceBy(DynamicObject res, String calType, String subTag) {
        switch (calType) {
            case "001":// 工时工资率
                return this.changeNumberByUnit4Price(res.getString("unit"),res.getBigDecimal("qty" + subTag));
            case "002":// 包干工资
            case "003":// 批量工资
                return res.getBigDecimal("amount" + subTag);
            default:
                return BigDecimal.ZERO;
        }
    }

    /**
     * The inverse of changeNumberByUnit4Qty. Example: a rate of 30 in HOUR_UNIT becomes 0.5, and a
     * rate of 2 in SECOND_UNIT becomes 120. Any other unit passes through unchanged.
     */
    private BigDecimal changeNumberByUnit4Price(String unit, BigDecimal number) {
        switch (unit) {
            case HOUR_UNIT:
                // The integer rounding mode 4 is BigDecimal.ROUND_HALF_UP, and the result is kept
                // to 10 decimal places.
                return number.divide(new BigDecimal(60), 10, 4);
            case SECOND_UNIT:
                return number.multiply(new BigDecimal(60));
            default:
                return number;
        }
    }

    /**
     * Example: 2 in HOUR_UNIT becomes 120, and 3600 in SECOND_UNIT becomes 60.0000000000. Any
     * other unit passes through unchanged.
     */
    private BigDecimal changeNumberByUnit4Qty(String unit, BigDecimal number) {
        switch (unit) {
            case HOUR_UNIT:
                return number.multiply(new BigDecimal(60));
            case SECOND_UNIT:
                return number.divide(new BigDecimal(60), 10, 4);
            default:
                return number;
        }
    }

    /**
     * Loads once the bill numbers of all absorption bills for this org and batch, with no period
     * or status filter. The returned set is then shared, and callers add each number they assign.
     */
    private Set<String> getExitBillNo() {
        if(exist_ResourceAbsorbBillNos == null) {
            exist_ResourceAbsorbBillNos = new HashSet<>(16);
            QFilter filter = new QFilter("org", "=", args.getOrgId());
            filter.and("costobject", "in", getSingleBatchContext().getCostObjectIds());
            DynamicObjectCollection resourceAbsorbs = QueryServiceHelper.query(
                    "sca_resourceabsorb",
                    "billno",
                    filter.toArray());
            for (DynamicObject ra : resourceAbsorbs) {
                exist_ResourceAbsorbBillNos.add(ra.getString("billno"));
            }
        }
        return exist_ResourceAbsorbBillNos;
    }

    /**
     * Appends an increasing suffix until the number is free, then reserves it in the set. Example:
     * if "B-3-1" is taken, the result is "B-3-2". Each step recurses once.
     */
    private String getResourceAbsorbBillno(String resourceBillno, String entryseq, Set<String> exitBillNo, int i) {
        String billno =   resourceBillno + "-" + entryseq + "-" + i;
        if (exitBillNo.contains(billno)) {
            i++;
            return this.getResourceAbsorbBillno(resourceBillno, entryseq, exitBillNo, i);
        }
        exitBillNo.add(billno);
        return billno;
    }

    /**
     * Fills an absorption bill header from args and a query row. doCalculateRow passes true, which
     * sets the resource-usage fields and source type "R".
     */
    private void setBaseField(DynamicObject resourceAbsorb, Row row, boolean isResource) {
        Date now = TimeServiceHelper.now();
        //基本信息
        resourceAbsorb.set("org", args.getOrgId());
        resourceAbsorb.set("costaccount", args.getCostAccountId());
        resourceAbsorb.set("costcenter", row.getLong("costcenter"));
        resourceAbsorb.set("period", args.getPeriodId());
        resourceAbsorb.set("currency", args.getCurrencyId());
        if (isResource) {
            // 来源类型
            resourceAbsorb.set("opra", row.getLong("opra"));
            resourceAbsorb.set("resource", row.getLong("resource"));
            resourceAbsorb.set("resourceusebillno", row.getString("billno"));
            // Usage rows whose source is not MANUAL store the entry sequence plus one; MANUAL rows
            // store it unchanged.
            if(!"MANUAL".equals(row.getString("source"))) {
                //按行增加（正常）
                resourceAbsorb.set("resourceuserow", row.getLong("entryseq")+1);
            }else {
                //按行覆盖（手工）
                resourceAbsorb.set("resourceuserow", row.getLong("entryseq"));
            }

            resourceAbsorb.set("sourcetype", "R");
            resourceAbsorb.set("bizdate", row.getDate("bizdate"));
        } else {
            resourceAbsorb.set("sourcetype", "F");
            resourceAbsorb.set("outputbillno", row.getString("billno"));
            resourceAbsorb.set("businessdate", row.getDate("bizdate"));// 业务
        }
        resourceAbsorb.set("bookdate", row.getDate("bookdate"));

        resourceAbsorb.set("costobject", row.getLong("costobject"));
        // 来源
        resourceAbsorb.set("sourcebill", row.getLong("sourcebill"));
        resourceAbsorb.set("sourcebillentry", row.getLong("sourcebillentry"));

        resourceAbsorb.set("material", row.getLong("material"));// 物料
        resourceAbsorb.set("auxpty", row.getLong("auxpty"));// 辅助属性

        //系统字段
        resourceAbsorb.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        resourceAbsorb.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
        resourceAbsorb.set("auditor", Long.parseLong(RequestContext.get().getUserId()));
        resourceAbsorb.set("createtime", now);
        resourceAbsorb.set("modifytime", now);
        resourceAbsorb.set("auditdate", now);
        // New bills are saved directly with status "C" and the current time as audit date.
        resourceAbsorb.set("billstatus", "C");
    }


    /**
     * Fills a reversal bill header from a stored absorption row, using that row's own org, period,
     * currency and cost account instead of args.
     */
    private void setBaseField(DynamicObject resourceAbsorb, DynamicObject row) {
        Date now = TimeServiceHelper.now();
        //基本信息
        resourceAbsorb.set("org", row.getLong("org"));
        resourceAbsorb.set("costaccount", row.getLong("costaccount"));
        resourceAbsorb.set("costcenter",row.getLong("costcenter"));
        resourceAbsorb.set("period", row.getLong("period"));
        resourceAbsorb.set("currency", row.getLong("currency"));

        resourceAbsorb.set("opra", row.getLong("opra"));

        resourceAbsorb.set("costobject", row.getLong("costobject"));

        resourceAbsorb.set("resource", row.getLong("resource"));

        resourceAbsorb.set("bizdate", row.getDate("bizdate"));

        resourceAbsorb.set("resourceusebillno", row.getString("resourceusebillno"));

        // The stored row value is increased by one again, the same as the non-MANUAL rule in the
        // other setBaseField.
        resourceAbsorb.set("resourceuserow", row.getLong("resourceuserow")  + 1);

        resourceAbsorb.set("sourcebill", row.getLong("sourcebill"));
        resourceAbsorb.set("sourcebillentry",row.getLong("sourcebillentry"));

        resourceAbsorb.set("material",row.getLong("material"));// 物料
        resourceAbsorb.set("auxpty",row.getLong("auxpty"));// 辅助属性

        //系统字段
        resourceAbsorb.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        resourceAbsorb.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
        resourceAbsorb.set("auditor", Long.parseLong(RequestContext.get().getUserId()));
        resourceAbsorb.set("createtime", now);
        resourceAbsorb.set("modifytime", now);
        resourceAbsorb.set("auditdate", now);
        resourceAbsorb.set("billstatus","C");
    }
}
