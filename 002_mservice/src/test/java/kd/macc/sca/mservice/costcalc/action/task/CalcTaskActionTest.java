/*
 * Runs the version-2 finish calculation for cost account 3100000041 with the parallel data file
 * loaded over the base demo data. It then checks the results: a single sch_task row that ended
 * COMPLETED, a completed amount of 110 in the total row (caltype 5) of period 3100000021, one cost
 * confirmation with bizstatus B, and task record 3100000901 at status 4 with progress 100.
 */
package kd.macc.sca.mservice.costcalc.action.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.DataFiles;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.task.FinishCalcTask;

/** Finish calculation (version 2) in parallel mode: scaCalcParallel = 1 sends each batch to the scheduler as a CalcTaskAction. */
class CalcTaskActionTest {

    @BeforeAll
    static void data() throws Exception {
        RequestContext.getOrCreate().setUserId("1");
        DataFiles.load("demo/j1-v2.json");
        DataFiles.load("demo/j1-v2-parallel.json");
    }

    @Test
    void batchesRunAsScheduledTasks() {
        FinishCalcTask task = new FinishCalcTask("{\"calcVersion\":\"2\",\"costaccount\":3100000041,\"calcReportId\":3100000960,"
                + "\"checkReportId\":3100000961,\"minDiffRate\":-1,\"maxDiffRate\":1}");
        task.setRC(RequestContext.get());
        task.run();

        // sch_task has no t_ prefix, so DataFiles.rows reads it as an entity. The row must already
        // be COMPLETED when run() returns, so the scheduled batch has finished by then.
        List<Map<String, Object>> jobs = DataFiles.rows("sch_task");
        assertEquals(1, jobs.size());
        assertEquals("COMPLETED", jobs.get(0).get("status"));
        DynamicObject total = QueryServiceHelper.queryOne("sca_calcresult", "entryentity.pdcompanount comp,entryentity.diff diff",
                new QFilter[]{new QFilter("period", "=", 3100000021L), new QFilter("entryentity.caltype", "=", "5")});
        // compareTo is used instead of equals so that a stored 110.00 still matches 110.
        assertEquals(0, total.getBigDecimal("comp").compareTo(new java.math.BigDecimal("110")));
        assertEquals(1, QueryServiceHelper.query("sca_costconfirm", "id", new QFilter[]{new QFilter("bizstatus", "=", "B")}).size());
        // Status "4" together with progress 100 is the state this test expects of the finish
        // task's record once the run is over.
        DynamicObject record = QueryServiceHelper.queryOne("sca_taskrecord", "status,progress", new QFilter[]{new QFilter("id", "=", 3100000901L)});
        assertEquals("4", record.getString("status"));
        assertEquals(100, record.getInt("progress"));
    }
}
