/*
 * Loads or creates the task record for the current context and writes its id back into the input
 * args, so later steps share that record. When no record is returned, the args keep their previous
 * id.
 */
package kd.macc.sca.algox.restore.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.restore.common.TaskRecordHeader;

public class CreateCalcRecordAction extends AbstractDiffCalcAction {

    private static final Log logger = LogFactory.getLog(CreateCalcRecordAction.class);

    @Override
    protected void doExecute() {
        logger.info("差异分摊计算创建任务记录：开始，传入taskRecordId: {}", getContext().getInputArgs().getTaskRecordId());
        TaskRecordHeader taskRecord = getResultManager().getTaskRecorder().loadOrCreateTaskRecord(getContext());
        if (taskRecord != null) {
            getContext().getInputArgs().setTaskRecordId(taskRecord.getId());
            logger.info("差异分摊计算创建任务记录：结束。 taskRecordId: {}", taskRecord.getId());
        }
    }

}
