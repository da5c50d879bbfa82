/*
 * Static pass-throughs to ScaCalcHelper's main-and-joint-product completed and ending quantity
 * sums, so the calculation engine uses the same quantity basis as diff allocation.
 */
package kd.macc.sca.mservice.costcalc;

import java.math.BigDecimal;
import java.util.Map;

import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * 成本计算引擎取主联产品数量，与差异分摊同一口径。
 */
public class ProAllocHelper {

    public static BigDecimal getMainAndJoinFinQty(Map<Long, CalcResultObjectInfo> objectInfoMap) {
        return ScaCalcHelper.getMainAndJoinProFinQty(objectInfoMap);
    }

    public static BigDecimal getMainAndJoinEndQty(Map<Long, CalcResultObjectInfo> objectInfoMap) {
        return ScaCalcHelper.getMainAndJoinProEndQty(objectInfoMap);
    }
}
