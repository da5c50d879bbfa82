/*
 * Keeps cost confirm bills in step with the period's calculation results for the cost objects of a
 * CalcDataArgs batch. genBillData reads the results and the existing bills through the same org,
 * account, period and cost-object filter. It then updates or creates one bill for each result that
 * has a total row, records out-of-range difference rates on the calculation report, and saves and
 * confirms the bills. deleteUnconfirmBillData removes the batch's bills that are still status A.
 * Both methods return at once when the batch has no cost objects.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 成本确认单：按计算结果的合计行生成（每个成本核算对象一张），期末计算前删除未确认的确认单
 */
public class CostConfirmBillHelper {

    private static final Log logger = LogFactory.getLog(CostConfirmBillHelper.class);

    /**
     * 按本期计算结果生成或更新成本确认单：吸收金额取合计行累计金额，标准金额取合计行标准金额，差异率保留四位；
     * 差异率超出上下限（不含）的写入计算报告的异常分录，确认单保存后全部自动确认
     */
    public static void genBillData(CalcDataArgs args) {
        // An empty batch reads, writes and confirms nothing.
        if (CadEmptyUtils.isEmpty(args.getCostObjects())) {
            return;
        }
        QFilter filter = scopeFilter(args);
        DynamicObject[] results = BusinessDataServiceHelper.load("sca_calcresult",
                "org,costaccount,costcenter,period,costobject,entryentity.caltype,entryentity.totalamount,entryentity.stdamount",
                filter.toArray());
        Map<Long, DynamicObject> confirms = new HashMap<>(16);
        // Existing bills are keyed by cost object id; if two bills share a cost object, the later
        // one replaces the earlier in the map.
        for (DynamicObject confirm : BusinessDataServiceHelper.load("sca_costconfirm",
                "org,costaccount,costcenter,period,costobject,bizstatus", filter.toArray())) {
            confirms.put(confirm.getLong("costobject.id"), confirm);
        }
        List<DynamicObject> saveList = new ArrayList<>(results.length);
        // The report is loaded once; out-of-range rows are added to its exp entries, and it is
        // saved after the bills.
        DynamicObject report = BusinessDataServiceHelper.loadSingle(Long.valueOf(args.getCalcReportId()), "sca_calcreport");
        for (DynamicObject result : results) {
            DynamicObject totalRow = null;
            for (DynamicObject entry : result.getDynamicObjectCollection("entryentity")) {
                // If several entries have caltype 5, the last one is used; a result with none gets
                // no bill.
                if ("5".equals(entry.getString("caltype"))) {
                    totalRow = entry;
                }
            }
            if (totalRow == null) {
                continue;
            }
            DynamicObject costObject = result.getDynamicObject("costobject");
            // Reuses the existing bill for this cost object; otherwise a new bill is created and
            // also put in the map.
            DynamicObject confirm = confirms.computeIfAbsent(costObject.getLong("id"),
                    s -> BusinessDataServiceHelper.newDynamicObject("sca_costconfirm"));
            confirm.set("org", args.getOrgId());
            confirm.set("costaccount", args.getCostAcctId());
            confirm.set("costcenter", result.get("costcenter"));
            confirm.set("period", args.getPeriodId());
            confirm.set("costobject", costObject);
            confirm.set("material", costObject.get("material"));
            confirm.set("bomversion", costObject.get("bomversion"));
            confirm.set("auxpty", costObject.get("auxpty"));
            confirm.set("currency", args.getCurrencyId());
            // Missing amounts count as zero, so the difference and the rate can still be computed.
            BigDecimal absorbAmount = nvl(totalRow.getBigDecimal("totalamount"));
            BigDecimal stdAmount = nvl(totalRow.getBigDecimal("stdamount"));
            BigDecimal diff = absorbAmount.subtract(stdAmount);
            confirm.set("absorbamount", absorbAmount);
            confirm.set("stdamount", stdAmount);
            confirm.set("diff", diff);
            // Rate is diff divided by the standard amount, rounded half up to 4 places; for
            // example, absorb 110 and standard 100 give diff 10 and rate 0.1000. A zero standard
            // amount gives rate 0 instead of dividing.
            BigDecimal diffRate = stdAmount.signum() == 0 ? BigDecimal.ZERO : diff.divide(stdAmount, 4, BigDecimal.ROUND_HALF_UP);
            confirm.set("diffrate", diffRate);
            // Every bill, reused or new, is set to status A before it is saved.
            confirm.set("bizstatus", "A");
            confirm.set("srcbill", result.getPkValue());
            saveList.add(confirm);
            // && binds tighter than ||, so a rate is out of range when it is below a given minimum
            // or above a given maximum; a null limit is not checked, and a rate equal to a limit
            // stays in range.
            if (args.getMinDiffRate() != null && diffRate.compareTo(args.getMinDiffRate()) < 0
                    || args.getMaxDiffRate() != null && diffRate.compareTo(args.getMaxDiffRate()) > 0) {
                DynamicObject exp = report.getDynamicObjectCollection("exp").addNew();
                exp.set("costobject", costObject);
                exp.set("actualcost", absorbAmount);
                exp.set("standardcost", stdAmount);
                exp.set("differentmoney", diff);
                exp.set("differentratio", diffRate);
            }
        }
        // The bills are saved first; the confirm operation below then runs on their primary keys.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(new DynamicObject[] {report});
        // Confirms every bill saved in this run, whether new or updated.
        OperationServiceHelper.executeOperate("confirm", "sca_costconfirm",
                saveList.stream().map(DynamicObject::getPkValue).toArray(), OperateOption.create());
        logger.info("生成成本确认单：" + saveList.size());
    }

    /**
     * 删除本批成本核算对象未确认（业务状态 A）的成本确认单
     */
    public static void deleteUnconfirmBillData(CalcDataArgs args) {
        if (CadEmptyUtils.isEmpty(args.getCostObjects())) {
            return;
        }
        // Adding status A keeps confirmed bills; the cost-center condition is added only when
        // centers are given.
        QFilter filter = scopeFilter(args).and("bizstatus", "=", "A");
        if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
            filter.and("costcenter", "in", args.getCostCenterIds());
        }
        // Deletes by primary key, and the delete is skipped when nothing matches.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("sca_costconfirm", filter.toArray(), null, -1);
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sca_costconfirm"), ids.toArray());
        }
        logger.info("删除未确认的成本确认单：" + ids.size());
    }

    /**
     * Scope shared by both methods: org, account, period and the batch's cost objects.
     */
    private static QFilter scopeFilter(CalcDataArgs args) {
        return new QFilter("org", "=", args.getOrgId()).and("costaccount", "=", args.getCostAcctId())
                .and("period", "=", args.getPeriodId()).and("costobject", "in", args.getCostObjects());
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
