/*
 * Carries the scope, options and running tallies of one cost calculation run as a mutable
 * Serializable bean: org, cost account and period ids, sets of accounts and orgs, a date range,
 * currency, rounding precisions, flags, the material level in progress and success/failure
 * counters. The constructor fills defaults, each setter stores the given reference, and
 * clearNotRequestData drops the bulky per-run data. After that call the date getters fall back to
 * the current time instead of returning null.
 */
package kd.macc.sca.algox.calc.input;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 成本计算核心参数调用方法
 */
public class CalcDataArgs implements Serializable {

	/**
	 * Deserialization runs neither this class's constructor nor its field initializers, so a field
	 * absent from an older stream comes back null, 0 or false, not the defaults set below. Every
	 * non-transient field, cacheData included, must hold serializable objects or serialization
	 * throws NotSerializableException.
	 */
	private static final long serialVersionUID = 1L;

	private Long orgId;
	private Long costAccount;
	private Long period;
	private Set<Long> costAccounts;
	private Set<Long> calOrgIds;
	private Date startDate;
	private Date endDate;
	private DynamicObject currency;
	private int amtprecision;
	private int priceprecision;
	
	private Long checkResultId;
	private Long calcReportId;
	
	// 是否进行出入库成本校验
	private Boolean validitycheck;
	//返工调整是否选中了归集节点
	private Boolean domatcoll;
	private Boolean parallel;
	
	private Long taskRecordId; // 计算任务记录

	// 当前层级物料对象
	private Set<CalcMaterial> curCalcMat = null;
	// 转出品物料对象
	private Set<CalcMaterial> transOutCalcMat = null;
	
	// 核算模型物料关联关系是否启用版本号、辅助属性
	private Boolean notUseVersion;

	/**
	 * currentLevel and maxMatLevel start at 0 because the constructor leaves them unset.
	 * islastLevel is a separate flag that is not derived from them here, so whoever advances
	 * currentLevel sets it as well.
	 */
	private int currentLevel;
	private int maxMatLevel;
	private boolean islastLevel = false;
	private boolean isRecovery = false;
	
	/**
	 * The constructor resets only the total, success and fail counts. The check counters rely on
	 * the int default of 0.
	 */
	private int totalCcCount;
	private int totalCoCount;
	private int successCcCount;
	/**
	 * Boxed, unlike the other counters, so setSuccessCoCount(null) is accepted and a later
	 * unboxing of it throws NullPointerException.
	 */
	private Long successCoCount;
	private int failCcCount;
	private int checkfailCount;
	private int checkNoPassCount;
	private int checkRemindCount;
	
	// 结束页面提示
	private String finishPageTitle;

	// 成本核算和成本中心对应关系
	private Map<String, Long> ccAndCoInfos;
	/**
	 * Starts at 0 rather than null, so getMfcorgid returns 0 until it is set; setMfcorgid(null)
	 * still stores null.
	 */
	private Long mfcorgid = 0l;
	// 异步进程判断是否重算
	private Boolean isCalc;
	// 异步进程缓存数据
	private Object cacheData;
	// 异步进程实体
	private String entity;
	// 操作记录时间
	private long time;

	/**
	 * Every Boolean option starts true, the counts start at 0, amtprecision is 2, priceprecision
	 * is 6 and entity is an empty string. Ids, dates, currency, the material sets and ccAndCoInfos
	 * stay null until they are set.
	 */
	public CalcDataArgs() {
		this.validitycheck = true;
		this.domatcoll = true;
		this.parallel = true;
		this.notUseVersion = true;
		this.isCalc = true;
		this.cacheData = null;
		this.entity = "";
		this.totalCcCount = 0;
		this.totalCoCount = 0;
		this.successCcCount = 0;
		this.successCoCount = 0l;
		this.failCcCount = 0;
		this.amtprecision = 2;
		this.priceprecision = 6;
	}
	public boolean isRecovery() {
		return isRecovery;
	}

	public void setRecovery(boolean isRecovery) {
		this.isRecovery = isRecovery;
	}
	public Long getMfcorgid() {
		return mfcorgid;
	}

	public void setMfcorgid(Long mfcorgid) {
		this.mfcorgid = mfcorgid;
	}

	public boolean isIslastLevel() {
		return islastLevel;
	}

	public void setIslastLevel(boolean islastLevel) {
		this.islastLevel = islastLevel;
	}

	public int getAmtprecision() {
		return amtprecision;
	}

	public void setAmtprecision(int amtprecision) {
		this.amtprecision = amtprecision;
	}

	public int getPriceprecision() {
		return priceprecision;
	}

	public void setPriceprecision(int priceprecision) {
		this.priceprecision = priceprecision;
	}

	public int getMaxMatLevel() {
		return maxMatLevel;
	}

	public void setMaxMatLevel(int maxMatLevel) {
		this.maxMatLevel = maxMatLevel;
	}

	public Boolean getValiditycheck() {
		return validitycheck;
	}

	public void setValiditycheck(Boolean validitycheck) {
		this.validitycheck = validitycheck;
	}

	public Boolean getDomatcoll() {
		return domatcoll;
	}

	public void setDomatcoll(Boolean domatcoll) {
		this.domatcoll = domatcoll;
	}

	public int getCurrentLevel() {
		return currentLevel;
	}

	public void setCurrentLevel(int currentLevel) {
		this.currentLevel = currentLevel;
	}

	public String getFinishPageTitle() {
		return finishPageTitle;
	}

	public void setFinishPageTitle(String finishPageTitle) {
		this.finishPageTitle = finishPageTitle;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getCostAccount() {
		return costAccount;
	}

	public Boolean getNotUseVersion() {
		return notUseVersion;
	}

	public void setNotUseVersion(Boolean notUseVersion) {
		this.notUseVersion = notUseVersion;
	}

	public void setCostAccount(Long costAccount) {
		this.costAccount = costAccount;
	}

	public Long getPeriod() {
		return period;
	}

	public void setPeriod(Long period) {
		this.period = period;
	}

	/**
	 * A null start date yields a fresh new Date() on each call, so two calls before setStartDate
	 * can return different instants and the value is never null.
	 */
	public Date getStartDate() {
		return startDate == null ? new Date() : startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * Uses the same fallback as getStartDate but reads TimeServiceHelper.now() instead of new
	 * Date(), so an unset range is built from two separate time reads.
	 */
	public Date getEndDate() {
		return endDate == null ? TimeServiceHelper.now() : endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public DynamicObject getCurrency() {
		return currency;
	}

	public void setCurrency(DynamicObject currency) {
		this.currency = currency;
	}

	public Object getCacheData() {
		return cacheData;
	}

	public void setCacheData(Object chacheData) {
		this.cacheData = chacheData;
	}

	public String getEntity() {
		return entity;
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

	public int getTotalCcCount() {
		return totalCcCount;
	}

	public void setTotalCcCount(int totalCcCount) {
		this.totalCcCount = totalCcCount;
	}

	public int getTotalCoCount() {
		return totalCoCount;
	}

	public void setTotalCoCount(int totalCoCount) {
		this.totalCoCount = totalCoCount;
	}

	public int getSuccessCcCount() {
		return successCcCount;
	}

	public void setSuccessCcCount(int successCcCount) {
		this.successCcCount = successCcCount;
	}

	public int getFailCcCount() {
		return failCcCount;
	}

	public void setFailCcCount(int failCcCount) {
		this.failCcCount = failCcCount;
	}

	public Long getSuccessCoCount() {
		return successCoCount;
	}

	public void setSuccessCoCount(Long successCoCount) {
		this.successCoCount = successCoCount;
	}

	public int getCheckfailCount() {
		return checkfailCount;
	}

	public void setCheckfailCount(int checkfailCount) {
		this.checkfailCount = checkfailCount;
	}

	public Long getCheckResultId() {
		return checkResultId;
	}

	public void setCheckResultId(Long checkResultId) {
		this.checkResultId = checkResultId;
	}

	/**
	 * Returns the stored map itself, not a copy, so a caller's changes are seen by everything
	 * holding this args object. It is null after clearNotRequestData.
	 */
	public Map<String, Long> getCcAndCoInfos() {
		return ccAndCoInfos;
	}

	public void setCcAndCoInfos(Map<String, Long> ccAndCoInfos) {
		this.ccAndCoInfos = ccAndCoInfos;
	}

	public Long getCalcReportId() {
		return calcReportId;
	}

	public void setCalcReportId(Long calcReportId) {
		this.calcReportId = calcReportId;
	}

	/**
	 * The flag is true from the constructor and becomes null only through setIsCalc(null); in that
	 * case a test such as if (args.isCalc()) throws NullPointerException.
	 */
	public Boolean isCalc() {
		return isCalc;
	}
	
	public void setIsCalc(Boolean calc) {
		this.isCalc = calc;
	}

	public void setCurCalcMat(Set<CalcMaterial> calcMat) {
		this.curCalcMat = calcMat;
	}

	/**
	 * Returns the live set, and it is null after clearNotRequestData. CalcMaterial does not
	 * override equals, so this set keeps separate instances even when their keys match.
	 */
	public Set<CalcMaterial> getCurCalcMat() {
		return curCalcMat;
	}

	public Set<CalcMaterial> getTransOutCalcMat() {
		return transOutCalcMat;
	}

	public void setTransOutCalcMat(Set<CalcMaterial> transOutCalcMat) {
		this.transOutCalcMat = transOutCalcMat;
	}

	public Set<Long> getCostAccounts() {
		return costAccounts;
	}

	public void setCostAccounts(Set<Long> costAccounts) {
		this.costAccounts = costAccounts;
	}

	public Set<Long> getCalOrgIds() {
		return calOrgIds;
	}

	public void setCalOrgIds(Set<Long> calOrgIds) {
		this.calOrgIds = calOrgIds;
	}

	public Boolean getParallel() {
		return parallel;
	}

	public void setParallel(Boolean parallel) {
		this.parallel = parallel;
	}

	/**
	 * Nulls the cache, both dates, the current-level materials and the map, which shrinks what a
	 * later serialization carries. transOutCalcMat, the ids, the flags and the counters are kept.
	 * Afterwards getStartDate and getEndDate report the current time and the other cleared getters
	 * return null.
	 */
	public void clearNotRequestData() {
		this.cacheData = null;
		this.endDate = null;
		this.startDate = null;
		this.curCalcMat = null;
		this.ccAndCoInfos = null;
	}
    
    public int getCheckRemindCount() {
         return checkRemindCount;
    }

    public void setCheckRemindCount(int checkRemindCount) {
        this.checkRemindCount = checkRemindCount;
    }

	public int getCheckNoPassCount() {
		return checkNoPassCount;
	}

	public void setCheckNoPassCount(int checkNoPassCount) {
		this.checkNoPassCount = checkNoPassCount;
	}

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }
    
}
