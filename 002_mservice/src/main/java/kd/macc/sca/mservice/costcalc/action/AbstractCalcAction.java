/*
 * Base class for run-level steps of a cost calculation. create builds the ordered step list for a
 * task type. execute calls doExecute without checking the injected fields, so setContext and
 * setResultManager must be called before it. createCheckActions builds one CalcCheckContext from
 * the input args and returns the check actions for the finish or period-end wizard type.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CalcTaskType;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;

import net.sf.json.JSONObject;

/**
 * 成本计算的运行级步骤基类：上下文与结果管理在执行前注入，执行时调用子类的 doExecute。
 */
public abstract class AbstractCalcAction {

    /** 完工成本计算、期末成本计算的检查类型（核算向导） */
    private static final String CALTYPE_FINISH = "sca_finishcalwizards";
    private static final String CALTYPE_PERIODEND = "sca_wipcalwizards";

    private CostCalcContext context;

    private CostCalcResultManager resultManager;

    /**
     * 按任务类型创建依次执行的步骤：初始化、读取成本核算对象、数据检查，计算任务再分批计算与计算后数据检查
     */
    public static List<AbstractCalcAction> create(CalcTaskType taskType) {
        // A capacity of 6 fits the longest list: the period-end calculation, which has the two
        // common steps plus four more.
        List<AbstractCalcAction> actions = new ArrayList<>(6);
        actions.add(new InitializeAction());
        actions.add(new ReadCostObjectAction());
        // FinishCalc and RealtimeFinishCalc get the same steps. The check-only types stop after
        // their check step.
        switch (taskType) {
            case FinishCalc:
            case RealtimeFinishCalc:
                actions.add(new CheckAction());
                actions.add(new CalcAction());
                actions.add(new CalcDataCheckAction());
                break;
            case FinishCalcCheck:
                actions.add(new CheckAction());
                break;
            case PeriodEndCalc:
                actions.add(new PeriodEndCheckAction());
                actions.add(new CalcAction());
                // 无成本核算对象时只处理未吸收费用
                actions.add(new DealUnAbsorbCalcAction());
                actions.add(new CalcDataCheckAction());
                break;
            case PeriodEndCalcCheck:
                actions.add(new PeriodEndCheckAction());
                break;
            // Any other task type gets only the initialize and read-cost-object steps.
            default:
                break;
        }
        return actions;
    }

    public CostCalcContext getContext() {
        return context;
    }

    public void setContext(CostCalcContext context) {
        this.context = context;
    }

    public CostCalcResultManager getResultManager() {
        return resultManager;
    }

    public void setResultManager(CostCalcResultManager resultManager) {
        this.resultManager = resultManager;
    }

    public final void execute() {
        doExecute();
    }

    protected abstract void doExecute();

    /**
     * 任务记录中本步骤的ID，无对应步骤时为null
     */
    public Long getDetailTaskConfigId() {
        // Defaults to null. Steps that own a task-record entry override this.
        return null;
    }

    protected String getAlgoKey(String method) {
        // The key is the fully qualified class name plus the method. For example, CalcAction with
        // "query" gives "kd.macc.sca.mservice.costcalc.action.CalcAction.query".
        return getClass().getName() + "." + method;
    }

    /**
     * 按任务类型取检查配置中的检查项（指定了检查配置时只取该配置的），共用一个由计算参数构造的检查上下文
     */
    protected List<AbstractCalcCheckAction> createCheckActions(CalcTaskType taskType, Long checkResultId) {
        CostCalcArgs args = getContext().getInputArgs();
        // Both the period-end calculation and the period-end check use the period-end check type;
        // every other type uses the finish type.
        boolean isPeriodEnd = taskType == CalcTaskType.PeriodEndCalc || taskType == CalcTaskType.PeriodEndCalcCheck;
        String calType = isPeriodEnd ? CALTYPE_PERIODEND : CALTYPE_FINISH;
        CalcCheckContext checkContext = new CalcCheckContext();
        checkContext.setCheckParamJs(JSONObject.fromObject(CostCalcArgs.toJSONString(args)));
        checkContext.setCheckResultId(checkResultId);
        // The task id is looked up again from the database for this check context.
        checkContext.setTaskId(getResultManager().getTaskRecorder().getTaskRecordId());
        checkContext.setTaskType(calType);
        // Each call builds a new check context with its own global id.
        checkContext.setGlobalId(DBServiceHelper.genGlobalLongId());
        checkContext.setOrgId(args.getOrgId());
        checkContext.setCostAccountId(args.getCostAccountId());
        checkContext.setPeriodId(args.getPeriodId());
        checkContext.setCurrencyId(args.getCurrencyId());
        checkContext.setManuOrgId(args.getManuOrgId());
        checkContext.setPeriodStartDate(args.getStartDate());
        checkContext.setPeriodEndDate(args.getEndDate());
        checkContext.setCostCenterIds(args.getCostCenterIds());
        checkContext.setManuOrgIds(args.getManuOrgIds());
        checkContext.setCheckMode(args.getCheckWay());
        checkContext.setAppNum("sca");
        // The list is null when no check config is given. Otherwise it holds one id per entry row
        // of that config.
        List<Long> checkItemIds = args.getCheckConfigId() == null ? null : QueryServiceHelper.query("sca_checkconfig", "entryentity.id itemid",
                new QFilter[]{new QFilter("id", "=", args.getCheckConfigId())}).stream().map(item -> item.getLong("itemid")).collect(Collectors.toList());
        return CalcCheckHelper.getCheckActionList(checkContext, checkItemIds, calType, "sca");
    }
}
