/*
 * Answers a finish-calculation request with a result map holding success, errorCode, message and
 * data, and logs both the incoming params and the final map. On the normal path it reports success
 * with code 200 and writes the request's traceId and tenantId into both message and data. Any
 * exception turns the map into a failure entry instead, with the exception's message and an error
 * code. The map is returned in every case rather than the exception being rethrown.
 */
package kd.macc.sca.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

@Deprecated
public class FinishCalService {

    private Log logger = LogFactory.getLog(FinishCalService.class);

    public Map<String, Object> doFinishCalc(final Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            logger.info("工单完工自动结算成本:" + params);

            result.put("success", true);
            result.put("errorCode", "200");
            result.put("message", ResManager.loadKDString("完工结算异步任务启动成功.", "FinishCalService_0",
                    "macc-sca-mservice", new Object[0]));

            // The trace and tenant ids come from the current request context. If reading them
            // throws, the catch blocks overwrite success, errorCode and message, and data may be
            // absent from the map.
            RequestContext rc = RequestContext.get();
            StringBuilder message = new StringBuilder(ResManager.loadKDString("完工结算异步任务启动成功(", "FinishCalService_1",
                    "macc-sca-mservice", new Object[0]));
            message.append("traceId=").append(rc.getTraceId());
            message.append(",tenantId=").append(rc.getTenantId());
            message.append(")");
            // Replaces the plain message put above with one that appends the traceId and tenantId
            // in the form traceId=...,tenantId=... followed by a closing parenthesis.
            result.put("message", message.toString());

            StringBuilder data = new StringBuilder();
            data.append("traceId=").append(rc.getTraceId());
            data.append(",tenantId=").append(rc.getTenantId());
            result.put("data", data.toString());
        } catch (KDException e) {
            logger.error("工单完工自动结算成本出错", e);
            result.put("success", false);
            ErrorCode errorCode = e.getErrorCode();
            // A KDException without an error code falls back to 500, the same code used for any
            // other exception.
            if (errorCode != null) {
                result.put("errorCode", errorCode.getCode());
            } else {
                result.put("errorCode", "500");
            }
            result.put("message", e.getMessage());
        } catch (Exception e) {
            logger.error("工单完工自动结算成本出错", e);
            result.put("success", false);
            result.put("errorCode", "500");
            result.put("message", e.getMessage());
        }
        logger.info("工单完工自动结算成本调用结束" + result);
        return result;
    }

}
