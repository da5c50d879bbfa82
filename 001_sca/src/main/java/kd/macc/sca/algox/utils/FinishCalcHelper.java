/*
 * Builds query filters and call arguments from a CalcDataArgs, and works out which cost objects
 * count as finished in a period. The filter builders add a clause only for values that are set.
 * They return null when no organisation is given, and the cost-center filter returns null when no
 * cost centers are given. getFinishedCostObject runs three queries in order. Closed planned output
 * bills give the first set. Cost objects with business status B in the cost account are then
 * removed. Cost objects from change records in the period are then added.
 */
package kd.macc.sca.algox.utils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

public class FinishCalcHelper {
	
	/**
	 * Same as the four-argument form with every optional clause enabled.
	 */
	public static QFilter getCommonFilter(CalcDataArgs args){
		return getCommonFilter(args, true);
	}
	
	/**
	 * The cost object and cost account clauses stay enabled; only the period clause can be
	 * switched off here.
	 */
	public static QFilter getCommonFilter(CalcDataArgs args, boolean isPeriod){
		return getCommonFilter(args, isPeriod, true, true);
	}
	
	/**
	 * Each optional clause is added only when its flag is true and the argument value is non-null,
	 * so an empty cost object collection still produces an 'in' clause.
	 */
	public static QFilter getCommonFilter(CalcDataArgs args, boolean isPeriod, boolean isCostoBject, boolean isCostAcct){
		if(args.getOrgId() == null){
			return null;
		}
		QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
		if(args.getCostAcctId() != null && isCostAcct){
			filter.and(new QFilter("costaccount", QCP.equals, args.getCostAcctId()));
		}
		if(args.getPeriodId() != null && isPeriod){
			filter.and(new QFilter("period", QCP.equals, args.getPeriodId()));
		}
		if(args.getCostObjects() != null && isCostoBject){
			filter.and(new QFilter("costobject", QCP.in, args.getCostObjects()));
		}
		return filter;
	}
	
	public static QFilter getOrgAndCostCenterFilter(CalcDataArgs args){
		if(args.getOrgId() == null){
			return null;
		}
		QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
		if(!CadEmptyUtils.isEmpty(args.getCostCenterIds())){
			filter.and("costcenter",QCP.in,args.getCostCenterIds());
		}
		return filter;
	}
	
	public static QFilter getCostCenterFilter(CalcDataArgs args){
		// Returns null when there are no cost centers, so callers must handle a missing filter.
		QFilter filter =null;
		if(!CadEmptyUtils.isEmpty(args.getCostCenterIds())){
			filter = new QFilter("costcenter",QCP.in,args.getCostCenterIds());
		}
		return filter;
	}
	
	public static CalcDataArgs getCalcDataArgs(String calcParam) {
		
		// Renames incoming keys to the CalcDataArgs property names by regex replacement over the
		// whole text, values included. 'org' is replaced first, so any other text containing it is
		// rewritten too.
		calcParam = calcParam.replaceAll("org", "orgId");
		calcParam = calcParam.replaceAll("costaccount", "costAcctId");
		calcParam=calcParam.replaceAll("period", "periodId");	
		calcParam=calcParam.replaceAll("costcenters", "costCenterIds");	
		calcParam=calcParam.replaceAll("costobjects", "costObjects");			
		calcParam=calcParam.replaceAll("costtypeid", "costTypeId");	
		
		CalcDataArgs args = SerializationUtils.fromJsonString(calcParam, CalcDataArgs.class);
		return args;
	}
	
	/**
	 * 	获取已完工的成本对象
	 *  已完工：计划产出单关闭日期在本期日期区间内，且已执行关闭
	 *   同时把变更处理结果提及的成本对象加到已完工状态的成本对象中
	 * 
	 */
	public static Set<Long> getFinishedCostObject(CalcDataArgs args){
		String algoKey = "kd.macc.sca.algox.utils.FinishCalcHelper.getFinishedCostObject";
		QFilter costCenterFilter = null;
		if(!CadEmptyUtils.isEmpty(args.getCostCenterIds())){
			costCenterFilter = new QFilter("costcenter", QCP.in, args.getCostCenterIds());
		}
		// Only audited bills (billstatus C) of product type C in the accounting org are
		// considered.
		QFilter plannedoutputFilter = new QFilter("billstatus", QCP.equals, "C");
		plannedoutputFilter.and(new QFilter("accountorg", QCP.equals, args.getOrgId()));
		plannedoutputFilter.and(new QFilter("costobject.producttype", QCP.equals, "C"));
		// Without the period there is no date range, so the method returns null rather than an
		// empty set.
		DynamicObject period = BusinessDataServiceHelper.loadSingle(args.getPeriodId(), "bd_period");
		if(CadEmptyUtils.isEmpty(period)){
			return null;
		}
		// 以结算期间这个时间段为筛选，查询已结束的成本对象
		plannedoutputFilter.and(new QFilter("closedatetime", "<=", period.getDate("enddate")));
		plannedoutputFilter.and(new QFilter("closedatetime", ">=", period.getDate("begindate")));
		
		if(!CadEmptyUtils.isEmpty(args.getManuOrgIds())){
			plannedoutputFilter.and(new QFilter("manuorg", QCP.in, args.getManuOrgIds()));
		}
		DataSet plannedoutputData = QueryServiceHelper.queryDataSet(algoKey,"cad_plannedoutputbill", 
				"costobject.id costobjectid,closestatu,billstatus,closedatetime", new QFilter[]{plannedoutputFilter,costCenterFilter}, null);
		Set<Long> allcostObject = new HashSet<>();
		Date endDate = period.getDate("enddate");
		// A row adds its cost object only if the bill is closed and its close time is not after
		// the period end. A cost object shared by several bills appears once because the result is
		// a set.
		for(Row row:plannedoutputData) {
			//未执行关闭的已审核单据，或关闭时间在会计期间结束之后的单据，是未完工
			if(!row.getBoolean("closestatu") && "C".equals(row.getString("billstatus"))) {
				continue;
			}
			if(row.getBoolean("closestatu") && row.getDate("closedatetime").after(endDate)){
				continue;
			}
			allcostObject.add(row.getLong("costobjectid"));
		}
		
		// 排除业务状态为B的成本对象
		QFilter coFilter = new QFilter("bizstatus", QCP.equals, "B");
		// Removal is scoped to the argument's cost account; a cost object marked B only in another
		// account stays.
		QFilter costAccountFilter = new QFilter("costaccount", QCP.equals, args.getCostAcctId());
		QFilter costobjectFilter = new QFilter("costobject", QCP.in, allcostObject);
		DataSet costObjectData = QueryServiceHelper.queryDataSet(algoKey,"cad_costobjectaccount",
				"costobject costobjectid", new QFilter[] {coFilter,costAccountFilter,costobjectFilter},null);
		
		for(Row row:costObjectData) {
			allcostObject.remove(row.getLong("costobjectid"));
		}
		//变更处理-业务时间点在会计期间之内、业务状态不为B的成本对象
		algoKey = "kd.macc.sca.algox.utils.FinishCalcHelper.getFinishedCostObject.changeRecord";
		QFilter changeFilters = new QFilter("org","=",args.getOrgId());
		
		if(!CadEmptyUtils.isEmpty(args.getCostCenterIds())){
			changeFilters.and("costcenter",QCP.in,args.getCostCenterIds());
		}
		changeFilters.and("bizstatus","!=","B");
		changeFilters.and("sourcebiztime", "<=", period.getDate("enddate"));
		changeFilters.and("sourcebiztime", ">=", period.getDate("begindate"));
		
		if(!CadEmptyUtils.isEmpty(args.getManuOrgIds())){
			changeFilters.and(new QFilter("costobject.manuorg", QCP.in, args.getManuOrgIds()));
		}
		
		DataSet changeRecord = QueryServiceHelper.queryDataSet(algoKey,"sca_costchangerecord", 
				"costobject.id costobjectid", new QFilter[] {changeFilters},null);
		// These are added after the B removal, so a cost object named by a change record is kept
		// even if its cost object account is marked B.
		for(Row row:changeRecord) {
			allcostObject.add(row.getLong("costobjectid"));
		}
	    
		// The set may be empty; it is null only when the period cannot be loaded.
		return allcostObject;
	}
}
