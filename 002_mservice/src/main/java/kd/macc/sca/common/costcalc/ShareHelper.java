/*
 * Answers two yes/no questions about a map from cost-object id to period info for main, joint and
 * by-product sharing, both by delegating to ScaCalcHelper.
 */
package kd.macc.sca.common.costcalc;

import java.util.Map;

import kd.macc.sca.algox.utils.ScaCalcHelper;

/**
 * 主联副产品分摊的判断(组内成本核算对象 id -> 本期信息)。
 */
public class ShareHelper {

    /** 组内有联产品 */
    public static boolean existsJoinPro(Map<Long, CalcResultObjectInfo> objectInfoMap) {
        return ScaCalcHelper.isContainsJoinProduct(objectInfoMap);
    }

    /** 组内有联产品本期完工 */
    public static boolean existsJoinFin(Map<Long, CalcResultObjectInfo> objectInfoMap) {
        return ScaCalcHelper.isContainsProductFacted(objectInfoMap, "A");
    }
}
