/*
 * Runs one batch of a parallel cost calculation as a scheduled task. It reads a batch label and a
 * JSON-serialized CalcTaskActionParam from the task parameters and converts each cost object id to
 * Long. It then hands those ids, the input args' manufacturing org id and the whole param to
 * CalcExcuteAction.executeTask, logging the start and the end of the batch around that call.
 */
package kd.macc.sca.mservice.costcalc.action.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.macc.sca.mservice.costcalc.action.CalcExcuteAction;

/**
 * 并行成本计算的一批任务：由 CalcPartitionTaskAction 下发，参数 param 为 CalcTaskActionParam 的 JSON，batchInfo 为批次信息。
 */
public class CalcTaskAction extends AbstractTask {

    private static final Log logger = LogFactory.getLog(CalcTaskAction.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String batchInfo = (String) params.get("batchInfo");
        CalcTaskActionParam param = SerializationUtils.fromJsonString((String) params.get("param"), CalcTaskActionParam.class);
        // JSON numbers come back as Integer or Long; the batch works on Long ids.
        List<Object> costObjectIds = new ArrayList<>(param.getCostObjectIdList().size());
        for (Object costObjectId : param.getCostObjectIdList()) {
            // Going through toString accepts any numeric type, so Integer 5 becomes 5L; an entry
            // that is not a number throws NumberFormatException before the start is logged.
            costObjectIds.add(Long.valueOf(costObjectId.toString()));
        }
        logger.info(String.format("并行计算：开始第%s批，%s张", batchInfo, costObjectIds.size()));
        new CalcExcuteAction().executeTask(costObjectIds, param.getInputArgs().getManuOrgId(), param);
        logger.info(String.format("并行计算：结束第%s批", batchInfo));
    }
}
