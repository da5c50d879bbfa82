/*
 * Rebuilds the finish diff bills for one batch. First it deletes the period's existing bills for
 * the batch's cost objects, using the common filter on org, cost account, period and cost object.
 * Then, for each in-memory calc result, it sums the non-zero diff amounts of item rows, grouped by
 * element, sub-element and diff type. Each result with at least one group yields one bill, and all
 * bills are saved in one call. The insertion-ordered maps make entry order follow the first
 * appearance of each key.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;

/**
 * 保存完工结算差异：本批每张计算结果按要素、子要素、差异类型汇总差异金额，生成完工差异分摊单（sca_finishdiffbill），
 * 先删除本批成本核算对象本期已有的差异单。
 */
class SaveFinishDiffAction extends AbstractSingleBatchAction {

    private static final Log LOG = LogFactory.getLog(SaveFinishDiffAction.class);

    private static final String ENTITY_FINISHDIFFBILL = "sca_finishdiffbill";

    /** 合计行：不参与差异汇总 */
    private static final String CALTYPE_TOTAL = "5";

    /** 分项行：完工结算差异只取此类行 */
    private static final String DATATYPE_ITEM = "2";

    @Override
    protected void doExecute() {
        List<Object> costObjectIds = getSingleBatchContext().getCostObjectIds();
        // Deletion runs only when the batch has cost objects; with none, no existing bills are
        // removed.
        if (!costObjectIds.isEmpty()) {
            QFilter filter = getContext().getFilterBuilder().buildCalcResultCommonFilter(getContext().getInputArgs(), costObjectIds,
                    true, true, true);
            DeleteServiceHelper.delete(ENTITY_FINISHDIFFBILL, filter.toArray());
        }
        List<DynamicObject> bills = new ArrayList<>(16);
        for (CalcResultHeader calcResult : getSingleBatchResultManager().getCalcResults().values()) {
            Map<String, CalcResultEntryRow> keyRows = new LinkedHashMap<>(16);
            Map<String, BigDecimal> diffs = new LinkedHashMap<>(16);
            for (CalcResultEntryRow entryRow : calcResult.getEntryRows()) {
                // Skips total rows, non-item rows, and rows whose diff amount is null or zero.
                if (CALTYPE_TOTAL.equals(entryRow.getCalType()) || !DATATYPE_ITEM.equals(entryRow.getDataType())
                        || getBigDecimal(entryRow.getDiffAmount()).signum() == 0) {
                    continue;
                }
                // For example, two rows with the same element, sub-element and diff type and
                // amounts 30 and -10 merge into one entry of 20. A group whose rows cancel out,
                // such as 30 and -30, still gets an entry with amount 0.
                String key = entryRow.getElement() + "|" + entryRow.getSubElement() + "|" + entryRow.getDiffType();
                // The first row seen for a key supplies the element, sub-element and diff type
                // values written to the entry.
                keyRows.putIfAbsent(key, entryRow);
                diffs.merge(key, entryRow.getDiffAmount(), BigDecimal::add);
            }
            // A result with no qualifying rows produces no bill.
            if (diffs.isEmpty()) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY_FINISHDIFFBILL);
            bill.set("org", calcResult.getOrg());
            bill.set("costaccount", calcResult.getCostAccount());
            bill.set("costcenter", calcResult.getCostCenter());
            bill.set("period", calcResult.getPeriod());
            bill.set("costobject", calcResult.getCostObject());
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            for (Map.Entry<String, BigDecimal> diff : diffs.entrySet()) {
                CalcResultEntryRow keyRow = keyRows.get(diff.getKey());
                DynamicObject entry = entrys.addNew();
                entry.set("element", keyRow.getElement());
                entry.set("subelement", keyRow.getSubElement());
                entry.set("difftype", keyRow.getDiffType());
                entry.set("amount", diff.getValue());
                // seq is read after addNew, so entries are numbered from 1 in key order.
                entry.set("seq", entrys.size());
            }
            bills.add(bill);
        }
        // All bills are saved in one call; when no result had a diff, the array is empty.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        LOG.info(String.format(ResManager.loadKDString("保存完工结算差异：共生成完工差异分摊单 %s 张", "SaveFinishDiffAction_0",
                "macc-sca-mservice", new Object[0]), bills.size()));
    }
}
