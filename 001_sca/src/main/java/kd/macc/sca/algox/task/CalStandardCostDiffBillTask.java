/*
 * Scheduled task that forwards one batch of difference-bill data to the fi/cal service
 * `CalStandardCostDiffBillService.buildDiffBill`. The `currBatchDms` parameter is JSON parsed into
 * a set of maps and passed as the only argument. `batchInfo` serves only to label log lines. Any
 * failure from the call is logged with the batch and rethrown as a KDBizException.
 */
package kd.macc.sca.algox.task;

import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.sca.algox.utils.JsonUtils;

/**
 * 调用存货标准成本差异单生成接口。
 * <P>入参：当前批次的差异单据列表信息。
 */
public class CalStandardCostDiffBillTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(CalStandardCostDiffBillTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

        // 反序列化参数
        Set<Map<String, Object>> stdCostDiffBillSet = JsonUtils.jsonToObj(params.get("currBatchDms").toString(), Set.class);
        // Cast directly, so a non-string value fails here, outside the try block.
        String batchInfo = (String) params.get("batchInfo");

        try {
            // An empty set skips the service call, but the success message below is still logged.
            if (!stdCostDiffBillSet.isEmpty()) {
                // 调用接口
            	DispatchServiceHelper.invokeBizService("fi", "cal", "CalStandardCostDiffBillService","buildDiffBill",
                        new Object[]{stdCostDiffBillSet});
            }
            logger.info("差异转出调用存货标准成本差异单生成接口成功：当前批次：" + batchInfo);
        }catch (Exception e){
            logger.error("差异转出调用存货标准成本差异单生成接口:CalStandardCostDiffBillService.buildDiffBill失败。当前批次：" + batchInfo , e);
            // The thrown message has no batch information and does not carry the original
            // exception, which appears only in the log above.
            throw new KDBizException(ResManager.loadKDString("差异转出调用存货标准成本差异单生成接口:CalStandardCostDiffBillService.buildDiffBill失败。",
                    "CalStandardCostDiffBillTask_0", "macc-sca-algox", new Object[0]));
        }
    }
}
