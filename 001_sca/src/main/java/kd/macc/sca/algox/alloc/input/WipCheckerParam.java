/*
 * Carries the context of one work-in-progress check run. This covers the global, item,
 * organization, cost account, period and check-result ids, the cost center and manufacturing
 * organization ids, the task id, check way, debug flag, executor and item description. Long ids
 * start at 0, the lists and set start empty, and executorId and itemDesc start as null, so most
 * getters return a usable value before any setter runs. The class only stores values and performs
 * no checks of its own.
 */
package kd.macc.sca.algox.alloc.input;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WipCheckerParam implements Serializable {


	private Long globalId = 0L;
	private Long itemId = 0L;
	private Long orgId = 0L;
	private Long costAccountId = 0L;
	private List<Long> costCenterIds = new ArrayList<>();
	private List<Long> allManuOrgIds = new ArrayList<>();
	private Long periodId = 0L;
	// 任务ID
	private long taskId;
	// 检测途径
	private String checkWay;
	// 是否调试模式
	private boolean isDebug = false;
	// 执行人
	private String executorId = null;
	private Long checkResultId = 0L;
	// 检测项目描述
	private String itemDesc = null;

	/**
	 * Starts as an empty HashSet, so duplicate manufacturing organization ids collapse into one
	 * entry, unlike the allManuOrgIds list, which keeps duplicates.
	 */
	private Set<Long> manuOrgIds = new HashSet<>();

	public Long getItemId() {
		return itemId;
	}

	public void setCostAccountId(Long costAccountId) {
		this.costAccountId = costAccountId;
	}

	/**
	 * Returns a primitive long by unboxing the stored Long, so passing null to setCostAccountId
	 * makes this call throw NullPointerException.
	 */
	public long getCostAccountId() {
		return costAccountId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * Unboxes in the same way, so a null passed to setOrgId makes this call throw
	 * NullPointerException.
	 */
	public long getOrgId() {
		return orgId;
	}

	public List<Long> getAllManuOrgIds() {
		return allManuOrgIds;
	}

	/**
	 * Replaces the default empty list with the caller's own reference; passing null makes the
	 * getter return null.
	 */
	public void setAllManuOrgIds(List<Long> allManuOrgIds) {
		this.allManuOrgIds = allManuOrgIds;
	}

	public void setCostCenterIds(List<Long> costCenterIds) {
		this.costCenterIds = costCenterIds;
	}

	public List<Long> getCostCenterIds() {
		return costCenterIds;
	}

	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	public Long getPeriodId() {
		return periodId;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public String getCheckWay() {
		return checkWay;
	}

	public void setCheckWay(String checkWay) {
		this.checkWay = checkWay;
	}

	public boolean isDebug() {
		return isDebug;
	}

	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	public String getExecutorId() {
		return executorId;
	}

	public void setExecutorId(String executorId) {
		this.executorId = executorId;
	}

	public Long getGlobalId() {
		return globalId;
	}

	public void setGlobalId(Long globalId) {
		this.globalId = globalId;
	}

	public Long getCheckResultId() {
		return checkResultId;
	}

	public void setCheckResultId(Long checkResultId) {
		this.checkResultId = checkResultId;
	}

	public String getItemDesc() {

		return itemDesc;
	}

	public void setItemDesc(String itemDesc) {
		this.itemDesc = itemDesc;
	}

	public Set<Long> getManuOrgIds() {
		return manuOrgIds;
	}

	public void setManuOrgIds(Set<Long> manuOrgIds) {
		this.manuOrgIds = manuOrgIds;
	}
}
