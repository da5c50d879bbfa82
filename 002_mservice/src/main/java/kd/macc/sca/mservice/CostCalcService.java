/*
 * Calculation service contract in which every method takes and returns JSON text, except
 * autoFinishCalc, which takes an org, account ids and an operation type.
 */
package kd.macc.sca.mservice;

import java.util.List;

/**
 * 成本计算微服务（计算版本2）：入参为 CostCalcArgs 的 JSON，返回 CostCalcResult 的 JSON。
 */
public interface CostCalcService {

    String finishCalc(String costCalcArgs);

    String finishCalcCheck(String costCalcArgs);

    String periodEndCalc(String costCalcArgs);

    String periodEndCalcCheck(String costCalcArgs);

    String autoFinishCalc(Long orgId, List<Long> accountIds, String operType);
}
