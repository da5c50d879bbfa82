/*
 * Serializable bundle of the parameters for one difference calculation run. It holds the
 * organisation, cost account, current and previous period with a date range, currency and
 * precisions, option flags, ids of related report and task records, and a pair of fields that pick
 * one object for debug tracing. Apart from plain accessors, only getLogUniqueKey derives anything,
 * using the calc report id as a log key. Fields left unset keep their defaults: zero for
 * primitives, null for boxed values and the map, and preset ids for the default element and
 * sub-element.
 */
package kd.macc.sca.algox.restore.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DiffCalcDataArgs implements Serializable {
	/**
	 * Fixed version id, so a serialized copy still reads back as long as the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int checkWay;

	private Long orgId;

	private Long costaccountId;

	private Long periodId;

	// 上个期间
	private Long prePeriodId;

	private Date startDate;

	private Date endDate;

	private Long currencyId;
	// 金额精度
	private int amtPrecision;
	// 单价精度
	private int pricePrecision;

	private String status;

	/**
	 * A boxed Boolean, so this flag and the two below are null until set, and unboxing one of them
	 * in a condition then throws NullPointerException.
	 */
	private Boolean validitycheck;

	private Boolean domatcoll;

	private Boolean parallel;

	/**
	 * These report and record ids are boxed and null until set; getLogUniqueKey relies on
	 * calcReportId being null when there is no report.
	 */
	private Long checkResultId;

	private Long checkReportId;

	private Long calcReportId;

	private Long taskRecordId;

	/**
	 * Starts as an empty list with room for 10 ids; setCheckItemList replaces the reference and
	 * can leave it null.
	 */
	private List<Long> checkItemList = new ArrayList<>(10);

	/**
	 * 调试跟踪的字段名，与 debugColValue 配合使用
	 */
	private String debugColName;

	/**
	 * DiffCalcHelper.isCostobjectDebug compares this value as a string with the cost object id,
	 * and does so only when debugColName is "costobject".
	 */
	private String debugColValue;
	/**
	 * AppNumber，用于区分不同产品
	 */
	private String appNum;

	/**
	 * A preset non-null default that stays until setDefElementId replaces it; the sub-element id
	 * below works the same way.
	 */
	private Long defElementId = 773126985240072192L;

	private Long defSubElementId = 773175233367685120L;
	/**
	 * 生产组织到成本类型的映射
	 */
	Map<Long, Long> manuorgToCosttypeMap = null;

	/**
	 * Defaults to false and changes only through setEnableFactory.
	 */
	private boolean enableFactory = false;
	
	// 差异核算任务单据行ID
	private long taskEntryId = 0L;

	public long getTaskEntryId() {
		return taskEntryId;
	}

	public void setTaskEntryId(long taskEntryId) {
		this.taskEntryId = taskEntryId;
	}

	public int getCheckWay() {
		return checkWay;
	}

	public void setCheckWay(int checkWay) {
		this.checkWay = checkWay;
	}

	public Long getOrgId() {

		return orgId;

	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getCostaccountId() {
		return costaccountId;
	}

	public void setCostaccountId(Long costaccountId) {
		this.costaccountId = costaccountId;
	}

	public Long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	public Long getPrePeriodId() {
		return prePeriodId;
	}

	public void setPrePeriodId(Long prePeriodId) {
		this.prePeriodId = prePeriodId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public int getAmtPrecision() {
		return amtPrecision;
	}

	public void setAmtPrecision(int amtPrecision) {
		this.amtPrecision = amtPrecision;
	}

	public int getPricePrecision() {
		return pricePrecision;
	}

	public void setPricePrecision(int pricePrecision) {
		this.pricePrecision = pricePrecision;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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

	public Boolean getParallel() {
		return parallel;
	}

	public void setParallel(Boolean parallel) {
		this.parallel = parallel;
	}

	public Long getCheckResultId() {
		return checkResultId;
	}

	public void setCheckResultId(Long checkResultId) {
		this.checkResultId = checkResultId;
	}

	public Long getCalcReportId() {
		return calcReportId;
	}

	public void setCalcReportId(Long calcReportId) {
		this.calcReportId = calcReportId;
	}

	public Long getTaskRecordId() {
		return taskRecordId;
	}

	public void setTaskRecordId(Long taskRecordId) {
		this.taskRecordId = taskRecordId;
	}

	public String getDebugColName() {
		return debugColName;
	}

	public void setDebugColName(String debugColName) {
		this.debugColName = debugColName;
	}

	public String getDebugColValue() {
		return debugColValue;
	}

	public void setDebugColValue(String debugColValue) {
		this.debugColValue = debugColValue;
	}

	public Long getCheckReportId() {
		return checkReportId;
	}

	public void setCheckReportId(Long checkReportId) {
		this.checkReportId = checkReportId;
	}

	public List<Long> getCheckItemList() {
		return checkItemList;
	}

	public void setCheckItemList(List<Long> checkItemList) {
		this.checkItemList = checkItemList;
	}

	public String getAppNum() {
		return appNum;
	}

	public void setAppNum(String appNum) {
		this.appNum = appNum;
	}

	/**
	 * 返回日志存储唯一标志，取核算报告id，没有时返回空格
	 * */
	public String getLogUniqueKey() {
		// With calcReportId 1001 this returns "1001"; when the id is null it returns a single
		// space, so the key is never null.
		if (getCalcReportId() != null) {
			return String.valueOf(getCalcReportId());
		}
		return " ";
	}

	public Long getDefElementId() {
		return defElementId;
	}

	public void setDefElementId(Long defElementId) {
		this.defElementId = defElementId;
	}

	public Long getDefSubElementId() {
		return defSubElementId;
	}

	public void setDefSubElementId(Long defSubElementId) {
		this.defSubElementId = defSubElementId;
	}

	public boolean isEnableFactory() {
		return enableFactory;
	}

	public void setEnableFactory(boolean enableFactory) {
		this.enableFactory = enableFactory;
	}

	public Map<Long, Long> getManuorgToCosttypeMap() {
		return manuorgToCosttypeMap;
	}

	public void setManuorgToCosttypeMap(Map<Long, Long> manuorgToCosttypeMap) {
		this.manuorgToCosttypeMap = manuorgToCosttypeMap;
	}

	
	
}
