/*
 * Runs cost calculations. Each public entry point picks a task type, builds a context and a result
 * manager, then runs in order the actions that AbstractCalcAction.create returns for that type.
 * calc wraps the run so that, even after an exception, both reports are written back, the account
 * lock is released and a finish message is sent. check runs the actions and then updates the check
 * report. autoFinishCalc loops over cost accounts: it takes each lock itself, creates both
 * reports, calls calc with the realtime finish type and writes the outcome to the auto-calc log
 * rows. The errorMessage field is reset by calc and read afterwards by autoFinishCalc.
 */
package kd.macc.sca.mservice.costcalc;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.macc.sca.algox.constants.CalcReportProp;
import kd.macc.sca.algox.constants.EntityConstants;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.enums.CalcReportResultEnum;
import kd.macc.sca.algox.restore.common.CalcReportHeader;
import kd.macc.sca.algox.utils.CalcReportHelper;
import kd.macc.sca.algox.utils.LogUtils;
import kd.macc.sca.algox.utils.MessageHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.CostCalcResult;
import kd.macc.sca.common.enums.AutoCalcStatusEnum;
import kd.macc.sca.mservice.costcalc.action.AbstractCalcAction;

import net.sf.json.JSONObject;

/**
 * 成本计算引擎（计算版本2）：按任务类型依次执行计算步骤；计算失败写入任务记录；
 * 结束时回写计算报告、释放计算互斥锁并发送完成消息，返回计算结果。
 */
public class CostCalcEngine {

    private static final Log logger = LogFactory.getLog(CostCalcEngine.class);

    /** 最近一次计算的失败信息，自动结算写入日志 */
    private String errorMessage;

    public CostCalcResult finishCalc(CostCalcArgs args) {
        // The two calculation entry points share calc and the two check entry points share check;
        // within each pair they differ only by task type, which selects the actions.
        return calc(args, CalcTaskType.FinishCalc);
    }

    public CostCalcResult finishCalcCheck(CostCalcArgs args) {
        return check(args, CalcTaskType.FinishCalcCheck);
    }

    public CostCalcResult periodEndCalc(CostCalcArgs args) {
        return calc(args, CalcTaskType.PeriodEndCalc);
    }

    public CostCalcResult periodEndCalcCheck(CostCalcArgs args) {
        return check(args, CalcTaskType.PeriodEndCalcCheck);
    }

    /**
     * 自动完工结算：按成本账簿构造计算参数，加锁后逐个执行实时完工计算，并回写自动结算日志的状态与信息。
     *
     * @return 各成本账簿的结算状态与信息（JSON），没有需要结算的工单时为提示信息
     */
    public String autoFinishCalc(Long orgId, List<Long> costAccountIds, String operType) {
        CostRealtimeCalcBuilder builder = new CostRealtimeCalcBuilder();
        Map<Long, Map<Long, List<Long>>> accountOrderEntryIdMap = new HashMap<>(16);
        // getFinishCalcList also fills accountOrderEntryIdMap, keyed by cost account;
        // getNeedUpdateIds later turns each account's entry into the log row ids to update.
        List<CostCalcArgs> argsList = builder.getFinishCalcList(orgId, costAccountIds, operType, accountOrderEntryIdMap);
        JSONObject result = new JSONObject();
        // Both a null list and an empty list return only a message, with no per-account entries.
        if (argsList == null || argsList.isEmpty()) {
            result.put("message", ResManager.loadKDString("没有可以自动结算的成本账簿。", "CostCalcEngine_0", "macc-sca-mservice", new Object[0]));
            return result.toString();
        }
        for (CostCalcArgs args : argsList) {
            Long costAccountId = args.getCostAccountId();
            List<Long> logIds = builder.getNeedUpdateIds(
                    accountOrderEntryIdMap.getOrDefault(costAccountId, Collections.emptyMap()));
            String status;
            // The lock is taken here rather than in calc, and calc's finally releases it using the
            // same lock string. A non-null return explains why the lock was refused, and in that
            // case calc does not run for this account.
            String lockErr = CalcMutexHelper.checkMutexAndLock(CalcMutexHelper.FINISH, args.isEnableMulFactory(), costAccountId,
                    getLockStr(args));
            if (lockErr != null) {
                // 账簿正在计算：稍后重试
                status = AutoCalcStatusEnum.FAIL.getValue();
                // Set directly on the field because calc, which would reset it, is skipped for
                // this account.
                errorMessage = lockErr;
            } else {
                // 无核算向导：新建检查报告（计算前检查结果）与计算报告（差异率超出范围的成本核算对象）
                Date calTime = new Date();
                // Both reports share one timestamp, and their ids go into args so the calculation
                // can load them.
                args.setCheckReportId(CalcReportHelper.initReport(CalcReportHelper.getCheckTaskName(), args.getOrgId(), costAccountId,
                        args.getPeriodId(), args.getCurrencyId(), "1", calTime));
                args.setCalcReportId(CalcReportHelper.initReport(ResManager.loadKDString("完工产品结算", "CostCalcEngine_1",
                        "macc-sca-mservice", new Object[0]), args.getOrgId(), costAccountId, args.getPeriodId(), args.getCurrencyId(), "2", calTime));
                CostCalcResult calcResult = calc(args, CalcTaskType.RealtimeFinishCalc);
                // A false result from isAllSuccess, whether from a failed check or an exception,
                // gives the retryable FAIL status and never BUSINESS_FAIL.
                status = calcResult.isAllSuccess() ? AutoCalcStatusEnum.SUCCESS.getValue() : AutoCalcStatusEnum.FAIL.getValue();
                // errorMessage is still null only when calc finished without an exception, so the
                // failure is taken from the check report. The descriptions of the not-passed
                // entries are joined with ";": two failed checks give "first;second", and none
                // gives "".
                if (!calcResult.isAllSuccess() && errorMessage == null) {
                    // 计算前检查不通过：信息为未通过检查项的说明
                    errorMessage = BusinessDataServiceHelper.loadSingle(args.getCheckReportId(), EntityConstants.ENTITY_SCA_CALCREPORT)
                            .getDynamicObjectCollection("entryentity").stream()
                            .filter(item -> CalcReportResultEnum.CALCREPORT_NOPASS.getValue().equals(item.getString("result")))
                            .map(item -> item.getString("checkdesc")).collect(Collectors.joining(";"));
                }
                // Sets the report's outcome and progress here, because updateCalcReport writes
                // only when a task record id exists.
                endAutoCalcReport(args.getCalcReportId(), calcResult.isAllSuccess());
            }
            // When no error was recorded, the log receives a single space rather than null.
            String msg = errorMessage == null ? " " : errorMessage;
            builder.updateAutoCalcLog(logIds, status, msg);
            JSONObject accountResult = new JSONObject();
            accountResult.put("status", status);
            accountResult.put("message", msg);
            // Each account id string maps to its status and message, for example
            // {"101":{"status":"02","message":" "}}.
            result.put(String.valueOf(costAccountId), accountResult);
        }
        return result.toString();
    }

    /**
     * 自动结算的计算报告不随核算向导的任务记录回写：按结算结果置为成功或失败，进度100
     */
    private static void endAutoCalcReport(Long calcReportId, boolean success) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(calcReportId, EntityConstants.ENTITY_SCA_CALCREPORT);
        report.set(CalcReportProp.TYPE, (success ? CalcReportResultEnum.CALCREPORT_SUC : CalcReportResultEnum.CALCREPORT_FAIL).getValue());
        report.set(CalcReportProp.PROGRESS, 100);
        SaveServiceHelper.save(new DynamicObject[]{report});
    }

    /**
     * 计算：异常写入任务记录并返回失败结果；无论成功与否都回写计算报告、释放互斥锁、发送完成消息
     */
    private CostCalcResult calc(CostCalcArgs args, CalcTaskType taskType) {
        CostCalcContext context = createContext(args, taskType);
        CostCalcResultManager resultManager = createResultManager(context);
        // 锁按计算开始时的生产组织分组，分批计算会改写参数中的生产组织
        String lockStr = getLockStr(args);
        boolean allSuccess = false;
        // Reset on each run so that a message left by an earlier account in autoFinishCalc does
        // not carry over.
        errorMessage = null;
        try {
            doActions(context, resultManager);
            // Success is read from args after the actions, so it reflects what the actions set
            // rather than only the absence of an exception.
            allSuccess = args.isCalc();
            finishTaskRecord(context, resultManager, allSuccess);
        } catch (Exception e) {
            logger.error("成本计算出现异常：" + e.getMessage(), e);
            errorMessage = getErrorMessage(e);
            resultManager.getTaskRecorder().writeError(errorMessage);
        } finally {
            // Order: both reports first, then the lock, then the message. A failure inside the
            // reports would skip the release.
            updateCheckReport(context, resultManager);
            updateCalcReport(context, resultManager);
            // With no cost account there is no lock to release; finish runs release FINISH and all
            // other runs release PDEND.
            if (args.getCostAccountId() != null) {
                CalcMutexHelper.releaseMuteInFinally(context.isFinishCalc() ? CalcMutexHelper.FINISH : CalcMutexHelper.PDEND,
                        args.isEnableMulFactory(), args.getCostAccountId(), lockStr);
            }
            sendFinishMessage(context);
        }
        return resultManager.buildResult(allSuccess, args.getCalcReportId());
    }

    /**
     * 计算前检查：只执行检查步骤，检查不通过数为0时成功；异常记录日志后抛出
     */
    private CostCalcResult check(CostCalcArgs args, CalcTaskType taskType) {
        CostCalcContext context = createContext(args, taskType);
        CostCalcResultManager resultManager = createResultManager(context);
        try {
            doActions(context, resultManager);
        } catch (Exception e) {
            logger.error("成本计算检查出现异常：" + e.getMessage(), e);
            // Unlike calc, the exception propagates, and the check report is not updated because
            // that call sits after the try.
            throw e;
        }
        updateCheckReport(context, resultManager);
        // Success means zero not-passed checks; reminders alone do not fail it.
        return resultManager.buildResult(context.getCheckNoPassCount() == 0, args.getCalcReportId());
    }

    private CostCalcContext createContext(CostCalcArgs args, CalcTaskType taskType) {
        CostCalcContext context = new CostCalcContext();
        context.setInputArgs(args);
        context.setTaskType(taskType);
        // 自动结算没有核算向导的任务记录，不写其他任务记录
        context.setTaskConfigId(taskType == CalcTaskType.RealtimeFinishCalc ? null
                : context.isFinishCalc() ? FinshCalcCheck.CALCTASKID : TaskHelper.PDEND_TASKID);
        // The task type, account id and current time in milliseconds give each run its own key for
        // grouping its log lines.
        context.setLogUniqueKey(taskType + "-" + args.getCostAccountId() + "-" + System.currentTimeMillis());
        return context;
    }

    private CostCalcResultManager createResultManager(CostCalcContext context) {
        CostCalcResultManager resultManager = new CostCalcResultManager();
        resultManager.getTaskRecorder().setTaskConfigId(context.getTaskConfigId());
        Long calcReportId = context.getInputArgs().getCalcReportId();
        if (calcReportId != null) {
            IDataEntityType rptHeadType = CalcReportHeader.getDataEntityType();
            Object[] rptObjs = BusinessDataServiceHelper.load(new Object[]{calcReportId}, rptHeadType);
            if (rptObjs != null && rptObjs.length > 0) {
                resultManager.setCalcReport((CalcReportHeader) rptObjs[0]);
            }
        }
        return resultManager;
    }

    private void doActions(CostCalcContext context, CostCalcResultManager resultManager) {
        // Actions run in the order create returns and share one context and one result manager; an
        // exception stops the loop and skips the remaining actions.
        for (AbstractCalcAction action : AbstractCalcAction.create(context.getTaskType())) {
            action.setContext(context);
            action.setResultManager(resultManager);
            long start = System.currentTimeMillis();
            action.execute();
            LogUtils.logInfo(context.getLogUniqueKey(), logger,
                    String.format("%s 结束，耗时 %s", action.getClass().getSimpleName(), System.currentTimeMillis() - start));
        }
    }

    /**
     * 计算结束：写入结果页面参数，完工计算完成“处理计算结果”步骤；任务记录进度100，检查不通过时为失败
     */
    private void finishTaskRecord(CostCalcContext context, CostCalcResultManager resultManager, boolean allSuccess) {
        TaskRecorder taskRecorder = resultManager.getTaskRecorder();
        // For successful finish runs, the result-handling detail is marked as in progress before
        // the page parameters are stored and as done afterwards.
        if (allSuccess && context.isFinishCalc()) {
            taskRecorder.upateTaskRecordDetail(FinshCalcCheck.CALCTASKDEALCALCRESULT, TaskHelper.STATUS_DOING);
        }
        CalcDataArgs pageArgs = context.getOldVerInputArgs();
        pageArgs.setCheckResultId(resultManager.getCheckResultId());
        pageArgs.setIsCalc(allSuccess);
        pageArgs.setCheckfailCount(context.getCheckNoPassCount());
        DynamicObject taskRecord = TaskHelper.getLastTaskRecord(context.getTaskConfigId(), RequestContext.get().getCurrUserId());
        // When there is no earlier task record, the time is 0.
        pageArgs.setTime(taskRecord == null ? 0L : taskRecord.getLong("time"));
        // 结果页面：1-完工计算结果，2-期末在产品成本计算结果
        pageArgs.setCalcType(context.isFinishCalc() ? 1 : 2);
        pageArgs.setFinishPageTitle(context.isFinishCalc()
                ? ResManager.loadKDString("完工计算结果", "CostCalcEngine_5", "macc-sca-mservice", new Object[0])
                : ResManager.loadKDString("期末在产品成本计算结果", "CostCalcEngine_6", "macc-sca-mservice", new Object[0]));
        pageArgs.clearNotRequestData();
        TaskHelper.updateNextPagePara(context.getTaskConfigId(), RequestContext.get().getCurrUserId(),
                SerializationUtils.toJsonString(pageArgs));
        if (allSuccess && context.isFinishCalc()) {
            taskRecorder.upateTaskRecordDetail(FinshCalcCheck.CALCTASKDEALCALCRESULT, TaskHelper.STATUS_OK);
        }
        // Progress becomes 100 whether or not the run succeeded; only the status differs.
        taskRecorder.upateTaskRecord(100, allSuccess ? TaskHelper.STATUS_OK : TaskHelper.STATUS_FAIL);
    }

    /**
     * 按任务记录回写计算报告：成功、失败（本次范围内未计算成功）、未吸收的成本核算对象数
     */
    private void updateCalcReport(CostCalcContext context, CostCalcResultManager resultManager) {
        Long calcReportId = context.getInputArgs().getCalcReportId();
        Long taskRecordId = resultManager.getTaskRecorder().getTaskRecordId();
        // Without a report or a task record there is nothing to update; a record id of 0 is
        // treated the same as none.
        if (calcReportId == null || taskRecordId == null || taskRecordId == 0L) {
            return;
        }
        long sucCount = sum(resultManager.getSuccessCoCounts());
        // For example, 5 requested objects with 3 successes give 2 failures, and 6 successes give
        // 0 rather than -1.
        long failCount = Math.max(0L, context.getInputArgs().getCostObjectIds().size() - sucCount);
        CalcReportHelper.updateCalcRreport(calcReportId, BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord"),
                sucCount, failCount, sum(resultManager.getUnAbsorbCoCounts()));
    }

    /**
     * 回写检查报告：有不通过项为未通过，只有提醒为提示，否则已通过；进度100，耗时为检查耗时
     */
    private void updateCheckReport(CostCalcContext context, CostCalcResultManager resultManager) {
        Long checkReportId = resultManager.getCheckResultId();
        // A missing id, or a report that cannot be loaded, ends the method without any change.
        DynamicObject report = checkReportId == null ? null
                : BusinessDataServiceHelper.loadSingle(checkReportId, EntityConstants.ENTITY_SCA_CALCREPORT);
        if (report == null) {
            return;
        }
        CalcReportResultEnum result = CalcReportResultEnum.CALCREPORT_PASS;
        // Not-passed outranks reminders: 1 not-passed with 3 reminders gives not-passed, 0 with 2
        // gives a tip, and 0 with 0 gives pass.
        if (context.getCheckNoPassCount() > 0) {
            result = CalcReportResultEnum.CALCREPORT_NOPASS;
        } else if (context.getCheckRemaindCount() > 0) {
            result = CalcReportResultEnum.CALCREPORT_TIP;
        }
        report.set(CalcReportProp.TYPE, result.getValue());
        report.set(CalcReportProp.PROGRESS, 100);
        report.set(CalcReportProp.USETIME, context.getCusmTimeForCheck());
        SaveServiceHelper.save(new DynamicObject[]{report});
    }

    private void sendFinishMessage(CostCalcContext context) {
        String title;
        String content;
        // Any run not counted as finish gets the period-end wording.
        if (context.isFinishCalc()) {
            title = ResManager.loadKDString("完工产品结算", "CostCalcEngine_1", "macc-sca-mservice", new Object[0]);
            content = ResManager.loadKDString("完工产品结算已完成", "CostCalcEngine_2", "macc-sca-mservice", new Object[0]);
        } else {
            title = ResManager.loadKDString("期末成本计算", "CostCalcEngine_3", "macc-sca-mservice", new Object[0]);
            content = ResManager.loadKDString("期末成本计算已完成", "CostCalcEngine_4", "macc-sca-mservice", new Object[0]);
        }
        MessageInfo msgInfo = MessageHelper.getMessageInfo(RequestContext.get().getCurrUserId(), title);
        msgInfo.setContent(content);
        MessageCenterServiceHelper.sendMessage(msgInfo);
    }

    /**
     * 锁的分组串：成本账簿 + 生产组织（未指定时为空）
     */
    private static String getLockStr(CostCalcArgs args) {
        // The account id is followed directly by the manufacturing org id: account 101 with org 7
        // gives "1017", and with no org gives "101".
        return args.getCostAccountId() + (args.getManuOrgId() != null ? String.valueOf(args.getManuOrgId()) : "");
    }

    /**
     * 异常链中第一个业务异常或参数异常的信息，没有时取异常本身的信息
     */
    private static String getErrorMessage(Exception e) {
        Throwable target = e;
        // Checks at most 10 links of the cause chain, starting with the exception itself. For
        // example, a RuntimeException wrapping a KDBizException("period closed") yields "period
        // closed"; matches with a null message are skipped.
        for (int i = 0; target != null && i < 10; i++, target = target.getCause()) {
            if ((target instanceof KDBizException || target instanceof IllegalArgumentException) && target.getMessage() != null) {
                return target.getMessage();
            }
        }
        // Used when no link qualifies: the top exception's message, or its toString when the
        // message is null.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /**
     * Adds up every count as a long; an empty map gives 0.
     */
    private static long sum(Map<Long, Integer> counts) {
        long total = 0L;
        for (Integer count : counts.values()) {
            total += count;
        }
        return total;
    }
}
