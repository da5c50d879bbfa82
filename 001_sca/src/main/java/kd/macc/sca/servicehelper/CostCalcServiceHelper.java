/*
 * Sends a CostCalcArgs to the cost calculation service by method name and turns the JSON reply
 * back into a CostCalcResult. Each public method differs only in the remote method name it passes
 * to invoke, and a null reply reaches the caller as null.
 */
package kd.macc.sca.servicehelper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.CostCalcResult;

/**
 * 成本计算（计算版本2）服务调用：按注册名调用成本计算微服务 CostCalcService，参数与结果以 JSON 传递。
 */
public class CostCalcServiceHelper {

    private static final String CLOUD_ID = "macc";
    private static final String APP_ID = "sca";
    private static final String SERVICE_NAME = "CostCalcService";

    public static CostCalcResult finishCalc(CostCalcArgs args) {
        return invoke("finishCalc", args);
    }

    public static CostCalcResult finishCalcCheck(CostCalcArgs args) {
        return invoke("finishCalcCheck", args);
    }

    public static CostCalcResult periodEndCalc(CostCalcArgs args) {
        return invoke("periodEndCalc", args);
    }

    public static CostCalcResult periodEndCalcCheck(CostCalcArgs args) {
        return invoke("periodEndCalcCheck", args);
    }

    private static CostCalcResult invoke(String method, CostCalcArgs args) {
        // The reply is cast to String, so a reply of any other type throws ClassCastException here
        // rather than in the caller.
        String result = (String) DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, method,
                CostCalcArgs.toJSONString(args));
        // The service gives null when the engine returned no result.
        return result == null ? null : SerializationUtils.fromJsonString(result, CostCalcResult.class);
    }
}
