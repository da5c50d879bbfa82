/*
 * Runs the data-check step of a cost calculation and decides whether calculation may go on. It
 * builds the check actions for the task type and report id and runs each in turn. It then copies
 * the fail and remind counts into the shared context. Any failure turns calculation off. When the
 * check way is 1, it also updates the task record: it marks the step before checking, then writes
 * the final status and a link parameter carrying the report id.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractCalcCheckAction;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.mservice.costcalc.CalcTaskType;
import kd.macc.sca.mservice.costcalc.TaskRecorder;

import net.sf.json.JSONObject;

/**
 * <h1>数据检查Action</h1>
 * 
 * @Description 成本计算数据检查Action。
 * 
 */
class CheckAction extends AbstractCalcAction {
	private static final Log logger = LogFactory.getLog(CheckAction.class);
	private static final String CHECK_CONFIG_SELECT_FIELD = "entryentity.class class,entryentity.desc desc";
	private static final String CHECK_CONFIG_ORDER = "entryentity.sort";
	/**
	 * Kept in a field so the start and end progress updates in doExecute reach the same recorder.
	 */
	private TaskRecorder taskRecorder;

	@Override
	public Long getDetailTaskConfigId() {
		// Key of the detail row that the task recorder updates for this step.
		return FinshCalcCheck.CALCTASKCHECK;
	}

	@Override
	protected void doExecute() {
		logger.info("数据检查：开始");
		taskRecorder = getResultManager().getTaskRecorder();
		if (getContext().getInputArgs().getCheckWay() == 1) {
			// With check way 1 the detail row is set to "2" before any check runs.
			taskRecorder.upateTaskRecordDetail(getDetailTaskConfigId(), "2");
		}
		// 检查报告ID
		Long checkResultId = getContext().getInputArgs().getCheckReportId();
		// 设置检查结果ID
		getResultManager().setCheckResultId(checkResultId);
		// 进行数据检查
		doCheck(checkResultId);
		// 设置检查报告结果
		getContext().getInputArgs().setCheckResultId(checkResultId);
		// 是否检查通过，true-成功，false：失败
		if (getContext().getCheckNoPassCount() > 0) {
			// Only failures block calculation; remind-level findings still allow it.
			getContext().getInputArgs().setCalc(false);
		} else {
			getContext().getInputArgs().setCalc(true);
		}
		if (getContext().getInputArgs().getCheckWay() == 1) {
			taskRecorder.upateTaskRecord(10, "2");
			// Status precedence: any failure gives "3", else any reminder gives "7", else "4";
			// e.g. 0 failures and 2 reminders give "7".
			String checkSattus = "4";
			if (getContext().getCheckNoPassCount() > 0) {
				checkSattus = "3";
			} else if (getContext().getCheckRemaindCount() > 0) {
				checkSattus = "7";
			}
			taskRecorder.upateTaskRecordDetail(getDetailTaskConfigId(), checkSattus);
			String detail = ResManager.loadKDString("检查报告", "CheckAction_0", "macc-sca-mservice", new Object[0]);
			JSONObject nextPagePara = new JSONObject();
			// The report id goes into the next-page parameter as a string under key checkResultId.
			nextPagePara.accumulate("checkResultId", checkResultId.toString());
			taskRecorder.upateTaskRecordDetailPara(getDetailTaskConfigId(), detail, nextPagePara.toString());
		}
		logger.info(String.format("数据检查：结束。 checkResultId: %s", checkResultId));
	}

	private void doCheck(Long checkResultId) {
		CalcTaskType taskType = getContext().getTaskType();
		Date startTime = new Date();
		List<AbstractCalcCheckAction> checkActions = createCheckActions(taskType, checkResultId);
		for (AbstractCalcCheckAction action : checkActions) {
			action.execute();
		}
		// Records the elapsed check time, measured from before the actions are built, using
		// TimeUtils.getSecondTime.
		getContext().setCusmTimeForCheck(TimeUtils.getSecondTime(startTime, new Date()));
		if (!CadEmptyUtils.isEmpty(checkActions)) {
			// Both counts come from the first action's context only; with no actions, the context
			// counts are left as they were.
			getContext().setCheckNoPassCount(Integer.parseInt(String.valueOf(checkActions.get(0).getContext().getFailCount())));
			getContext().setCheckRemaindCount(Integer.parseInt(String.valueOf(checkActions.get(0).getContext().getRemindCount())));
		}
	}

	// 获取检查结果
	protected boolean getCheckResult(Long checkResultId, Long[] checkItemId) {
		// 指定检查内容中是否没有结果为2的分录
		QFilter filter = new QFilter("id", "=", checkResultId);
		// Looks for entries of this report with result "2" among the given item ids; the method
		// returns true only when none are found.
		filter.and(new QFilter("entryentity.result", "=", "2"));
		filter.and(new QFilter("entryentity.id", "in", checkItemId));
		DynamicObjectCollection chekcResult = QueryServiceHelper.query("sca_checkresult", "entryentity.id", new QFilter[] { filter });
		return chekcResult.size() == 0;
	}
}
