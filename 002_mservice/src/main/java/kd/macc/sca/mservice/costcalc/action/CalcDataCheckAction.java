/*
 * Cross-checks the amounts of a cost calculation against their source bills and records each
 * mismatch for review. doExecute runs the material check and the resource check, then either the
 * unabsorbed-balance check for period-end tasks or the finish-difference check for other tasks.
 * Each check follows the same path: it creates a task record detail, unions datasets that share
 * one column layout (zero literals fill the other side's columns), and sums by cost object and
 * subelement. It then filters out balanced groups and either marks the item "4" or marks it "7"
 * and saves one sca_checkdetail with an entry per mismatch. The only state shared by the checks is
 * currencyName, which doExecute sets before any check runs.
 */
package kd.macc.sca.mservice.costcalc.action;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.mservice.costcalc.CalcTaskType;

import org.apache.commons.lang3.StringUtils;

/**
 * 成本计算-检查数据合规性
 */
public class CalcDataCheckAction extends AbstractCalcAction {

	private static final Log logger = LogFactory.getLog(CalcDataCheckAction.class);
	
	/**
	 * Prefix for every amount in the detail messages; it stays empty when the context has no
	 * currency object, or when a check method is called without doExecute.
	 */
	private String currencyName = "";

	@Override
	protected void doExecute() {
		// Nothing is checked unless the input args ask for a calculation.
		if(!this.getContext().getInputArgs().isCalc()) {
			logger.info("分批计算：退出，isCalc = false");
			return ;
		}
		
		if(this.getContext().getCurrencyObj() != null) {
			this.currencyName = this.getContext().getCurrencyObj().getString("sign");
		}
		// 1.材料耗用分配检查
		matCalcDataCheck();
		// 2.资源吸收成本检查
		mfgfeeCalcDataCheck();
		
		// Each run does exactly one of these two checks, chosen by comparing task type values; the
		// material and resource checks above run in both cases.
		if(this.getContext().getTaskType().getValue() == CalcTaskType.PeriodEndCalc.getValue()) {
			unAbsorbCalcDataCheck();
		}else{
			// 3.完工结算差异检查
			finshDiffDataCheck();
		}
		
		
	}

	/**
	 * 检查本期投入领料的吸收成本与材料耗用分配是否一致
	 */
	public void matCalcDataCheck() {
		String curItem = ResManager.loadKDString("检查本期投入领料的吸收成本与材料耗用分配是否一致", "CalcDataCheckAction_0", "macc-sca-mservice", new Object[0]);
		// The record detail is created first so that its id can take the status updates and become
		// the id of the saved sca_checkdetail through createCheckDetailDyn.
		long itemId = this.getResultManager().getTaskRecorder().createTaskRecordDetail(curItem,null);
		
		// 查询材料耗用分配表
		String selectFields = "id,entryentity.costobejctentry costobject,entryentity.subentryentity.subelement subelement,entryentity.subentryentity.standardamt matAmount,0.0 calcAmount";
		// Allocation side: the standardamt of each subelement becomes matAmount and calcAmount is
		// the literal 0.0, so this dataset has the same five columns as the result query and union
		// can stack them.
		QFilter filter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
		filter.and(new QFilter("costaccount", "=", getContext().getInputArgs().getCostAccountId()));
		filter.and("period", "=", getContext().getInputArgs().getPeriodId());
		filter.and("entryentity.costobejctentry", "in", getContext().getInputArgs().getCostObjectIds());
		// Only allocation bills with allocstatus "2" and appnum "sca" are compared.
		filter.and(new QFilter("allocstatus","=","2"));
		filter.and(new QFilter("appnum","=","sca"));
		DataSet matDs = QueryServiceHelper.queryDataSet("queryMatAllocDataSet", "sca_matalloc", selectFields, filter.toArray(), "");
		// 获取计算结果的本期投入
		String reaultSelectFields = "id,costobject,entryentity.subelement subelement,0.0 matAmount,entryentity.pdcurramount calcAmount";
		// Result side: the current input (pdcurramount) becomes calcAmount with matAmount as 0.0,
		// limited to datatype "2" and caltype "1" or "3", and excluding costlevel "2" and difftype
		// "3".
		QFilter resultFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount", "=", getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
		resultFilter.and("costobject", "in", getContext().getInputArgs().getCostObjectIds());
		resultFilter.and("entryentity.datatype", "=", "2");
		resultFilter.and("entryentity.caltype", "in", new String[] {
				"1","3"
		});
		resultFilter.and("entryentity.costlevel","!=", "2");
		resultFilter.and("entryentity.difftype","!=", "3");
		DataSet calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult", reaultSelectFields, resultFilter.toArray(), "");
		// 合并后按成本对象和子要素汇总比较
		DataSet resultDs = matDs.union(calcResultDs);
		// Each (costobject, subelement) group adds both sides, so one row holds the allocation
		// total next to the calculated total.
		DataSet compareDs = resultDs.groupBy(new String[] {"costobject","subelement"})
					.sum("matAmount")
					.sum("calcAmount")
					.finish();
		// Nulls are turned into 0 so the difference expression and the later getBigDecimal calls
		// never receive null.
		compareDs = compareDs.select("costobject,subelement,"
				+ "case when matAmount is null then 0 else matAmount end matAmount,"
				+ "case when calcAmount is null then 0 else calcAmount end calcAmount");
		// A tolerance of 0.01 in absolute value: allocation 100.00 against calc 99.995 gives 0.005
		// and is dropped, while 100.00 against 98.00 gives 2.00 and is kept.
		compareDs = compareDs.filter("abs(matAmount-calcAmount)>=0.01");
		if(!compareDs.isEmpty()) {
			// A mismatch sets status "7", counts one more check reminder in the context and
			// attaches the summary text to the record detail.
			this.getResultManager().getTaskRecorder().upateTaskRecordDetail(itemId, "7");
			this.getContext().setCalcCheckRemaindCountAdd();
			String detail = ResManager.loadKDString("本期投入领料的吸收成本与材料耗用分配存在差异","CalcDataCheckAction_1","macc-sca-mservice",new Object[]{});
			this.getResultManager().getTaskRecorder().upateTaskRecordDetailPara(itemId, detail, null);
			
			// Adds cost center, code and name columns to the mismatch rows and sorts them.
			compareDs = relaCostobjectAndSubElementData(compareDs);
			DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
			DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
			int seq = 0;
			for (Row row : compareDs) {
				DynamicObject newEntry = entryList.addNew();
				newEntry.set("entrycostcenter",row.getLong("costcenter"));
				// The difference is matAmount minus calcAmount, so a positive value means the
				// allocation exceeds the calculated input; the text is cut to its first 250
				// characters.
				newEntry.set("checkdetail",StringUtils.substring(String.format(
						ResManager.loadKDString(
								"【%1$s/%2$s】对应的材料耗用分配单【%3$s】【%4$s%5$s】，与计算结果单本期投入的【%6$s】【%7$s%8$s】不相等，差异金额为【%9$s%10$s】",
								"CalcDataCheckAction_12", "macc-sca-mservice", new Object[0]),
						row.getString("costobjectNo"),
						row.getString("costobjectName"),
						row.getString("subelementName"),
						this.currencyName,
						row.getBigDecimal("matAmount").toPlainString(),
						row.getString("subelementName"),
						this.currencyName,
						row.getBigDecimal("calcAmount").toPlainString(),
						this.currencyName,
						row.getBigDecimal("matAmount").subtract(row.getBigDecimal("calcAmount")).toPlainString()),0,250));
				// Entry sequence numbers start at 0 in the sorted row order.
				newEntry.set("seq",seq++);
			}
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sca_checkdetail");
	        SaveServiceHelper.save(mainEntityType, new DynamicObject[] { checkDetail });
		}else {
			// No group exceeded the tolerance, so status "4" is set and no check detail is saved.
			this.getResultManager().getTaskRecorder().upateTaskRecordDetail(itemId, "4");
		}
	}
	
	
	/**
	 * 检查本期投入资源的吸收成本与资源费用吸收成本单、吸收成本调整单是否一致
	 */
	public void mfgfeeCalcDataCheck() {
		String curItem = ResManager.loadKDString("检查本期投入资源的吸收成本与资源费用吸收成本单、吸收成本调整单是否一致", "CalcDataCheckAction_3", "macc-sca-mservice", new Object[0]);
		// Same record-then-detail flow as the material check.
		long itemId = this.getResultManager().getTaskRecorder().createTaskRecordDetail(curItem,null);
		
		// 获取已审核吸收成本调整单的金额
		String selectFields = "id,costobject,entryentity.subelement as subelement,"
				+ "entryentity.amount as adjuestAmount,"
				+ "0.0 absobAmount,0.0 calcAmount";
		// The context's filter builder fills the base filters from the input args with "org" as
		// the field, then the list is narrowed to the calculated cost objects.
		List<QFilter> filters = new ArrayList<QFilter>();
		getContext().getFilterBuilder().warpQFilter4Period(filters, "org",true, this.getContext().getInputArgs());
		filters.add(new QFilter("costobject","in",this.getContext().getInputArgs().getCostObjectIds()));
		// Only adjustment bills with billstatus "C" count, while the resource absorption query
		// below has no status filter.
		filters.add(new QFilter("billstatus","=","C"));
		// Adjustment side: only adjuestAmount is filled and the two other amounts are zero
		// literals, matching the layout of the other two datasets.
		DataSet absorbCostDs = QueryServiceHelper.queryDataSet("CostAbsorbAdjustHelper", 
				"sca_absorbadjust", 
				selectFields, filters.toArray(new QFilter[]{}), null);
		
		// 获取资源费用吸收成本单的金额
		String absorbSelectFields = "id,costobject costobject,entryentity.subelement subelement,"
				+ "0.0 adjuestAmount,entryentity.amount absobAmount,0 calcAmount";
		List<QFilter> resAbsoubFilters = new ArrayList<QFilter>();
		getContext().getFilterBuilder().warpQFilter4Period(resAbsoubFilters, "org",true, this.getContext().getInputArgs());
		resAbsoubFilters.add(new QFilter("costobject","in",this.getContext().getInputArgs().getCostObjectIds()));
		// Resource absorption side: its entry amount becomes absobAmount.
		DataSet resAbsorbDs = QueryServiceHelper.queryDataSet("CostAbsorbAdjustHelper", 
				"sca_resourceabsorb", 
				absorbSelectFields, resAbsoubFilters.toArray(new QFilter[]{}), null);
		
		// 获取计算结果的本期投入
		String reaultSelectFields = "id,costobject,entryentity.subelement subelement,0.0 adjuestAmount,"
				+ "0.0 absobAmount,entryentity.pdcurramount calcAmount";
		// Result side: current input of rows with datatype "3" and difftype "2" becomes
		// calcAmount.
		QFilter resultFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount", "=", getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
		resultFilter.and("costobject", "in", getContext().getInputArgs().getCostObjectIds());
		resultFilter.and("entryentity.datatype", "=", "3");
		resultFilter.and("entryentity.difftype", "=", "2");
		DataSet calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult", reaultSelectFields, resultFilter.toArray(), "");
		// 合并后按成本对象和子要素汇总比较
		DataSet resultDs = absorbCostDs.union(new DataSet[] {
				resAbsorbDs,
				calcResultDs
		});
		// The three sources are summed together per cost object and subelement, so one group can
		// hold several absorption and adjustment bills.
		DataSet compareDs = resultDs.groupBy(new String[] {"costobject","subelement"})
					.sum("adjuestAmount")
					.sum("absobAmount")
					.sum("calcAmount")
					.finish();
		compareDs = compareDs.select("costobject,subelement,"
				+ "case when absobAmount is null then 0.0 else absobAmount end absobAmount,"
				+ "case when adjuestAmount is null then 0.0 else adjuestAmount end adjuestAmount,"
				+ "case when calcAmount is null then 0.0 else calcAmount end calcAmount");
		// Absorption plus adjustment must match the calculated input within 0.01: absorb 500,
		// adjust -20 and calc 480 gives 0 and passes.
		compareDs = compareDs.filter("abs(adjuestAmount+absobAmount-calcAmount)>=0.01");
		if(!compareDs.isEmpty()) {
			this.getResultManager().getTaskRecorder().upateTaskRecordDetail(itemId, "7");
			this.getContext().setCalcCheckRemaindCountAdd();
			String detail = ResManager.loadKDString("本期投入资源的吸收成本与资源费用吸收成本单、吸收成本调整单存在差异","CalcDataCheckAction_4","macc-sca-mservice",new Object[]{});
			this.getResultManager().getTaskRecorder().upateTaskRecordDetailPara(itemId, detail, null);
			compareDs = relaCostobjectAndSubElementData(compareDs);
			DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
			DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
			int seq = 0;
			for (Row row : compareDs) {
				DynamicObject newEntry = entryList.addNew();
				newEntry.set("entrycostcenter",row.getLong("costcenter"));
				// The difference shown is absobAmount plus adjuestAmount minus calcAmount, the
				// same expression the filter tested.
				newEntry.set("checkdetail",StringUtils.substring(String.format(
						ResManager.loadKDString(
								"【%1$s/%2$s】对应的资源费用吸收成本单下【%3$s】【%4$s%5$s】、吸收成本调整单【%6$s】【%7$s%8$s】的合计数，与计算结果单本期投入的【%9$s】【%10$s%11$s】不相等，差异金额为【%12$s%13$s】。",
								"CalcDataCheckAction_19", "macc-sca-mservice", new Object[0]),
						row.getString("costobjectNo"),	// 成本对象编码
						row.getString("costobjectName"),// 成本对象名称
						row.getString("subelementName"),
						this.currencyName,
						row.getBigDecimal("absobAmount").toPlainString(),
						row.getString("subelementName"),
						this.currencyName,
						row.getBigDecimal("adjuestAmount").toPlainString(),
						row.getString("subelementName"),
						this.currencyName,
						row.getBigDecimal("calcAmount").toPlainString(),
						this.currencyName,
						row.getBigDecimal("absobAmount").add(row.getBigDecimal("adjuestAmount")).subtract(row.getBigDecimal("calcAmount")).toPlainString() // 差异金额
						),0,250));
				newEntry.set("seq",seq++);
			}
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sca_checkdetail");
	        SaveServiceHelper.save(mainEntityType, new DynamicObject[] { checkDetail });
		}else {
			this.getResultManager().getTaskRecorder().upateTaskRecordDetail(itemId, "4");
		}
	}
	
	/**
	 * Checks per cost object and subelement that opening plus current unabsorbed amounts equal
	 * ending work in progress plus the difference transferred out; doExecute calls it only for
	 * period-end tasks.
	 */
	public void unAbsorbCalcDataCheck() {
		String curItem = ResManager.loadKDString("检查“期初+本期未吸收=期末在产+本期差异转出”", "CalcDataCheckAction_20", "macc-sca-mservice",
				new Object[0]);
		long itemId = this.getResultManager().getTaskRecorder().createTaskRecordDetail(curItem, null);
		
		// The cost objects looked up here are those with a calculation result in this org, cost
		// account and period whose bizstatus is "B"; the manufacturing org and cost center filters
		// are added only when those id lists are non-empty.
		QFilter orgFilter = new QFilter("org", "=", this.getContext().getInputArgs().getOrgId());
		orgFilter.and(new QFilter("costaccount", "=", this.getContext().getInputArgs().getCostAccountId()));
		orgFilter.and(new QFilter("period", "=", this.getContext().getInputArgs().getPeriodId()));
		orgFilter.and(new QFilter("costobject.bizstatus", "=", "B"));
		if (!CollectionUtils.isEmpty(this.getContext().getInputArgs().getManuOrgIds())) {
			orgFilter.and(new QFilter("costobject.manuorg", "in", this.getContext().getInputArgs().getManuOrgIds()));
		}
		if (!CollectionUtils.isEmpty(this.getContext().getInputArgs().getCostCenterIds())) {
			orgFilter.and(new QFilter("costcenter", "in", this.getContext().getInputArgs().getCostCenterIds()));
		}
		// 获取成本对象
		Set<Long> bizCostobject = Sets.newHashSetWithExpectedSize(16);
		// Collecting into a set removes duplicate ids, because a cost object can have several
		// result rows.
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadOtherCostObjectIds"), "sca_calcresult",
				"costobject", new QFilter[] {orgFilter}, null);
		// The dataset is closed in finally so it is released even if reading a row throws.
		try {
			for (Row row : dataSet) {
				bizCostobject.add(row.getLong("costobject"));
			}
		}finally {
			if(dataSet!=null)
				dataSet.close();
		}		
		// 加上本次计算的成本对象
		bizCostobject.addAll(this.getContext().getInputArgs().getCostObjectIds());
		// 获取期初+本期未吸收
		String unAbsorbSelect = "id,costobject,unabsorbentry.mfgobj belongobj,unabsorbentry.mfgsubelement as subelement,unabsorbentry.mfgpdstartamt startamt,unabsorbentry.mfgpdcurramt currentamt,unabsorbentry.mfgpdendamt as endamt,unabsorbentry.mfgpddiffamt diffamt,unabsorbentry.mfgprotype producttype";
		// The filter uses the combined set, so cost objects from this run are checked together
		// with the other "B" status cost objects found above.
		QFilter qFilter = new QFilter("org", "=", this.getContext().getInputArgs().getOrgId());
		qFilter.and("costaccount", "=", this.getContext().getInputArgs().getCostAccountId());
		qFilter.and("period", "=", this.getContext().getInputArgs().getPeriodId());
		qFilter.and("costobject", "in", bizCostobject);
		// Only unabsorbed entries with mfgtype "1" are summed.
		qFilter.and("unabsorbentry.mfgtype", "=", "1");
		DataSet unAbsorbDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadSubElementMfgFeeal"), "sca_calcresult", unAbsorbSelect, qFilter.toArray(), null);
		// Grouping keeps only the key and the four sums, so belongobj and producttype from the
		// select do not reach the comparison.
		DataSet compareDs = unAbsorbDataSet.groupBy(new String[] { "costobject", "subelement" }).sum("startamt").sum("currentamt")
				.sum("endamt").sum("diffamt").finish();
		//(期初+本期未吸收-期末在产-本期差异转出=0)
		compareDs = compareDs.select("costobject,subelement," + 
				"case when startamt is null then 0 else startamt end startamt,"
				+ "case when currentamt is null then 0 else currentamt end currentamt,"
				+ "case when diffamt is null then 0 else diffamt end diffamt,"
				+ "case when endamt is null then 0 else endamt end endamt");
		// Unlike the other checks there is no 0.01 tolerance: any non-zero result, even 0.001, is
		// reported.
		compareDs = compareDs.filter("(startamt+currentamt-endamt-diffamt)<>0");
		if (!compareDs.isEmpty()) {
			this.getResultManager().getTaskRecorder().upateTaskRecordDetail(itemId, "7");
			getContext().setCalcCheckRemaindCountAdd();
			String detail = ResManager.loadKDString("“期初+本期未吸收=期末在产+本期差异转出”存在差异", "CalcDataCheckAction_21", "macc-sca-mservice", new Object[] {});
			this.getResultManager().getTaskRecorder().upateTaskRecordDetailPara(itemId, detail, null);
			// Same enrichment and sorting as in the other checks.
			compareDs = relaCostobjectAndSubElementData(compareDs);
			DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
			DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
			int seq = 0;
			for (Row row : compareDs) {
				DynamicObject newEntry = entryList.addNew();
				newEntry.set("entrycostcenter", row.getLong("costcenter"));
				// The message lists all four amounts; unlike the other messages it prints no
				// separate difference.
				newEntry.set("checkdetail", StringUtils
						.substring(String.format(
								ResManager.loadKDString(
										"【%1$s/%2$s】对应的【%3$s】不满足“期初【%4$s%5$s】+本期未吸收【%6$s%7$s】=期末在产【%8$s%9$s】+本期差异转出【%10$s%11$s】”。",
										"CalcDataCheckAction_22", "macc-sca-mservice", new Object[0]),
								row.getString("costobjectNo"), // 成本对象编码
								row.getString("costobjectName"), // 成本对象名称
								row.getString("subelementName"),
								this.currencyName, row.getBigDecimal("startamt").toPlainString(),
								this.currencyName, row.getBigDecimal("currentamt").toPlainString(),
								this.currencyName, row.getBigDecimal("endamt").toPlainString(),
								this.currencyName, row.getBigDecimal("diffamt").toPlainString()
								), 0, 250));
				newEntry.set("seq", seq++);
			}
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sca_checkdetail");
			SaveServiceHelper.save(mainEntityType, new DynamicObject[] { checkDetail });
		} else {
			this.getResultManager().getTaskRecorder().upateTaskRecordDetail(itemId, "4");
		}
	}
	
	/**
	 * 检查期初在产品金额+本期投入金额-本期完工金额=完工结算差异金额
	 */
	public void finshDiffDataCheck() {
		String curItem = ResManager.loadKDString("检查“期初在产品金额+本期投入金额-本期完工金额=完工结算差异金额”", "CalcDataCheckAction_16", "macc-sca-mservice",
				new Object[0]);
		// Same record-then-detail flow; doExecute reaches this check only for tasks that are not
		// period-end calculations.
		long itemId = this.getResultManager().getTaskRecorder().createTaskRecordDetail(curItem, null);

		// 查询完工结算差异单的差异金额
		String selectFields = "id,costobject,entryentity.subelement as subelement,"
				+ "0.0 pdstartamount,"
				+ "0.0 pdcurramount,"
				+ "0.0 pdcompanount,"
				+ "entryentity.amount diffAmount";
		// The finish-difference bills are limited to the run's period, org, cost account and cost
		// objects, with "in" applied to single values for the first three.
		List<QFilter> filters = new ArrayList<QFilter>();
		filters.add(new QFilter("period", "in", getContext().getInputArgs().getPeriodId()));
		filters.add(new QFilter("org", "in", getContext().getInputArgs().getOrgId()));
		filters.add(new QFilter("costaccount", "in", getContext().getInputArgs().getCostAccountId()));
		filters.add(new QFilter("costobject", "in", getContext().getInputArgs().getCostObjectIds()));
		// Bill side: the entry amount becomes diffAmount and the three result amounts are zero
		// literals.
		DataSet costDiffDs = QueryServiceHelper.queryDataSet("CostAbsorbAdjust", "sca_finishdiffbill", 
				selectFields, filters.toArray(new QFilter[] {}), null);
		
		// 获取计算结果的期初在产品+本期投入-本期完工结转金额
		QFilter resultFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
		// Result side: rows with caltype "3" or "4" and datatype "2" supply opening, current and
		// completed amounts, with diffAmount as 0.0.
		resultFilter.and(new QFilter("costaccount", "=", getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
		resultFilter.and("costobject", "in", getContext().getInputArgs().getCostObjectIds());
		resultFilter.and("entryentity.caltype", "in", new String[] {
				"3","4"
		});
		resultFilter.and("entryentity.datatype", "in", new String[] {
				"2"
		});
		String reaultSelectFields = "id, costobject,entryentity.subelement as subelement,"
				+ "entryentity.pdstartamount as pdstartamount,"
				+ "entryentity.pdcurramount as pdcurramount,"
				+ "entryentity.pdcompanount as pdcompanount,"
				+ "0.0 diffAmount";
		DataSet calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult", reaultSelectFields, resultFilter.toArray(), "");
		
		// 比较本期不等于期初在产品金额+本期金额-本期完成金额
		DataSet resultDs = costDiffDs.union(calcResultDs);
		// All four amounts are summed per cost object and subelement across both sources.
		DataSet compareDs = resultDs.groupBy(new String[] {"costobject","subelement"})
					.sum("pdstartamount")
					.sum("pdcurramount")
					.sum("pdcompanount")
					.sum("diffAmount")
					.finish();
		compareDs = compareDs.select("costobject,subelement,"
				+ "case when pdstartamount is null then 0 else pdstartamount end pdstartamount,"
				+ "case when pdcurramount is null then 0 else pdcurramount end pdcurramount,"
				+ "case when pdcompanount is null then 0 else pdcompanount end pdcompanount,"
				+ "case when diffAmount is null then 0 else diffAmount end diffAmount");
		// Opening plus input minus completed must equal the bill difference within 0.01: 200 + 300
		// - 450 = 50 against a diffAmount of 50 passes.
		compareDs = compareDs.filter("abs(pdstartamount+pdcurramount-pdcompanount-diffAmount)>=0.01");
		if(!compareDs.isEmpty()) {
			this.getResultManager().getTaskRecorder().upateTaskRecordDetail(itemId, "7");
			this.getContext().setCalcCheckRemaindCountAdd();
			String detail = ResManager.loadKDString("“期初在产品金额+本期投入金额-本期完工金额=完工结算差异金额”存在差异","CalcDataCheckAction_17","macc-sca-mservice",new Object[]{});
			this.getResultManager().getTaskRecorder().upateTaskRecordDetailPara(itemId, detail, null);
			compareDs = relaCostobjectAndSubElementData(compareDs);
			DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
			DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
			int seq = 0;
			for (Row row : compareDs) {
				DynamicObject newEntry = entryList.addNew();
				newEntry.set("entrycostcenter",row.getLong("costcenter"));
				// The message prints the four amounts so the imbalance can be worked out from
				// them.
				newEntry.set("checkdetail",StringUtils.substring(String.format(
						ResManager.loadKDString(
								"【%1$s/%2$s】对应的【%3$s】不满足“期初在产品【%4$s%5$s】+本期投入【%6$s%7$s】-本期完工【%8$s%9$s】=完工结算差异【%10$s%11$s】”。",
								"CalcDataCheckAction_18", "macc-sca-mservice", new Object[0]),
						row.getString("costobjectNo"),
						row.getString("costobjectName"),
						row.getString("subelementName"),
						this.currencyName,
						row.getBigDecimal("pdstartamount").toPlainString(),
						this.currencyName,
						row.getBigDecimal("pdcurramount").toPlainString(),
						this.currencyName,
						row.getBigDecimal("pdcompanount").toPlainString(),
						this.currencyName,
						row.getBigDecimal("diffAmount").toPlainString()),0,250));
				newEntry.set("seq",seq++);
			}
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sca_checkdetail");
	        SaveServiceHelper.save(mainEntityType, new DynamicObject[] { checkDetail });
		}else {
			this.getResultManager().getTaskRecorder().upateTaskRecordDetail(itemId, "4");
		}
	}
	
	/**
	 * 创建检查详情
	 * @param itemId
	 * @param curItem
	 */
	private DynamicObject createCheckDetailDyn(long itemId,String curItem) {
		// Builds the unsaved header shared by every check's result; its id is the task record
		// detail id, which ties the saved detail to that record item.
		DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("sca_checkdetail");
		checkDetail.set("id",itemId);
		checkDetail.set("org", this.getContext().getInputArgs().getOrgId());
		checkDetail.set("costaccount", this.getContext().getInputArgs().getCostAccountId());
		checkDetail.set("period", this.getContext().getInputArgs().getPeriodId());
		// The currency is the id from the input args, while currencyName came from the context's
		// currency object.
		checkDetail.set("currency", this.getContext().getInputArgs().getCurrencyId());
		checkDetail.set("checkitemdesc", curItem);
		// Each saved detail is stamped with the server time when it is built.
		checkDetail.set("calcdate", TimeServiceHelper.now());
		
		// The cost center multi-select is filled only when the run was limited to cost centers;
		// each id becomes a row holding fbasedataid_id.
		if(this.getContext().getInputArgs().getCostCenterIds() != null && !this.getContext().getInputArgs().getCostCenterIds().isEmpty()) {
			DynamicObjectCollection costcenterDyns = checkDetail.getDynamicObjectCollection("costcenter");
			for (Long costcenter : this.getContext().getInputArgs().getCostCenterIds()) {
				DynamicObject obj = costcenterDyns.addNew();
				obj.set("fbasedataid_id", costcenter);
			}
		}
		return checkDetail;
	}
	
	/**
	 * 获取成本对象编码，要素编码的名称关联
	 * @param ds
	 * @return
	 */
	private DataSet relaCostobjectAndSubElementData(DataSet ds) {
		// 1.收集成本对象和子要素ID
		Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(16);
		// Collects the distinct cost object and subelement ids found in the mismatch rows, so each
		// lookup runs one query over exactly those ids.
		Set<Long> subelementIds = Sets.newHashSetWithExpectedSize(16);
		// The loop reads a copy so that ds can still be used in the joins below.
		DataSet forDs = ds.copy();
		for (Row row : forDs) {
			costobjectIds.add(row.getLong("costobject"));
			subelementIds.add(row.getLong("subelement"));
		}
		// 取成本对象的编码、名称及成本中心
		QFilter resultFilter = new QFilter("id", "in",costobjectIds);		
		// Looks up the cost center, billno as costobjectNo and name as costobjectName of each cost
		// object.
		DataSet csDs = QueryServiceHelper.queryDataSet("queryCalResult", "cad_costobject", "id,"+"costcenter"+", billno costobjectNo,name costobjectName"
									,resultFilter.toArray(), "");
		// A left join keeps every mismatch row; a cost object with no match gets null cost center,
		// code and name.
		ds = ds.leftJoin(csDs)
			.on("costobject", "id")
			.select(ds.getRowMeta().getFieldNames(), new String[] {"costcenter","costobjectNo","costobjectName"})
			.finish();
		// 取子要素的编码、名称
		resultFilter = new QFilter("id", "in",subelementIds);
		// Looks up the number and name of each subelement for the message text and the sort.
		DataSet subElementDs = QueryServiceHelper.queryDataSet("queryCalResult", "cad_subelement", "id, number subelementNo,name subelementName"
									,resultFilter.toArray(), "");
		// The left join is on ds as already joined above, so the result carries all original
		// columns plus the five looked-up ones.
		ds = ds.leftJoin(subElementDs)
			.on("subelement", "id")
			.select(ds.getRowMeta().getFieldNames(), new String[] {"subelementNo","subelementName"})
			.finish();
		// Ordering by cost object code and then subelement code fixes the entry order, and so the
		// seq values the callers assign.
		return ds.orderBy(new String[] {"costobjectNo","subelementNo"});
	}

}
