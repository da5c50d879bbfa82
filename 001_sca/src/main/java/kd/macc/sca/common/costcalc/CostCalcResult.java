package kd.macc.sca.common.costcalc;

import kd.macc.sca.algox.restore.common.DiffCalcResult;

/**
 * 成本计算结果：与差异计算结果相同的内容(是否全部成功、检查结果、任务记录、计算报告)
 */
public class CostCalcResult extends DiffCalcResult {

}
