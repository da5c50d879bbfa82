/*
 * Turns rows of cost-difference records into saved difference-allocation bills, one bill for each
 * pairing of a grouped difference record with a matching material-usage collection entry.
 * calculate runs three steps in a fixed order: getCostRecordData groups the input rows, getMatCol
 * matches each group to collection entries and splits them into direct entries (with a cost
 * object) and shared entries (without one), and doMatAlloc builds and saves the bills. Direct
 * entries put each cost-element amount on their single cost object. Shared entries spread each
 * amount over cost objects in proportion to quantities from sca_matalloc. The static
 * currencyPrecision, set in doMatAlloc, controls all rounding.
 */
package kd.macc.sca.algox.calc.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.alloc.function.AbstractCalcFunction;
import kd.macc.sca.algox.alloc.input.CalcMatCol;
import kd.macc.sca.algox.alloc.input.CostDiffRecord;
import kd.macc.sca.algox.alloc.input.DiffMatRecord;
import kd.macc.sca.algox.alloc.input.DirrectCalcMatCol;
import kd.macc.sca.algox.alloc.input.PublicCalcMatCol;
import kd.macc.sca.algox.alloc.input.SubMatWeight;
import kd.macc.sca.algox.utils.DiffCalcResultHelper;

/**
 * 差异费用分配
 */
public class DiffAllocDealFunction extends AbstractCalcFunction {

    private static final long serialVersionUID = 5L;
    /** The logger. */
    private static final Log logger = LogFactory.getLog(DiffAllocDealFunction.class);

    /** 币别精度 */
    private static Integer currencyPrecision = 2;

    /**
     * 定义所有返回字段
     *
     */
    @Override
    public RowMeta getResultRowMeta() {
        // Declares ten output columns, but the bills are built and saved by calculate rather than
        // returned as rows through this row meta.
        Field[] fields = new Field[] {
                new Field("costaccount", DataType.LongType),
                new Field("org", DataType.LongType),
                new Field("bizbillid", DataType.LongType),
                new Field("bizbillentryid", DataType.LongType),
                new Field("material", DataType.LongType),
                new Field("mversion", DataType.LongType),
                new Field("assist", DataType.LongType),
                new Field("adjustamt", DataType.BigDecimalType),
                new Field("costelement", DataType.LongType),
                new Field("costsubelement", DataType.LongType)};

        return new RowMeta(fields);
    }

    /* (non-Javadoc)
     * @see kd.macc.sca.algox.alloc.function.AbstractCalcFunction#doCalculate(java.lang.Iterable)
     */
    @Override
    protected Collection<DynamicObject> doCalculate(Iterable<RowX> iterable) {
        // Returns null, so nothing is produced through this path; all the work goes through
        // calculate.
        return null;
    }

    /**
     * Calculate.
     *
     * @param costRecord the cost record
     */
    public void calculate(DataSet costRecord) {
        //获取差异中间表数据，按物料、辅助属性、版本、来源单据进行归集和分组，作为差异单的单据头和分录数据
        Map<DiffMatRecord, Set<CostDiffRecord>> costdiffData = this.getCostRecordData(costRecord);
        //获取物料归集数据，作为生成差异单的依据
        Map<String, Map<CalcMatCol, Set<DiffMatRecord>>> matCols = this.getMatCol(costdiffData);
        //进行分配
        this.doMatAlloc(costdiffData, matCols);
    }

    /**
     * Do mat alloc.
     *
     * @param costdiffData 物料的成本差异数据
     * @param matCols 物料归集数据
     */
    private void doMatAlloc(Map<DiffMatRecord, Set<CostDiffRecord>> costdiffData, Map<String, Map<CalcMatCol, Set<DiffMatRecord>>> matCols) {

        // Collects the bills from both passes so they can be saved together at the end.
        List<DynamicObject> dyos = new ArrayList<>(10);
        // Overwrites the static default of 2 with the currency's amount precision. The entry
        // builders and reCalcPublicDiffSubEntry all round with this value, so it must be set
        // before any bill is built.
        currencyPrecision = args.getCurrency().getInt("amtprecision");
        // 直接归集
        Map<CalcMatCol, Set<DiffMatRecord>> dirrectCalcMatCol = matCols.get("dirrect");
        // 共耗归集数据
        Map<CalcMatCol, Set<DiffMatRecord>> publicCalcMatCol = matCols.get("public");
        // 根据物料对应归集数据中的成本对象
        logger.info("开始直接材料差异费用分配");
        // Each direct collection entry combined with each of its difference records gives one
        // bill. If the same source entry has several collection rows, the same difference record
        // gets one bill per row.
        for (Map.Entry<CalcMatCol, Set<DiffMatRecord>> entry : dirrectCalcMatCol.entrySet()) {
            Set<DiffMatRecord> diffMatRecords = entry.getValue();
            DirrectCalcMatCol dirrectMatCols = (DirrectCalcMatCol)entry.getKey();
            for (DiffMatRecord diffMatRecord : diffMatRecords) {
                // Looks up the cost-element records by the same DiffMatRecord instance that
                // getCostRecordData used as the key, so the lookup finds the set built there.
                Set<CostDiffRecord> diffcostelmentdata = costdiffData.get(diffMatRecord);
                // 生成差异单头和分录
                DynamicObject dyo = this.createDiffAllocBillHead(diffMatRecord, dirrectMatCols);
                this.createDiffAllocBillEntry(diffcostelmentdata, dirrectMatCols, dyo);
                if (dyo.getDynamicObjectCollection("entryentity") != null) {
                    dyos.add(dyo);
                }
            }
        }
        logger.info("开始共耗材料差异费用分配");
        // 直接归集材料共耗总金额，将总归集金额按照比例进行分配
        if (!publicCalcMatCol.isEmpty()) {
            // Shared entries use the same head builder but a proportional entry builder. That
            // builder throws KDBizException when no material allocation data exists, which stops
            // the run before anything is saved.
            for (Map.Entry<CalcMatCol, Set<DiffMatRecord>> entry : publicCalcMatCol.entrySet()) {
                PublicCalcMatCol publicMatCol = (PublicCalcMatCol)entry.getKey();
                Set<DiffMatRecord> diffMatRecords = entry.getValue();
                for (DiffMatRecord diffMatRecord : diffMatRecords) {
                    Set<CostDiffRecord> diffcostelmentdata = costdiffData.get(diffMatRecord);
                    // 生成差异单
                    DynamicObject dyo = this.createDiffAllocBillHead(diffMatRecord, publicMatCol);
                    this.createPublicMatDiffAllocBillEntry(diffcostelmentdata, publicMatCol, dyo);
                    if (dyo.getDynamicObjectCollection("entryentity") != null) {
                        dyos.add(dyo);
                    }
                }
            }
        }
        // 分批保存差异单
        if (dyos.size() > 0) {
            // Saves in batches of at most 1000 bills, so 2500 bills become three save calls of
            // 1000, 1000 and 500.
            List<List<DynamicObject>> splitList = DiffCalcResultHelper.splitList(dyos, 1000);
            for (List<DynamicObject> datas : splitList) {
                SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
            }
        }
        logger.info("生成差异分配单成功");
    }

    /**
     * 获取物料对应材料子物料权重组。
     *
     * @return the cost sub mat weight data
     */
    protected Map<String, List<SubMatWeight>> getCostSubMatWeightData() {
        // Reads sub-material weight rows for the current org and cost account and groups them into
        // weight lists keyed by material, version, auxiliary property, difference type, element
        // and subelement joined with "&".
        QFilter costAccount = new QFilter("costaccount.id", "=", args.getCostAccount());
        QFilter orgId = new QFilter("org.id", "=", args.getOrgId());
        String algoKey = DiffAllocDealFunction.class.getName() + ".getCostSubMatWeightData";
        String selectFields = "period.id as periodid,material.id material,version.id version,auxpty.id auxpty,difftype,entryentity,entryentity.element.id element," + "entryentity.subelement.id subelement,entryentity.subentryentity.lastmaterial AS lastmaterial,"
            + "entryentity.subentryentity.lastversion AS lastversion,entryentity.subentryentity.lastauxpty lastauxpty,entryentity.subentryentity.weightvalue AS weightvalue";
        QFilter[] filters = new QFilter[] {orgId, costAccount};

        // Sorting by period id in descending order lets the loop below keep, for each material,
        // only the rows with the highest period id.
        DataSet subMatds = QueryServiceHelper.queryDataSet(algoKey, "sca_costmatitemscale", selectFields, filters, "period.id desc");
        logger.info("##############selectFields的值：" + selectFields);

        Map<String, List<SubMatWeight>> wmap = new HashMap<>();
        // 按期间降序排序
        // 统计物料-期间的唯一性
        Map<Long, Long> matPeriodMap = new HashMap<>(16);

        for (Row row : subMatds) {
            // The first row seen for a material records its period id. Later rows pass only if
            // they have that same period id. For example, with rows for periods 5 and 4, the
            // period-4 rows are skipped.
            if (!matPeriodMap.containsKey(row.getLong("material"))
                    || matPeriodMap.get(row.getLong("material")).compareTo(row.getLong("periodid")) == 0) {
                matPeriodMap.put(row.getLong("material"), row.getLong("periodid"));
            } else {
                continue;// 对象已经在map，期间不等于当前期间，跳过
            }
            logger.info("##############matPeriodMap的size：" + matPeriodMap.size());
            Long materialId = row.getLong("material");
            Long versionId = row.getLong("version");
            Long auxptyId = row.getLong("auxpty");
            String difftype = row.getString("difftype");
            Long elementId = row.getLong("element");
            Long subelementId = row.getLong("subelement");
            Long lastmaterialId = row.getLong("lastmaterial");
            Long lastversionId = row.getLong("lastversion");
            Long lastauxptyId = row.getLong("lastauxpty");
            BigDecimal weightvalue = row.getBigDecimal("weightvalue");
            SubMatWeight smw = new SubMatWeight();
            smw.setLastMaterial(lastmaterialId);
            smw.setLastVersion(lastversionId);
            smw.setLastAuxpty(lastauxptyId);
            smw.setWeightValue(weightvalue);

            // Rows with the same six values append to one list, so a key can hold several
            // sub-material weights.
            String wkey = materialId + "&" + versionId + "&" + auxptyId + "&" + difftype + "&" + elementId + "&" + subelementId;

            List<SubMatWeight> list = wmap.get(wkey);
            if (list == null) {
                list = new ArrayList<>();
                list.add(smw);
            } else {
                list.add(smw);
            }
            wmap.put(wkey, list);
        }

        return wmap;
    }

    /**
     * 创建差异单单据头。
     *
     * @param diffMatRecord 差异物料记录
     * @param matCols 归集数据，直接归集或共耗归集
     * @return the dynamic object
     */
    protected DynamicObject createDiffAllocBillHead(DiffMatRecord diffMatRecord, CalcMatCol matCols) {
        // The cost center comes from the collection entry. Any matCols that is not a
        // DirrectCalcMatCol is cast to PublicCalcMatCol.
        Object costcenter = null;
        if (matCols instanceof DirrectCalcMatCol) {
            DirrectCalcMatCol dirrectCalcMatCols = (DirrectCalcMatCol)matCols;
            costcenter = dirrectCalcMatCols.getCostCenter();
        } else {
            PublicCalcMatCol publicCalcMatCols = (PublicCalcMatCol)matCols;
            costcenter = publicCalcMatCols.getCostCenter();
        }
        DynamicObject diffallocObj = BusinessDataServiceHelper.newDynamicObject("sca_purchdiffalloc");
        diffallocObj.set("period", args.getPeriod());
        diffallocObj.set("org", args.getOrgId());
        diffallocObj.set("costaccount", args.getCostAccount());
        diffallocObj.set("currency", args.getCurrency());
        diffallocObj.set("costcenter", costcenter);
        diffallocObj.set("material", diffMatRecord.getMaterial());
        // Version and auxiliary property are always written as 0 on the head, whatever the values
        // on the difference record.
        diffallocObj.set("version", 0L);
        diffallocObj.set("auxpty", 0L);
        diffallocObj.set("difftype", diffMatRecord.getCreatetype());
        // The total comes from the DiffMatRecord's adjustamt, which getCostRecordData took from
        // the first input row of the group.
        diffallocObj.set("difftotal", diffMatRecord.getAdjustamt());
        // Bills are created with status C, and the auditor and audit date are filled in at
        // creation with the current user and time.
        diffallocObj.set("billstatus", "C");
        String userId = RequestContext.get().getUserId();
        diffallocObj.set("createtime", new Date());
        diffallocObj.set("creator", userId);
        diffallocObj.set("modifier", userId);
        diffallocObj.set("modifytime", new Date());
        diffallocObj.set("auditor", userId);
        diffallocObj.set("auditdate", new java.util.Date());
        diffallocObj.set("billno", this.genNumber(diffMatRecord));
        return diffallocObj;
    }

    /**
     * Gen number.
     *
     * @param diffMatRecord the diff mat record
     * @return the string
     */
    protected String genNumber(DiffMatRecord diffMatRecord) {
        // The sequence must be numeric text, or parseInt throws NumberFormatException. A sequence
        // of 0 becomes 1, so billno B with entryseq 0 gives B_1 and entryseq 3 gives B_3.
        int seq = Integer.parseInt(diffMatRecord.getEntryseq().toString());
        seq = seq == 0 ? 1 : seq;
        String number = diffMatRecord.getBillno() + "_" + seq;
        return number;
    }

    /**
     * 生成差异单分录信息。
     *
     * @param diffcostelmentdata 物料对应差异记录
     * @param dirrectMatCols 物料归集数据
     * @param dyo 系统单据对象
     */
    private void createDiffAllocBillEntry(Set<CostDiffRecord> diffcostelmentdata, DirrectCalcMatCol dirrectMatCols, DynamicObject dyo) {
        DynamicObjectCollection allocEntry = dyo.getDynamicObjectCollection("entryentity");// 差异单
        // Adds one entry row for each cost-element record. Every row points at the collection
        // entry's single cost object.
        for (CostDiffRecord costDiffRecord : diffcostelmentdata) {

            DynamicObject allocObj = new DynamicObject(allocEntry.getDynamicObjectType());
            Object costObjid = dirrectMatCols.getCostObject();
            BigDecimal subadjustamt = costDiffRecord.getSubAdjustamt();
            if (currencyPrecision != null) {
                // Rounds half up to the currency precision. With precision 2, 1.235 becomes 1.24
                // and 1.234 becomes 1.23.
                subadjustamt = subadjustamt.setScale(currencyPrecision, RoundingMode.HALF_UP);
            }
            allocObj.set("costobject", costObjid);
            allocObj.set("element", costDiffRecord.getCostElement());
            allocObj.set("subelement", costDiffRecord.getCostSubElement());
            allocObj.set("amount", subadjustamt);
            allocEntry.add(allocObj);
        }
    }

    /**
     * 生成差异单分录费用按子物料构成的转移信息。
     *
     * @param dyo 单据头
     * @param adjustamt 主物料的差异金额
     * @param subdyos 子物料分录信息
     * @param subentryds 子物料构成权重信息
     */
    protected void createDiffAllocSubEntry(DynamicObject dyo, BigDecimal adjustamt, DynamicObjectCollection subdyos, List<SubMatWeight> subentryds) {

        // 如果子物料的权重信息为空时，按主物料金额进行处理
        if (subentryds == null) {
            // With no weight list, one sub-row carries the whole amount back to the head's
            // material with weight 1.
            DynamicObject subdyo = new DynamicObject(subdyos.getDynamicObjectType());
            subdyo.set("lastmaterial", dyo.get("material"));
            subdyo.set("lastversion", 0L);
            subdyo.set("lastauxpty", 0L);
            subdyo.set("adjamount", adjustamt);
            subdyo.set("weightvalue", BigDecimal.ONE);
            subdyos.add(subdyo);
        } else {
            BigDecimal totalSubCalcAmt = BigDecimal.ZERO;
            BigDecimal maxCalcAmt = null;
            DynamicObject maxdyo = null;
            for (SubMatWeight smw : subentryds) {
                Object lastmaterialid = smw.getLastMaterial();
                Object lastversion = smw.getLastVersion();
                Object lastauxpty = smw.getLastAuxpty();
                BigDecimal weightvalue = smw.getWeightValue();
                // Each share is the weight times the amount, rounded to the currency precision.
                // Rounding can leave the sum off from the total.
                BigDecimal calcamt = weightvalue.multiply(adjustamt).setScale(currencyPrecision, RoundingMode.HALF_UP);
                DynamicObject subdyo = new DynamicObject(subdyos.getDynamicObjectType());
                subdyo.set("lastmaterial", lastmaterialid);
                subdyo.set("lastversion", lastversion);
                subdyo.set("lastauxpty", lastauxpty);
                subdyo.set("weightvalue", weightvalue);
                subdyo.set("adjamount", calcamt);
                totalSubCalcAmt = totalSubCalcAmt.add(calcamt);
                subdyos.add(subdyo);
                // Uses a strict less-than, so among equal shares the first one in list order is
                // kept as the largest.
                if (maxCalcAmt == null || maxCalcAmt.compareTo(calcamt) < 0) {
                    maxCalcAmt = calcamt;
                    maxdyo = subdyo;
                }
            }

            if (maxdyo == null) {
                // Reached only when the weight list is empty: no sub-rows are added and no
                // remainder is applied.
                return;
            }

            // Puts the rounding remainder on the largest share. For example, 10.00 with weights
            // 0.3333, 0.3333 and 0.3334 gives 3.33 three times, totalling 9.99, and the first row
            // becomes 3.34.
            if (adjustamt.compareTo(totalSubCalcAmt) != 0) {
                // 总调整金额减去计算合计金额，得到差异金额对差异最大的子物料进行处理
                BigDecimal diffamt = adjustamt.subtract(totalSubCalcAmt);
                maxdyo.set("adjamount", maxdyo.getBigDecimal("adjamount").add(diffamt));
            }
        }
    }

    /**
     * 直接归集共耗处理。
     *
     * @param diffcostelmentdata 物料对应差异记录
     * @param publicMatCol 当前物料的直接归集数据
     * @param dyo 差异单对象
     */
    private void createPublicMatDiffAllocBillEntry(Set<CostDiffRecord> diffcostelmentdata, PublicCalcMatCol publicMatCol, DynamicObject dyo) {

        // Loads sca_matalloc bills whose matcollect is this collection entry and whose material
        // matches, keyed by primary key.
        QFilter fmatCol = new QFilter("matcollect", "in", publicMatCol.getEntryId());
        QFilter fmaterial = new QFilter("material", "=", publicMatCol.getMaterial());
        String selectFields = "entryentity,entryentity.costobejctentry AS costobejctentry,entryentity.qty AS qty,entryentity.subentryentity";
        Map<Object, DynamicObject> matAllocData = BusinessDataServiceHelper.loadFromCache("sca_matalloc", selectFields, new QFilter[] {fmatCol, fmaterial});
        // An empty result stops the run with a localized KDBizException naming the material.
        if (null == matAllocData || matAllocData.size() == 0) {
            // 物料xxx存在差异归集单据，但本期不存在材料费用分配数据，差异分配不成功
            String error = ResManager.loadKDString(String.format("物料%s存在差异归集单据，但本期不存在材料费用分配数据，差异分配不成功", publicMatCol.getMaterial()), "DiffAllocDealFunction_2",
                "macc-sca-algox", new Object[0]);
            throw new KDBizException(error);
        }

        Collection<DynamicObject> matAlloc = matAllocData.values();
        Map<Object, BigDecimal> costMaterialMap = new HashMap<>();// 共耗成本对象和对应的单位用量
        BigDecimal totalQty = BigDecimal.ZERO;
        // Adds up the quantity for each cost object across all loaded bills and lines, and also
        // the overall total. Lines with the same cost object are summed together.
        for (DynamicObject mat : matAlloc) {
            DynamicObjectCollection allocentry = mat.getDynamicObjectCollection("entryentity");
            for (DynamicObject en : allocentry) {
                BigDecimal qty = en.getBigDecimal("qty");
                DynamicObject costObject = en.getDynamicObject("costobejctentry");
                BigDecimal result = costMaterialMap.computeIfAbsent(costObject.getPkValue(), v -> BigDecimal.ZERO).add(qty);
                costMaterialMap.put(costObject.getPkValue(), result);
                totalQty = totalQty.add(qty);
            }
        }
        // 共耗物料下每个成本要素已经分配的金额
        Map<Object, BigDecimal> totalAllocedDiffAmt = new HashMap<>(16);
        // 每个成本要素需要按比例分配的差异金额
        Map<Object, BigDecimal> totalDiffAmt = new HashMap<>(16);
        // 每个成本要素分配的最大金额
        Map<Object, BigDecimal> maxDiffAmt = new HashMap<>(16);
        Map<Object, DynamicObject> adjustdyo = new HashMap<>(16);// 同一成本要素金额最大的行
        for (Map.Entry<Object, BigDecimal> centry : costMaterialMap.entrySet()) {
            DynamicObjectCollection allocEntry = dyo.getDynamicObjectCollection("entryentity");// 差异单
            Object costObjId = centry.getKey();
            BigDecimal standardQty = centry.getValue();// 单位用量
            // Weight is the cost object's quantity divided by the total, kept to 10 decimals. If
            // the quantities sum to zero, the division throws ArithmeticException.
            BigDecimal weighValue = standardQty.divide(totalQty, 10, RoundingMode.HALF_UP);// 单位用量权重
            // Each cost object gets one row for every cost-element record. With two cost objects
            // and three records, six rows are added to the bill.
            diffcostelmentdata.forEach(dm -> {
                BigDecimal adjustamt = dm.getSubAdjustamt();// 差异金额
                // For example, quantities 1, 1 and 1 give weight 0.3333333333 each, so 10.00
                // becomes 3.33 three times.
                BigDecimal amountUsage = weighValue.multiply(adjustamt).setScale(currencyPrecision, RoundingMode.HALF_UP);// 根据权重分配的金额
                DynamicObject allocObj = new DynamicObject(allocEntry.getDynamicObjectType());
                allocObj.set("costobject", costObjId);
                allocObj.set("element", dm.getCostElement());
                allocObj.set("subelement", dm.getCostSubElement());
                allocObj.set("amount", amountUsage);
                allocObj.set("difamount", adjustamt);
                allocObj.set("weighvalue", weighValue);
                Long costElement = dm.getCostElement();
                // Keeps a running sum of allocated amounts per cost element. totalDiffAmt holds
                // the record amount last seen for that element, which is the target used in the
                // remainder pass.
                BigDecimal elementSum = totalAllocedDiffAmt.computeIfAbsent(costElement, v -> BigDecimal.ZERO).add(amountUsage);// 当前成本要素总金额
                totalAllocedDiffAmt.put(costElement, elementSum);
                totalDiffAmt.put(costElement, adjustamt);// 总成本要素金额
                // Tracks the largest row per cost element. A strict greater-than keeps the first
                // of equal rows in iteration order, so that row takes the remainder.
                if (maxDiffAmt.containsKey(costElement)) {
                    // 判断当前成本要素最大行数据保存
                    BigDecimal maxEleDiffAmt = maxDiffAmt.get(costElement);
                    if (amountUsage.compareTo(maxEleDiffAmt) > 0) {
                        maxDiffAmt.put(costElement, amountUsage);
                        adjustdyo.put(costElement, allocObj);
                    }
                } else {
                    maxDiffAmt.put(costElement, amountUsage);
                    adjustdyo.put(costElement, allocObj);
                }
                allocEntry.add(allocObj);
            });
        }
        // The remainder pass runs once, after all cost objects.
        Iterator<Map.Entry<Object, BigDecimal>> tdit = totalDiffAmt.entrySet().iterator();
        // Runs once, after all cost objects have added their rows, so that each element's sum is
        // complete before it is compared with its target.
        while (tdit.hasNext()) {
            Map.Entry<Object, BigDecimal> tdentry = tdit.next();
            Object costelem = tdentry.getKey();
            BigDecimal totalAmt = tdentry.getValue();
            BigDecimal allocedAmt = totalAllocedDiffAmt.get(costelem);
            // Continuing the example, a target of 10.00 against an allocated 9.99 moves 0.01 onto
            // the chosen row, making it 3.34.
            if (totalAmt.compareTo(allocedAmt) != 0) {// 总金额与分配金额是否相等
                BigDecimal adjamt = totalAmt.subtract(allocedAmt);// 计算金额
                DynamicObject dynamicObject = adjustdyo.get(costelem);
                Optional<Object> elemdiffamt = Optional.ofNullable(dynamicObject.get("amount"));
                if (elemdiffamt.isPresent()) {
                    dynamicObject.set("amount", ((BigDecimal)elemdiffamt.get()).add(adjamt));
                    // Recomputes that row's sub-row amounts from the adjusted amount so they
                    // follow the new value.
                    reCalcPublicDiffSubEntry(dynamicObject);
                }
            }
        }
    }

    /**
     * 按来源单据及分录获取物料归集数据，分为直接归集和共耗归集。
     *
     * @param costdiffData 物料对应差异记录
     * @return matcols 物料归集
     */
    private Map<String, Map<CalcMatCol, Set<DiffMatRecord>>> getMatCol(Map<DiffMatRecord, Set<CostDiffRecord>> costdiffData) {
        // Groups the difference records by source bill and entry id so that collection rows can be
        // matched back to them.
        Set<Long> bizBillIds = new HashSet<>(16);
        Map<CalcMatCol, Set<DiffMatRecord>> dirrectMatCols = new HashMap<>(16);
        Map<CalcMatCol, Set<DiffMatRecord>> publicMatCols = new HashMap<>(16);
        Map<String, Map<CalcMatCol, Set<DiffMatRecord>>> matCols = new HashMap<>(16);

        Map<String, Set<DiffMatRecord>> refmap = new HashMap<>(16);
        for (DiffMatRecord diffMatRecord : costdiffData.keySet()) {
            Long bizBillId = diffMatRecord.getBizBillId();
            Long bizBillEntryId = diffMatRecord.getBizBillEntryId();
            bizBillIds.add(bizBillId);
            // The key joins bill id and entry id with ";" and must be built the same way as in the
            // lookups below.
            String key = bizBillId + ";" + bizBillEntryId;
            refmap.computeIfAbsent(key, v -> new HashSet<>()).add(diffMatRecord);
        }

        String algoKey = DiffAllocDealFunction.class.getName() + ".getMatCol";
        String selectFields = "id,entryentity.id AS entryentityid,entryentity.material.masterid AS material,"
            + "entryentity.matversion AS matversion,entryentity.auxpty AS auxpty,sourcebillid,costcenter.id AS costcenter,"
            + "entryentity.sourcebillentryid AS sourcebillentryid,entryentity.costobject AS costObject ";
        QFilter qfSourceBill = new QFilter("sourcebillid", "in", bizBillIds);
        // Adds one day to the end date and compares with less-than, so every booking on the end
        // date is included.
        Date enddateafter = DateUtils.addDays(this.args.getEndDate(), 1);
        QFilter orgId = new QFilter("org", "=", args.getOrgId());
        QFilter startDate = new QFilter("bookdate", ">=", args.getStartDate());
        QFilter endData = new QFilter("bookdate", "<", enddateafter);
        QFilter statusFilter = new QFilter("billstatus", "=", 'C');
        // Only collection bills with status C for this org, booked within the period and pointing
        // at one of the source bills, are read.
        DataSet matCol = QueryServiceHelper.queryDataSet(algoKey, "sca_matusecollect", selectFields, new QFilter[] {qfSourceBill, orgId, startDate, endData, statusFilter}, null);
        for (Row row : matCol) {
            Long costObject = row.getLong("costObject");
            Long sourcebillid = row.getLong("sourcebillid");
            Long sourcebillentryid = row.getLong("sourcebillentryid");
            Long material = row.getLong("material");
            Long matversion = row.getLong("matversion");
            Long auxpty = row.getLong("auxpty");
            // A positive cost object marks a direct collection. Zero or negative goes to the
            // shared branch, which then splits the amount by quantity.
            if (costObject > 0) {
                DirrectCalcMatCol calcMatCol = new DirrectCalcMatCol();
                calcMatCol.setBizBill(row.getLong("sourcebillid"));
                calcMatCol.setBizBillEntry(row.getLong("sourcebillentryid"));
                calcMatCol.setId(row.getLong("id"));
                calcMatCol.setEntryId(row.getLong("entryentityid"));
                calcMatCol.setMaterial(material);
                calcMatCol.setMversion(matversion);
                calcMatCol.setAssist(auxpty);
                calcMatCol.setCostObject(costObject);
                calcMatCol.setCostCenter(row.getLong("costcenter"));
                // Collection rows whose source entry has no difference record are dropped and
                // produce no bill.
                Set<DiffMatRecord> diffMatRecords = refmap.get(sourcebillid + ";" + sourcebillentryid);
                if (diffMatRecords != null) {
                    dirrectMatCols.put(calcMatCol, diffMatRecords);
                }
            } else {
                PublicCalcMatCol calcMatCol = new PublicCalcMatCol();
                calcMatCol.setBizBill(row.getLong("sourcebillid"));
                calcMatCol.setBizBillEntry(row.getLong("sourcebillentryid"));
                calcMatCol.setId(row.getLong("id"));
                calcMatCol.setEntryId(row.getLong("entryentityid"));
                calcMatCol.setMaterial(row.getLong("material"));
                calcMatCol.setMversion(matversion);
                calcMatCol.setAssist(auxpty);
                calcMatCol.setCostCenter(row.getLong("costcenter"));

                Set<DiffMatRecord> diffMatRecords = refmap.get(sourcebillid + ";" + sourcebillentryid);
                if (diffMatRecords != null) {
                    publicMatCols.put(calcMatCol, diffMatRecords);
                }
            }
        }

        matCols.put("dirrect", dirrectMatCols);
        matCols.put("public", publicMatCols);
        return matCols;
    }

    /**
     * 获取差异记录数据，按差异记录-物料-辅助属性-版本-差异类型-业务单据进行合并。
     *
     * @param costRecord 查询获取到的差异记录
     * @return 合并后的差异记录
     * @see CostDiffRecord
     * @see DiffMatRecord
     */
    private Map<DiffMatRecord, Set<CostDiffRecord>> getCostRecordData(DataSet costRecord) {

        Map<String, DiffMatRecord> drs = new HashMap<>(16);
        Map<DiffMatRecord, Set<CostDiffRecord>> rtmap = new HashMap<>(16);

        // Groups rows by a key built from id, entry id, cost account, org, material, version,
        // auxiliary property, create type and business bill. Each row becomes one CostDiffRecord
        // under its group.
        for (Row row : costRecord) {
            CostDiffRecord record = new CostDiffRecord();
            Long id = row.getLong("id");
            Long entryid = row.getLong("entryid");
            Long costaccount = row.getLong("costaccount");
            Long org = row.getLong("org");
            Long material = row.getLong("material");
            Long mversion = row.getLong("mversion");
            Long assist = row.getLong("assist");
            String createtype = row.getString("createtype");
            Long bizbillid = row.getLong("bizbillid");
            String billno = row.getString("billno");
            Object entryseq = row.get("entryseq");
            Long bizbillentryid = row.getLong("bizbillentryid");
            BigDecimal adjustamt = row.getBigDecimal("adjustamt");
            // Rows with the same nine values are merged into one group. Business bill entry id,
            // bill number and sequence are not part of the key, so they are taken from the group's
            // first row.
            String key = id + ";" + entryid + ";" + costaccount + ";" + org + ";" + material + ";" + mversion + ";" + assist + ";" + createtype + ";" + bizbillid;
            record.setCostAccount(row.getLong("costaccount"));
            record.setOrg(org);
            record.setBizBillId(bizbillid);
            record.setBizBillEntryId(bizbillentryid);
            record.setMaterial(material);
            record.setMversion(mversion);
            record.setAssist(assist);
            record.setAdjustamt(row.getBigDecimal("adjustamt"));
            record.setCostElement(row.getLong("costelement"));
            record.setCostSubElement(row.getLong("costsubelement"));
            record.setElementProp(row.getString("elementProp"));
            record.setSubelementProp(row.getString("subelementProp"));
            record.setSubAdjustamt(row.getBigDecimal("subadjustamt"));
            record.setId(id);
            record.setCreatetype(createtype);
            // The first row of a group creates the DiffMatRecord and fixes its adjustamt, bill
            // number and sequence. Later rows only add their cost-element record.
            if (!drs.containsKey(key)) {
                DiffMatRecord diffMatRecord = new DiffMatRecord();
                diffMatRecord.setCostAccount(costaccount);
                diffMatRecord.setOrg(org);
                diffMatRecord.setMaterial(material);
                diffMatRecord.setMversion(mversion);
                diffMatRecord.setAssist(assist);
                diffMatRecord.setAdjustamt(adjustamt);
                diffMatRecord.setId(id);
                diffMatRecord.setCreatetype(createtype);
                diffMatRecord.setBizBillEntryId(bizbillentryid);
                diffMatRecord.setBizBillId(bizbillid);
                diffMatRecord.setBillno(billno);
                diffMatRecord.setEntryseq(entryseq);

                Set<CostDiffRecord> costRecords = new HashSet<>(16);
                costRecords.add(record);
                drs.put(key, diffMatRecord);
                rtmap.put(diffMatRecord, costRecords);
            } else {
                DiffMatRecord diffrc = drs.get(key);
                // Uses drs to get back the same DiffMatRecord instance, so the record is added to
                // the existing set in rtmap.
                rtmap.get(diffrc).add(record);
            }
        }
        return rtmap;
    }

    /**
     * 按权重重新计算共耗差异分录的子物料金额。
     *
     * @param dyo 差异单分录数据对象
     */
    protected void reCalcPublicDiffSubEntry(DynamicObject dyo) {
        // Sets each sub-row's adjamount to its weight times the row's current amount, rounded to
        // the currency precision.
        DynamicObjectCollection matsubentryentity = dyo.getDynamicObjectCollection("subentryentity");
        for (DynamicObject subdyo : matsubentryentity) {
            BigDecimal weightvalue = subdyo.getBigDecimal("weightvalue");
            BigDecimal amount = dyo.getBigDecimal("amount");
            // For example, a weight of 0.25 on an amount of 3.34 gives 0.835, which rounds half up
            // to 0.84 at precision 2.
            subdyo.set("adjamount", weightvalue.multiply(amount).setScale(currencyPrecision, RoundingMode.HALF_UP));

        }
    }

}
