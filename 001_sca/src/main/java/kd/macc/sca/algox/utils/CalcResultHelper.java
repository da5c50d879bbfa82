/*
 * Builds the per-cost-object production total for one org, cost account and period, and offers SQL
 * updates and query field lists for calc results. genCalcTotalResult gathers planned output,
 * reported completions, previous-period totals and current-period amounts into four data sets with
 * the same columns. It unions them and sums them per org, cost account, cost center and cost
 * object. saveDB then adds one caltype 5 entry per summed row to an existing or new calc result,
 * derives end quantity and totals, saves, and writes per-cost-center success counts back onto the
 * args.
 */
package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

public class CalcResultHelper {

	/**
	 * Highest bill number handed out so far; shared by every caller of nextBillNo in this class
	 * loader.
	 */
	private static final AtomicLong LAST_BILL_NO = new AtomicLong();

	/**
	 * A new bill number: the current millisecond, moved past the last number handed out, so bills
	 * created within the same millisecond still get different numbers.
	 */
	public static long nextBillNo() {
		// Example: with last at 1000 and the clock at 1000 the result is 1001; with the clock at
		// 1005 it is 1005. updateAndGet retries under contention, so concurrent callers each get a
		// distinct value.
		return LAST_BILL_NO.updateAndGet(last -> Math.max(System.currentTimeMillis(), last + 1));
	}
	
	/**
	 * 生产合计汇总结果记录
	 */
	public static void genCalcTotalResult(CalcDataArgs args) {
		
		// Query name passed to every QueryServiceHelper call below.
		final String alokey = "kd.macc.sca.algox.utils.CalcResultHelper.genCalcTotalResult";

		// 0、基本信息,非空判断
		if (args.isNullReqField()) {
			// With required fields missing nothing is queried or saved, and the success and fail
			// counts on args are left as they were.
			return;
		}

		// Stays empty unless matCalType is 1, so in other modes saveDB never forces a cost
		// object's end quantity to zero.
		Set<Long> finishedCostObject = new HashSet<Long>();
		// 在产品计算类型为1时取出已完工的成本对象
		if ("1".equals(args.getMatCalType())) {
			finishedCostObject = FinishCalcHelper.getFinishedCostObject(args);
		}
		// 1、取出所有数量
		Map<String, Date> date = PeriodHelper.getStartAndEndTimeByPeriod(Long.valueOf(args.getPeriodId().toString()));
		// 本期投入数取计划产量单
		QFilter bizDate = new QFilter("bizDate", "<=", date.get("enddate"));// 查询当前期间内的单据
		// Both bounds are inclusive, so bills dated on the period's first or last day are counted.
		bizDate.and(new QFilter("bizDate", ">=", date.get("begindate")));

		QFilter wipFilter = new QFilter("billstatus", "=", "C");// 审核通过
		wipFilter.and(new QFilter("accountorg", "=", args.getOrgId()));
		wipFilter.and(new QFilter("costobject", "in", args.getCostObjects()));

		QFilter appnumQf = new QFilter("appnum", "=", "sca");
		// Each of the four queries selects the same columns in the same order and fills the ones
		// it does not supply with constants, because union needs matching layouts; this one
		// supplies only the planned quantity, as pdcurrqty.
		DataSet planQty = QueryServiceHelper.queryDataSet(alokey, "cad_plannedoutputbill", Long.valueOf(args.getOrgId().toString()) + " orgid,"
				+ "costcenter.masterid costcenterid," + Long.valueOf(args.getCostAcctId().toString()) + " costaccountid,"
				+ Long.valueOf(args.getPeriodId().toString()) + " periodid," + "costobject.id costobjectid," + "0.0 pdcompqty," + // pdcompqty
				"qty pdcurrqty," + "0 pdendqty," + "0.0 totalqty," + "0.0 stdqty," + "0.0 pdstartqty," + "0.0 pdstartamount," + "0.0 pdcurramount,"
				+ "0.0 pdcompanount," + "0.0 pdendamount," + "0.0 totalamount," + "0.0 stdamount," + "0.0 diff," + "0.0 costupdatediffamt", new QFilter[] { wipFilter, bizDate, appnumQf }, null);

		// 数量报工完工数
		QFilter orgAndCcFilter = FinishCalcHelper.getOrgAndCostCenterFilter(args);
		QFilter costObjectFilter = new QFilter("entryentity.costobject", "in", args.getCostObjects());
		QFilter billstatus = new QFilter("billstatus", "=", "C");
		// Reported completions become pdcompqty, one row per bill entry, filtered on the entry's
		// cost object rather than the header.
		DataSet finishInputQty = QueryServiceHelper.queryDataSet(alokey, "cad_factnedoutputbill",
				Long.valueOf(args.getOrgId().toString()) + " orgid," + "costcenter.masterid costcenterid,"
						+ Long.valueOf(args.getCostAcctId().toString()) + " costaccountid," + Long.valueOf(args.getPeriodId().toString()) + " periodid,"
						+ "entryentity.costobject.id costobjectid," + "entryentity.qty pdcompqty," + // pdcompqty
						"0.0 pdcurrqty," + "0.0 pdendqty," + "0.0 totalqty," + "0.0 stdqty," + "0.0 pdstartqty," + "0.0 pdstartamount," + "0.0 pdcurramount,"
						+ "0.0 pdcompanount," + "0.0 pdendamount," + "0.0 totalamount," + "0.0 stdamount," + "0.0 diff," + "0.0 costupdatediffamt",
				new QFilter[] { orgAndCcFilter, costObjectFilter, billstatus, bizDate, appnumQf }, null);

		// 上期完工投入
		QFilter calcTypeFilter = new QFilter("entryentity.caltype", "=", "5");
		// Reads the previous period's caltype 5 entries, the kind saveDB writes: their end
		// quantity becomes this period's pdstartqty, and their totalqty and stdqty are carried
		// forward so saveDB can add this period's completions.
		Long prePeriodId = PeriodHelper.getPrePeriodId(args.getPeriodId());
		orgAndCcFilter = FinishCalcHelper.getCommonFilter(args, false, false, true);
		final QFilter periodFilter = new QFilter("period", "=", prePeriodId);
		final QFilter coFilter = new QFilter("costobject", "in", args.getCostObjects());
		DataSet prePeriodQty = QueryServiceHelper.queryDataSet(alokey, "sca_calcresult", " org.masterid orgid," + "costcenter.masterid costcenterid,"
				+ "costaccount.masterid costaccountid,"
				+ prePeriodId + " periodid," + "costobject.id costobjectid," + "0.0 pdcompqty," + // pdcompqty
				"0.0 pdcurrqty," + "0.0 pdendqty," + "entryentity.totalqty totalqty," + "entryentity.stdqty stdqty," + "entryentity.pdendqty pdstartqty,"
				+ "0.0 pdstartamount," + "0.0 pdcurramount," + "0.0 pdcompanount," + "0.0 pdendamount," + "0.0 totalamount," + "0.0 stdamount," + "0.0 diff,"
				+ "0.0 costupdatediffamt", new QFilter[] { orgAndCcFilter, coFilter, periodFilter, calcTypeFilter }, null);

		// 2、取出所有金额
		QFilter dataTypeFilter = new QFilter("entryentity.datatype", "in", new String[] { "2" });
		QFilter commonFilter = FinishCalcHelper.getCommonFilter(args);
		// Amounts come only from entries with datatype 2, so the caltype 5 entries saveDB writes
		// (datatype 98 or 99) are not summed back in on a rerun.
		DataSet amountData = QueryServiceHelper.queryDataSet(alokey, "sca_calcresult",
				" org.masterid orgid," + "costcenter.masterid costcenterid," + "costaccount.masterid costaccountid,"
						+ "period.id periodid," + "costobject.id costobjectid," + "0.0 pdcompqty," + // pdcompqty
						"0.0 pdcurrqty," + "0.0 pdendqty," + "0.0 totalqty," + "0.0 stdqty," + "0.0 pdstartqty,"
						+ "entryentity.pdstartamount pdstartamount," + "entryentity.pdcurramount pdcurramount," + "entryentity.pdcompanount pdcompanount,"
						+ "entryentity.pdendamount pdendamount," + "entryentity.totalamount totalamount," + "entryentity.stdamount stdamount,"
						+ "entryentity.diff diff," + "entryentity.costupdatediffamt costupdatediffamt",
				new QFilter[] { commonFilter, dataTypeFilter }, null);

		// 3、union计算在产品
		DataSet allData = planQty.union(finishInputQty).union(prePeriodQty).union(amountData);
		// Grouping leaves out periodid, so previous-period rows merge with this period's rows for
		// the same cost object; each output row is one org, cost account, cost center and cost
		// object.
		allData = groupSumData(allData);
		// Loaded with the same commonFilter as the amounts; these are the existing calc results
		// that saveDB appends entries to.
		DynamicObject[] calcResults = BusinessDataServiceHelper.load("sca_calcresult",
				"org,costcenter,costaccount,period," + "costobject,"
						+ "entryentity.pdcompqty,entryentity.pdcurrqty,entryentity.pdendqty,entryentity.totalqty,entryentity.stdqty,"
						+ "entryentity.pdstartqty," + "entryentity.pdstartamount,entryentity.pdcurramount,"
						+ "entryentity.pdcompanount,entryentity.pdendamount,entryentity.totalamount,entryentity.stdamount,"
						+ "entryentity.diff,entryentity.costupdatediffamt," + "entryentity.caltype,entryentity.datatype", new QFilter[] { commonFilter });
		Map<String, DynamicObject> calcResultMap = new HashMap<String, DynamicObject>();
		// If a cost object has several calc results, only the first one loaded receives the new
		// entry.
		for (DynamicObject calcRs : calcResults) {
			if (!calcResultMap.containsKey(calcRs.getString("costobject.id"))) {
				calcResultMap.put(calcRs.getString("costobject.id"), calcRs);
			}
		}
		saveDB(args, allData, calcResultMap, finishedCostObject);
	}

	private static void saveDB(CalcDataArgs args, DataSet allData, Map<String, DynamicObject> calcResultMap, Set<Long> finishedCostObject) {
		if (allData.isEmpty()) {
			return;
		}
		List<DynamicObject> finishCalc = new ArrayList<>(10);
		Map<String, Long> successCoCounts = new HashMap<>();
		for (Row row : allData) {

			// 统计各成本中心的成本对象数
			if (!successCoCounts.containsKey(row.getString("costcenterid"))) {
				successCoCounts.put(row.getString("costcenterid"), 1L);
			} else {
				Long currSuccess = successCoCounts.get(row.getString("costcenterid"));
				currSuccess += 1L;
				successCoCounts.put(row.getString("costcenterid"), currSuccess);
			}

			// Lookup is by cost object alone, so a cost object with rows under two cost centers
			// adds both entries to the same existing result.
			DynamicObject calcResulttemp = calcResultMap.get(row.getString("costobjectid"));

			// 成本对象不存在计算结果则创建
			if (calcResulttemp == null) {
				// New results go into finishCalc, not calcResultMap, so a second row for the same
				// missing cost object creates a second new result.
				calcResulttemp = BusinessDataServiceHelper.newDynamicObject("sca_calcresult");
				calcResulttemp.set("org", args.getOrgId());
				calcResulttemp.set("costaccount", args.getCostAcctId());
				calcResulttemp.set("period", args.getPeriodId());
				calcResulttemp.set("costcenter", row.get("costcenterid"));
				calcResulttemp.set("costobject", row.get("costobjectid"));
				calcResulttemp.set("currency", args.getCurrencyId());
				calcResulttemp.set("billno", "NO." + nextBillNo());
				calcResulttemp.set("bizdate", TimeUtils.compareToEndDate(args.getEndDate()));// 保存时间为本期间最后一天
				calcResulttemp.set("billstatus", "A");
				calcResulttemp.set("bizstatus", "A");
				finishCalc.add(calcResulttemp);
			}
			DynamicObjectCollection entrys = calcResulttemp.getDynamicObjectCollection("entryentity");
			DynamicObject entry = entrys.addNew();
			// Every entry added here is caltype 5, the same caltype the previous-period query
			// reads in the next period.
			entry.set("caltype", "5");
			if ("1".equals(args.getMatCalType())) {
				entry.set("datatype", "99");
			} else {
				entry.set("datatype", "98");
			}
			// Copies every summed column onto the entry; pdendqty, totalqty and stdqty are
			// overwritten just below.
			List<String> groupKeys = Arrays.asList("pdstartqty", "pdcompqty", "pdcurrqty", "pdendqty", "totalqty", "stdqty", "pdstartqty", "pdstartamount", "pdcurramount", "pdcompanount",
					"pdendamount", "totalamount", "stdamount", "diff", "costupdatediffamt");
			for (int i = 0; i < groupKeys.size(); i++) {
				String field = groupKeys.get(i);
				entry.set(field, row.get(field));
			}

			// 已完工的成本对象期末在产数量为0
			if (finishedCostObject.contains(row.getLong("costobjectid"))) {
				// Finished cost objects exist only when matCalType is 1; their end quantity is
				// cleared whatever the summed quantities are.
				entry.set("pdendqty", 0);
			} else {
				// 4、期末在产品=期初+本期投入-本期完工
				entry.set("pdendqty", row.getBigDecimal("pdstartqty").add(row.getBigDecimal("pdcurrqty")).subtract(row.getBigDecimal("pdcompqty")));// 期末数量
			}
			// Example: start 10, input 50, completed 40 gives an end quantity of 20 for an
			// unfinished cost object; previous totalqty 100 plus completed 40 gives 140 for both
			// totalqty and stdqty.
			entry.set("totalqty", row.getBigDecimal("totalqty").add(row.getBigDecimal("pdcompqty")));// 约当产量 累计产量+本期完工

			entry.set("stdqty", row.getBigDecimal("totalqty").add(row.getBigDecimal("pdcompqty")));// 标准产量 累计产量+本期完工

		}
		// The timer and log cover only the save of the results loaded earlier, including any that
		// received no new entry; new results are saved after it.
		LowTimer timer = new LowTimer();
		SaveServiceHelper.save(calcResultMap.values().toArray(new DynamicObject[] {}));
		LogHelper.writeLog(ResManager.loadKDString("CalcResultHelper保存数据完成", "CalcResultHelper_0", "macc-sca-algox"), timer.msValue());
		if (finishCalc.size() > 0) {
			SaveServiceHelper.save(finishCalc.toArray(new DynamicObject[] {}));
		}
		// 分析过滤条件中列举的所有成本中心是否全部正常计算
		analysisCoscenter(args, successCoCounts);
	}

	/**
	 * 合并数量和金额
	 */
	private static DataSet groupSumData(DataSet allDataSet) {
		// Every summed column is numeric in all four inputs; columns outside the key and the sums,
		// such as periodid, are not in the result.
		GroupbyDataSet groupDataSet = allDataSet.groupBy(new String[] { "orgid", "costaccountid", "costcenterid", "costobjectid" });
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
		groupDataSet.sum("stdqty");
		groupDataSet.sum("stdamount");
		groupDataSet.sum("costupdatediffamt");
		return groupDataSet.finish();
	}

	/**
	 * A cost center succeeds only when its saved row count equals the count expected in args; one
	 * with no saved rows counts as failed, and saved cost centers that were not expected are
	 * ignored. Example: expected {A:3, B:2}, saved {A:3, B:1} gives 1 success, 1 failure and 3
	 * successful cost objects.
	 */
	private static void analysisCoscenter(CalcDataArgs args, Map<String, Long> successCoCounts) {
		Map<String, Long> conditionCoCountsInfo = args.getCcAndCoInfos();
		// Without expected counts, args keeps its previous success and fail counts.
		if (args.getCcAndCoInfos() == null) {
			return;
		}
		int costcenterSuccess = 0;
		int costcenterFail = 0;
		long costobjectSuccess = 0;

		for (Map.Entry<String, Long> entry : conditionCoCountsInfo.entrySet()) {
			String key = entry.getKey();

			// Long.equals compares values, so counts above the boxed-value cache range still
			// match.
			if (successCoCounts.get(key) != null && entry.getValue().equals(successCoCounts.get(key))) {
				costcenterSuccess++;
				costobjectSuccess += successCoCounts.get(key);
				continue;
			}
			costcenterFail++;
		}

		args.setSuccessCcCount(costcenterSuccess);
		args.setFailCcCount(costcenterFail);
		args.setSuccessCoCount(costobjectSuccess);
	}
	
	/**
	 * 更新生产成本计算结果业务状态
	 * @param calcResultIds  计算结果内码
	 * @param bizSattus 业务状态
	 */
	public static void updateBizStatus(List<Object> calcResultIds,String bizSattus){
		// Returns before building SQL, which would otherwise end in an empty IN list.
		if(calcResultIds==null||calcResultIds.size()==0){
			return;
		}
		// The ids are written into the SQL text as they print, while the status is bound as a
		// parameter.
		String ids= StringUtils.join(calcResultIds.toArray(),",");
		final String exeSql= "update t_sca_calcresult set fbizstatus=? where FId in( "+ids+") ";
		DB.execute(CommonUtils.getCalDBRouteKey(),exeSql,new Object[] { bizSattus });
	}
	
	/**
	 * 更新生产结果成本差异
	 * @param calcResultIds  计算结果内码
	 * @param operType 确认操作 1：确认，0:反确认
	 */
	public static void updateDiff(List<Object> calcResultIds,String operType){
		if(calcResultIds==null||calcResultIds.size()==0){
			return;
		}
		String ids= StringUtils.join(calcResultIds.toArray(),",");
		String exeSql=null;
		// Any operType other than 1, including null, runs the reverse update.
		if("1".equals(operType)){//确认操作，差异=期末在产，期末在产=0
			exeSql=getConfirmCalcEntrySql(ids);
		}else{
			exeSql=getUnConfirmCalcEntrySql(ids);//反确认，期末在产=差异，差异=0
		}
		DB.execute(CommonUtils.getCalDBRouteKey(),exeSql);
	}
	
	private static String getConfirmCalcEntrySql(String ids){
		// Each assignment list copies a column before zeroing it, so the result is the same
		// whether the database reads old values or applies assignments left to right. Example: end
		// quantity 20 and end amount 300 become diffqty 20 and diff 300 with both ends 0, and the
		// reverse update restores 20 and 300.
		return "update t_sca_calcresultentry set fdiffqty = fpdendqty, fdiff= fpdendamount, fpdendqty = 0, fpdendamount = 0 where FId in( "+ids+") ";
	}
	private static String getUnConfirmCalcEntrySql(String ids){
		return "update t_sca_calcresultentry set fpdendqty = fdiffqty, fpdendamount = fdiff, fdiffqty = 0, fdiff = 0 where FId in("+ids+") ";
	}
	
	public static String getCalcRsComFields() {
		// datatype is converted with TO_INT, so callers get a number even though saveDB writes it
		// as a string.
		return "org.id orgid,costaccount.masterid costaccountid,costobject.id costobjectid,costcenter.masterid costcenterid,period.id periodid,entryentity.element.masterid elementid,"
				+ "entryentity.subelement.masterid subelementid, entryentity.material.id materialid,entryentity.auxpty.id auxptyid, entryentity.matversion.id matversionid,"
				+ "TO_INT(entryentity.datatype) datatype,entryentity.difftype difftype";
	}

	public static String getCalcRsQtyAmtFields() {
		// Uses the same column names and order as getCalcRsPrePeriodQtyAmtFields, so queries built
		// from either can be unioned.
		return "entryentity.pdstartqty pdstartqty,entryentity.pdstartamount pdstartamount,entryentity.pdcurrqty pdcurrqty,entryentity.pdcurramount pdcurramount,"
				+ "entryentity.pdcompqty pdcompqty,entryentity.pdcompanount pdcompanount,entryentity.pdendqty pdendqty,entryentity.pdendamount pdendamount,entryentity.diff diff ";
	}

	public static String getCalcRsPrePeriodQtyAmtFields() { // 上期期末在产品作为期初
		// Every other column is zero, so previous-period rows add only to the opening values when
		// summed with this period's rows.
		return "entryentity.pdendqty pdstartqty,entryentity.pdendamount pdstartamount,0 pdcurrqty,0 pdcurramount,0 pdcompqty,0 pdcompanount,0 pdendqty,0 pdendamount,0 diff ";
	}

	public static String getCalcRstaTotalQtyAmtFields() {
		// stdqty and stdamount come back as totalstdqty and totalstdamount, not under their field
		// names.
		return "entryentity.totalqty totalqty,entryentity.totalamount totalamount,entryentity.stdqty totalstdqty,entryentity.stdamount totalstdamount";
	}
}
