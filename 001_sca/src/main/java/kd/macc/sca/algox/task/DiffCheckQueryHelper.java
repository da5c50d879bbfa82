/*
 * Builds a per-material cost-difference check for one organisation, cost account and period. The
 * figures come from purchase-difference allocation bills, finish-difference bills,
 * unabsorbed-difference bills and completed cost-adjustment bills. queryDiff is the entry point:
 * getCountDS sums the first three sources per material, sets the adjustment amount against them,
 * and marks each row with difftype '0'. getCountAllDS then folds those rows into one total row
 * marked '1'. getDetailDS yields the same figures split by difference type, and these are merged
 * in only when the detail flag is on. The result keeps only rows whose diffamount is not zero.
 */
package kd.macc.sca.algox.task;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.calc.input.CalcDataArgs;

/**
 * Holds no state; queryDiff is the only public method, and each call runs its own queries.
 */
public class DiffCheckQueryHelper {

	//比较所有差异类型过滤类型
	public static DataSet queryDiff(CalcDataArgs args) throws Exception {
		//是否查看分录明细
		boolean isShowdiffdetail = false;
		//是否只查看有差异记录
		boolean isShowdiffonly = true;
		// The list starts and ends with a comma so the replacements below give a well-formed
		// quoted list, and the same string is split into codes when the difftype filters apply.
		String difftypes = ",C,T,S,R,Q,P,M,K,H,G,";//只核对以下差异类型
		String replaceStr = difftypes.replace(",", "\",\"");
		// Traced on ",C,T,": the replace gives "\",\"C\",\"T\",\"", and cutting two characters
		// from each end leaves "\"C\",\"T\"".
		replaceStr = replaceStr.substring(2, replaceStr.length() - 2);
		// Used only in the detail branch, to limit the detail rows to the listed types.
		String sql = "difftype in (" + replaceStr + ")";// 汇总转明细时差异类型过滤

		// false is passed, so none of the difftype filters inside getCountDS are added and every
		// difference type is summed.
		DataSet countDS = getCountDS(args, false,difftypes);// 求和数据
		// The totals are built from a copy, which leaves countDS itself available for the union
		// below.
		DataSet countAllDs = countDS.copy();
		countAllDs = getCountAllDS(countAllDs);
		DataSet detailDS = getDetailDS(args);
		if (isShowdiffdetail) {
			// Fixes the column order so the summary rows line up with the detail rows in the
			// union, then sorts by material so each material's rows come together.
			countDS = countDS.select("org,costaccount,period,material,difftype,allocamt,finishamt,unabsamt,adjustamt,diffamount");
			detailDS =detailDS.filter(sql);
			countDS = countDS.union(detailDS).orderBy(
					new String[] { "material", "difftype" });
		}
		// The total row has zero keys and difftype '1', which sets it apart from the per-material
		// rows marked '0'.
		countDS = countDS.union(countAllDs);// 追加合计行
		if(isShowdiffonly){
		   // A total row whose diffamount nets to 0 is removed as well.
		   countDS = countDS.filter("diffamount!=0");//只看有差异的
		}
		return countDS;
	}

	/**
	 * Sums every amount column over all materials of the org, cost account and period. For
	 * example, materials with diffamount 10 and -4 give a total diffamount of 6.
	 */
	private static DataSet getCountAllDS(DataSet countAllDs)  {
		GroupbyDataSet groupDataSet = countAllDs.groupBy(new String[] { "org","costaccount","period"});
		groupDataSet.sum("allocamt");
		groupDataSet.sum("finishamt");
		groupDataSet.sum("unabsamt");
		groupDataSet.sum("adjustamt");
		groupDataSet.sum("diffamount");
		countAllDs = groupDataSet.finish();
		// Zero keys and the '1' marker give the total row the same ten columns, in the same order,
		// as the rows it is unioned with.
		countAllDs = countAllDs.select("0 org,0 costaccount,0 period,0 material,'1' difftype,allocamt,finishamt,unabsamt,adjustamt,diffamount");
		return countAllDs;
	}

	// 求和数据
	private static DataSet getCountDS(CalcDataArgs args, Boolean isShowdiffdetail, String difftypes) {
		
		// 查询条件
		List<QFilter> filters = new ArrayList<QFilter>(5);

		// The allocation, finish and unabsorbed bills are filtered on org, while adjustments are
		// filtered on calorg, which is aliased to org at selection so the join keys match.
		QFilter orgQF = new QFilter("org", "=", args.getOrgId());
		QFilter calorgQF = new QFilter("calorg", "=", args.getOrgId());
		QFilter costaccQF = new QFilter("costaccount", "=", args.getCostAccount());
		QFilter periodQF = new QFilter("period", "=", args.getPeriod());
		QFilter costcenterQF = null;
		
		// The same algo key tags every query run by this class.
		String algoKey = "kd.macc.sca.algox.task.DiffCheckQueryHelper.query";
		// 分摊单数据
		filters.add(orgQF);
		filters.add(costaccQF);
		filters.add(periodQF);
		// Since queryDiff passes false, this filter and the two other difftype filters below are
		// not applied.
		if(isShowdiffdetail){
			filters.add(new QFilter("difftype", "in", difftypes.split(",")));
		}
		// Each source fills only its own amount column and puts literal zeros in the others, so
		// all three sets share one layout and can be unioned.
		String allocSelectFields = "org,costaccount,period,entryentity.costobject.material.masterid material,entryentity.amount allocamt,0 finishamt,0 unabsamt";
		DataSet allocDS = QueryServiceHelper.queryDataSet(algoKey, "sca_purchdiffalloc",
				allocSelectFields, filters.toArray(new QFilter[0]), null);
		// Summing per material collapses the bill entries into one row per org, cost account,
		// period and material.
		GroupbyDataSet groupDataSet = allocDS.groupBy(new String[] {"org","costaccount","period", "material" });
		groupDataSet.sum("allocamt");
		groupDataSet.sum("finishamt");
		groupDataSet.sum("unabsamt");
		allocDS = groupDataSet.finish();
		
		// 完工差异结转单
		filters.clear();
		filters.add(orgQF);
		filters.add(costaccQF);
		filters.add(periodQF);
		if (costcenterQF != null) {
			filters.add(costcenterQF);
		}
		// Finish-diff bills store numeric codes, so the letter list is mapped to them (P→1, Q→2,
		// S→3, R→4) before filtering. getDetailDS maps 1/2/3/4 back to P/Q/S/R.
		String finishdiff = difftypes.replace("P", "1");//差异类型
		finishdiff = finishdiff.replace("Q", "2");//差异类型
		finishdiff = finishdiff.replace("S", "3");//差异类型
		finishdiff = finishdiff.replace("R", "4");//差异类型
		if(isShowdiffdetail){
			filters.add(new QFilter("entryentity.difftype", "in", finishdiff.split(",")));
		}
		String finsihSelectFields = "org,costaccount,period,costobject.material.masterid material,0 allocamt,entryentity.amount finishamt,0 unabsamt";
		DataSet finishDS = QueryServiceHelper.queryDataSet(algoKey, "sca_finishdiffbill",
				finsihSelectFields, filters.toArray(new QFilter[0]), null);
		groupDataSet = finishDS.groupBy(new String[] { "org","costaccount","period", "material" });
		groupDataSet.sum("allocamt");
		groupDataSet.sum("finishamt");
		groupDataSet.sum("unabsamt");
		finishDS = groupDataSet.finish();
		
		
		// 未吸收差异结转单
		filters.clear();
		filters.add(orgQF);
		filters.add(costaccQF);
		filters.add(periodQF);
		if (costcenterQF != null) {
			filters.add(costcenterQF);
		}
		if(isShowdiffdetail){
			filters.add(new QFilter("difftype", "in", finishdiff.split(",")));
		}
		String unabsorbSelectFields = "org,costaccount,period,costobject.material.masterid material,0 allocamt,0 finishamt,entryentity.amount unabsamt";
		DataSet unabsorbDS = QueryServiceHelper.queryDataSet(algoKey, "sca_unabsorbdiff",
				unabsorbSelectFields,
				filters.toArray(new QFilter[0]), null);
		groupDataSet = unabsorbDS.groupBy(new String[] { "org","costaccount","period", "material" });
		groupDataSet.sum("allocamt");
		groupDataSet.sum("finishamt");
		groupDataSet.sum("unabsamt");
		unabsorbDS = groupDataSet.finish();
		
		
		// A material can appear in several sources, so after the union the rows are regrouped to
		// give a single row per material that holds all three amounts.
		DataSet collDS = allocDS.union(finishDS).union(unabsorbDS);	
		groupDataSet = collDS.groupBy(new String[] { "org","costaccount","period", "material" });
		groupDataSet.sum("allocamt");
		groupDataSet.sum("finishamt");
		groupDataSet.sum("unabsamt");
		collDS = groupDataSet.finish();
		
		
		
		// 取调整数据
		filters.clear();
		// Only adjustments with biztype "A", one of the bill types returned by getBillTypeFilter,
		// and billstatus "C" are counted.
		QFilter bizQF = new QFilter("biztype", "=", "A");
		QFilter btypeQF = getBillTypeFilter();
		filters.add(calorgQF);
		filters.add(costaccQF);
		filters.add(periodQF);
		filters.add(bizQF);
		filters.add(btypeQF);
		filters.add(new QFilter("billstatus", "=", "C"));
		if(isShowdiffdetail){
			filters.add(new QFilter("difftype", "in", difftypes.split(",")));
		}
		String adjustSelectFields = "calorg org,costaccount,period,entryentity.material.masterid material,entryentity.adjustamt adjustamt";
		DataSet adjustDS = QueryServiceHelper.queryDataSet(algoKey, "cal_costadjust_subentity",
				adjustSelectFields,
				filters.toArray(new QFilter[0]), null);
		groupDataSet = adjustDS.groupBy(new String[] {"org","costaccount","period", "material" });
		groupDataSet.sum("adjustamt");
		adjustDS = groupDataSet.finish();
		
		
		
		
		// As in the detail rows, the join is done in both directions: materials without an
		// adjustment come through with a null adjustamt, treated as 0 below, and adjustments of a
		// material with no allocation, finish or unabsorbed rows are added with zero amounts.
		JoinDataSet leftJoinDataSet = collDS.copy().join(adjustDS.copy(), JoinType.LEFT);
		leftJoinDataSet.on("org", "org");
		leftJoinDataSet.on("costaccount", "costaccount");
		leftJoinDataSet.on("period", "period");
		leftJoinDataSet.on("material", "material");
		DataSet collDS1 = leftJoinDataSet.select(new String[] { "org","costaccount","period", "material","allocamt","finishamt","unabsamt" },
				new String[] { "adjustamt" }).finish();
		// The reversed join keeps every adjustment row, and where no summed row matches, the org1
		// column pulled from the right side is null.
		leftJoinDataSet = adjustDS.join(collDS, JoinType.LEFT);
		leftJoinDataSet.on("org", "org");
		leftJoinDataSet.on("costaccount", "costaccount");
		leftJoinDataSet.on("period", "period");
		leftJoinDataSet.on("material", "material");
		DataSet collDS2 = leftJoinDataSet.select(new String[] { "org","costaccount","period", "material","adjustamt" },
				new String[] { "org org1" }).finish().filter("org1=null");
		collDS = collDS1.union(collDS2.select("org,costaccount,period,material,0 allocamt,0 finishamt,0 unabsamt,adjustamt"));
		// The result is allocamt plus finishamt plus unabsamt minus adjustamt, with a missing
		// adjustment counted as 0. For example, 100 + 30 + 20 - 140 gives 10. The adjustamt column
		// itself may still be null.
		collDS = collDS.select("org,costaccount,period,material,'0' difftype,allocamt,finishamt,unabsamt,adjustamt,allocamt+finishamt+unabsamt- "
				+ "case when adjustamt is null then 0 else adjustamt end diffamount");
		return collDS;
	}

	/**
	 * Looks up the numbers of all bill types defined for the three inbound form ids and returns an
	 * "in" filter on them. If none exist, the list passed to the filter is empty.
	 */
	private static QFilter getBillTypeFilter() {
		QFilter billformidQF = new QFilter("billformid", "in", new String[] {
				"im_productinbill", "im_mdc_mftreturnbill",
				"im_mdc_mftmanuinbill" });
		DynamicObjectCollection billtypes = QueryServiceHelper.query(
				"bos_billtype", "number", new QFilter[] { billformidQF });
		List<String> billTypeList = new ArrayList<String>(10);
		for (DynamicObject billtype : billtypes) {
			billTypeList.add(billtype.getString("number"));
		}

		QFilter btypeQF = new QFilter("billtype.number", "in", billTypeList);
		return btypeQF;
	}

	// 明细数据
	private static DataSet getDetailDS(CalcDataArgs args) {
		
		// 查询条件
		List<QFilter> filters = new ArrayList<QFilter>(5);

		// Repeats the getCountDS steps with difftype added to every grouping and to both joins, so
		// that an adjustment offsets only the amounts of the same material and the same difference
		// type.
		QFilter orgQF = new QFilter("org", "=", args.getOrgId());
		QFilter calorgQF = new QFilter("calorg", "=", args.getOrgId());
		QFilter costaccQF = new QFilter("costaccount", "=", args.getCostAccount());
		QFilter periodQF = new QFilter("period", "=", args.getPeriod());
		String algoKey = "kd.macc.sca.algox.task.DiffCheckQueryHelper.query";
		// 分摊单数据
		filters.add(orgQF);
		filters.add(costaccQF);
		filters.add(periodQF);
		
		String allocSelectFields = "org,costaccount,period,entryentity.costobject.material.masterid material,difftype,entryentity.amount allocamt,0 finishamt,0 unabsamt";
		DataSet allocDS = QueryServiceHelper.queryDataSet(algoKey, "sca_purchdiffalloc",
				allocSelectFields, filters.toArray(new QFilter[0]), null);
		// Allocation bills already hold the letter codes, so their difftype is grouped as it is.
		GroupbyDataSet groupDataSet = allocDS.groupBy(new String[] {"org","costaccount","period", "material" ,"difftype"});
		groupDataSet.sum("allocamt");
		groupDataSet.sum("finishamt");
		groupDataSet.sum("unabsamt");
		allocDS = groupDataSet.finish();
		
		// 完工差异结转单
		filters.clear();
		filters.add(orgQF);
		filters.add(costaccQF);
		filters.add(periodQF);
		
		String finsihSelectFields = "org,costaccount,period,costobject.material.masterid material,entryentity.difftype difftype," +
				"0 allocamt,entryentity.amount finishamt,0 unabsamt";
		DataSet finishDS = QueryServiceHelper.queryDataSet(algoKey, "sca_finishdiffbill",
				finsihSelectFields, filters.toArray(new QFilter[0]), null);
		// Finish-diff codes 1, 2, 3 and 4 are converted to the letters used by the allocation and
		// adjustment rows. Any other code is kept as it is and would not line up with them in the
		// join.
		finishDS = finishDS.select("org,costaccount,period,material,"
				+ "case when difftype='1' then 'P' when difftype='2' then 'Q' when difftype='3' then 'S' when difftype='4' then 'R' else difftype end difftype"
				+ ",allocamt,finishamt,unabsamt");
		groupDataSet = finishDS.groupBy(new String[] {"org","costaccount","period", "material","difftype" });
		groupDataSet.sum("allocamt");
		groupDataSet.sum("finishamt");
		groupDataSet.sum("unabsamt");
		finishDS = groupDataSet.finish();
		
		
		// 未吸收差异结转单
		filters.clear();
		filters.add(orgQF);
		filters.add(costaccQF);
		filters.add(periodQF);
		
		String unabsorbSelectFields = "org,costaccount,period,costobject.material.masterid material,difftype,0 allocamt,0 finishamt,entryentity.amount unabsamt";
		DataSet unabsorbDS = QueryServiceHelper.queryDataSet(algoKey, "sca_unabsorbdiff",
				unabsorbSelectFields, filters.toArray(new QFilter[0]), null);
		// Only codes 4 and 3 are converted to R and S here. Any other unabsorbed code stays as it
		// is, so it will not meet an allocation, finish or adjustment row in the later grouping or
		// join.
		unabsorbDS = unabsorbDS.select("org,costaccount,period,material," + 
			"case when difftype='4' then 'R' when difftype='3' then 'S' else difftype end difftype" + 
			",allocamt,finishamt,unabsamt");
		groupDataSet = unabsorbDS.groupBy(new String[] {"org","costaccount","period", "material","difftype" });
		groupDataSet.sum("allocamt");
		groupDataSet.sum("finishamt");
		groupDataSet.sum("unabsamt");
		unabsorbDS = groupDataSet.finish();
		
		
		DataSet collDS = allocDS.union(finishDS).union(unabsorbDS);	
		// Regrouping after the union merges the finish and unabsorbed amounts into the allocation
		// row that has the same material and type.
		groupDataSet = collDS.groupBy(new String[] { "org","costaccount","period", "material" ,"difftype"});
		groupDataSet.sum("allocamt");
		groupDataSet.sum("finishamt");
		groupDataSet.sum("unabsamt");
		collDS = groupDataSet.finish();
		
		
		// 取调整数据
		filters.clear();
		QFilter bizQF = new QFilter("biztype", "=", "A");
		QFilter btypeQF = getBillTypeFilter();
		filters.add(calorgQF);
		filters.add(costaccQF);
		filters.add(periodQF);
		filters.add(bizQF);
		filters.add(btypeQF);
		filters.add(new QFilter("billstatus", "=", "C"));
		// Here the adjustment difftype is read as stored and is not converted, so it joins only
		// when it already uses the letter codes.
		String adjustSelectFields = "calorg org,costaccount,period,difftype,entryentity.material.masterid material,entryentity.adjustamt adjustamt";
		DataSet adjustDS = QueryServiceHelper.queryDataSet(algoKey, "cal_costadjust_subentity",
				adjustSelectFields,
				filters.toArray(new QFilter[0]), null);
		groupDataSet = adjustDS.groupBy(new String[] {"org","costaccount","period", "material" ,"difftype"});
		groupDataSet.sum("adjustamt");
		adjustDS = groupDataSet.finish();
		
		
		JoinDataSet leftJoinDataSet = collDS.copy().join(adjustDS.copy(), JoinType.LEFT);
		leftJoinDataSet.on("org", "org");
		leftJoinDataSet.on("costaccount", "costaccount");
		leftJoinDataSet.on("period", "period");
		leftJoinDataSet.on("material", "material");
		leftJoinDataSet.on("difftype", "difftype");
		DataSet collDS1 = leftJoinDataSet.select(new String[] { "org","costaccount","period", "material" ,"difftype", "allocamt","finishamt","unabsamt" },
				new String[] { "adjustamt" }).finish();
		
		leftJoinDataSet = adjustDS.join(collDS, JoinType.LEFT);
		leftJoinDataSet.on("org", "org");
		leftJoinDataSet.on("costaccount", "costaccount");
		leftJoinDataSet.on("period", "period");
		leftJoinDataSet.on("material", "material");
		leftJoinDataSet.on("difftype", "difftype");
		// The right-side amounts are selected so that collDS2 has the same columns as collDS1. On
		// the rows kept by the filter below, these amounts are null.
		DataSet collDS2 = leftJoinDataSet.select(new String[] { "org","costaccount","period", "material" ,"difftype", "adjustamt"},
				new String[] { "allocamt","finishamt","unabsamt","org org1" }).finish();
		// 只保留有调整数据但无对应差异数据的记录
		collDS2 = collDS2.filter("org1=null");
		collDS2 = collDS2.select("org,costaccount,period,material,difftype,allocamt,finishamt,unabsamt,adjustamt");
		collDS = collDS1.union(collDS2);
		
		// Unlike the summary rows, every null amount is turned into 0 here before the difference
		// is taken. As a result, an adjustment-only row with adjustamt 25 gives diffamount -25.
		collDS = collDS.select("org,costaccount,period,material,difftype," 
				+ "case when allocamt is null then 0 else allocamt end allocamt,"
				+ "case when finishamt is null then 0 else finishamt end finishamt,"
				+ "case when unabsamt is null then 0 else unabsamt end unabsamt,"
				+ "case when adjustamt is null then 0 else adjustamt end adjustamt");
		// This is computed in a second select so that it works on the values after the null to 0
		// conversion.
		collDS = collDS.select("org,costaccount,period,material,difftype,allocamt,finishamt,unabsamt,adjustamt,"
				+ "allocamt+finishamt+unabsamt-adjustamt diffamount");
		return collDS;
	}

	/**
	 * Returns null when the item is missing or has no value, the primary key for a single
	 * DynamicObject, a list of primary keys for a DynamicObjectCollection, and the raw value
	 * otherwise.
	 */
	private static Object getFilterItemValue(FilterInfo filterInfo, String propName) {
		FilterItemInfo filterItem = filterInfo.getFilterItem(propName);
		if (filterItem == null || filterItem.getValue() == null) {
			return null;
		}
		Object value = filterItem.getValue();
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue();
		}
		if (value instanceof DynamicObjectCollection) {
			DynamicObjectCollection values = (DynamicObjectCollection) value;
			return values.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
		}
		return value;
	}
}
