/*
 * Turns allocated material-cost collection bills for the current batch of cost objects into cost
 * result rows. doExecute resets the per-run maps and sets. doCalculate then streams the query rows
 * one by one through doCalculateRow, which finds or creates one result header per cost object id
 * in the batch result manager and passes the same row to doCalcCount for a combined-item entry and
 * to doCalcSubCount for a sub-item entry. Entries with equal grouping keys under one cost object
 * are merged by summing quantity and amount, while the done-sets stop one source bill from being
 * counted twice for one key. Task progress is written only when the context is not concurrent.
 */
package kd.macc.sca.mservice.costcalc.action;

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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CalcResultHelper;
import kd.macc.sca.algox.utils.CostTypeHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.mservice.costcalc.TaskRecorder;
import kd.macc.sca.mservice.costcalc.groupkey.CostObjectItemIdKey;
import kd.macc.sca.mservice.costcalc.groupkey.CostObjectItemKey;
import kd.macc.sca.mservice.costcalc.groupkey.CostObjectKey;
import kd.macc.sca.mservice.costcalc.groupkey.CostObjectSubItemIdKey;
import kd.macc.sca.mservice.costcalc.groupkey.CostObjectSubItemKey;

class MatCalcAction extends AbstractSingleBatchAction {
    private static final Log logger = LogFactory.getLog(MatCalcAction.class);

    // 标记成本对象，是否已建立了成本对象清单 、材料汇总项分录
    private Map<CostObjectKey, Map<CostObjectItemKey, CalcResultEntryRow>> itemResultRows = new HashMap<>();

    // 标记成本对象，是否已建立了成本对象清单、分项分录
    private Map<CostObjectKey, Map<CostObjectSubItemKey, CalcResultEntryRow>> subItemResultRows = new HashMap<>();

    // 已经处理过的汇总单据，生成结果单行
    // 每次处理一个新的汇总单行：
    // 1). 取当前途行的成本对象、按维度计数
    // 2). 判断成本对象上有没有建立 [汇总项]、{分项} 结果单
    // 3). 判断有没有针对单据行建立 [汇总项]、{分项} 结果单
    // 4). 如果 2)、3) 都没有，即要为其生成结果单据（也就是结果单头、处理记录）
    // 若2) 没有，则为其新建「汇总项」结果单分录
    // 2)、3) 无论是否有了，都需要新建分项行，
    private Set<CostObjectItemIdKey> doneSrcBill_Items = new HashSet<>();
    /**
     * Keys pair the source bill id with the full sub-item key, which includes the sub-entry id, so
     * a given sub-entry of a bill is added at most once.
     */
    private Set<CostObjectSubItemIdKey> doneSrcBill_SubItems = new HashSet<>();

    // 已标记处理过的结果单头ID
    private Set<Long> onlyClearOnce = new HashSet<>();

    /**
     * Counts every query row read in the last doCalculate, including rows skipped as duplicates;
     * it is used only in the closing log.
     */
    private int matAllocRowCount = 0;

    @Override
    public Long getDetailTaskConfigId() {
        // A finish-calculation run reports progress under the CALCTASKABSORBEDFEE config; a normal
        // run uses the period-end material task id.
        if (getContext().isFinishCalc()) {
            return FinshCalcCheck.CALCTASKABSORBEDFEE;
        }
        return TaskHelper.PDENDENTRY_MATCALC_TASKID;
    }

    @Override
    protected void doExecute() {
        logger.info(String.format("吸收材料费用：开始，第 %s / %s批，共 %s 张",
                getSingleBatchContext().getCurrBatchSeq(), getSingleBatchContext().getBatchCount(), getSingleBatchContext().getCostObjectIds().size()));
        TaskRecorder taskRecorder = getResultManager().getTaskRecorder();
        // Task record updates are skipped in concurrent mode; status 2 marks the detail task as in
        // progress before any rows are read.
        if (!getContext().getIsConcurrency()) {
            taskRecorder.upateTaskRecordDetail(getDetailTaskConfigId(), "2");// 2-处理中
        }

        /*
                算法伪代码：
                    1. 合并综合项，将同对象（物料、期间、核算维度相同的）的同综合项的材料分配分录行合并
                    2. 构造结果单
                        2.1 读取成本对象头
                        2.2 联通导航 结果单 => 成本对象
                        2.3 若有重复，则跳过
          */
        // ---------------------------------------------------------------------------------
        // 1. 读取材料分配单
        // 注意区分 综合项、分项
        itemResultRows.clear();
        // All merge maps and done-sets are instance state, so they are emptied before each run;
        // otherwise rows of an earlier batch would be merged into this batch's entries or wrongly
        // treated as already done.
        subItemResultRows.clear();
        doneSrcBill_Items.clear();
        doneSrcBill_SubItems.clear();
        onlyClearOnce.clear();
        doCalculate();

        if (!getContext().getIsConcurrency()) {
            // The value passed is 15 / batchCount in integer arithmetic, e.g. 3 for 4 batches and
            // 0 for more than 15 batches.
            taskRecorder.upateTaskRecord(15 / getSingleBatchContext().getBatchCount(),"2");
            taskRecorder.upateTaskRecordDetail(getDetailTaskConfigId(), "4"); // 4-成功
        }
        // The counts reported are distinct bill-plus-key pairs, not result rows: two bills merged
        // into one entry row count as two.
        logger.info(String.format("吸收材料费用：结束，共处理 %s 条材料分配分录行，合并综合项%s行，分项%s行",
                matAllocRowCount, doneSrcBill_Items.size(),doneSrcBill_SubItems.size()));
    }

    // 单批byId，一批读取所有行
    private DataSet queryMatAllocDataSet() {
        // 1. 是否启用材料版本
        boolean isUseMatVer = CostTypeHelper.isUseMatVer(getContext().getInputArgs().getCostAccountId());

        // Aliases give each column a stable name read later by doCalculateRow and its helpers;
        // fields with the _sub suffix come from the sub-entries and feed doCalcSubCount, the rest
        // feed the header key and doCalcCount. Because sub-entry fields are selected, entry-level
        // values can appear on several rows, one per sub-entry.
        String selectFields = "id,org,costaccount,entryentity.costobejctentry.costcenter costcenter," +
                "currency,period," +
                "material material_count,entryentity.costobejctentry costobject," +
                "entryentity.costobejctentry.material material," +
                "entryentity.qty qty,entryentity.amount amount,matversion,auxpty," +
                "entryentity.elemententry element,entryentity.subelemententry subelement," +   // 综合项：元素、分项，用于数据更新
                // 以下是分项的
                "entryentity.subentryentity.id subentryid," +
                "entryentity.subentryentity.submaterial material_sub," +
                "entryentity.subentryentity.element element_sub," +
                "entryentity.subentryentity.subelement subelement_sub," +
                "entryentity.subentryentity.submatverison matversion_sub," +
                "entryentity.subentryentity.subauxpty auxpty_sub," +
                "entryentity.subentryentity.standardamt amount_sub," +
                "entryentity.subentryentity.subqty qty_sub," +
                "entryentity.subentryentity.resource resource_sub," +
                "entryentity.subentryentity.calcbasis calcbasis_sub";
        // Without material versions, the version columns are the literal 0 under the same aliases,
        // so row.getLong("matversion") still returns a value and entries that differ only in
        // version fall under one key.
        if (!isUseMatVer) {
            selectFields = "id,org,costaccount,entryentity.costobejctentry.costcenter costcenter," +
                    "currency,period," +
                    "material material_count,entryentity.costobejctentry costobject," +
                    "entryentity.costobejctentry.material material," +
                    "entryentity.qty qty,entryentity.amount amount,0 matversion,auxpty," +
                    "entryentity.elemententry element,entryentity.subelemententry subelement," +   // 综合项：元素、分项，用于数据更新
                    // 以下是分项的
                    "entryentity.subentryentity.id subentryid," +
                    "entryentity.subentryentity.submaterial material_sub," +
                    "entryentity.subentryentity.element element_sub," +
                    "entryentity.subentryentity.subelement subelement_sub," +
                    "0 matversion_sub," +
                    "entryentity.subentryentity.subauxpty auxpty_sub," +
                    "entryentity.subentryentity.standardamt amount_sub," +
                    "entryentity.subentryentity.subqty qty_sub," +
                    "entryentity.subentryentity.resource resource_sub," +
                    "entryentity.subentryentity.calcbasis calcbasis_sub";
        }
        List<QFilter> qfs = new ArrayList<>();
        // 组织管理范围内、当前核算期间的
        getContext().getFilterBuilder().warpQFilter4Period(qfs, "org", true, getContext().getInputArgs());
        // 成本对象是本批要处理的单据，可能同时有多种成本核算类型
        getContext().getFilterBuilder().wrapQFilter4CostObjects(qfs, "entryentity.costobejctentry", getSingleBatchContext().getCostObjectIds());
        // Only bills already allocated (status 2) and belonging to this application are read;
        // other bills for the same cost objects contribute nothing.
        qfs.add(new QFilter("allocstatus", "=", "2")); // 2-已分配
        qfs.add(new QFilter("appnum", "=", "sca")); // 仅本应用的单据
        logger.info(String.format("读取材料耗费归集单，取数条件：\r\n %s", getContext().getFilterBuilder().buildQFilterLogString(qfs)));
        return QueryServiceHelper.queryDataSet("kd.macc.sca.mservice.costcalc.action.MatCalcAction.queryMatAllocDataSet",
                "sca_matalloc",
                selectFields,
                qfs.toArray(new QFilter[]{}),
                "");
    }

    private void doCalculate() {
        matAllocRowCount = 0;
        // try-with-resources closes the DataSet even if a row throws; a failing row stops the loop
        // with earlier rows already merged into the result manager.
        try (DataSet ds = queryMatAllocDataSet()) {
            while (ds.hasNext()) {
                Row row = ds.next();
                doCalculateRow(row);
                matAllocRowCount++;
            }
        }
    }

    private void doCalculateRow(Row row) {
        // 1. 汇总项、分项 的逐个处理
        // 1.1 处理 综合项等
        // 2. 本轮处理中，结果单、结果单头 都应区分 综合项、分项。

        // 成本核算结果的 结果单头：同 期间-成本核算维度-币别-成本对象 为1张
        CostObjectKey costObjectKey =
                new CostObjectKey(row.getLong("org"),
                        row.getLong("costaccount"),
                        row.getLong("costcenter"),
                        row.getLong("currency"),
                        row.getLong("period"),
                        row.getLong("costobject"));

        // Headers are looked up by cost object id alone, so every row of one cost object lands on
        // one header even if the other key parts differ.
        CalcResultHeader calcResultHeader = getSingleBatchResultManager().getCalcResults().get(costObjectKey.getCostObjectId());
        if (calcResultHeader == null) {
            // 新建 结果单头
            calcResultHeader = addNewCalcResultHeader(row, costObjectKey);
            onlyClearOnce.add(calcResultHeader.getId());
        } else {
            if (!onlyClearOnce.contains(calcResultHeader.getId())) {
                onlyClearOnce.add(calcResultHeader.getId());
            }
        }

        // 汇总项
        doCalcCount(row, costObjectKey, calcResultHeader);

        // 2. 处理分项。表中行都是分项，就是简单化一些，不用合再拆
        doCalcSubCount(row, costObjectKey, calcResultHeader);
    }


    private CalcResultHeader addNewCalcResultHeader(Row row, CostObjectKey costObjectKey) {
        CalcResultHeader calcResultHeader;
        calcResultHeader = new CalcResultHeader();
        // The header is put into the map before its fields are filled, so the caller and later
        // rows for the same cost object share this instance.
        getSingleBatchResultManager().getCalcResults().put(costObjectKey.getCostObjectId(), calcResultHeader);

        // 新建结果单头，获取主键ID
        calcResultHeader.setId(DBServiceHelper.genGlobalLongId());
        // The bill number is the fixed prefix NO. followed by the next number from
        // CalcResultHelper.
        calcResultHeader.setBillNo("NO." + CalcResultHelper.nextBillNo());
        // Each dimension is copied only when non-null, leaving the header default otherwise.
        if (null != costObjectKey.getOrgId()) {
            calcResultHeader.setOrg(costObjectKey.getOrgId());
        }
        if (null != costObjectKey.getCostAccountId()) {
            calcResultHeader.setCostAccount(costObjectKey.getCostAccountId());
        }
        if (null != costObjectKey.getCostCenterId()) {
            calcResultHeader.setCostCenter(costObjectKey.getCostCenterId());
        }
        if (null != costObjectKey.getCurrencyId()) {
            calcResultHeader.setCurrency(costObjectKey.getCurrencyId());
        }
        // The period comes from the input arguments, not from the row.
        if (null != getContext().getInputArgs().getPeriodId()) {
            calcResultHeader.setPeriod(getContext().getInputArgs().getPeriodId());
        }
        if (null != costObjectKey.getCostObjectId()) {
            calcResultHeader.setCostObject(costObjectKey.getCostObjectId());
        }
        // compareToEndDate may return a Date or a Calendar; either becomes a Date, and null or any
        // other type leaves the business date unset.
        Object bizDate = TimeUtils.compareToEndDate(getContext().getInputArgs().getEndDate()); // 最多到期末日期
        if (null != bizDate) {
            if (bizDate instanceof Date) {
                calcResultHeader.setBizDate((Date) bizDate);
            } else if (bizDate instanceof Calendar) {
                calcResultHeader.setBizDate(((Calendar) bizDate).getTime());
            }
        }
        calcResultHeader.setBillStatus("A"); // 暂存状态
        // 业务状态：有效
        calcResultHeader.setBizStatus("A");
        return calcResultHeader;
    }


    // 同材料、版本、核算属性、成本要素、分项 的合并成1张核算单
    private void doCalcCount(Row row, CostObjectKey costObjectKey, CalcResultHeader calcResultHeader) {
        // Combined-item grouping key: cost object key plus entry material, header material,
        // version, auxiliary property, element and sub-element. Rows equal in all of these merge
        // into one entry row.
        CostObjectItemKey itemKey = new CostObjectItemKey(costObjectKey,
                row.getLong("material"),
                row.getLong("material_count"),
                row.getLong("matversion"),
                row.getLong("auxpty"),
                row.getLong("element"),
                row.getLong("subelement")
        );
        Long srcBillId = row.getLong("id");
        CostObjectItemIdKey idKey = new CostObjectItemIdKey(srcBillId, itemKey);
        // Skip when this bill has already contributed to this key. Sub-entry rows of one bill can
        // repeat the entry's qty and amount, and this keeps them from being added once per
        // sub-entry: an entry with qty 10 on three rows adds 10 once.
        if (doneSrcBill_Items.contains(idKey)) {
            return;
        }
        doneSrcBill_Items.add(idKey); // 循环体内标记，避免无谓重复处理

        // 新建行，未保存
        itemResultRows.computeIfAbsent(costObjectKey, k -> new HashMap<>());
        // The first row for a key under this cost object creates the entry on the header and
        // caches it; later rows with the same key, from other bills, reuse it. Example: bills A
        // (qty 5) and B (qty 3) with equal keys give one row whose quantity accumulates to 8.
        CalcResultEntryRow entryRow = itemResultRows.get(costObjectKey).get(itemKey);
        if (entryRow == null) {
            entryRow = calcResultHeader.addNew(); // 新结果单结果单行
            itemResultRows.get(costObjectKey).put(itemKey, entryRow);

            // ---- 1. 维度
            if (null != itemKey.getMaterialId_count()) {
                entryRow.setMaterial(itemKey.getMaterialId_count());
            }
            if (null != itemKey.getMatVersionId()) {
                entryRow.setMatVersion(itemKey.getMatVersionId());
            }
            if (null != itemKey.getAuxPtyId()) {
                entryRow.setAuxpty(itemKey.getAuxPtyId());
            }
            if (null != itemKey.getElementId()) {
                entryRow.setElement(itemKey.getElementId());
            }
            if (null != itemKey.getSubElementId()) {
                entryRow.setSubElement(itemKey.getSubElementId());
            }
            entryRow.setCalType(getContext().getInputArgs().getMatCalType()); // 计算类型：1 期初、2 本期
            entryRow.setDataType("1"); // 1 综合项、2 分项
            // Diff type is 1 when the sub-element is in the context's material sub-element set,
            // else 2.
            entryRow.setDiffType(
                    getContext().getMatSubElement().contains(entryRow.getSubElement()) ? "1" : "2");

            // The row's cost object id equals the key's cost object id.
            entryRow.setCostObject(row.getLong("costobject"));
            entryRow.setProductType("C");
        }
        // ---- 2. 累加产量、本期金额
        entryRow.addPdCurrQty(row.getBigDecimal("qty"));
        entryRow.addPdCurrAmount(row.getBigDecimal("amount"));

        // ---- 3. 可扩展属性
        entryRow.addTaskValInfo("sca_matalloc", srcBillId.toString(), "qty", "PdCurrQty", row.getBigDecimal("qty")); // 数量
        // Records source entity, bill id, source field and target field with the value, one record
        // per contributing bill, alongside the summed totals.
        entryRow.addTaskValInfo("sca_matalloc", srcBillId.toString(), "amount", "PdCurrAmount", row.getBigDecimal("amount")); // 分配金额

    }

    // 同材料、版本、核算属性、成本要素、分项 的合并成1张核算单
    private void doCalcSubCount(Row row, CostObjectKey costObjectKey, CalcResultHeader calcResultHeader) {
        String calcbasis = row.getString("calcbasis_sub");
        // Blank calcbasis becomes "0" in the key, so null and empty values group together, while
        // setCalcbasis below stores the row's raw value. Because the sub-entry id is part of the
        // key, rows from different sub-entries never merge, even when their material and element
        // data are equal.
        CostObjectSubItemKey subItemKey = new CostObjectSubItemKey(costObjectKey,
                row.getLong("subentryid"), // 分项分录id
                row.getLong("material_sub"),
                row.getLong("matversion_sub"),
                row.getLong("auxpty_sub"),
                row.getLong("element_sub"),
                row.getLong("subelement_sub"),
                row.getLong("resource_sub"),
                StringUtils.isBlank(calcbasis) ? "0" : calcbasis
        );
        Long srcBillId = row.getLong("id");
        CostObjectSubItemIdKey idKey = new CostObjectSubItemIdKey(srcBillId, subItemKey);
        // Same guard as for combined items, keyed by bill id and sub-item key.
        if (doneSrcBill_SubItems.contains(idKey)) {
            return;
        }
        doneSrcBill_SubItems.add(idKey);

        subItemResultRows.computeIfAbsent(costObjectKey, k -> new HashMap<>());
        CalcResultEntryRow entryRow = subItemResultRows.get(costObjectKey).get(subItemKey);
        if (entryRow == null) {
            // The sub-item row goes on the same header as the combined-item row, told apart by
            // data type 2.
            entryRow = calcResultHeader.addNew(); // 分项结果单结果单行
            subItemResultRows.get(costObjectKey).put(subItemKey, entryRow);

            // ---- 1. 维度
            if (null != subItemKey.getMaterialId()) {
                entryRow.setMaterial(subItemKey.getMaterialId());
            }
            if (null != subItemKey.getMatVersionId()) {
                entryRow.setMatVersion(subItemKey.getMatVersionId());
            }
            if (null != subItemKey.getAuxPtyId()) {
                entryRow.setAuxpty(subItemKey.getAuxPtyId());
            }
            if (null != subItemKey.getElementId()) {
                entryRow.setElement(subItemKey.getElementId());
            }
            if (null != subItemKey.getSubElementId()) {
                entryRow.setSubElement(subItemKey.getSubElementId());
            }
            if (null != subItemKey.getResourceId()) {
                entryRow.setResource(subItemKey.getResourceId());
            }
            entryRow.setCalcbasis(row.getString("calcbasis_sub"));
            entryRow.setCalType(getContext().getInputArgs().getMatCalType()); // 计算类型：1 期初、2 本期
            entryRow.setDataType("2"); // 1 综合项、2 分项
            entryRow.setDiffType(getContext().getMatSubElement().contains(entryRow.getSubElement()) ? "1" : "2");

            // Cost level 3 is set for diff type 2 or when a resource id above 0 is present; other
            // rows keep the entry default.
            if ("2".equals(entryRow.getDiffType()) || entryRow.getResource() > 0) {
                entryRow.setCostLevel("3");
            }

            entryRow.setCostObject(row.getLong("costobject"));
            entryRow.setProductType("C");
        }
        // ---- 2. 累加产量、本期金额
        entryRow.addPdCurrQty(row.getBigDecimal("qty_sub"));
        // Sums use the sub-entry's own quantity and standard amount, not the entry-level values.
        entryRow.addPdCurrAmount(row.getBigDecimal("amount_sub"));
        // ---- 3. 可扩展属性
        entryRow.addTaskValInfo("sca_matalloc", srcBillId.toString(), "subqty", "PdCurrQty", row.getBigDecimal("qty_sub")); // 数量
        // Source field names here are subqty and standardamt, the sub-entry columns read in the
        // query.
        entryRow.addTaskValInfo("sca_matalloc", srcBillId.toString(), "standardamt", "PdCurrAmount", row.getBigDecimal("amount_sub")); // 分配金额
    }
}
