/*
 * Serializable parameter object that carries the context of one cost recovery run. That context
 * covers cost account and calculation organisation with their related ids, calculation range and
 * dimension, and current and next period with start and end dates. It also covers cost centre,
 * currency and task, flags, scales and default cost elements, report and record ids, success and
 * check counters, and debug column settings. Each value is set and read through a plain getter and
 * setter with no checks or defaults. Primitive fields start at 0 or false; boxed ones and all
 * collections start at null until set.
 */
package kd.macc.sca.algox.costrec;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CostRecoveryParams implements Serializable {
    /**
     * Fixed serial version; changing it makes instances serialized under the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = -8141190398416053209L;

    /**
     * Primitive ids such as this one read 0 when unset, so 0 cannot be told apart from an id never
     * assigned.
     */
    private long costAccountId; // 成本账户 ID
    /**
     * Collection fields are stored and returned as the same object the caller passed, so changes
     * made through a getter alter this parameter object too.
     */
    private Set<Long> relationCostAccountIds; // 关联成本账户 Id
    private long calOrgId; // 核算组织 ID
    private Set<Long> relationCalOrgIds; // 关联组织 Id
    private Map<Long, Long> relaOrgCostAccountMap;
    /**
     * Range and dimension are free strings; this class does not restrict their values.
     */
    private String calRange; // 核算范围
    private String calDimension; // 核算维度
    private long periodId; // 当前会计期间 ID
    private long nextPeriodId; // 下一个会计期间 ID
    private Date startDate; // 开始日期
    private Date endDate; // 结束日期
    private long manuOrgId; // 成本中心 ID
    private long currencyId; // 对应币别
    private long taskId; // 任务 ID
    private boolean isDebug;
    private boolean isUsePreConstr;
    private boolean checkMaterial;
    /**
     * Amount and price scales default to 0 when never set.
     */
    private int amtScale;
    private int priceScale;
    private long defaultElementId;
    private long defaultSubElementId;
    /**
     * These report and record ids are boxed, so callers must handle null for any id not yet
     * assigned.
     */
    private Long checkResultId;
    private Long checkConfigId;
    private Long calcReportId;
    private Long checkReportId;
    private Long taskRecordId;
    private long time;
    /**
     * Of the four counts, only successCoCount is a boxed Long; reading it before it is set and
     * unboxing it throws NullPointerException, while the int counts read 0.
     */
    private int totalCcCount; //总 成本项目
    private int totalCoCount; //总计算对象
    private int successCcCount; //成功 成本项目数
    private Long successCoCount; //成功 计算对象数
    /**
     * Check counters are only replaced through setters; to add one, a caller reads the value, adds
     * and sets the sum, for example 2 failures read plus 1 gives setCheckfailCount(3).
     */
    private int checkfailCount;//检查失败次数
    private int checkNoPassCount;//检查不通过次数
    private int checkRemindCount;//检查提醒

    private Set<Long> leafMatIdsSet;
    /**
     * periodIsCurrent and appnum are free strings; this class does not restrict their values.
     */
    private String periodIsCurrent;
    private String appnum;

    /**
     * 调试信息
     */
    private String debugColName; //列名
    private String debugColValue; //列值
    // 归集核算组织
    private List<Long> calcManuOrgIds;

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

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public String getPeriodIsCurrent() {
        return periodIsCurrent;
    }

    public void setPeriodIsCurrent(String periodIsCurrent) {
        this.periodIsCurrent = periodIsCurrent;
    }

    public Long getCalcReportId() {
        return calcReportId;
    }

    public void setCalcReportId(Long calcReportId) {
        this.calcReportId = calcReportId;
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

    /**
     * Returns null, not 0, until setSuccessCoCount is called.
     */
    public Long getSuccessCoCount() {
        return successCoCount;
    }

    public void setSuccessCoCount(Long successCoCount) {
        this.successCoCount = successCoCount;
    }


    /**
     * Returns 0 when no account id has been set, since the field is a primitive long.
     */
    public long getCostAccountId() {
        return costAccountId;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public Long getCheckConfigId() {
        return checkConfigId;
    }

    public void setCheckConfigId(Long checkConfigId) {
        this.checkConfigId = checkConfigId;
    }

    public void setCostAccountId(long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getNextPeriodId() {
        return nextPeriodId;
    }

    public void setNextPeriodId(long nextPeriodId) {
        this.nextPeriodId = nextPeriodId;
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

    public long getCalOrgId() {
        return calOrgId;
    }

    public void setCalOrgId(long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public long getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(long manuOrgId) {
        this.manuOrgId = manuOrgId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public boolean isDebug() {
        return isDebug;
    }

    /**
     * The setter is named setDebug and the getter isDebug, matching the boolean accessor naming
     * convention for a property called debug.
     */
    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    public boolean isUsePreConstr() {
        return isUsePreConstr;
    }

    public void setUsePreConstr(boolean isUsePreConstr) {
        this.isUsePreConstr = isUsePreConstr;
    }

    public int getAmtScale() {
        return amtScale;
    }

    public void setAmtScale(int amtScale) {
        this.amtScale = amtScale;
    }

    public int getPriceScale() {
        return priceScale;
    }

    public void setPriceScale(int priceScale) {
        this.priceScale = priceScale;
    }

    public long getDefaultElementId() {
        return defaultElementId;
    }

    public void setDefaultElementId(long defaultElementId) {
        this.defaultElementId = defaultElementId;
    }

    public long getDefaultSubElementId() {
        return defaultSubElementId;
    }

    public void setDefaultSubElementId(long defaultSubElementId) {
        this.defaultSubElementId = defaultSubElementId;
    }

    /**
     * Returns the stored set itself, or null if none was set.
     */
    public Set<Long> getLeafMatIdsSet() {
        return leafMatIdsSet;
    }

    public void setLeafMatIdsSet(Set<Long> leafMatIdsSet) {
        this.leafMatIdsSet = leafMatIdsSet;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public Set<Long> getRelationCostAccountIds() {
        return relationCostAccountIds;
    }

    public void setRelationCostAccountIds(Set<Long> relationCostAccountIds) {
        this.relationCostAccountIds = relationCostAccountIds;
    }

    public Set<Long> getRelationCalOrgIds() {
        return relationCalOrgIds;
    }

    public void setRelationCalOrgIds(Set<Long> relationCalOrgIds) {
        this.relationCalOrgIds = relationCalOrgIds;
    }

    public String getCalRange() {
        return calRange;
    }

    public void setCalRange(String calRange) {
        this.calRange = calRange;
    }

    public String getCalDimension() {
        return calDimension;
    }

    public void setCalDimension(String calDimension) {
        this.calDimension = calDimension;
    }

    /**
     * Returns the stored map itself, or null if never set; edits to it change this object.
     */
    public Map<Long, Long> getRelaOrgCostAccountMap() {
        return relaOrgCostAccountMap;
    }

    public void setRelaOrgCostAccountMap(Map<Long, Long> relaOrgCostAccountMap) {
        this.relaOrgCostAccountMap = relaOrgCostAccountMap;
    }

    public boolean isCheckMaterial() {
        return checkMaterial;
    }

    public void setCheckMaterial(boolean checkMaterial) {
        this.checkMaterial = checkMaterial;
    }

    /**
     * Returns the stored list itself, or null if never set.
     */
    public List<Long> getCalcManuOrgIds() {
        return calcManuOrgIds;
    }

    public void setCalcManuOrgIds(List<Long> calcManuOrgIds) {
        this.calcManuOrgIds = calcManuOrgIds;
    }

    public Long getCheckReportId() {
        return checkReportId;
    }

    public void setCheckReportId(Long checkReportId) {
        this.checkReportId = checkReportId;
    }

    public int getCheckfailCount() {
        return checkfailCount;
    }

    public void setCheckfailCount(int checkfailCount) {
        this.checkfailCount = checkfailCount;
    }

    public int getCheckNoPassCount() {
        return checkNoPassCount;
    }

    public void setCheckNoPassCount(int checkNoPassCount) {
        this.checkNoPassCount = checkNoPassCount;
    }

    public int getCheckRemindCount() {
        return checkRemindCount;
    }

    /**
     * Replaces the reminder count; it does not add to the current value.
     */
    public void setCheckRemindCount(int checkRemindCount) {
        this.checkRemindCount = checkRemindCount;
    }
}
