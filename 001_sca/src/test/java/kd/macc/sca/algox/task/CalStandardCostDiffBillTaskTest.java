/*
 * Dispatches CalStandardCostDiffBillTask as a scheduler job with a JSON batch of difference bills,
 * then polls the scheduler's task table until the job reaches an end state. Outgoing service calls
 * are recorded in a table. The tests compare that table's row count before and after each run, so
 * they hold in either order. A two-bill batch gives one buildDiffBill call that carries both
 * bills; an empty batch completes without a call, and a missing batch parameter fails the job.
 */
package kd.macc.sca.algox.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.DataFiles;
import host.services.ServiceCalls;
import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;

/** A batch of standard-cost difference bills, run by the scheduler, goes to the inventory-accounting service. */
class CalStandardCostDiffBillTaskTest {

    /**
     * The two bills differ in material and in the sign of adjustamt, and both must appear in the
     * arguments of the single recorded call.
     */
    private static final String BILLS = "[{\"calorg\":200,\"costaccount\":300,\"material\":900,\"difftype\":\"1\",\"costelement\":50,"
            + "\"costsubelement\":51,\"adjustamt\":120.0},{\"calorg\":200,\"costaccount\":300,\"material\":901,\"difftype\":\"1\","
            + "\"costelement\":50,\"costsubelement\":51,\"adjustamt\":-15.5}]";

    @BeforeAll
    static void data() throws Exception {
        RequestContext.getOrCreate().setUserId("1");
        DataFiles.load("demo/j10-diffbills.json");
        // Creates the table that records service calls, which calls() reads.
        ServiceCalls.createTable();
    }

    /** Dispatches the task as the difference transfer does and waits for its end state. */
    private static String run(Map<String, Object> params) throws InterruptedException {
        JobInfo job = new JobInfo();
        job.setName("difference bills");
        job.setJobType(JobType.BIZ);
        job.setAppId("sca");
        job.setTaskClassname(CalStandardCostDiffBillTask.class.getName());
        job.setRunByUserId(1L);
        job.setParams(params);
        // The job id is compared below with the fid column using Long.equals, so the stored value
        // has to be a Long for a match.
        Long id = Long.valueOf(JobClient.dispatch(job));
        // Polls up to 200 times at 50 ms each, about ten seconds in all; a job that has not ended
        // by then returns RUNNING, and the caller's assertion fails.
        for (int i = 0; i < 200; i++) {
            for (Map<String, Object> r : DataFiles.rows("t_sch_task")) {
                if (id.equals(r.get("fid")) && ("COMPLETED".equals(r.get("fstatus")) || "FAILED".equals(r.get("fstatus")))) {
                    return (String) r.get("fstatus");
                }
            }
            Thread.sleep(50);
        }
        return "RUNNING";
    }

    private static Map<String, Object> params(String bills) {
        Map<String, Object> p = new HashMap<>();
        // A null batch leaves the key out entirely; the failing-run test relies on this.
        if (bills != null) p.put("currBatchDms", bills);
        p.put("batchInfo", "1/1");
        return p;
    }

    private static List<Map<String, Object>> calls() {
        return DataFiles.rows("t_host_servicecall");
    }

    @Test
    void batchReachesBuildDiffBillOnce() throws Exception {
        int before = calls().size();
        assertEquals("COMPLETED", run(params(BILLS)));
        List<Map<String, Object>> calls = calls();
        assertEquals(before + 1, calls.size());
        // The newest row is the one this run added, since the count grew by exactly one.
        Map<String, Object> call = calls.get(calls.size() - 1);
        assertEquals("fi.cal.CalStandardCostDiffBillService", call.get("fservice"));
        assertEquals("buildDiffBill", call.get("fmethod"));
        String args = String.valueOf(call.get("fargs"));
        assertTrue(args.contains("\"material\":900") && args.contains("\"adjustamt\":-15.5"), args);
    }

    @Test
    void emptyBatchCallsNothingAndMissingBatchFails() throws Exception {
        int before = calls().size();
        assertEquals("COMPLETED", run(params("[]")));
        // Neither the empty run nor the failed run may add a call, so the count stays where it
        // was.
        assertEquals("FAILED", run(params(null)));
        assertEquals(before, calls().size());
    }
}
