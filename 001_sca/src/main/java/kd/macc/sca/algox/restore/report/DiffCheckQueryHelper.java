/*
 * Builds the data set for a difference check report for one org, cost account and period. For each
 * material, it compares the summed purchase difference allocations, finish difference bills and
 * unabsorbed differences against completed cost adjustment entries. queryDiff drives the flow.
 * getCountDS yields one summary row per material tagged difftype '0', and getCountAllDS rolls
 * those rows into grand-total rows tagged '1'. When detail is asked for, getDetailDS adds rows per
 * material and difference type. Both builders give each source zero placeholders for the other
 * sources' amounts so the results can be unioned and summed, then match them to adjustments with
 * two opposite left joins.
 */
package kd.macc.sca.algox.restore.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;

public class DiffCheckQueryHelper {

	/***
	 * 
	 * 报表数据查询
	 */
	public static DataSet queryDiff(DiffCheckReportArgs args) {
		boolean isShowdiffdetail = args.isShowdiffdetail();
		boolean isShowdiffonly = args.isShowdiffonly();
		String[] difftypes = args.getDiffTypes();
		// Builds the difference type condition for the detail rows; with types P and Q the result
		// is difftype in ('P','Q').
		String dyfftypeInSql = getArrayStrInSql(difftypes);
		String sql = "difftype in (" + dyfftypeInSql + ")";
		// Passing false means getCountDS adds none of its difftype filters, so each summary row
		// sums every difference type of its material.
		DataSet countDS = getCountDS(args,false);
		// The filter runs before the grand total is built, so in this mode the total sums only the
		// material rows that are shown.
		if (isShowdiffonly)
			countDS = countDS.filter("diffamount!=0");
		// copy() keeps countDS usable for the unions below, and the total is taken from summary
		// rows only, so detail rows added later are not counted twice.
		DataSet countAllDs = getCountAllDS(countDS.copy());
		if (isShowdiffdetail) {
			DataSet detailDS = getDetailDS(args);
			if (isShowdiffonly)
				detailDS = detailDS.filter("diffamount!=0");
			// Lists the columns in the order the detail set uses, so the union lines columns up by
			// position.
			countDS = countDS
					.select("org,costaccount,period,material,difftype,allocamt,finishamt,unabsamt,adjustamt,diffamount");
			// Unlike the summary rows, the detail rows are cut to the chosen types here rather
			// than in the queries.
			detailDS = detailDS.filter(sql);
			// Sorting by material and then difftype puts each material's summary row, difftype
			// '0', ahead of its detail rows, since '0' sorts before letter codes such as P, Q, R
			// and S.
			countDS = countDS.union(detailDS).orderBy(new String[]{"material","difftype"});
		}
		// The grand-total rows carry difftype '1' and zero for org, cost account, period and
		// material.
		countDS = countDS.union(countAllDs);

		return countDS;
	}

	/**
	 * Quotes each code and joins them with commas: P, Q gives 'P','Q', and substring then drops
	 * the trailing comma. A null or empty array gives '0', so the in clause never has an empty
	 * list.
	 */
	private static String getArrayStrInSql(String[] difftypes) {
		if ((difftypes == null) || (difftypes.length == 0))
			return "'0'";
		StringBuilder sb = new StringBuilder();
		for (String type : difftypes) {
			sb.append("'").append(type).append("',");
		}
		return sb.toString().substring(0, sb.length() - 1);
	}

	/**
	 * Sums the five amount columns per org, cost account and period group. It then replaces those
	 * key columns with 0 and tags each row with difftype '1'.
	 */
	protected static DataSet getCountAllDS(DataSet countAllDs) {
		GroupbyDataSet groupDataSet = countAllDs.groupBy(new String[]{"org","costaccount","period"});
		groupDataSet.sum("allocamt");
		groupDataSet.sum("finishamt");
		groupDataSet.sum("unabsamt");
		groupDataSet.sum("adjustamt");
		groupDataSet.sum("diffamount");
		countAllDs =groupDataSet.finish();
		countAllDs = countAllDs
				.select("0 org,0 costaccount,0 period,0 material,'1' difftype,allocamt,finishamt,unabsamt,adjustamt,diffamount");
		return countAllDs;
	}

	/**
	 * Returns one row per org, cost account, period and material with difftype '0', the three
	 * difference amounts, adjustamt and diffamount. When isShowdiffdetail is true, each source
	 * query is also limited to the difference types in args.
	 */
	protected static DataSet getCountDS(DiffCheckReportArgs args, boolean isShowdiffdetail) {
		// One filter list is reused for each source: it is cleared and refilled before each query,
		// while the shared org, cost account, period and cost center filters are added again.
		List<QFilter> filters = new ArrayList(5);
		QFilter orgQF = new QFilter("org", QCP.equals, args.getOrgId());
		// Used only by the adjustment query, whose org field is calorg.
		QFilter calorgQF = new QFilter("calorg", QCP.equals, args.getOrgId());
		QFilter costaccQF = new QFilter("costaccount", QCP.equals, args.getCostaccountId());
		QFilter periodQF = new QFilter("period", QCP.in, args.getPeriod());
		QFilter costcenterQF = null;
		// A cost-center filter is added only when the list is non-empty.
		if (!CadEmptyUtils.isEmpty(args.getCostcenters())) {
			costcenterQF = new QFilter("costcenter", QCP.in, args.getCostcenters());
		}
		String algoKey = "DiffCheckQueryHelper.query";
		filters.add(orgQF);
		filters.add(costaccQF);
		filters.add(periodQF);
		// The biztype "00" condition applies to the allocation source only.
		filters.add(new QFilter("biztype", QCP.equals, "00"));
		if (null != costcenterQF) {
			filters.add(costcenterQF);
		}
		if (!CadEmptyUtils.isEmpty(args.getProducts()))
			filters.add(new QFilter("becostobject.material.masterid", QCP.in, args.getProducts()));
		if (isShowdiffdetail)
			filters.add(new QFilter("difftype", QCP.in, args.getDiffTypes()));
		// The zero literals give all three sources the same columns so they can be unioned later;
		// each source fills only its own amount column.
		String allocSelectFields = "org,costaccount,period,becostobject.material.masterid material,entryentity.amount allocamt,0 finishamt,0 unabsamt";
		DataSet allocDS = QueryServiceHelper.queryDataSet(algoKey, "sca_purchdiffalloc", allocSelectFields,
				filters.toArray(new QFilter[0]), null);
		// Grouping collapses the entry lines into one row per material.
		GroupbyDataSet groupDataSet = allocDS.groupBy(new String[]{"org","costaccount","period","material"});
		groupDataSet.sum("allocamt");
		groupDataSet.sum("finishamt");
		groupDataSet.sum("unabsamt");
		allocDS = groupDataSet.finish();

		filters.clear();
		filters.add(orgQF);
		filters.add(costaccQF);
		filters.add(periodQF);
		if (null != costcenterQF) {
			filters.add(costcenterQF);
		}

		// Finish and unabsorbed bills reach the material through costobject, while allocations use
		// becostobject.
		if (!CadEmptyUtils.isEmpty(args.getProducts())) {
			filters.add(new QFilter("costobject.material.masterid", QCP.in, args.getProducts()));
		}

		// Finish bills store numeric codes, so P, Q, S and R are mapped to 1 to 4: P, R, X gives
		// 1, 4, X. diffTypes must be set here, since the loop reads its length.
		List<String> finishDiffTypes = new ArrayList();
		for(int i=0;i<args.getDiffTypes().length;i++) {
			if("P".equals(args.getDiffTypes()[i])) {
				finishDiffTypes.add("1");
			}else if("Q".equals(args.getDiffTypes()[i])) {
				finishDiffTypes.add("2");
			}else if("S".equals(args.getDiffTypes()[i])) {
				finishDiffTypes.add("3");
			}else if("R".equals(args.getDiffTypes()[i])) {
				finishDiffTypes.add("4");
			}else {
				finishDiffTypes.add(args.getDiffTypes()[i]);
			}
		}
		if (isShowdiffdetail)
			filters.add(new QFilter("entryentity.difftype", QCP.in, finishDiffTypes));
		String finsihSelectFields = "org,costaccount,period,costobject.material.masterid material,0 allocamt,entryentity.amount finishamt,0 unabsamt";
		DataSet finishDS = QueryServiceHelper.queryDataSet(algoKey, "sca_finishdiffbill", finsihSelectFields,
				filters.toArray(new QFilter[0]), null);
		groupDataSet = finishDS.groupBy(new String[]{"org","costaccount","period","material"});
		groupDataSet.sum("allocamt");
		groupDataSet.sum("finishamt");
		groupDataSet.sum("unabsamt");
		finishDS = groupDataSet.finish();

		filters.clear();
		filters.add(orgQF);
		filters.add(costaccQF);
		filters.add(periodQF);
		if (null != costcenterQF) {
			filters.add(costcenterQF);
		}
		if (!CadEmptyUtils.isEmpty(args.getProducts())) {
			filters.add(new QFilter("costobject.material.masterid", QCP.in, args.getProducts()));
		}
		
		if (isShowdiffdetail)
			filters.add(new QFilter("difftype", QCP.in, finishDiffTypes));
		String unabsorbSelectFields = "org,costaccount,period,costobject.material.masterid material,0 allocamt,0 finishamt,entryentity.amount unabsamt";
		DataSet unabsorbDS = QueryServiceHelper.queryDataSet(algoKey, "sca_unabsorbdiff", unabsorbSelectFields,
				filters.toArray(new QFilter[0]), null);
		groupDataSet = unabsorbDS.groupBy(new String[]{"org","costaccount","period","material"});
		groupDataSet.sum("allocamt");
		groupDataSet.sum("finishamt");
		groupDataSet.sum("unabsamt");
		unabsorbDS = groupDataSet.finish();

		// The union and second group-by merge the three sources. For example, a material with
		// allocamt 100 from one source and finishamt -30 from another ends as one row: 100, -30,
		// 0.
		DataSet collDS = allocDS.union(finishDS).union(unabsorbDS);
		groupDataSet = collDS.groupBy(new String[]{"org","costaccount","period","material"});
		groupDataSet.sum("allocamt");
		groupDataSet.sum("finishamt");
		groupDataSet.sum("unabsamt");
		collDS = groupDataSet.finish();
		filters.clear();
		// Adjustments count only when all of these hold: biztype A, a bill type from
		// getBillTypeFilter, createtype W and billstatus C.
		QFilter bizQF = new QFilter("biztype", QCP.equals, "A");
		QFilter btypeQF = getBillTypeFilter();
		QFilter qfCreateType = new QFilter("createtype", QCP.equals, "W");
		filters.add(calorgQF);
		filters.add(costaccQF);
		filters.add(periodQF);
		filters.add(bizQF);
		filters.add(btypeQF);
		filters.add(qfCreateType);
		filters.add(new QFilter("billstatus", QCP.equals, "C"));
		if (!CadEmptyUtils.isEmpty(args.getProducts()))
			filters.add(new QFilter("entryentity.material.masterid", QCP.in, args.getProducts()));
		if (isShowdiffdetail)
			filters.add(new QFilter("difftype", QCP.in, args.getDiffTypes()));
		// calorg is aliased to org so the join keys below match the diff rows.
		String adjustSelectFields = "calorg org,costaccount,period,entryentity.material.masterid material,entryentity.adjustamt adjustamt";
		DataSet adjustDS = QueryServiceHelper.queryDataSet(algoKey, "cal_costadjust_subentity", adjustSelectFields,
				filters.toArray(new QFilter[0]), null);
		groupDataSet = adjustDS.groupBy(new String[]{"org","costaccount","period","material"});
		groupDataSet.sum("adjustamt");
		adjustDS = groupDataSet.finish();

		// The left join keeps materials that have no adjustment, which leaves adjustamt null. As in
		// the detail rows, the reverse join adds adjustments of materials with no diff rows, with
		// zero amounts.
		JoinDataSet leftJoinDataSet = collDS.copy().join(adjustDS.copy(), JoinType.LEFT);
		leftJoinDataSet.on("org", "org");
		leftJoinDataSet.on("costaccount", "costaccount");
		leftJoinDataSet.on("period", "period");
		leftJoinDataSet.on("material", "material");
		DataSet collDS1 = leftJoinDataSet.select(new String[]{"org","costaccount","period","material","allocamt","finishamt","unabsamt"},
				new String[]{"adjustamt"}).finish();
		// org1 is the diff side's org; it is null only when no diff row matched, so the filter
		// keeps adjustment-only rows.
		leftJoinDataSet = adjustDS.join(collDS, JoinType.LEFT);
		leftJoinDataSet.on("org", "org");
		leftJoinDataSet.on("costaccount", "costaccount");
		leftJoinDataSet.on("period", "period");
		leftJoinDataSet.on("material", "material");
		DataSet collDS2 = leftJoinDataSet.select(new String[]{"org","costaccount","period","material","adjustamt"},
				new String[]{"org org1"}).finish().filter("org1=null");
		// Unmatched diff rows from collDS1 still carry a null adjustamt here, which the case
		// expression below treats as 0.
		collDS = collDS1.union(collDS2.select("org,costaccount,period,material,0 allocamt,0 finishamt,0 unabsamt,adjustamt"));
		// Example: allocamt 100, finishamt -30 and unabsamt 0 with adjustamt null give diffamount
		// 70; with adjustamt 50 they give 20.
		collDS = collDS
				.select("org,costaccount,period,material,'0' difftype,allocamt,finishamt,unabsamt,adjustamt,allocamt+finishamt+unabsamt- case when adjustamt is null then 0 else adjustamt end diffamount");
		return collDS;
	}

	/**
	 * Looks up the numbers of the bill types whose form is one of four inventory bills, and
	 * returns a filter on the adjustment's billtype.number. It queries bos_billtype on every call,
	 * so each builder runs it once.
	 */
	private static QFilter getBillTypeFilter() {
		QFilter billformidQF = new QFilter("billformid", QCP.in,
				new String[]{"im_productinbill", "im_mdc_mftreturnbill", "im_mdc_mftmanuinbill","im_mdc_omcmplinbill"});
		DynamicObjectCollection billtypes = QueryServiceHelper.query("bos_billtype", "number",
				new QFilter[]{billformidQF});
		List<String> billTypeList = new ArrayList(10);
		for (DynamicObject billtype : billtypes) {
			billTypeList.add(billtype.getString("number"));
		}
		return new QFilter("billtype.number", QCP.in, billTypeList);
	}

	/***
	 * 
	 * 报表数据查询明细,如只查汇总,可参考getCountDS
	 */
	protected static DataSet getDetailDS(DiffCheckReportArgs args) {
		// Same steps as getCountDS, but difftype is part of every group and join key. The queries
		// take no difftype filter; queryDiff narrows the result afterwards.
		List<QFilter> filters = new ArrayList(5);
		QFilter orgQF = new QFilter("org", QCP.equals, args.getOrgId());
		QFilter calorgQF = new QFilter("calorg", QCP.equals, args.getOrgId());
		QFilter costaccQF = new QFilter("costaccount", QCP.equals, args.getCostaccountId());
		QFilter periodQF = new QFilter("period", QCP.in, args.getPeriod());
		QFilter costcenterQF = null;
		if (!CadEmptyUtils.isEmpty(args.getCostcenters())) {
			costcenterQF = new QFilter("costcenter", QCP.in, args.getCostcenters());
		}
		String algoKey = "DiffCheckQueryHelper.query";
		filters.add(orgQF);
		filters.add(costaccQF);
		filters.add(periodQF);
		filters.add(new QFilter("biztype", QCP.equals, "00"));
		if (null != costcenterQF) {
			filters.add(costcenterQF);
		}
		if (!CadEmptyUtils.isEmpty(args.getProducts()))
			filters.add(new QFilter("becostobject.material.masterid", QCP.in, args.getProducts()));
		// The allocation difftype is read from the header as stored, with no mapping.
		String allocSelectFields = "org,costaccount,period,becostobject.material.masterid material,difftype,entryentity.amount allocamt,0 finishamt,0 unabsamt";
		DataSet allocDS = QueryServiceHelper.queryDataSet(algoKey, "sca_purchdiffalloc", allocSelectFields,
				filters.toArray(new QFilter[0]), null);
		GroupbyDataSet groupDataSet = allocDS.groupBy(new String[]{"org","costaccount","period","material","difftype"});
		groupDataSet.sum("allocamt");
		groupDataSet.sum("finishamt");
		groupDataSet.sum("unabsamt");
		allocDS = groupDataSet.finish();

		filters.clear();
		filters.add(orgQF);
		filters.add(costaccQF);
		filters.add(periodQF);
		if (null != costcenterQF) {
			filters.add(costcenterQF);
		}

		if (!CadEmptyUtils.isEmpty(args.getProducts())) {
			filters.add(new QFilter("costobject.material.masterid", QCP.in, args.getProducts()));
		}

		// The finish difftype comes from the entry line and is mapped back to letters below.
		String finsihSelectFields = "org,costaccount,period,costobject.material.masterid material,entryentity.difftype difftype,0 allocamt,entryentity.amount finishamt,0 unabsamt";
		DataSet finishDS = QueryServiceHelper.queryDataSet(algoKey, "sca_finishdiffbill", finsihSelectFields,
				filters.toArray(new QFilter[0]), null);
		// Maps finish codes 1/2/3/4 back to P/Q/S/R. Any other value passes through
		// unchanged.
		finishDS = finishDS.select("org,costaccount,period,material,case when difftype='1' then 'P' when difftype='2' then 'Q' when difftype='3' then 'S' when difftype='4' then 'R' else difftype end difftype,allocamt,finishamt,unabsamt");
		groupDataSet = finishDS.groupBy(new String[]{"org","costaccount","period","material","difftype"});
		groupDataSet.sum("allocamt");
		groupDataSet.sum("finishamt");
		groupDataSet.sum("unabsamt");
		finishDS = groupDataSet.finish();

		filters.clear();
		filters.add(orgQF);
		filters.add(costaccQF);
		filters.add(periodQF);
		if (null != costcenterQF) {
			filters.add(costcenterQF);
		}
		if (!CadEmptyUtils.isEmpty(args.getProducts())) {
			filters.add(new QFilter("costobject.material.masterid", QCP.in, args.getProducts()));
		}
		String unabsorbSelectFields = "org,costaccount,period,costobject.material.masterid material,difftype,0 allocamt,0 finishamt,entryentity.amount unabsamt";
		DataSet unabsorbDS = QueryServiceHelper.queryDataSet(algoKey, "sca_unabsorbdiff", unabsorbSelectFields,
				filters.toArray(new QFilter[0]), null);
		// Only codes 4 and 3 are mapped to R and S here; other codes pass through unchanged and
		// form their own difftype rows.
		unabsorbDS = unabsorbDS.select("org,costaccount,period,material,case when difftype='4' then 'R' when difftype='3' then 'S' else difftype end difftype,allocamt,finishamt,unabsamt");
		groupDataSet = unabsorbDS.groupBy(new String[]{"org","costaccount","period","material","difftype"});
		groupDataSet.sum("allocamt");
		groupDataSet.sum("finishamt");
		groupDataSet.sum("unabsamt");
		unabsorbDS = groupDataSet.finish();

		// The union and regroup merge the same material and difftype from different sources into
		// one row.
		DataSet collDS = allocDS.union(finishDS).union(unabsorbDS);
		groupDataSet = collDS.groupBy(new String[]{"org","costaccount","period","material","difftype"});
		groupDataSet.sum("allocamt");
		groupDataSet.sum("finishamt");
		groupDataSet.sum("unabsamt");
		collDS = groupDataSet.finish();

		filters.clear();
		QFilter bizQF = new QFilter("biztype", QCP.equals, "A");
		QFilter btypeQF = getBillTypeFilter();
		QFilter qfCreateType = new QFilter("createtype", QCP.equals, "W");
		filters.add(calorgQF);
		filters.add(costaccQF);
		filters.add(periodQF);
		filters.add(bizQF);
		filters.add(btypeQF);
		filters.add(qfCreateType);
		filters.add(new QFilter("billstatus", QCP.equals, "C"));
		if (!CadEmptyUtils.isEmpty(args.getProducts()))
			filters.add(new QFilter("entryentity.material.masterid", QCP.in, args.getProducts()));
		// The adjustment difftype is taken unmapped, so it matches only diff rows whose final code
		// is equal.
		String adjustSelectFields = "calorg org,costaccount,period,difftype,entryentity.material.masterid material,entryentity.adjustamt adjustamt";
		DataSet adjustDS = QueryServiceHelper.queryDataSet(algoKey, "cal_costadjust_subentity", adjustSelectFields,
				filters.toArray(new QFilter[0]), null);
		groupDataSet = adjustDS.groupBy(new String[]{"org","costaccount","period","material","difftype"});
		groupDataSet.sum("adjustamt");
		adjustDS = groupDataSet.finish();

		// 以合计表为骨架和调整记录表做左连接，取出合计表的记录及其调整金额
		JoinDataSet leftJoinDataSet = collDS.copy().join(adjustDS.copy(), JoinType.LEFT);
		leftJoinDataSet.on("org", "org");
		leftJoinDataSet.on("costaccount", "costaccount");
		leftJoinDataSet.on("period", "period");
		leftJoinDataSet.on("material", "material");
		leftJoinDataSet.on("difftype", "difftype");
		DataSet collDS1 = leftJoinDataSet.select(new String[]{"org","costaccount","period","material","difftype","allocamt","finishamt","unabsamt"},
				new String[]{"adjustamt"}).finish();

		// 以调整记录表为骨架和合计表做左连接，取出调整表里有但是合计表里没有的记录
		leftJoinDataSet = adjustDS.join(collDS, JoinType.LEFT);
		leftJoinDataSet.on("org", "org");
		leftJoinDataSet.on("costaccount", "costaccount");
		leftJoinDataSet.on("period", "period");
		leftJoinDataSet.on("material", "material");
		leftJoinDataSet.on("difftype", "difftype");
		DataSet collDS2 = leftJoinDataSet.select(new String[]{"org","costaccount","period","material","difftype","adjustamt"},
				new String[]{"allocamt","finishamt","unabsamt","org org1"}).finish();
		collDS2 = collDS2.filter("org1=null");
		collDS2 = collDS2.select("org,costaccount,period,material,difftype,allocamt,finishamt,unabsamt,adjustamt");

		collDS = collDS1.union(collDS2);

		// Nulls come from both halves: adjustamt in diff rows with no adjustment, and the three
		// difference amounts in adjustment-only rows.
		collDS = collDS
				.select("org,costaccount,period,material,difftype,case when allocamt is null then 0 else allocamt end allocamt,case when finishamt is null then 0 else finishamt end finishamt,case when unabsamt is null then 0 else unabsamt end unabsamt,case when adjustamt is null then 0 else adjustamt end adjustamt");

		// With nulls already set to 0, plain arithmetic is safe: allocamt 40, finishamt 10,
		// unabsamt 0 and adjustamt 50 give diffamount 0.
		collDS = collDS.select("org,costaccount,period,material,difftype,allocamt,finishamt,unabsamt,adjustamt,allocamt+finishamt+unabsamt-adjustamt diffamount");

		return collDS;
	}

}
