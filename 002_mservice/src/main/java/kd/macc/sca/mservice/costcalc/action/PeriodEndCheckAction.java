/*
 * Runs the inherited post-allocation data check under the period-end check task id, adding start
 * and end log lines; the end line reports the check result id and calc flag from the input
 * arguments.
 */
package kd.macc.sca.mservice.costcalc.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.utils.TaskHelper;

/**
 * 分配后的数据的正确性检查
 */
class PeriodEndCheckAction extends CheckAction {
    private static final Log LOG = LogFactory.getLog(PeriodEndCheckAction.class);

    @Override
    public Long getDetailTaskConfigId() {
        return TaskHelper.PDENDENTRY_CHECK_TASKID;
    }

    @Override
    protected void doExecute() {
        LOG.info(ResManager.loadKDString("期末成本计算数据检查：开始。",
                "PeriodEndCheckAction_0", "macc-sca-mservice", new Object[0]));
        // All checking is done by CheckAction.
        super.doExecute();
        LOG.info(String.format(ResManager.loadKDString("期末成本计算数据检查：结束。 checkResultId = %s, isCalc = %s",
                "PeriodEndCheckAction_1", "macc-sca-mservice", new Object[0]),
                getContext().getInputArgs().getCheckResultId(), getContext().getInputArgs().isCalc()));
    }
}
