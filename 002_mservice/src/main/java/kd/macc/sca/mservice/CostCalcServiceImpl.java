/*
 * Exposes the cost calculation engine through string-based service methods. Four of the five
 * methods take CostCalcArgs as a JSON string, deserialize it, run the matching step on a fresh
 * CostCalcEngine and serialize the returned CostCalcResult back to JSON. autoFinishCalc instead
 * passes its plain arguments straight through and returns the engine's string unchanged. No state
 * is kept between calls, since every call builds its own engine.
 */
package kd.macc.sca.mservice;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.CostCalcResult;
import kd.macc.sca.mservice.costcalc.CostCalcEngine;

public class CostCalcServiceImpl implements CostCalcService {

    @Override
    public String finishCalc(String costCalcArgs) {
        CostCalcArgs args = SerializationUtils.fromJsonString(costCalcArgs, CostCalcArgs.class);
        CostCalcEngine costCalcEngine = new CostCalcEngine();
        CostCalcResult result = costCalcEngine.finishCalc(args);
        // A null result from the engine is passed on as null rather than serialized, so callers
        // must handle a null string; the three methods below follow the same rule.
        if (result == null) {
            return null;
        }
        return SerializationUtils.toJsonString(result);
    }

    @Override
    public String finishCalcCheck(String costCalcArgs) {
        CostCalcArgs args = SerializationUtils.fromJsonString(costCalcArgs, CostCalcArgs.class);
        CostCalcEngine costCalcEngine = new CostCalcEngine();
        CostCalcResult result = costCalcEngine.finishCalcCheck(args);
        if (result == null) {
            return null;
        }
        return SerializationUtils.toJsonString(result);
    }

    @Override
    public String periodEndCalc(String costCalcArgs) {
        CostCalcArgs args = SerializationUtils.fromJsonString(costCalcArgs, CostCalcArgs.class);
        CostCalcEngine costCalcEngine = new CostCalcEngine();
        CostCalcResult result = costCalcEngine.periodEndCalc(args);
        if (result == null) {
            return null;
        }
        return SerializationUtils.toJsonString(result);
    }

    @Override
    public String periodEndCalcCheck(String costCalcArgs) {
        CostCalcArgs args = SerializationUtils.fromJsonString(costCalcArgs, CostCalcArgs.class);
        CostCalcEngine costCalcEngine = new CostCalcEngine();
        CostCalcResult result = costCalcEngine.periodEndCalcCheck(args);
        if (result == null) {
            return null;
        }
        return SerializationUtils.toJsonString(result);
    }

    @Override
    public String autoFinishCalc(Long orgId, List<Long> accountIds, String operType) {
        // No JSON conversion happens here: the org id, account ids and operation type go to the
        // engine as given, and its string comes back as is.
        CostCalcEngine costCalcEngine = new CostCalcEngine();
        return costCalcEngine.autoFinishCalc(orgId, accountIds, operType);
    }
}
