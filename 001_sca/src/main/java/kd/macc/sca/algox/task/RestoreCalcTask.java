/*
 * Difference restore task that renames the JSON keys org, period and costaccount to orgId,
 * periodId and costaccountId so the parameter maps onto DiffCalcDataArgs, then runs DiffCalcEngine
 * and logs its result.
 */
package kd.macc.sca.algox.task;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.restore.DiffCalcEngine;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcResult;

/**
 * Description: 差异还原处理
 */
public class RestoreCalcTask extends TaskRunning {
	
	private static final Log logger = LogFactory.getLog(RestoreCalcTask.class);
	
	public RestoreCalcTask(String param) {
		super(param);
	}

	@Override
	protected void doTask(String param) {
		// Each pattern includes the quotes, so only the exact quoted word is renamed; a key such
		// as orgname is left alone.
		param = param.replaceAll("\"org\"", "\"orgId\"");		
		param = param.replaceAll("\"period\"", "\"periodId\"");
		param = param.replaceAll("\"costaccount\"", "\"costaccountId\"");
		DiffCalcDataArgs costCalcArgs = SerializationUtils.fromJsonString(param, DiffCalcDataArgs.class);
		
		DiffCalcEngine enagine = new DiffCalcEngine();


		DiffCalcResult result = enagine.diffCalc(costCalcArgs);
		logger.info("差异分摊-计算结果：{}", result);
	}

}
