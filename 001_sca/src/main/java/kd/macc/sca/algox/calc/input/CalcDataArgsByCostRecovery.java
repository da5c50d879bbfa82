/*
 * Holds the parameters and counters of a cost recovery run in the same shape as CalcDataArgs, with
 * differences callers must respect. orgId is an Object and currency is a Long id rather than a
 * DynamicObject. It has no parallel flag, task record id or no-pass/remind counters, and isCalc
 * can be read through both isCalc() and getIsCalc(). The defaults, the date fallbacks and
 * clearNotRequestData behave as in CalcDataArgs, so copying values between the two classes needs
 * explicit conversion of orgId and currency.
 */
package kd.macc.sca.algox.calc.input;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 成本还原运算参数
 */
public class CalcDataArgsByCostRecovery implements Serializable {
	
	/**
	 * A stream read back skips the constructor and the field initializers, so missing fields
	 * arrive as null, 0 or false rather than as true, 2, 6 or 0L.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Typed Object, so it accepts any value; a reader has to check the runtime type before casting
	 * it to a Long id or anything else.
	 */
	private Object orgId;
	private Set<Long> costAccounts;
	private Set<Long> calOrgIds;
	private Long costAccount;
	private Long period;
	private Date startDate;
	private Date endDate;
	/**
	 * Holds an id here, whereas CalcDataArgs keeps the whole currency DynamicObject, so values
	 * cannot be assigned across the two classes directly.
	 */
	private Long currency;
	// 当前层级物料对象(成品)
	private Set<CalcMaterial> curCalcMat = null;
	// 转出品物料对象(半成品)
	private Set<CalcMaterial> transOutCalcMat = null;
	private Boolean validitycheck;
	private Boolean domatcoll;
	private Boolean notUseVersion;
	private int currentLevel;
	private int maxMatLevel;
	private Boolean isCalc;
	// 异步进程缓存数据
	private Object cacheData;
	// 异步进程实体
	private String entity;
	// 操作记录时间
	private long time;
	
	private int totalCcCount;
	private int totalCoCount;
	private int successCcCount;
	/**
	 * Boxed Long; storing null through the setter makes any later unboxing throw
	 * NullPointerException.
	 */
	private Long successCoCount;
	private int failCcCount;
	/**
	 * 出入校验数量
	 */
	private int checkfailCount;
	private Long checkResultId;
	// 结束页面提示
	private String finishPageTitle;

	// 成本核算和成本中心对应关系
	private Map<String, Long> ccAndCoInfos;
	private Long calcReportId;
	private int amtprecision;
	private int priceprecision;
	private boolean islastLevel = false;
	private boolean isRecovery = false;
	/**
	 * getMfcorgid returns 0 until it is set, and null only if null is passed in.
	 */
	private Long mfcorgid = 0l;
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
	
	/**
	 * Sets the same defaults as CalcDataArgs except parallel, which this class does not have.
	 * orgId, currency, the dates, the sets and the map remain null.
	 */
	public CalcDataArgsByCostRecovery() {
		this.validitycheck = true;
		this.domatcoll = true;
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

	public Object getOrgId() {
		return orgId;
	}

	public void setOrgId(Object orgId) {
		this.orgId = orgId;
	}

	public Boolean getNotUseVersion() {
		return notUseVersion;
	}

	public void setNotUseVersion(Boolean notUseVersion) {
		this.notUseVersion = notUseVersion;
	}

	/**
	 * When unset, each call returns a new Date for the current instant, so the result is never
	 * null but is not stable across calls.
	 */
	public Date getStartDate() {
		return startDate == null ? new Date() : startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * The unset case falls back to TimeServiceHelper.now(), unlike getStartDate, which uses new
	 * Date().
	 */
	public Date getEndDate() {
		return endDate == null ? TimeServiceHelper.now() : endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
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

	public Boolean isCalc() {
		return isCalc;
	}
	
	public void setIsCalc(Boolean calc) {
		this.isCalc = calc;
	}

	public void setCurCalcMat(Set<CalcMaterial> calcMat) {
		this.curCalcMat = calcMat;
	}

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
	
	/**
	 * Clears the cache, the date range, curCalcMat and ccAndCoInfos but keeps transOutCalcMat.
	 * Afterwards the date getters return current times, not null.
	 */
	public void clearNotRequestData() {
		this.cacheData = null;
		this.endDate = null;
		this.startDate = null;
		this.curCalcMat = null;
		this.ccAndCoInfos = null;
	}

	public Long getCostAccount() {
		return costAccount;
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

	public Long getCurrency() {
		return currency;
	}

	public void setCurrency(Long currency) {
		this.currency = currency;
	}

	/**
	 * Reads the same field as isCalc(), so the two accessors always agree.
	 */
	public Boolean getIsCalc() {
		return isCalc;
	}
}
