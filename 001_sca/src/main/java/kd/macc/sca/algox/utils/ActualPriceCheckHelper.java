/*
 * Checks one cost account's balances for a period and reports each calrange and material where two
 * unit prices differ by more than 0.1. The first is the price of opening stock plus receipts. The
 * second is the issue price or the ending price. checkByDiffAlloc picks one of two balance
 * entities and takes its column list from the matching select-fields helper for the period number.
 * It then groups and sums per calrange and material, derives the prices and their differences, and
 * folds the remaining rows into one message per calrange number. An empty string comes back when
 * no row passes the filters.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.calc.input.CalcDataArgs;

public class ActualPriceCheckHelper {
    public ActualPriceCheckHelper() {
    }

    /**
     * The result joins one message per calrange, each listing its materials with a rounded price
     * difference; calranges come in HashMap iteration order, which is not stable between runs.
     */
    public static String checkByDiffAlloc(CalcDataArgs calcDataArgs) {
        // 是否使用新的期间余额表
        boolean isNewPeriodBal = (Boolean)DispatchServiceHelper.invokeBizService("fi", "cal", "CalBalanceService", "isNewPeriodBal", (Object[])null);
        DynamicObject currDatePeriod = BusinessDataServiceHelper.loadSingle(calcDataArgs.getPeriod(), "bd_period");
        // Encodes the period as year*100+number, so period 3 of year Y gives Y*100+3, the form the
        // balance rows' period and endperiod columns are compared against.
        int periodNum = currDatePeriod.getInt("periodyear") * 100 + currDatePeriod.getInt("periodnumber");
        QFilter balFilter = new QFilter("costaccount", "=", calcDataArgs.getCostAccount());
        // Together with the next condition this keeps the rows in effect for the period: rows
        // starting at or before it and ending after it, so a row from an earlier period still
        // supplies its carried-forward figures.
        balFilter.and("period", "<=", periodNum);
        balFilter.and("endperiod", ">", periodNum);
        balFilter.and("accounttype", "=", "D");
        DataSet balSet = null;

        if (isNewPeriodBal) {
            balSet = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.utils.ActualPriceCheckHelper.checkByDiffAlloc", "cal_bal", getNewBalSelectFields(periodNum), new QFilter[]{balFilter}, (String)null);
        } else {
            balSet = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.utils.ActualPriceCheckHelper.checkByDiffAlloc", "cal_balance", getBalSelectFields(periodNum), new QFilter[]{balFilter}, (String)null);
        }

        // Sums all balance rows of one calrange and material into a single line before any price
        // is derived.
        GroupbyDataSet groupbyDataSet = balSet.groupBy(new String[]{"calrangeid", "calrangenum", "calrangename", "materialid", "materialnum", "materialname"});
        groupbyDataSet.sum("periodbeginqty");
        groupbyDataSet.sum("periodbeginamount");
        groupbyDataSet.sum("periodinqty");
        groupbyDataSet.sum("periodinamount");
        groupbyDataSet.sum("periodoutqty");
        groupbyDataSet.sum("periodoutamount");
        groupbyDataSet.sum("periodendqty");
        groupbyDataSet.sum("periodendamount");
        balSet = groupbyDataSet.finish();
        // A zero divisor quantity gives a price of 0. For example, opening 10 qty/100 plus in
        // 10/120 gives inprice 11; issue 5/50 gives outprice 10; ending 15/170 gives endprice
        // about 11.33.
        balSet = balSet.select(new String[]{"calrangeid", "calrangenum", "calrangename", "materialid", "materialnum", "materialname", "case when periodbeginqty + periodinqty != 0 then (periodbeginamount + periodinamount)/(periodbeginqty + periodinqty) else 0 end as inprice", "case when periodoutqty != 0 then periodoutamount/periodoutqty else 0 end as outprice", "case when periodendqty != 0 then periodendamount/periodendqty else 0 end as endprice"});
        // Drops rows that have no inflow price, or neither an issue nor an ending price, since
        // nothing can be compared.
        balSet = balSet.filter(" inprice <> 0 and (outprice <> 0 or endprice <> 0)");
        // A missing price yields a difference of 0, so it cannot trip the threshold; in the
        // example outPriceDiff is 1 and endPriceDiff about -0.33.
        balSet = balSet.select(new String[]{"calrangeid", "calrangenum", "calrangename", "materialid", "materialnum", "materialname", "case when outprice <> 0 then inprice - outprice else 0 end as outPriceDiff", "case when endprice <> 0 then inprice - endprice else 0 end as endPriceDiff"});
        balSet = balSet.filter(" outPriceDiff > 0.1 or endPriceDiff > 0.1 or outPriceDiff < -0.1 or endPriceDiff < -0.1");
        StringBuilder alterSb = new StringBuilder();
        Map<String, StringBuilder> messages = new HashMap(16);
        Iterator rowIterator = balSet.iterator();

        while(rowIterator.hasNext()) {
            Row row = (Row)rowIterator.next();
            BigDecimal diffPrice = BigDecimal.ZERO;
            // Shows the difference with the larger magnitude, or endPriceDiff on a tie, rounded
            // half up to the amount precision; in the example 1 beats 0.33.
            if (row.getBigDecimal("outPriceDiff").abs().compareTo(row.getBigDecimal("endPriceDiff").abs()) > 0) {
                diffPrice = row.getBigDecimal("outPriceDiff").setScale(calcDataArgs.getAmtprecision(), RoundingMode.HALF_UP);
            } else {
                diffPrice = row.getBigDecimal("endPriceDiff").setScale(calcDataArgs.getAmtprecision(), RoundingMode.HALF_UP);
            }

            String calrangenum = row.getString("calrangenum");
            String calrangename = row.getString("calrangename");
            String materialnum = row.getString("materialnum");
            String materialname = row.getString("materialname");
            StringBuilder message;
            // The first material of a calrange opens its message with the calrange header; later
            // ones are appended with a separator to the same builder.
            if (messages.containsKey(calrangenum)) {
                message = (StringBuilder)messages.get(calrangenum);
                message = message.append("、【").append(materialnum).append("/").append(materialname).append(ResManager.loadKDString("】价格差异：", "ActualPriceCheckHelper_0", "macc-sca-algox", new Object[0])).append(diffPrice);
            } else {
                message = new StringBuilder();
                message = message.append(ResManager.loadKDString("核算范围【", "ActualPriceCheckHelper_1", "macc-sca-algox", new Object[0])).append(calrangenum).append("/").append(calrangename).append(ResManager.loadKDString("】—>物料:", "ActualPriceCheckHelper_2", "macc-sca-algox", new Object[0]));
                message = message.append("【").append(materialnum).append("/").append(materialname).append(ResManager.loadKDString("】价格差异：", "ActualPriceCheckHelper_0", "macc-sca-algox", new Object[0])).append(diffPrice);
                messages.put(calrangenum, message);
            }
        }

        Iterator entryIterator = messages.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<String, StringBuilder> message = (Map.Entry)entryIterator.next();
            alterSb = alterSb.append(message.getValue()).append("。");
        }

        return alterSb.toString();
    }

    private static String getBalSelectFields(int periodNum) {
        // Columns for the older balance entity. A row whose period equals the checked one supplies
        // its own opening, in and issue figures. An earlier row is carried forward: its ending
        // figures become the opening ones and in/out are 0. Each amount is standard cost plus cost
        // difference.
        String select = "calrange.id as calrangeid,calrange.number as calrangenum,calrange.name as calrangename,material.id as materialid,material.number as materialnum,material.name as materialname,case when period = " + periodNum + " then periodbeginqty else periodendqty  end as periodbeginqty,case when period = " + periodNum + " then beginstandardcost + periodbegincostdiff else periodendstandardcost + periodendcostdiff end as periodbeginamount,case when period = " + periodNum + " then periodinqty else 0 end as periodinqty,case when period = " + periodNum + " then periodinstandardcost + periodincostdiff else 0 end as periodinamount,case when period = " + periodNum + " then periodissueqty else 0 end as periodoutqty,case when period = " + periodNum + " then periodissuestandardcost + periodissuecostdiff else 0 end as periodoutamount,periodendqty as periodendqty,periodendstandardcost + periodendcostdiff as periodendamount";
        return select;
    }

    private static String getNewBalSelectFields(int periodNum) {
        // Same mapping on the newer entity: baseqty with the plain cost columns as opening values,
        // the _in and _out columns as movements, and the _bal columns as ending values.
        String select = "calrange.id as calrangeid,calrange.number as calrangenum,calrange.name as calrangename,material.id as materialid,material.number as materialnum,material.name as materialname,case when period = " + periodNum + " then baseqty else baseqty_bal  end as periodbeginqty,case when period = " + periodNum + " then standardcost + costdiff else standardcost_bal + costdiff_bal end as periodbeginamount,case when period = " + periodNum + " then baseqty_in else 0 end as periodinqty,case when period = " + periodNum + " then standardcost_in + costdiff_in else 0 end as periodinamount,case when period = " + periodNum + " then baseqty_out else 0 end as periodoutqty,case when period = " + periodNum + " then standardcost_out + costdiff_out else 0 end as periodoutamount,baseqty_bal as periodendqty,standardcost_bal + costdiff_bal as periodendamount";
        return select;
    }
}
