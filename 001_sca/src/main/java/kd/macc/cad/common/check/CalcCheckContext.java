/*
 * Holds the scope and settings of one check run and is shared by every action created for it.
 * Actions read the org, account, period, currency and other scope ids, and report failures through
 * addNotPass, which keeps the two shared tallies. Some fields only have setters.
 */
package kd.macc.cad.common.check;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * 一次检查的上下文：检查范围、检查报告、检查方式，以及全部检查项共用的不通过数、提醒数
 */
public class CalcCheckContext {

    private JSONObject checkParamJs;
    /** 检查报告id */
    private Long checkResultId;
    /** 任务记录id */
    private Long taskId;
    /** 检查类型（核算向导的实体标识，如 sca_factcostreduction） */
    private String taskType;
    private Object globalId;
    private Long orgId;
    private Long costAccountId;
    private Long periodId;
    private Long currencyId;
    /**
     * Defaults to 0 rather than null, so a run with no production org reads 0.
     */
    private Long manuOrgId = 0L;
    private Date periodStartDate;
    private Date periodEndDate;
    /** 检查方式：1 核算中检查，2 单独检查 */
    private int checkMode;
    private String appNum;
    private Collection<Long> costCenterIds;
    private Collection<Long> manuOrgIds;
    /**
     * The same map instance lives for the whole context, and getParams hands out that instance, so
     * actions can pass values to each other through it.
     */
    private final Map<String, Object> params = new HashMap<>(16);
    /**
     * Both tallies start at 0 and change only through addNotPass.
     */
    private Long failCount = 0L;
    private Long remindCount = 0L;

    public void setCheckParamJs(JSONObject checkParamJs) {
        this.checkParamJs = checkParamJs;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public void setGlobalId(Object globalId) {
        this.globalId = globalId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(Long manuOrgId) {
        this.manuOrgId = manuOrgId;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(Date periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public void setCheckMode(int checkMode) {
        this.checkMode = checkMode;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public Collection<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(Collection<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public Collection<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(Collection<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Long getFailCount() {
        return failCount;
    }

    public Long getRemindCount() {
        return remindCount;
    }

    /**
     * 记一个不通过的检查项；提醒级的检查项只记提醒数
     */
    public synchronized void addNotPass(boolean remind) {
        // Synchronized so concurrent calls from actions sharing this context do not lose an
        // increment; a remind-level failure raises only remindCount and never failCount.
        if (remind) {
            remindCount++;
        } else {
            failCount++;
        }
    }
}
