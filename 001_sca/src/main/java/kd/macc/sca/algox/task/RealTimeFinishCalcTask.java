/*
 * Deprecated automatic finish task built from a request context and a parameter map instead of a
 * JSON string. run installs the context and delegates to the base run, which calls doTask with a
 * null parameter. doTask reads only the map, checks for a non-empty mftorderentryids list and
 * logs.
 */
package kd.macc.sca.algox.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.common.costcalc.CostCalcResult;

/**
 * 自动完工结算任务
 */
@Deprecated
public class RealTimeFinishCalcTask extends TaskRunning {

    private Log logger = LogFactory.getLog(RealTimeFinishCalcTask.class);

    private RequestContext rc;
    private Map<String, Object> paramMap = null;
    private Map<String, Object> result = new HashMap<String, Object>();

    public RealTimeFinishCalcTask(RequestContext rc, Map<String, Object> paraMap) {

        super(null);

        this.rc = rc;
        this.paramMap = paraMap;
    }

    public Map<String, Object> getResult() {
        return this.result;
    }

    @Override
    public void run() {

        try{
            // The context is set here rather than through setRC, so the base run sees rc as null
            // and does not set it again.
            RequestContext.copyAndSet(this.rc);

            logger.info("产品自动计算开始(param=" + paramMap + ")");

            super.run();

        }catch(Exception e){
            logger.error("自动完工计算出错(param=" + paramMap + ")", e);
        }

    }

    @Override
    public void doTask(String param) {

        // A null map, an empty map and a map without the key all stop with the same log entry.
        if(paramMap == null || paramMap.isEmpty() || !paramMap.containsKey("mftorderentryids")){

            logger.info("请求参数内容为空");

            return;
        }

        // The cast is unchecked, so the element type is not verified here.
        List<Long> mftorderentryids = (List<Long>) paramMap.get("mftorderentryids");
        if(mftorderentryids == null || mftorderentryids.isEmpty()){

            logger.info("工单分录ID不能为空");

            return;
        }

        CostCalcResult result = null;
        logger.info("产品自动计算结束:"+SerializationUtils.toJsonString(result));

    }

}
