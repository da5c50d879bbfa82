/*
 * Bundles the arguments and running tallies of a cost calculation: organisation, cost account,
 * period, date range, currency, cost centers, cost type, flags, and the counts and ids filled in
 * as the run proceeds. Besides plain accessors it builds query filters. warpQFilter4BizDate and
 * warpQFilter4Period delegate to warpQFilter4Org or warpQFilter4OrgNoAcct, then add a date or
 * period condition. getCostObjects loads the cost-object set on first use with two queries and
 * caches it, and wrapQFilter4CostObjects relies on that cache. clearNotRequestData drops the
 * optional and cached fields, while isNullReqField checks the three required ids.
 */
package kd.macc.sca.algox.alloc.input;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;

public class CalcDataArgs implements Serializable {

	private static final long serialVersionUID = 7415085582189550562L;
	private Object orgId;
	private Object costAcctId;
	private Object periodId;
	private Date startDate;
	private Date endDate;
	private Object currencyId;
	private List<Object> costCenterIds;
	private Object costTypeId;
	/**
	 * Defaults to TRUE; it is read through isCalc() rather than a getIsCalc accessor.
	 */
	private Boolean isCalc = Boolean.TRUE;
	private Object cacheData = null; // 缓存计算数据
	private Boolean includSettledObject = Boolean.TRUE; // 包含计算结果的计算对象
	/**
	 * Defaults to the calc-result entity name; getCostObjects queries sca_calcresult directly and
	 * does not read this field.
	 */
	private String entity = "sca_calcresult";
	private Set<Object> costObjects;
	private long time;
	private int successCcCount;
	/**
	 * A boxed Long starting at 0, whereas the other counters are primitives that default to 0.
	 */
	private Long successCoCount = 0L;
	private int failCcCount;
	private int checkfailCount;
	private Long checkResultId;
	private String finishPageTitle;
	private Map<String, Long> ccAndCoInfos;
	private String matCalType;
	private String mfgCalType;
	private String calcReportId; // 生成的报表ID
	private BigDecimal maxDiffRate;// 最大期初差异率
	private BigDecimal minDiffRate;// 最小期初差异率

	

	public String getMatCalType() {
		return matCalType;
	}

	public void setMatCalType(String matCalType) {
		this.matCalType = matCalType;
	}

	public String getMfgCalType() {
		return mfgCalType;
	}

	public void setMfgCalType(String mfgCalType) {
		this.mfgCalType = mfgCalType;
	}

	public String getFinishPageTitle() {
		return finishPageTitle;
	}

	public void setFinishPageTitle(String finishPageTitle) {
		this.finishPageTitle = finishPageTitle;
	}

	public Object getOrgId() {
		return orgId;
	}

	public void setOrgId(Object orgId) {
		this.orgId = orgId;
	}

	public Object getCostAcctId() {
		return costAcctId;
	}

	public void setCostAcctId(Object costAcctId) {
		this.costAcctId = costAcctId;
	}

	public Object getPeriodId() {
		return periodId;
	}

	public void setPeriodId(Object periodId) {
		this.periodId = periodId;
	}

	/**
	 * A null start date falls back to the current time on every call, so two calls can return
	 * different instants. With neither date set, the bizdate range built in warpQFilter4BizDate
	 * runs from one "now" to a slightly later one.
	 */
	public Date getStartDate() {
		return startDate == null ? new Date() : startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate == null ? new Date() : endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Object getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Object currencyId) {
		this.currencyId = currencyId;
	}

	public void setCostCenterIds(List<Object> costCenterIds) {
		this.costCenterIds = costCenterIds;
	}

	public List<Object> getCostCenterIds() {
		return costCenterIds;
	}

	public Object getCacheData() {
		return cacheData;
	}

	public void setCacheData(Object chacheData) {
		this.cacheData = chacheData;
	}

	public String getEntity() {
		return this.entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getSuccessCcCount() {
		return successCcCount;
	}

	public void setSuccessCcCount(int successCcCount) {
		this.successCcCount = successCcCount;
	}

	public Long getSuccessCoCount() {
		return successCoCount;
	}

	public void setSuccessCoCount(Long successCoCount) {
		this.successCoCount = successCoCount;
	}

	public int getFailCcCount() {
		return failCcCount;
	}

	public void setFailCcCount(int failCcCount) {
		this.failCcCount = failCcCount;
	}

	public int getCheckfailCount() {
		return checkfailCount;
	}

	public void setCheckfailCount(int checkfailCount) {
		this.checkfailCount = checkfailCount;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public Long getCheckResultId() {
		return checkResultId;
	}

	public void setCheckResultId(Long checkResultId) {
		this.checkResultId = checkResultId;
	}

	public Object getCostTypeId() {
		return costTypeId;
	}

	public void setCostTypeId(Object costTypeId) {
		this.costTypeId = costTypeId;
	}

	public Map<String, Long> getCcAndCoInfos() {
		return ccAndCoInfos;
	}

	public void setCcAndCoInfos(Map<String, Long> ccAndCoInfos) {
		this.ccAndCoInfos = ccAndCoInfos;
	}

	public String getCalcReportId() {
		return calcReportId;
	}

	public void setCalcReportId(String calcReportId) {
		this.calcReportId = calcReportId;
	}

	public BigDecimal getMaxDiffRate() {
		return maxDiffRate;
	}

	public void setMaxDiffRate(BigDecimal maxDiffRate) {
		this.maxDiffRate = maxDiffRate;
	}

	public BigDecimal getMinDiffRate() {
		return minDiffRate;
	}

	public void setMinDiffRate(BigDecimal minDiffRate) {
		this.minDiffRate = minDiffRate;
	}

	public Boolean getIncludSettledObject() {
		return includSettledObject;
	}

	public void setIncludSettledObject(Boolean includSettledObject) {
		this.includSettledObject = includSettledObject;
	}

	/**
	 * When CadEmptyUtils.isEmpty reports the cached set empty, the set is rebuilt from two
	 * queries. The first reads planned output bills filtered by accountorg with no cost-account
	 * condition, positive qty, billstatus C and an active-status cost object in the bizdate range.
	 * The second reads calc results filtered by org and cost account, with positive ending
	 * quantity. Both queries are narrowed by cost centers if any are set.
	 */
	public Set<Object> getCostObjects() {
		if (CadEmptyUtils.isEmpty(costObjects)) {
			List<QFilter> filters = new ArrayList<>();
			warpQFilter4BizDate(filters, "accountorg", false);
			filters.add(QFilter.of("qty > 0 and costobject.bizstatus = 'A' and billstatus = 'C'"));
			DataSet planDataSet = QueryServiceHelper.queryDataSet("MatCalcProcessor.getCostObjectsBy",
					"cad_plannedoutputbill", "costobject", filters.toArray(new QFilter[0]), null);

			List<QFilter> filterCals = new ArrayList<>();
			warpQFilter4BizDate(filterCals, "org", true);
			filterCals.add(QFilter.of("entryentity.pdendqty > 0 and costobject.bizstatus = 'A'"));
			DataSet calDataSet = QueryServiceHelper.queryDataSet("MatCalcProcessor.getCostObjectsBy", "sca_calcresult",
					"costobject", filterCals.toArray(new QFilter[0]), null);

			// union keeps duplicates, so groupBy on costobject collapses a cost object found in
			// both sources; for example, 3 planned rows and 2 result rows naming the same object
			// yield one entry.
			DataSet dataSet = planDataSet.union(calDataSet).select("costobject").groupBy(new String[] { "costobject" })
					.finish();

			Set<Object> set = new HashSet<>();
			for (Iterator<Row> iterator = dataSet.iterator(); iterator.hasNext();) {
				Row row = iterator.next();
				set.add(row.get("costobject"));
			}
			// The set is cached even when empty, but an empty set is treated like no cache, so the
			// next call queries again.
			setCostObjects(set);
		}
		return costObjects;
	}

	public Boolean isCalc() {
		return isCalc;
	}

	public void setIsCalc(Boolean isCalc) {
		this.isCalc = isCalc;
	}

	public void setCostObjects(Set<Object> costObjects) {
		this.costObjects = costObjects;
	}

	/**
	 * Adds org and costaccount equality filters, then a cost-center "in" filter only when cost
	 * center ids are present; with none set, the query is not limited by cost center.
	 */
	public void warpQFilter4Org(List<QFilter> filters, String orgFields) {
		filters.add(new QFilter(orgFields, "=", getOrgId()));
		filters.add(new QFilter("costaccount", "=", getCostAcctId()));
		List<Object> costCenters = getCostCenterIds();
		if (!CadEmptyUtils.isEmpty(costCenters)) {
			filters.add(new QFilter("costcenter", "in", costCenters));
		}
	}

	/**
	 * Works like warpQFilter4Org but without the costaccount condition, for sources queried
	 * without a cost account.
	 */
	public void warpQFilter4OrgNoAcct(List<QFilter> filters, String orgFields) {
		filters.add(new QFilter(orgFields, "=", getOrgId()));
		List<Object> costCenters = getCostCenterIds();
		if (!CadEmptyUtils.isEmpty(costCenters)) {
			filters.add(new QFilter("costcenter", "in", costCenters));
		}
	}

	/**
	 * For example, ("org", true) with cost centers set appends five filters: org, costaccount,
	 * costcenter, bizdate >= start and bizdate <= end. ("accountorg", false) without cost centers
	 * appends three.
	 */
	public void warpQFilter4BizDate(List<QFilter> filters, String orgFields, boolean hasAcct) {
		if (hasAcct) {
			warpQFilter4Org(filters, orgFields);
		} else {
			warpQFilter4OrgNoAcct(filters, orgFields);
		}
		filters.add(new QFilter("bizdate", ">=", getStartDate()));
		filters.add(new QFilter("bizdate", "<=", getEndDate()));
	}

	/**
	 * Handles the org in the same way as warpQFilter4BizDate, but matches a single period id
	 * instead of a bizdate range.
	 */
	public void warpQFilter4Period(List<QFilter> filters, String orgFields, boolean hasAcct) {
		if (hasAcct) {
			warpQFilter4Org(filters, orgFields);
		} else {
			warpQFilter4OrgNoAcct(filters, orgFields);
		}
		filters.add(new QFilter("period", "=", getPeriodId()));
	}

	/**
	 * May trigger the two queries in getCostObjects; if they find nothing, no filter is added and
	 * the caller's query is not narrowed by cost object.
	 */
	public void wrapQFilter4CostObjects(List<QFilter> filters, String filed) {
		Set<Object> costObjects = getCostObjects();
		if (!CadEmptyUtils.isEmpty(costObjects)) {
			filters.add(new QFilter(filed, "in", costObjects));
		}
	}

	/**
	 * Keeps the required ids, cost centers, entity, counters and result ids. Afterwards the date
	 * getters fall back to now, getCostObjects queries again, and getIncludSettledObject returns
	 * null instead of its TRUE default.
	 */
	public void clearNotRequestData() {
		cacheData = null;
		costObjects = null;
		endDate = null;
		startDate = null;

		matCalType = null;
		mfgCalType = null;
		maxDiffRate = null;
		minDiffRate = null;
		includSettledObject = null;
	}

	/**
	 * Checks only org, cost account and period; currency, cost type and cost centers may still be
	 * null.
	 */
	public boolean isNullReqField() {
		if (orgId == null || costAcctId == null || periodId == null) {
			return true;
		}
		return false;
	}
	
	
}
