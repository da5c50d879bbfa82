/*
 * Background finish-settlement task that picks an engine by a raw text check on the JSON
 * parameter: a calcVersion of string 2 goes to CostCalcServiceHelper, and anything else goes to
 * FinisCalcProcessor.
 */
package kd.macc.sca.algox.task;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.finish.FinisCalcProcessor;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.servicehelper.CostCalcServiceHelper;

public class FinishCalcTask extends TaskRunning {

    private static final Log logger = LogFactory.getLog(FinishCalcTask.class);

	public FinishCalcTask(String param) {

		super(param);

		logger.info("FinishCalcTask constructor");

	}

	@Override
	protected void doTask(String param) {

	    logger.info("FinishCalcTask doTask");

	    try{

            logger.info("执行完工结算-FinishCalcTask doTask--constructor");

            // Matches only this exact text, with no spaces and a quoted 2, so a numeric 2 or
            // spaced JSON falls through to the older processor.
            if (param.indexOf("\"calcVersion\":\"2\"") >= 0) { // 计算版本2
                CostCalcArgs args1 = CostCalcArgs.fromJSONString(param);
                CostCalcServiceHelper.finishCalc(args1);
            } else {

                final FinisCalcProcessor processor = new FinisCalcProcessor();
                processor.calculate(param);

            }

            logger.info("执行完工结算-FinishCalcTask doTask--calculate");



        }catch(Exception ex){

	        logger.error("执行完工结算异常");

	        logger.error(ex);

	        // Runtime exceptions are rethrown as they are and checked ones are wrapped, so the
	        // caller of run sees the failure after it is logged.
	        throw ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);

        }

	}

}
