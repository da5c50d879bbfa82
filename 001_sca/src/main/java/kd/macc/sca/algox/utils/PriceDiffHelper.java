/*
 * Supplies the data used to spread purchase price-adjustment differences onto cost objects, and
 * rolls that spread back. Adjustment bills in sca_purchpricediff are read with one filter set: the
 * org scope from CalcDataArgs, entries whose into-status is not "2", bill status "C", and a
 * business date up to the period end. getPriceDiffMats supplies the material filter for
 * getMatBalanceData. calcOutRate then combines those balance quantities with allocation usage from
 * getMatUseData into a rate per key "materialid@matverid@auxptyid", the same key that
 * getMatAllocResult uses. removeAllocResult deletes allocation results for the period's cost
 * objects and takes each entry's last transferred amount back off its transferred total.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 调价单相关计算辅助类
 *
 */
public class PriceDiffHelper {

    /**
     * 获取期间内调价单所有物料
     * @param args 计算参数
     * @return 调价单物料集合
     */
    public static Set<String> getPriceDiffMats(CalcDataArgs args){
        Set<String> matIds = new HashSet<>();
        DataSet priceDiffBills = getPriceDiffBill(args,"entryentity.material.masterid materialId");
        // An empty result gives null, not an empty set, and getMatBalanceData passes this return
        // value straight into its material "in" filter.
        if(priceDiffBills.isEmpty()) return null;
        for (Row priceDiffBill : priceDiffBills) {
            if(!matIds.contains(priceDiffBill.getString("materialId"))) matIds.add(priceDiffBill.getString("materialId"));
        }
        return matIds;
    }

    /**
     * 获取调价单需要结转的差异数据
     *
     * @param args 计算参数
     * @return 调价单分类汇总后的数据集
     */
    public static DataSet getPriceDiffGroupData(CalcDataArgs args){
        // nointoamt is computed in the query as adjustamt minus intoamount, the part of an entry
        // not yet transferred; for example, adjustamt 100 and intoamount 30 give 70.
        String selectFields = "org.id orgid,costaccount.id costaccountid,createtype,entryentity.material.masterid materialid,entryentity.auxpty.id auxptyid,entryentity.version.id mversionid,entryentity.element.masterid elementid,entryentity.subelement.masterid subelementid,entryentity.adjustamt-entryentity.intoamount nointoamt, entryentity.intoamount intoamt,entryentity.lastperiod";
        DataSet priceDiffDetail = getPriceDiffBill(args, selectFields);

        // Entries that share org, cost account, create type, material, version, aux property,
        // element and sub-element collapse into one row whose not-transferred and transferred
        // amounts are summed.
        GroupbyDataSet groupDataSet = priceDiffDetail.groupBy(new String[]{
                "orgid", "costaccountid","createtype","materialid","mversionid","auxptyid","elementid","subelementid"});
        groupDataSet.sum("nointoamt");
        groupDataSet.sum("intoamt");
        return groupDataSet.finish();
    }

    /**
     * 期间内调价单数据
     * @param args 计算参数
     * @return 调价单数据集
     */
    public static DynamicObject[] getPriceDiffBills(CalcDataArgs args){
        // Uses the same conditions as getPriceDiffBill, but loads full DynamicObjects so that
        // entries can be changed and saved, ordered by business date ascending.
        String selectFields = "org,costaccount,createtype,bizdate,entryentity.material,entryentity.version,entryentity.auxpty,entryentity.element,entryentity.subelement,entryentity.adjustamt,entryentity.intostatus,entryentity.intoamount,entryentity.lastintoamt,entryentity.lastperiod";
        List<QFilter> filters = new ArrayList<>();
        args.warpQFilter4Org(filters,"org");

        filters.add(new QFilter("entryentity.intostatus","!=", "2"));
        filters.add(new QFilter("billstatus", "=", "C"));
        // The period id is converted through its string form to a long; if no period dates come
        // back, the current time becomes the upper bound for bizdate.
        Date[] peirodInfos = PeriodHelper.getPeriodStartAndEndTime(Long.parseLong(args.getPeriodId().toString()));
        filters.add(new QFilter("bizdate", "<=", (null != peirodInfos) ? peirodInfos[1] : new Date()));

        // Drops the cost-center condition that warpQFilter4Org adds when cost centers are given.
        if(!CadEmptyUtils.isEmpty(args.getCostCenterIds())){
            // The removal is by position, so it depends on the number and order of the conditions
            // that warpQFilter4Org put at the front of the list.
            filters.remove(2);
        }

        DynamicObject[] priceDiffBills= BusinessDataServiceHelper.load("sca_purchpricediff",
                selectFields, filters.toArray(new QFilter[0]), "bizdate");

        return priceDiffBills;
    }

    /**
     * 获取最后结转期间不早于当前期间的调价单
     */
    public static DynamicObject[] getLastIntoPriceDiffBills(CalcDataArgs args){
        // Selects bills with an entry whose last transfer period is the current period or later,
        // newest first; there is no bill-status or into-status condition, and removeAllocResult
        // uses this list to undo transfers.
        String selectFields = "org,costaccount,createtype,bizdate,entryentity.material,entryentity.version,entryentity.auxpty,entryentity.element,entryentity.subelement,entryentity.adjustamt,entryentity.intostatus,entryentity.intoamount,entryentity.lastintoamt,entryentity.lastperiod";
        List<QFilter> filters = new ArrayList<>();
        args.warpQFilter4Org(filters,"org");

        filters.add(new QFilter("entryentity.lastperiod", ">=", args.getPeriodId()));
        // Drops the cost-center condition that warpQFilter4Org adds when cost centers are given.
        if(!CadEmptyUtils.isEmpty(args.getCostCenterIds())){
            filters.remove(2);
        }

        DynamicObject[] priceDiffBills= BusinessDataServiceHelper.load("sca_purchpricediff",
                selectFields, filters.toArray(new QFilter[0]), "bizDate desc");

        return priceDiffBills;
    }

    /**
     * 获取物料余额表数据
     * @param args 计算参数
     * @return 当前物料余额数据
     */
    public static DataSet getMatBalanceData(CalcDataArgs args){
        String algokey = PriceDiffHelper.class.getName() + ".getMatBalanceData";
        String selectFields = "calorg.id orgid,costaccount.id costaccountid,material.masterid materialid,mversion.id matverid,assist.id auxptyid,storageorgunit.masterid storageorgid,periodissueqty,periodendqty";
        List<QFilter> filters = new ArrayList<>();
        args.warpQFilter4Org(filters,"calorg");
        // Here the third org condition is dropped by list size rather than by whether cost centers
        // are given.
        if(filters.size() ==3){
            filters.remove(2);
        }

        // cal_balance is matched by the period's number, loaded from bd_period, not by the period
        // id.
        filters.add(new QFilter("period", "=", BusinessDataServiceHelper.loadSingle(args.getPeriodId(),"bd_period").getString("number")));
        filters.add(new QFilter("material", "in",getPriceDiffMats(args)));
        DataSet matBalanceData = QueryServiceHelper.queryDataSet(algokey, "cal_balance",
                selectFields, filters.toArray(new QFilter[0]), null);

        //先进行分类汇总再返回
        GroupbyDataSet groupbyDataSet = matBalanceData.groupBy(new String[]{"orgid","costaccountid","materialid","matverid","auxptyid"});
        groupbyDataSet.sum("periodissueqty");
        groupbyDataSet.sum("periodendqty");
        return groupbyDataSet.finish();
    }

    /**
     * 物料分配信息
     *
     * @param args 计算参数
     * @return 物料分配单产品使用信息
     */
    public static Map<String,Map<String,BigDecimal>> getMatAllocResult(CalcDataArgs args){
        // Builds a two-level map: the outer key is material@version@aux and the inner key is
        // costcenter@costobject, holding the summed allocated quantity; e.g. material 11, version
        // 22, aux 33, cost center 5, cost object 7 gives "11@22@33" -> {"5@7": qty}.
        String algokey = PriceDiffHelper.class.getName() + ".getMatAllocResult";
        List<QFilter> filters = new ArrayList<>();
        args.warpQFilter4Org(filters, "org");
        filters.add(new QFilter("entryentity.costobejctentry", "in", args.getCostObjects()));
        filters.add(new QFilter("period", "=", args.getPeriodId()));

        String selectFields = "org.id orgid,costaccount.id costaccountid,costcenter.masterid costcenterid,material.masterid materialid,matversion.id matverid,auxpty.id auxptyid,entryentity.costobejctentry.id costobjectid,entryentity.qty qty";

        DataSet matAllocData = QueryServiceHelper.queryDataSet(algokey, "sca_matalloc",
                selectFields, filters.toArray(new QFilter[0]), null);

        GroupbyDataSet groupbyDataSet = matAllocData.groupBy(new String[]{"orgid","costaccountid","costcenterid","materialid","matverid","auxptyid","costobjectid"});
        groupbyDataSet.sum("qty");
        matAllocData = groupbyDataSet.finish();

        //调整为map结构返回，便于实际使用
        Map<String,Map<String,BigDecimal>> costObjectUseMatQtyMap = new HashMap<>();

        for (Row row : matAllocData) {
            //物料属性拼接
            StringBuilder matkey = new StringBuilder();
            matkey.append(row.getString("materialid")).append("@");
            matkey.append(row.getString("matverid")).append("@");
            matkey.append(row.getString("auxptyid"));

            Map<String,BigDecimal> costObjectUseQtyMap = null;
            if(!costObjectUseMatQtyMap.containsKey(matkey.toString())) {
                costObjectUseQtyMap = new HashMap<>();
                costObjectUseMatQtyMap.put(matkey.toString(), costObjectUseQtyMap);
            }else{
                costObjectUseQtyMap = costObjectUseMatQtyMap.get(matkey.toString());
            }
            // The rows were grouped on all parts of both keys, so each cost-center/cost-object
            // pair is written once per material key.
            costObjectUseQtyMap.put(row.getString("costcenterid") +"@"+ row.getString("costobjectid"),row.getBigDecimal("qty"));
        }

        return costObjectUseMatQtyMap;
    }

    /**
     * 获取物料分配发出数据
     *
     * @param args 计算参数
     * @return 发出数据信息
     */
    public static DataSet getMatUseData(CalcDataArgs args){
        String algokey = PriceDiffHelper.class.getName() + ".getMatAllocResult";
        List<QFilter> filters = new ArrayList<>();
        // The period is applied through warpQFilter4Period, and cost center and cost object are
        // left out of the grouping, giving total allocated quantity per org, account and material
        // key.
        args.warpQFilter4Period(filters,"org",true);
        filters.add(new QFilter("entryentity.costobejctentry", "in", args.getCostObjects()));
        String selectFields = "org.id orgid,costaccount.id costaccountid,material.masterid materialid,matversion.id matverid,auxpty.id auxptyid,entryentity.qty qty";

        DataSet matAllocData = QueryServiceHelper.queryDataSet(algokey, "sca_matalloc",
                selectFields, filters.toArray(new QFilter[0]), null);

        GroupbyDataSet groupbyDataSet = matAllocData.groupBy(new String[]{"orgid", "costaccountid","materialid","matverid","auxptyid"});
        groupbyDataSet.sum("qty");
        return groupbyDataSet.finish().select("orgid,costaccountid,materialid,matverid,auxptyid,qty");
    }

    /**
     * 出库率
     *
     * @param matBalanceData 余额表数据
     * @param matUseData 发出
     * @return 物料属性出库率
     */
    public static Map<String,BigDecimal> calcOutRate(DataSet matBalanceData,DataSet matUseData){
        // Returns null instead of an empty map when either input has no rows.
        if(matBalanceData.isEmpty()|| matUseData.isEmpty()) return null;

        Map<String,BigDecimal> matOutRateInfos = new HashMap<>();
        Map<String,BigDecimal> matUseQtyInfos = new HashMap<>();
        for (Row row : matUseData) {
            StringBuilder matkey = new StringBuilder();
            matkey.append(row.getString("materialid")).append("@");
            matkey.append(row.getString("matverid")).append("@");
            matkey.append(row.getString("auxptyid"));
            // Only the first quantity per material key is kept; rows for the same key under
            // another org or cost account are ignored.
            if(!matUseQtyInfos.containsKey(matkey.toString())) matUseQtyInfos.put(matkey.toString(),row.getBigDecimal("qty"));
        }

        for (Row row : matBalanceData) {
            BigDecimal outRate = BigDecimal.ZERO;//出库率
            StringBuilder matkey = new StringBuilder();
            matkey.append(row.getString("materialid")).append("@");
            matkey.append(row.getString("matverid")).append("@");
            matkey.append(row.getString("auxptyid"));

            // An ending quantity of zero or less gives rate 1, meaning the stock is treated as
            // fully issued.
            if(BigDecimal.ZERO.compareTo(row.getBigDecimal("periodendqty"))>=0){
                outRate = BigDecimal.ONE;
            }else{
                BigDecimal currMatUseQty = matUseQtyInfos.get(matkey.toString());
                // A material with no usage rows gets no entry in the result at all.
                if(currMatUseQty==null) continue;

                // The rate is usage divided by issued plus ending quantity, to 10 places and
                // clamped to 0..1; e.g. used 30, issued 40, end 20 gives 30/60 = 0.5, and a zero
                // total gives 0.
                BigDecimal totaMatQty = row.getBigDecimal("periodissueqty").add(row.getBigDecimal("periodendqty"));//本期总计库存
                if(BigDecimal.ZERO.compareTo(totaMatQty)!=0){
                    outRate = currMatUseQty.divide(totaMatQty, 10, RoundingMode.HALF_UP);
                    if(BigDecimal.ZERO.compareTo(outRate)>=0) outRate = BigDecimal.ZERO;
                    if(BigDecimal.ONE.compareTo(outRate)<=0) outRate = BigDecimal.ONE;
                }else{
                    outRate = BigDecimal.ZERO;
                }
            }

            // When several balance rows share a material key, the first one's rate is kept.
            if(!matOutRateInfos.containsKey(matkey.toString())) matOutRateInfos.put(matkey.toString(),outRate);
        }

        return matOutRateInfos;
    }

    /**
     * 还原数据
     * @param args 删除参数
     */
    public static void removeAllocResult(CalcDataArgs args) {
        // Deletes this period's allocation results for the given org and cost objects before the
        // bill amounts are reversed.
        List<QFilter> filters = new ArrayList<>();
        args.warpQFilter4Period(filters,"org",true);
        filters.add(new QFilter("costobject","in",args.getCostObjects()));
        DeleteServiceHelper.delete("sca_pricediffalloc",filters.toArray(new QFilter[0]));

        // 回算单据
        DynamicObject[] priceDiffBills = getLastIntoPriceDiffBills(args);
        if(CadEmptyUtils.isEmpty(priceDiffBills)) return;
        for(DynamicObject priceDiffBill : priceDiffBills){
            DynamicObjectCollection entrys = priceDiffBill.getDynamicObjectCollection("entryentity");
            if(CadEmptyUtils.isEmpty(entrys)) continue;
            for(DynamicObject entry : entrys){
                // Only entries with a non-zero last transferred amount are reversed; e.g.
                // intoamount 100 with lastintoamt 40 becomes 60 with status "1", and lastintoamt
                // 100 gives 0 with status "0".
                if(entry.getBigDecimal("lastintoamt")!=null&&BigDecimal.ZERO.compareTo(entry.getBigDecimal("lastintoamt"))!=0){
                    BigDecimal newIntoAmt = entry.getBigDecimal("intoamount").subtract(entry.getBigDecimal("lastintoamt"));
                    entry.set("intoamount",newIntoAmt);
                    entry.set("intostatus",(BigDecimal.ZERO.compareTo(newIntoAmt)==0) ? "0" : "1");
                    // Resetting lastintoamt to zero stops a repeated call from subtracting the
                    // same amount again.
                    entry.set("lastintoamt",BigDecimal.ZERO);
                }
            }
        }
        // Every loaded bill is saved, including those where no entry changed.
        SaveServiceHelper.save(priceDiffBills);
    }

    /**
     * 获取调价单数据
     *
     * @param args 调价单过滤条件
     * @param selectFields 查找字段
     * @return 调价单内容
     */
    private static DataSet getPriceDiffBill(CalcDataArgs args,String selectFields){
        // Shared query behind getPriceDiffMats and getPriceDiffGroupData; its conditions mirror
        // getPriceDiffBills, but it returns a read-only DataSet of the requested fields.
        String algokey = PriceDiffHelper.class.getName() + ".getPriceDiffBill";
        List<QFilter> filters = new ArrayList<>();
        args.warpQFilter4Org(filters,"org");

        filters.add(new QFilter("entryentity.intostatus","!=", "2"));
        filters.add(new QFilter("billstatus", "=", "C"));
        Date[] peirodInfos = PeriodHelper.getPeriodStartAndEndTime(Long.parseLong(args.getPeriodId().toString()));
        filters.add(new QFilter("bizdate", "<=", (null != peirodInfos) ? peirodInfos[1] : new Date()));

        // Drops the cost-center condition that warpQFilter4Org adds when cost centers are given.
        if(!CadEmptyUtils.isEmpty(args.getCostCenterIds())){
            filters.remove(2);
        }

        DataSet priceDiffBills = QueryServiceHelper.queryDataSet(algokey, "sca_purchpricediff",
                selectFields, filters.toArray(new QFilter[0]), null);
        return priceDiffBills;
    }

    /**
     * 获取成本中心
     */
    private static DataSet getCostCenterData(CalcDataArgs args) {
        // Reads the entire bos_costcentersource mapping with no filter, pairing each source data
        // id with a cost center master id.
        String algokey = PriceDiffHelper.class.getName() + ".getCostCenterData";
        DataSet costCenters = QueryServiceHelper.queryDataSet(algokey, "bos_costcentersource",
                "data dataid,costcenter.masterid costcenterid", null, null);
        return costCenters;
    }

}
