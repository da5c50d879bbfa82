/*
 * Checks the result of difference allocation. doExecute reads the input args from the context and
 * runs two checks in turn. It sets the main task record to status 5 if either check warns. The
 * first check asks the difference reconciliation report for the period, with only differences
 * shown, and warns if any row remains. The second check loads the balance rows that hold for the
 * period, from cal_bal or cal_balance as a remote service flag decides. It groups them by calc
 * range and material, derives the in, out and end unit prices, and reports pairs whose in price
 * differs from the out or end price by more than 0.1.
 */
package kd.macc.sca.algox.restore.action;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.report.DiffCheckQueryHelper;
import kd.macc.sca.algox.restore.report.DiffCheckReportArgs;

/**
 * <p>差异分摊计算的结果检查动作
 *
 */
public class DiffResultCheckAction extends AbstractDiffCalcAction {

    private static final Log logger = LogFactory.getLog(DiffResultCheckAction.class);


    /**
     * Both checks always run, because each result is stored before the OR. Each check saves and
     * updates its own step entry, whatever the other one finds.
     */
    @Override
    protected void doExecute() {
        // 检查差异分摊的结果
        logger.info("差异分摊计算结果检查--开始");
        long start = System.currentTimeMillis();
        DiffCalcDataArgs dataArgs = this.getContext().getInputArgs();
        // 1.差异分摊对数报表检查
        boolean reportWarn = diffReportCheck(dataArgs);
        // 2.根据本月按最新计价规则与月初和本月数据的差异,查看差异分摊是否已生效
        boolean diffAllocWarn = diffAllocCheck(dataArgs);
        // 3.有警告，更新主记录的状态
        if (reportWarn || diffAllocWarn) {
            // The main record changes only when a warning was found. Otherwise its status is left
            // as it was.
            getResultManager().getTaskRecorder().upateTaskRecord(5, "5");
        }
        logger.info("差异分摊计算结果检查--结束:{}", System.currentTimeMillis() - start);
    }

    /**
     * Returns true when the report still shows rows after allocation. It also updates this step's
     * entry to status "7" with a detail message, or to "4" when there are no rows.
     */
    private boolean diffReportCheck(DiffCalcDataArgs dataArgs) {
        // 保存核算步骤
        String curItem = DiffReportItemEnum.getName(DiffReportItemEnum.CHECKCALCRESULT.getValue());
        // The step entry is saved first with status "2". The t1 of the returned tuple identifies
        // that entry, so both later updates can change it in place.
        Tuple2<Integer, Long> recorderTuple = getResultManager().getTaskRecorder().saveTaskRecordEntryRtEntryId(curItem,
                DiffReportItemEnum.CHECKCALCRESULT.getValue(), "2", null);

        //检查该月的差异分摊对数报表源数据是否存在待分摊差异
        DiffCheckReportArgs args = new DiffCheckReportArgs();
        args.setOrgId(dataArgs.getOrgId());
        args.setCostaccountId(dataArgs.getCostaccountId());
        args.setPeriod(dataArgs.getPeriodId());
        args.setCostcenters(null);
        args.setProducts(null);
        args.setShowdiffdetail(false);
        args.setShowdiffonly(true);
        args.setDiffTypes(new String[]{""});
        DataSet ds = DiffCheckQueryHelper.queryDiff(args);
        // Any row left in the report means the check warns, so the number of rows does not matter.
        if (!ds.isEmpty()) {//计算后仍然存在差异的报表记录
            String msg = ResManager.loadKDString("差异分摊对数报表，存在异常数据，请联查差异分摊对数报表。", "DiffResultCheckAction_0", "macc-sca-algox");
            //提示客户当前核算步骤状态为警告
            getResultManager().getTaskRecorder().upateTaskRecordDetail(DiffReportItemEnum.CHECKCALCRESULT.getValue(),
                    "7", recorderTuple.t1, ResManager.loadKDString("详情", "DiffResultCheckAction_1", "macc-sca-algox"), msg, null, true);
            return true;
        } else {
            getResultManager().getTaskRecorder().upateTaskRecordDetail(DiffReportItemEnum.CHECKCALCRESULT.getValue(),
                    "4", recorderTuple.t1);
            return false;
        }
    }

    /**
     * Same flow as diffReportCheck. The warning text here is the message built by
     * checkByDiffAlloc, and an empty string means no material passed the price check.
     */
    private boolean diffAllocCheck(DiffCalcDataArgs dataArgs) {
        // 保存核算步骤
        String curItem = DiffReportItemEnum.getName(DiffReportItemEnum.CHECKACTRESULT.getValue());
        Tuple2<Integer, Long> recorderTuple = getResultManager().getTaskRecorder().saveTaskRecordEntryRtEntryId(curItem,
                DiffReportItemEnum.CHECKACTRESULT.getValue(), "2", null);

        //进行分摊检查,即根据本月按最新计价规则与月初和本月数据的差异,查看差异分摊是否已生效
        String tip = checkByDiffAlloc(dataArgs);
        if (!StringUtils.isEmpty(tip)) {
            //提示客户当前核算步骤状态为警告
            getResultManager().getTaskRecorder().upateTaskRecordDetail(DiffReportItemEnum.CHECKACTRESULT.getValue(),
                    "7", recorderTuple.t1, null, tip, null, true);
            return true;
        } else {
            getResultManager().getTaskRecorder().upateTaskRecordDetail(DiffReportItemEnum.CHECKACTRESULT.getValue(),
                    "4", recorderTuple.t1);
            return false;
        }
    }

    /**
     * Returns one message per calc range that has a material price gap above 0.1, joined together.
     * It returns an empty string when there is no such gap.
     */
    private static String checkByDiffAlloc(DiffCalcDataArgs dataArgs) {

        // The service result picks the balance table and its field mapping. True means cal_bal
        // with getNewBalSelectFields, false means cal_balance with getBalSelectFields.
        boolean isNewPeriodBal = (boolean) DispatchServiceHelper.invokeBizService("fi", "cal",
                "CalBalanceService", "isNewPeriodBal", null);

        String alterMsg = "";
        DynamicObject periodInfo = BusinessDataServiceHelper.loadSingle(dataArgs.getPeriodId(), "bd_period");
        // Encodes the period as year*100+number, so period 3 becomes year*100+3. Periods then
        // compare in order across years with the plain <= and > used below.
        int periodNum = periodInfo.getInt("periodyear") * 100 + periodInfo.getInt("periodnumber");

        // 查询当前期间有效的余额数据
        QFilter filter = new QFilter("costaccount", "=", dataArgs.getCostaccountId());
        // A balance row is kept when its range [period, endperiod) contains periodNum. A row that
        // began in an earlier period and ends after this one is still selected, and the select
        // fields then treat its end values as the opening.
        filter.and("period", "<=", periodNum);
        filter.and("endperiod", ">", periodNum);
        filter.and("accounttype", "=", "D");
        DataSet balSet = null;
        if (isNewPeriodBal) {
            balSet = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.utils.ActualPriceCheckHelper.checkByDiffAlloc", "cal_bal",
                    getNewBalSelectFields(periodNum), new QFilter[]{filter}, null);
        } else {
            balSet = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.utils.ActualPriceCheckHelper.checkByDiffAlloc", "cal_balance",
                    getBalSelectFields(periodNum), new QFilter[]{filter}, null);
        }
        // Rows for the same calc range and material are summed into one row, so each pair gets a
        // single set of prices.
        GroupbyDataSet groupbyDataSet = balSet.groupBy(
                new String[]{"calrangeid", "calrangenum", "calrangename", "materialid", "materialnum", "materialname"});
        groupbyDataSet.sum("periodbeginqty");
        groupbyDataSet.sum("periodbeginamount");
        groupbyDataSet.sum("periodinqty");
        groupbyDataSet.sum("periodinamount");
        groupbyDataSet.sum("periodoutqty");
        groupbyDataSet.sum("periodoutamount");
        groupbyDataSet.sum("periodendqty");
        groupbyDataSet.sum("periodendamount");
        // Example: opening qty 10 with amount 100, and in qty 10 with amount 120, give inprice
        // 220/20 = 11. Out qty 5 with amount 50 gives outprice 10. A zero divisor yields 0 instead
        // of a division error.
        balSet = groupbyDataSet.finish().select(
                new String[]{"calrangeid", "calrangenum", "calrangename", "materialid", "materialnum", "materialname",
                        "case when periodbeginqty + periodinqty != 0 then (periodbeginamount + periodinamount)/(periodbeginqty + periodinqty) else 0 end as inprice",
                        "case when periodoutqty != 0 then periodoutamount/periodoutqty else 0 end as outprice",
                        "case when periodendqty != 0 then periodendamount/periodendqty else 0 end as endprice"});
        // 过滤出有单价的记录
        balSet = balSet.filter(" inprice <> 0 and (outprice <> 0 or endprice <> 0)");
        // A zero out or end price gives a zero diff. The range filter below then ignores that
        // side, so it flags only a price that exists.
        balSet = balSet.select(
                new String[]{"calrangeid", "calrangenum", "calrangename", "materialid", "materialnum", "materialname",
                        "case when outprice <> 0 then inprice - outprice else 0 end as outPriceDiff",
                        "case when endprice <> 0 then inprice - endprice else 0 end as endPriceDiff"});
        // 过滤出差异绝对值超过0.1的记录
        balSet = balSet.filter(" outPriceDiff > 0.1 or endPriceDiff > 0.1 or outPriceDiff < -0.1 or endPriceDiff < -0.1");
        // Messages are keyed by calc range number. They are kept in a HashMap, so the order of
        // ranges in the final text is not fixed.
        StringBuilder alterSb = new StringBuilder();
        Map<String, StringBuilder> messages = new HashMap<>(16);
        for (Row row : balSet) {
            // The larger of the two gaps is reported, rounded HALF_UP to the amount precision. For
            // example, 0.126 at precision 2 becomes 0.13.
            BigDecimal diffPrice = BigDecimal.ZERO;
            // 取出库与期末单价差异中绝对值较大者，按金额精度四舍五入
            if (row.getBigDecimal("outPriceDiff").abs().compareTo(row.getBigDecimal("endPriceDiff").abs()) > 0) {
                diffPrice = row.getBigDecimal("outPriceDiff").setScale(dataArgs.getAmtPrecision(), RoundingMode.HALF_UP);
            } else {
                diffPrice = row.getBigDecimal("endPriceDiff").setScale(dataArgs.getAmtPrecision(), RoundingMode.HALF_UP);
            }
            String calrangenum = row.getString("calrangenum");
            String calrangename = row.getString("calrangename");
            String materialnum = row.getString("materialnum");
            String materialname = row.getString("materialname");
            // A second material in the same calc range is added to that range's message after a
            // separator, so no new header is written.
            if (messages.containsKey(calrangenum)) {
                StringBuilder message = messages.get(calrangenum);
                message = message.append("、【").append(materialnum).append("/").append(materialname).append(ResManager.loadKDString("】价格差异：", "DiffResultCheckAction_2", "macc-sca-algox")).append(diffPrice);
            } else {
                StringBuilder message = new StringBuilder();
                message = message.append(ResManager.loadKDString("核算范围【", "DiffResultCheckAction_3", "macc-sca-algox")).append(calrangenum).append("/").append(calrangename).append(ResManager.loadKDString("】—>物料:", "DiffResultCheckAction_4", "macc-sca-algox"));
                message = message.append("【").append(materialnum).append("/").append(materialname).append(ResManager.loadKDString("】价格差异：", "DiffResultCheckAction_2", "macc-sca-algox")).append(diffPrice);
                messages.put(calrangenum, message);
            }
        }
        // Each range's message ends with a full stop and follows the one before it.
        for (Map.Entry<String, StringBuilder> message : messages.entrySet()) {
            alterSb = alterSb.append(message.getValue()).append("。");
        }
        alterMsg = alterSb.toString();

        return alterMsg;
    }

    /**
     * For a row that starts in periodNum, the fields take that period's opening, receipt and issue
     * figures. For a row carried from an earlier period, the end values become the opening and
     * receipts and issues are 0. Amounts are always standard cost plus cost difference. periodNum
     * is added to the text as an int.
     */
    private static String getBalSelectFields(int periodNum) {
        String select = "calrange.id as calrangeid,calrange.number as calrangenum,calrange.name as calrangename," +
                "material.id as materialid,material.number as materialnum,material.name as materialname," +
                "case when period = " + periodNum + " then periodbeginqty else periodendqty  end as periodbeginqty," +
                "case when period = " + periodNum + " then beginstandardcost + periodbegincostdiff else periodendstandardcost + periodendcostdiff end as periodbeginamount," +
                "case when period = " + periodNum + " then periodinqty else 0 end as periodinqty," +
                "case when period = " + periodNum + " then periodinstandardcost + periodincostdiff else 0 end as periodinamount," +
                "case when period = " + periodNum + " then periodissueqty else 0 end as periodoutqty," +
                "case when period = " + periodNum + " then periodissuestandardcost + periodissuecostdiff else 0 end as periodoutamount," +
                "periodendqty as periodendqty," +
                "periodendstandardcost + periodendcostdiff as periodendamount";
        return select;
    }

    /**
     * Same mapping as getBalSelectFields, using cal_bal's names: baseqty for the opening, the _in
     * and _out fields for movement, and the _bal fields for the end balance.
     */
    private static String getNewBalSelectFields(int periodNum) {
        String select = "calrange.id as calrangeid,calrange.number as calrangenum,calrange.name as calrangename," +
                "material.id as materialid,material.number as materialnum,material.name as materialname," +
                "case when period = " + periodNum + " then baseqty else baseqty_bal  end as periodbeginqty," +
                "case when period = " + periodNum + " then standardcost + costdiff else standardcost_bal + costdiff_bal end as periodbeginamount," +
                "case when period = " + periodNum + " then baseqty_in else 0 end as periodinqty," +
                "case when period = " + periodNum + " then standardcost_in + costdiff_in else 0 end as periodinamount," +
                "case when period = " + periodNum + " then baseqty_out else 0 end as periodoutqty," +
                "case when period = " + periodNum + " then standardcost_out + costdiff_out else 0 end as periodoutamount," +
                "baseqty_bal as periodendqty," +
                "standardcost_bal + costdiff_bal as periodendamount";
        return select;
    }
}
