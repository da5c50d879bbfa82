/*
 * Carries one batch's job parameters: the shared calculation args, this batch's cost-object ids,
 * the task type, and the batch position within its production organization.
 * CalcPartitionTaskAction fills it and serializes it with JSONUtils into the scheduled job, so its
 * getter and setter pairs form the serialized shape.
 */
package kd.macc.sca.mservice.costcalc.action.task;

import java.util.List;

import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CalcTaskType;

/**
 * 计算任务参数
 *
 */
public class CalcTaskActionParam {
	/**
	 * 计算参数
	 */
	private CostCalcArgs inputArgs;
	/**
	 * 成本核算对象范围
	 */
	private List<Object> costObjectIdList;
	/**
	 * 计算任务类型
	 */
	private CalcTaskType taskType;
	/**
	 * 当前计算任务在本批次计算的顺序，从1开始
	 */
	private int currBatchSeq = 1;
	/**
	 * 当前批次的总任务数
	 */
	private int batchCount;
	public CostCalcArgs getInputArgs() {
		return inputArgs;
	}
	public void setInputArgs(CostCalcArgs inputArgs) {
		this.inputArgs = inputArgs;
	}
	public List<Object> getCostObjectIdList() {
		return costObjectIdList;
	}
	public void setCostObjectIdList(List<Object> costObjectIdList) {
		this.costObjectIdList = costObjectIdList;
	}
	public CalcTaskType getTaskType() {
		return taskType;
	}
	public void setTaskType(CalcTaskType taskType) {
		this.taskType = taskType;
	}
	public int getCurrBatchSeq() {
		return currBatchSeq;
	}
	public void setCurrBatchSeq(int currBatchSeq) {
		this.currBatchSeq = currBatchSeq;
	}
	public int getBatchCount() {
		return batchCount;
	}
	public void setBatchCount(int batchCount) {
		this.batchCount = batchCount;
	}
	
}
