/*
 * Carries the inputs, progress counters and result tallies of one cost calculation run as a single
 * serializable object. It also turns its organisation, cost account, cost centre, period, date and
 * cost object values into QFilter conditions, which it appends to a list the caller passes in.
 * warpQFilter4BizDate and warpQFilter4Period first add the organisation conditions through
 * warpQFilter4Org or warpQFilter4OrgNoAcct, then add their own date or period conditions.
 * clearNotRequestData nulls the collection, date, type and rate fields but keeps the three ids
 * that isNullReqField checks. Getters return the stored collections themselves, so callers share
 * them and any change a caller makes is seen here.
 */
package kd.macc.sca.algox.wip.input;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * Because the class is Serializable, every non-transient field must hold a serializable value at
 * run time for an instance to serialize, and the compiler does not check the Object-typed ids or
 * cacheData.
 */
public class CalcDataArgs implements Serializable {

    /**
     * Fixed serial version id: changing it makes instances serialized under the old value fail to
     * deserialize into this class.
     */
    private static final long serialVersionUID = 7415085582189550562L;

    /**
     * cusmTime, checkNoPassCount and checkRemaindCount are boxed Longs with no initial value, so
     * their getters return null until set, unlike successCoCount and unAbsorbCoCount, which start
     * at 0L.
     */
    private Long cusmTime;
    //用于作成本计算与核算维度数据校验记录缓存的
    private Long checkNoPassCount;
    private Long checkRemaindCount;

    private boolean calcError = false;

    /**
     * 权限组织
     */
    private Object orgId;

    /**
     * 成本账簿
     */
    private Object costAcctId;

    /**
     * 期间
     */
    private Object periodId;

    /**
     * 起始日期
     */
    private Date startDate;

    /**
     * 结束日期
     */
    private Date endDate;

    /**
     * 当前期间的结束日期
     */
    private Date periodEndDate;

    /**
     * 币别
     */
    private Object currencyId;

    /**
     * 核算单元
     */
    private List<Long> costCenterIds = new ArrayList<>(10);

    /**
     * 生产组织
     */
    private Object manuOrgId;

    /**
     * 成本账簿
     */
    private Object costAccountId;

    /**
     * 成本核算类别
     */
    private Object costTypeId;

    /**
     *计算版本
     */
    private String calcVersion;

    /**
     *计算类型------标准计算和简易计算
     */
    private int calcType;

    /**
     * 是否计算或返回计算结果
     */
    private Boolean isCalc = true;

    /**
     * 用于缓存数据库查询缓存数据
     */
    private Object cacheData = null;

    /**
     * 包含已结算的数据或是否查询已结算的数据
     */
    private Boolean includSettledObject = true;

    /**
     * 计算结果实体
     */
    private String entity = "sca_calcresult";

    /**
     * 成本对象,计算成功的产品
     */
    private Set<Object> costObjects;

    /**
     *  未吸收的成本对象
     */
    private Set<Object> unAbCostObjects;

    /**
     * 计算消耗时间，统计计算耗时
     */
    private long time;

    /**
     * 成功的成本中心个数
     */
    private int successCcCount;

    /**
     * 成功核算维度数量
     */
    private Long successCoCount	= 0L;

    /**
     *未吸收成本中心数量
     */
    private int unAbsorbCcCount;
    //未吸收核算维度数量
    private Long unAbsorbCoCount = 0L;

    /**
     * 计算失败的成本中心个数
     */
    private int failCcCount;

    /**
     * 统计子对象大小
     */
    private int groupSize = 1;

    /**
     * 是否最后一个统计子对象
     */
    private boolean islast = false;

    /**
     * 成本计算核算数据校验失败个数
     */
    private int checkfailCount;

    /**
     * 核算数据校验记录id
     */
    private Long checkResultId;

    /**
     *结果显示标题
     */
    private String finishPageTitle;

    /**
     * 缓存成本中心及核算维度数据信息
     */
    private Map<String, Long> ccAndCoInfos;

    /**
     * 物料材料计算类型
     */
    private String matCalType;

    /**
     * 生产制造计算类型
     */
    private String mfgCalType;

    /**
     * 计算报告单id
     */
    private String calcReportId;

    /**
     * 任务记录id
     */
    private String taskRecordId;
    /**
     * maxDiffRate and minDiffRate are null until set, and clearNotRequestData sets both back to
     * null.
     */
    private BigDecimal maxDiffRate;
    private BigDecimal minDiffRate;

    /**
     * 计算可用核算范围的生产组织ids
     */
    private Set<Long> manuOrgIds = null;

    public Object getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(Object manuOrgId) {
        this.manuOrgId = manuOrgId;
    }

    /**
     * Returns null unless setManuOrgIds was called, because the field starts null and is never
     * created on demand.
     */
    public Set<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(Set<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public String getCalcVersion() {
        return calcVersion;
    }

    public void setCalcVersion(String calcVersion) {
        this.calcVersion = calcVersion;
    }

    /**
     * A primitive int, so it reads 0 until setCalcType is called.
     */
    public int getCalcType() {
        return calcType;
    }

    public void setCalcType(int calcType) {
        this.calcType = calcType;
    }

    public String getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(String taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    /**
     * Starts at 1, not 0, when never set.
     */
    public int getGroupSize() {
        return groupSize;
    }

    public void setGroupSize(int groupSize) {
        this.groupSize = groupSize;
    }

    /**
     * Starts false; its setter is setlast, not setIslast.
     */
    public boolean islast() {
        return islast;
    }

    public void setlast(boolean islast) {
        this.islast = islast;
    }

    /**
     * Null until set, and cleared again by clearNotRequestData.
     */
    public Set<Object> getUnAbCostObjects() {
        return unAbCostObjects;
    }

    public void setUnAbCostObjects(Set<Object> unAbCostObjects) {
        this.unAbCostObjects = unAbCostObjects;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public int getUnAbsorbCcCount() {
        return unAbsorbCcCount;
    }

    public void setUnAbsorbCcCount(int unAbsorbCcCount) {
        this.unAbsorbCcCount = unAbsorbCcCount;
    }

    /**
     * Starts at 0L, but the setter accepts null, and after that this getter returns null.
     */
    public Long getUnAbsorbCoCount() {
        return unAbsorbCoCount;
    }

    public void setUnAbsorbCoCount(Long unAbsorbCoCount) {
        this.unAbsorbCoCount = unAbsorbCoCount;
    }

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

    public Object getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Object costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Object getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Object periodId) {
        this.periodId = periodId;
    }

    /**
     * Falls back to the current time when startDate is null, which is the case before setStartDate
     * is called and after clearNotRequestData, so a filter built then uses the instant of this
     * call.
     */
    public Date getStartDate() {
        return startDate == null ? new Date() : startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Same fallback as getStartDate: with both dates unset, warpQFilter4BizDate builds a range
     * from the instant getStartDate runs to the instant getEndDate runs.
     */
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

    /**
     * Replaces the initial empty list with the caller's list, which is then shared rather than
     * copied.
     */
    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public List<Long> getCostCenterIds() {
        return this.costCenterIds;
    }

    public Object getCacheData() {
        return cacheData;
    }

    /**
     * Stored as a plain Object with no type check; clearNotRequestData nulls it.
     */
    public void setCacheData(Object chacheData) {
        this.cacheData = chacheData;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    /**
     * A primitive long, so it reads 0 until set.
     */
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
        this.successCoCount  = successCoCount;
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

    /**
     * Static accessor for the serial version constant; it does not depend on any instance.
     */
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

    /**
     * Starts true, but clearNotRequestData sets it to null, so callers that unbox the result
     * afterwards must handle null.
     */
    public Boolean getIncludSettledObject() {
        return includSettledObject;
    }

    public void setIncludSettledObject(Boolean includSettledObject) {
        this.includSettledObject = includSettledObject;
    }

    public Set<Object> getCostObjects() {
        return costObjects;
    }

    /**
     * Starts true; setIsCalc accepts null, and after that this getter returns null.
     */
    public Boolean isCalc() {
        return isCalc;
    }

    public void setIsCalc(Boolean calc) {
        isCalc = calc;
    }

    public void setCostObjects(Set<Object> costObjects) {
        this.costObjects = costObjects;
    }

    /**
     * 包装bos标准QFilter
     **/
    public void warpQFilter4Org(List<QFilter> filters, String orgFields) {
        // The organisation condition uses the caller's field name, but the account and cost centre
        // conditions use the fixed names costaccount and costcenter, and the account value comes
        // from costAcctId, not costAccountId. Example: with orgFields "org", orgId 1, costAcctId 2
        // and costCenterIds [10, 11], three filters are appended; with an empty list only the
        // first two are.
        filters.add(new QFilter(orgFields, "=", getOrgId()));
        filters.add(new QFilter("costaccount", "=", getCostAcctId()));
        List<Long> costCenters = getCostCenterIds();
        if(!CadEmptyUtils.isEmpty(costCenters)){
            filters.add(new QFilter("costcenter", "in", costCenters));
        }
    }

    /**
     * Same as warpQFilter4Org without the costaccount condition: orgId 1 with costCenterIds [10]
     * appends two filters, and with an empty list it appends one.
     */
    public void warpQFilter4OrgNoAcct(List<QFilter> filters, String orgFields) {
        filters.add(new QFilter(orgFields, "=", getOrgId()));
        List<Long> costCenters = getCostCenterIds();
        if(!CadEmptyUtils.isEmpty(costCenters)){
            filters.add(new QFilter("costcenter", "in", costCenters));
        }
    }

    /**
     * hasAcct picks between the two organisation helpers. Both bizdate bounds are inclusive and
     * come from the getters, so an unset date becomes the current time.
     */
    public void warpQFilter4BizDate(List<QFilter> filters, String orgFields, boolean hasAcct) {
        if(hasAcct) {
            warpQFilter4Org(filters, orgFields);
        }else {
            warpQFilter4OrgNoAcct(filters, orgFields);
        }
        filters.add(new QFilter("bizdate", ">=",getStartDate()));
        filters.add(new QFilter("bizdate", "<=",getEndDate()));
    }

    /**
     * Adds a period equality on periodId after the organisation conditions; a null periodId is
     * passed into the filter unchanged.
     */
    public void warpQFilter4Period(List<QFilter> filters, String orgFields, boolean hasAcct) {
        if(hasAcct) {
            warpQFilter4Org(filters, orgFields);
        }else {
            warpQFilter4OrgNoAcct(filters, orgFields);
        }
        filters.add(new QFilter("period", "=",getPeriodId()));
    }

    /**
     * The field name comes from the caller. The condition is added only when CadEmptyUtils.isEmpty
     * does not report the cost object set as empty; the set is null until setCostObjects is
     * called.
     */
    public void wrapQFilter4CostObjects(List<QFilter> filters,String filed) {
        Set<Object> costObjects = getCostObjects();
        if(!CadEmptyUtils.isEmpty(costObjects)){
            filters.add(new QFilter(filed, "in", costObjects));
        }
    }

    /**
     * Nulls the collection, date, type, rate and cache fields, but leaves orgId, costAcctId,
     * periodId, the counters and the ids untouched. Afterwards, the date getters fall back to the
     * current time and getIncludSettledObject returns null.
     */
    public void clearNotRequestData() {
        this.cacheData = null;
        this.costCenterIds = null;
        this.costObjects = null;
        this.ccAndCoInfos = null;
        this.endDate = null;
        this.startDate = null;
        this.matCalType = null;
        this.mfgCalType = null;
        this.maxDiffRate = null;
        this.minDiffRate = null;
        this.includSettledObject = null;
        this.unAbCostObjects = null;
    }

    /**
     * True when any of orgId, costAcctId or periodId is null, which are the three values the org
     * and period filters rely on. clearNotRequestData never clears them, so calling it does not
     * change this result; costAccountId and currencyId are not checked.
     */
    public boolean isNullReqField() {
        if (this.orgId==null||this.costAcctId==null||this.periodId==null) {
            return true;
        }
        return false;
    }

    public Long getCusmTime() {
        return cusmTime;
    }

    public void setCusmTime(Long cusmTime) {
        this.cusmTime = cusmTime;
    }
    
    public Long getCheckNoPassCount() {
        return checkNoPassCount;
    }

    public void setCheckNoPassCount(Long checkNoPassCount) {
        this.checkNoPassCount = checkNoPassCount;
    }

    public Long getCheckRemaindCount() {
        return checkRemaindCount;
    }

    public void setCheckRemaindCount(Long checkRemaindCount) {
        this.checkRemaindCount = checkRemaindCount;
    }

	/**
	 * Starts false until setCalcError is called.
	 */
	public boolean isCalcError() {
		return calcError;
	}

	public void setCalcError(boolean calcError) {
		this.calcError = calcError;
	}

}
