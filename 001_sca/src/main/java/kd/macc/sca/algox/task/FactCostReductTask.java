/*
 * Background task that deserializes CostRecoveryParams from JSON and runs cost recovery, using the
 * V2 service for the aca app and the original service otherwise. It then updates the calculation
 * report from the task record.
 */
package kd.macc.sca.algox.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.costrec.CostRecoveryService;
import kd.macc.sca.algox.costrec.CostRecoveryV2Service;
import kd.macc.sca.algox.utils.FactCostReductTaskHelper;

/**
 * 实际成本还原 Task
 *
 */
public class FactCostReductTask extends TaskRunning{

    public FactCostReductTask(String param) {

        super(param);
    }

    @Override
    protected void doTask(String param){
        CostRecoveryParams args = SerializationUtils.fromJsonString(param, CostRecoveryParams.class);
        // aca应用使用V2版本的成本还原
        if ("aca".equals(args.getAppnum())) {
            new CostRecoveryV2Service().costRecovery(args);
        } else {
            CostRecoveryService service = new CostRecoveryService();
            service.costRecovery(args);
        }
        //更新计算报告
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(args.getTaskRecordId(), "sca_taskrecord");
        if(taskRecord != null){
            FactCostReductTaskHelper.updateCalcRreport(args.getCalcReportId(), taskRecord);
        }
    }
}
