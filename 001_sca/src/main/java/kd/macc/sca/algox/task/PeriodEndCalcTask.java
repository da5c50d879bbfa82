/*
 * Period-end calculation task using the same calcVersion text check as the finish task. Version 2
 * parses CostCalcArgs for CostCalcServiceHelper; otherwise the parameter is read as the wip
 * CalcDataArgs for the older CalcHelper.
 */
package kd.macc.sca.algox.task;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.servicehelper.CostCalcServiceHelper;

public class PeriodEndCalcTask extends TaskRunning {

	public PeriodEndCalcTask(String param) {
		super(param);
	}

	@Override
	protected void doTask(String param) {
		if (param.indexOf("\"calcVersion\":\"2\"") >= 0) { // 计算版本2
			CostCalcArgs args = CostCalcArgs.fromJSONString(param);
			CostCalcServiceHelper.periodEndCalc(args);
		}
		else {
			CalcDataArgs args = SerializationUtils.fromJsonString(param, CalcDataArgs.class);
			kd.macc.sca.algox.wip.CalcHelper.calcPeriodEnd(args);
		}
	}

}
