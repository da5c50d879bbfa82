package kd.macc.sca.algox.task;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.servicehelper.CostCalcServiceHelper;

import net.sf.json.JSONObject;

/**
 * 执行计算前的合法性检查
 *
 */
public class CheckTask extends TaskRunning {
    private static final Log logger = LogFactory.getLog(FinishCalcTask.class);

    public CheckTask(String param) {
        super(param);
    }

    @Override
    protected void doTask(String param) {
        logger.info("CheckTask doTask");
        try {
            logger.info("执行合法性检查-CheckTask doTask--constructor");
            CostCalcArgs args1 = CostCalcArgs.fromJSONString(param);
            // param is parsed twice: once into CostCalcArgs and once raw to read calType.
            JSONObject jsonObject = JSONObject.fromObject(param);

            String calType = jsonObject.getString("calType");
            // Only the finish-calculation wizard gets the finish check; every other calType gets
            // the period-end check. A missing calType throws here and is logged, so no check runs.
            if ("sca_finishcalwizards".equals(calType)){
                CostCalcServiceHelper.finishCalcCheck(args1);
            }else {
                CostCalcServiceHelper.periodEndCalcCheck(args1);
            }

            logger.info("执行合法性检查-CheckTask doTask--calculate");
        } catch (Exception ex) {
            logger.error("执行合法性检查异常");
            logger.error(ex);
        }
    }
}
