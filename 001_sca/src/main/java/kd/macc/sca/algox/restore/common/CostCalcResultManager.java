/*
 * Carries context handed in from the cost calculation run: a flag to skip the following action, a
 * task recorder created by default, and the result.
 */
package kd.macc.sca.algox.restore.common;

/**
 * 账务成本计算结果管理器，从账务成本核算中塞一些任务上下文进来
 * */
public class CostCalcResultManager {
	private boolean skipNextAction=false;
	private TaskRecorder taskRecorder = new TaskRecorder();
	private DiffCalcResult result;

	public boolean isSkipNextAction() {
		return skipNextAction;
	}

	public void setSkipNextAction(boolean skipNextAction) {
		this.skipNextAction = skipNextAction;
	}

	public DiffCalcResult getResult() {
		return result;
	}

	public void setResult(DiffCalcResult result) {
		this.result = result;
	}

	public TaskRecorder getTaskRecorder() {
		return taskRecorder;
	}

	public void setTaskRecorder(TaskRecorder taskRecorder) {
		this.taskRecorder = taskRecorder;
	}

	/**
	 * Reuses any result set earlier, keeping its ids, and marks it all-successful on every call.
	 */
	public DiffCalcResult buildResult() {
		if (result == null) {
			result = new DiffCalcResult();
		}
		result.setAllSuccess(true);

		return result;
	}

}
