/*
 * Tests two deprecated entry points. FinishCalService.doFinishCalc is expected to return a success
 * map that echoes the trace id and tenant of the current request context. RealTimeFinishCalcTask,
 * given an empty parameter map, is expected to write an empty-request message to standard error.
 */
package kd.macc.sca.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.macc.sca.algox.task.RealTimeFinishCalcTask;

/** The two deprecated entries. */
class DeprecatedEntriesTest {

    @Test
    void finishCalcReportsTheContextItRanIn() {
        RequestContext rc = RequestContext.getOrCreate();
        // The tenant is set before the call because the expected data string embeds it.
        rc.setTenantId("t1");
        Map<String, Object> result = new FinishCalService().doFinishCalc(new HashMap<>());
        assertEquals(true, result.get("success"));
        assertEquals("200", result.get("errorCode"));
        assertEquals("traceId=" + rc.getTraceId() + ",tenantId=t1", result.get("data"));
    }

    @Test
    void realTimeTaskWithEmptyParameterOnlyLogs() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error goes to a buffer with autoflush and is restored in the finally block, so
        // later tests still print as usual.
        System.setErr(new PrintStream(log, true));
        try {
            RealTimeFinishCalcTask task = new RealTimeFinishCalcTask(RequestContext.getOrCreate(), new HashMap<>());
            task.setRC(RequestContext.get());
            task.run();
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("请求参数内容为空"), log.toString());
    }
}
