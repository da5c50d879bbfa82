/*
 * Runs the difference allocation calculation, or its pre-check, as an ordered chain of actions
 * chosen by task type that share one context and one result manager. diffCalc and diffCalcCheck
 * build the context and hand it to doCalculate. On an exception they write status '3' and error
 * text into the sca_taskrecord named by the arguments, when that record id is set and the record
 * can be loaded. doCalculate runs an AfterCalcAction last, even when an action throws. Only
 * diffCalc saves the calculation report and releases the 'diffcalc' mutex for the cost account,
 * and it returns null on failure instead of rethrowing.
 */
package kd.macc.sca.algox.restore;

import java.util.Date;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.constants.RestoreCalcCheck;
import kd.macc.sca.algox.restore.action.AfterCalcAction;
import kd.macc.sca.algox.restore.action.IDiffCalcAction;
import kd.macc.sca.algox.restore.common.CostCalcResultManager;
import kd.macc.sca.algox.restore.common.DiffCalcContext;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcResult;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcMutexHelper;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class DiffCalcEngine {

	private static final Log logger = LogFactory.getLog(DiffCalcEngine.class);

	//正式计算流程
	public DiffCalcResult diffCalc(DiffCalcDataArgs costCalcArgs) {
		logger.info(buildLogMessage("DiffCalcCalc", costCalcArgs));
		DiffCalcContext context = new DiffCalcContext();
		context.setInputArgs(costCalcArgs);
		context.setTaskType(DiffCalcTaskType.DiffCalc);
		context.setTaskConfigId(RestoreCalcCheck.CALCTASKID);
		CostCalcResultManager resultManager = new CostCalcResultManager();
		try {
			long start = System.currentTimeMillis();
			logger.info("差异分摊计算开始：{}", costCalcArgs);
			DiffCalcResult result = doCalculate(context, resultManager);
			logger.info("差异分摊计算总耗时：{}", System.currentTimeMillis() - start);
			return result;
		} catch (Exception e) {
			logger.error("差异分摊计算报错：" + e.getMessage(), e);
			writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e, costCalcArgs);
		} finally {
			logger.info("ActPeriodEndCalc-释放网控");
			// Runs after the catch block, so the task record loaded here already carries any error
			// written there; the mutex is released whatever the outcome.
			RestoreCalcReportHelper.saveDiffCalcReport(costCalcArgs.getCalcReportId(),
					BusinessDataServiceHelper.loadSingle(costCalcArgs.getTaskRecordId(), "sca_taskrecord"),
					costCalcArgs.getPeriodId());
			CalcMutexHelper.releaseXMutex("diffcalc", costCalcArgs.getCostaccountId());
		}
		// Reached only when the catch block swallowed an exception, so callers get null rather
		// than the exception.
		return null;
	}

	//前置检查流程
	public DiffCalcResult diffCalcCheck(DiffCalcDataArgs costCalcArgs) {
		logger.info(buildLogMessage("ActPeriodEndCalcCheck", costCalcArgs));
		DiffCalcContext context = new DiffCalcContext();
		context.setInputArgs(costCalcArgs);
		context.setTaskType(DiffCalcTaskType.DiffCalcCheck);
		context.setTaskConfigId(RestoreCalcCheck.CHECKTASKID);
		CostCalcResultManager resultManager = new CostCalcResultManager();
		try {
			return doCalculate(context, resultManager);
		} catch (Exception e) {
			logger.error(e);
			writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e, costCalcArgs);
			// Unlike diffCalc, the check rethrows after recording the error, and it neither saves
			// a report nor releases a mutex.
			throw e;
		}
	}

	private DiffCalcResult doCalculate(DiffCalcContext context, CostCalcResultManager resultManager) {
		logger.info("context.getTaskType() " + context.getTaskType());
		// Set before the actions run, so the shared result manager is tied to this task record for
		// the whole chain.
		resultManager.getTaskRecorder().setTaskRecordId(context.getInputArgs().getTaskRecordId());
		List<IDiffCalcAction> actions = IDiffCalcAction.create(context.getTaskType());
		logger.info("context.getTaskType() " + actions.size());
		try {
			for (IDiffCalcAction action : actions) {
				action.setContext(context);
				action.setResultManager(resultManager);
				logger.info("差异分摊计算doAction：{},开始", action.getClass());
				long start = System.currentTimeMillis();
				action.execute();
				logger.info("差异分摊计算doAction结束：{},结束:耗时:{}", action.getClass(), System.currentTimeMillis() - start);
				// An action can end the chain early by setting the skip flag on the shared result
				// manager; later actions are skipped but AfterCalcAction still runs.
				if (resultManager.isSkipNextAction()) {
					break;
				}
			}
		} catch (Exception e) {
			logger.error("差异分摊-action计算出现错误", e);
			DiffCalcResult result = resultManager.buildResult();
			result.setAllSuccess(false);
			throw e;
		} finally {
			// Runs on success, on skip and on failure; if it throws while an exception is already
			// propagating, its exception replaces the original.
			IDiffCalcAction action = new AfterCalcAction();
			action.setContext(context);
			action.setResultManager(resultManager);
			action.execute();
		}

		return resultManager.buildResult();
	}

	private void writeErroToTaskRecord(Long taskRecordId, Exception e, DiffCalcDataArgs args) {
		if (taskRecordId == null || e == null) {
			return;
		}
		String errormsg = ResManager.loadKDString("出现异常，请联系技术支持人员！", "DiffCalcEngine_0", "macc-sca-algox");
		// Default pair: a generic support message for the step detail, and the first cause's
		// message plus the full stack trace for the step parameter text.
		String errInfo = wrapExceptionErrorInfo(e);
		//显示异常链中的某个异常
		if (e instanceof KDBizException) {
			if (!StringUtils.isEmpty(e.getMessage())) {
				errormsg = e.getMessage();
				errInfo = e.getMessage();
			}
		} else if (e instanceof AlgoException) {
			// Walks the cause chain looking for a KDBizException and checks at most six causes,
			// since i counts down from 5 and the loop stops below zero; a match with a non-empty
			// message replaces both texts.
			int i = 5;
			Throwable target = e;
			while (target.getCause() != null) {
				target = target.getCause();
				if (target instanceof KDBizException) {
					break;
				}
				i--;
				if (i < 0) {
					break;
				}
			}
			if (target instanceof KDBizException && !StringUtils.isEmpty(target.getMessage())) {
				errormsg = target.getMessage();
				errInfo = target.getMessage();
			}
		}
		// The short message goes to the step detail and errInfo to the step parameter text; no
		// next-entity value is passed.
		writeErrorTaskRecordByParam(taskRecordId, args, errormsg, errInfo, null);
	}

	private void writeErrorTaskRecordByParam(Long taskRecordId, DiffCalcDataArgs args, String errInfo,
			String subParam, String subNextEntity) {

		DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(taskRecordId, "sca_taskrecord",
				"id,progress,time,starttime,status,nextpagepara," +
						"entryentity.seq,entryentity.subname,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,entryentity.subtime,"
						+
						"entryentity.detail," +
						"entryentity.subnextentity," +
						"entryentity.subparam," +
						"entryentity.subparam_tag");
		if (record == null) {
			return;
		}
		// Elapsed seconds since the record's start time; zero is raised to 1 so a run that fails
		// within its first second still shows a duration.
		Long time = TimeUtils.getSecond(record.getDate("starttime"), new Date());
		if (Long.compare(0L, time.longValue()) == 0) {
			time = Long.valueOf(1L);
		}
		record.set("progress", Integer.valueOf(100));
		record.set("time", time);
		// Progress is forced to 100 and the task status set to '3', the same code later written to
		// the chosen step.
		record.set("status", "3");

		DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
		DynamicObject doingEntry = null;
		//设置下一步参数只能设置在状态为运行中的步骤中，如果没有运行中的步骤，则最新的步骤
		for (DynamicObject entry : entrys) {
			// The first step with substatus '2' is taken at once; otherwise the first step with
			// substatus '1' is kept.
			if ("2".equals(entry.getString("substatus"))) {
				doingEntry = entry;
				break;
			} else if (doingEntry == null && "1".equals(entry.getString("substatus"))) {
				doingEntry = entry;
			}
		}
		// With neither status present the last step is used; with no steps at all, a new step
		// titled as a calculation failure is added, and its seq equals the new entry count.
		if (doingEntry == null) {
			if (!entrys.isEmpty()) {
				doingEntry = entrys.get(entrys.size() - 1);
			} else {
				doingEntry = entrys.addNew();
				doingEntry.set("subname", ResManager.loadKDString("计算失败", "DiffCalcEngine_1", "macc-sca-algox"));
				doingEntry.set("seq", Integer.valueOf(entrys.size()));
			}
		}
		if (doingEntry != null) {
			int subTime = doingEntry.getInt("subtime");
			// A step that never recorded a time gets a start time of now and a time of 1.
			if (subTime == 0) {
				doingEntry.set("substarttime", new Date());
				doingEntry.set("subtime", "1");
			}
			doingEntry.set("substatus", "3");
			// The detail is cut to its first 255 characters.
			doingEntry.set("detail", errInfo.length() > 255 ? errInfo.substring(0, 255) : errInfo);
			if (StringUtils.isNotEmpty(subNextEntity)) {
				doingEntry.set("subnextentity", subNextEntity);
			}
			String infoMsg = doingEntry.getString("subparam_tag");
			// With a next entity, the parameter text replaces the old tag; without one, as on this
			// error path, it is appended to the existing tag, and the result is capped at
			// 1,000,000 characters.
			if (StringUtils.isNotEmpty(subNextEntity)) {
				infoMsg = subParam;
			} else {
				infoMsg = infoMsg + subParam;
			}
			doingEntry.set("subparam", "");
			doingEntry.set("subparam_tag", org.apache.commons.lang3.StringUtils.substring(infoMsg, 0, 1000000));
		}
		SaveServiceHelper.save(new DynamicObject[] { record });
	}

	public String wrapExceptionErrorInfo(Exception e) {
		StringBuilder erroStr = new StringBuilder();
		// Uses the direct cause's message when there is a cause, otherwise this exception's
		// localized message or an empty string, then adds a newline and the exception's full stack
		// trace.
		String errormsg = e.getCause() == null ? (e.getLocalizedMessage() == null ? "" : e.getLocalizedMessage())
				: e.getCause().getMessage();
		erroStr.append(errormsg).append('\n');
		erroStr.append(ExceptionUtils.getStackTrace(e));
		return erroStr.toString();
	}

	/**
	 * Builds the log prefix from the check result, org, cost account and period ids; the text ends
	 * with a trailing comma and space.
	 */
	private String buildLogMessage(String mothedName, DiffCalcDataArgs costCalcArgs) {
		StringBuilder sb = new StringBuilder();
		sb.append(ResManager.loadKDString("差异分摊计算-", "DiffCalcEngine_2", "macc-sca-algox")).append(mothedName)
				.append(": ");
		sb.append("checkResult=").append(costCalcArgs.getCheckResultId()).append(", ");
		sb.append("org=").append(costCalcArgs.getOrgId()).append(", ");
		sb.append("costAcct=").append(costCalcArgs.getCostaccountId()).append(", ");
		sb.append("period=").append(costCalcArgs.getPeriodId()).append(", ");
		return sb.toString();
	}

}
