/*
 * Runs the reduction check as a task. The JSON string passed to the task is parsed into
 * CostRecoveryParams, and ReductCheckHelper receives both the parsed object and the original
 * string.
 */
package kd.macc.sca.algox.costrec;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.macc.sca.algox.task.TaskRunning;
import kd.macc.sca.algox.utils.ReductCheckHelper;

/**
 * 回转校验任务
 */
public class ReductCheckTask extends TaskRunning {

    public ReductCheckTask(String param) {
        super(param);
    }

    @Override
    protected void doTask(String param) {
        CostRecoveryParams args = (CostRecoveryParams) SerializationUtils.fromJsonString(param, CostRecoveryParams.class);
        ReductCheckHelper.doCheck(param, args);
    }
}
