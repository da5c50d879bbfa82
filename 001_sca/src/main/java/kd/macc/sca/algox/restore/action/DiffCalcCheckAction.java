/*
 * Runs the configured pre-calculation checks and records their outcome. It builds a
 * `CalcCheckContext` from the input args, fetches the check actions for the selected check items
 * and executes them in list order. It then copies the fail and remind counts into the shared
 * context and allows calculation only when nothing failed. When `checkWay` is 1, it marks the
 * check item as running beforehand and writes its detail status afterwards. In every case the
 * check result id goes onto the task record header.
 */
package kd.macc.sca.algox.restore.action;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.macc.cad.common.check.AbstractCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.utils.CadEmptyUtils;

import net.sf.json.JSONObject;

public class DiffCalcCheckAction extends AbstractDiffCalcAction {

    @Override
    protected void doExecute() {
        // 设置任务记录“实际成本计算检查”为运行中
        if (getContext().getInputArgs().getCheckWay() == 1) {
            String curItem = DiffReportItemEnum.getName(DiffReportItemEnum.CALCTASKCHECK.getValue());
            getResultManager().getTaskRecorder().saveTaskRecordEntry(curItem,
                DiffReportItemEnum.CALCTASKCHECK.getValue(), "2");
        }
        // 调用通用检查方案
        DiffCalcDataArgs args = getContext().getInputArgs();
        // 检查类型
        String calType = "sca_differencecalcwizards";
        CalcCheckContext calcCheckContext = getCalcCheckContext(calType);
        // 获取检查集合
        List<AbstractCalcCheckAction> checkActionList =
            CalcCheckHelper.getCheckActionList(calcCheckContext, args.getCheckItemList(), calType, "sca");
        // 逐步检查
        for (AbstractCalcCheckAction action : checkActionList) {
            action.execute();
        }

        // 获取校验结果
        if (!CadEmptyUtils.isEmpty(checkActionList)) {
            // Only the first action's context is read. The Long counts pass through String into
            // int, so a value beyond the int range would throw. With an empty list the context
            // keeps its earlier counts.
            Long failCount = checkActionList.get(0).getContext().getFailCount();
            Long remindCount = checkActionList.get(0).getContext().getRemindCount();
            getContext().setCheckNoPassCount(Integer.parseInt(String.valueOf(failCount)));
            getContext().setCheckRemaindCount(Integer.parseInt(String.valueOf(remindCount)));
        }
        // The check result id is taken from the check report id, so both refer to the same value.
        getContext().getInputArgs().setCheckResultId(args.getCheckReportId());
        getContext().setCalc(getContext().getCheckNoPassCount() == 0);
        // 更新任务记录“实际成本计算检查”的检查状态
        if (getContext().getInputArgs().getCheckWay() == 1) {
            getResultManager().getTaskRecorder().upateTaskRecord(10, "2");
            // Failures take precedence over reminders. For example, 0 failures and 2 reminders
            // gives "7", while 1 failure gives "3" regardless of reminders.
            String checkSattus = "4";
            if (getContext().getCheckNoPassCount() > 0) {
                checkSattus = "3";
            } else if (getContext().getCheckRemaindCount() > 0) {
                // 检查提醒
                checkSattus = "7";
            }
            getResultManager().getTaskRecorder()
                .upateTaskRecordDetail(DiffReportItemEnum.CALCTASKCHECK.getValue(), checkSattus);
        }

        // 更新检查结果ID等信息到任务记录
        getResultManager().getTaskRecorder().upateTaskRecordHander(getContext().getInputArgs().getCheckResultId(),
            getContext());
    }

    private CalcCheckContext getCalcCheckContext(String calType) {
        DiffCalcDataArgs args = getContext().getInputArgs();
        CalcCheckContext calcCheckContext = new CalcCheckContext();
        // The whole args object is serialized to JSON as the check parameters. A new global id is
        // generated on every call.
        calcCheckContext.setCheckParamJs(JSONObject.fromObject(SerializationUtils.toJsonString(args)));
        calcCheckContext.setCheckResultId(args.getCheckReportId());
        calcCheckContext.setTaskId(args.getTaskRecordId());
        calcCheckContext.setTaskType(calType);
        calcCheckContext.setGlobalId(DBServiceHelper.genGlobalLongId());
        calcCheckContext.setOrgId(args.getOrgId());
        calcCheckContext.setCostAccountId(args.getCostaccountId());
        calcCheckContext.setPeriodId(args.getPeriodId());
        calcCheckContext.setCurrencyId(args.getCurrencyId());
        calcCheckContext.setPeriodStartDate(args.getStartDate());
        calcCheckContext.setPeriodEndDate(args.getEndDate());
        calcCheckContext.setCheckMode(args.getCheckWay());
        // 保存到参数运行中用到
        calcCheckContext.getParams().put("LegalCheckLvlMats", getContext().getLegalCheckLvlMats());
        return calcCheckContext;
    }
}
