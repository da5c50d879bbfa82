/*
 * Runs CheckTask and FinishCalcTask against demo data whose check configuration flags an unaudited
 * cost adjustment bill. It reads back the check report, the task record and its entries, and
 * whether the period has any result. The helpers share fixed ids: report 3100000961, task record
 * 3100000901 and period 3100000021. The tests cover a standalone check, a finish calculation
 * stopped by the check, and a CostCalcServiceImpl call without a cost account.
 */
package kd.macc.sca.mservice.costcalc.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.DataFiles;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.task.CheckTask;
import kd.macc.sca.algox.task.FinishCalcTask;
import kd.macc.sca.algox.task.TaskRunning;
import kd.macc.sca.mservice.CostCalcServiceImpl;

import net.sf.json.JSONObject;

/**
 * The pre-calculation check (calculation version 2). The configured check finds an unaudited
 * cost adjustment bill: a failure for the finish check, a reminder for the period-end check.
 */
class CheckActionTest {

    /**
     * PARAM is a JSON body without braces, so each test can append its own fields, such as
     * calType, and wrap the result in {}.
     */
    static final String PARAM = "\"calcVersion\":\"2\",\"costaccount\":3100000041,\"calcReportId\":3100000960,"
            + "\"checkReportId\":3100000961";

    @BeforeAll
    static void data() throws Exception {
        RequestContext.getOrCreate().setUserId("1");
        DataFiles.load("demo/j1-v2.json");
        DataFiles.load("demo/j2-v2-check.json");
    }

    static void run(TaskRunning task) {
        task.setRC(RequestContext.get());
        // run is called directly, so the assertions read the stored rows only after it returns.
        task.run();
    }

    static Map<String, Object> checkReport() {
        // get throws when no report row has this id, which fails the test instead of returning
        // null.
        return DataFiles.rows("sca_calcreport").stream().filter(r -> ((Number) r.get("id")).longValue() == 3100000961L).findFirst().get();
    }

    static DynamicObject taskRecord() {
        return QueryServiceHelper.queryOne("sca_taskrecord", "status,progress", new QFilter[]{new QFilter("id", "=", 3100000901L)});
    }

    static List<DynamicObject> taskEntries() {
        return QueryServiceHelper.query("sca_taskrecord", "entryentity.subname subname,entryentity.substatus substatus,entryentity.detail detail",
                new QFilter[]{new QFilter("id", "=", 3100000901L)});
    }

    static boolean periodCalculated() {
        return QueryServiceHelper.exists("sca_calcresult", new QFilter[]{new QFilter("period", "=", 3100000021L)});
    }

    @Test
    void checkOnlyWritesTheCheckReportAndLeavesTheTaskRecord() {
        run(new CheckTask("{" + PARAM + ",\"calType\":\"sca_finishcalwizards\"}"));
        Map<String, Object> report = checkReport();
        assertEquals("6", report.get("type"));
        // The finish check writes report type 6 with one entry whose result is 6; the period-end
        // check below writes type 7.
        assertEquals("6", ((Map<?, ?>) ((List<?>) report.get("entryentity")).get(0)).get("result"));
        assertEquals(1, DataFiles.rows("sca_checkreportdetail").size());
        // check way 0: the calculation's task record is not touched
        assertEquals("2", taskRecord().getString("status"));

        // any other calType runs the period-end check, whose item is configured as a reminder only
        run(new CheckTask("{" + PARAM + ",\"calType\":\"sca_wipcalwizards\"}"));
        assertEquals("7", checkReport().get("type"));
        assertFalse(periodCalculated());
    }

    @Test
    void failedCheckStopsTheFinishCalculation() {
        run(new FinishCalcTask("{" + PARAM + "}"));
        DynamicObject record = taskRecord();
        // Status 3 with progress 100 means the run ended as failed, where the engine test expects
        // 4 for a completed run.
        assertEquals("3", record.getString("status"));
        assertEquals(100, record.getInt("progress"));
        assertTrue(taskEntries().stream().anyMatch(e -> "Check".equals(e.getString("subname")) && "3".equals(e.getString("substatus"))));
        assertFalse(periodCalculated());
        // An empty filter array asks whether any cost confirmation exists at all.
        assertFalse(QueryServiceHelper.exists("sca_costconfirm", new QFilter[0]));
        // the result page is told that the check blocked the calculation
        JSONObject page = JSONObject.fromObject(QueryServiceHelper.queryOne("sca_taskrecord", "nextpagepara",
                new QFilter[]{new QFilter("id", "=", 3100000901L)}).getString("nextpagepara"));
        assertFalse(page.getBoolean("isCalc"));
        assertEquals(1, page.getInt("checkfailCount"));
        assertEquals("完工计算结果", page.getString("finishPageTitle"));
        assertTrue(page.getLong("time") > 0);
    }

    @Test
    void withoutCostAccountTheEngineReportsItsMessageAndCalculatesNothing() {
        // No costaccount is passed, so the engine reports the message asserted below and the task
        // record turns to status 3.
        String result = new CostCalcServiceImpl().finishCalc("{\"calcVersion\":\"2\",\"org\":3100000001}");
        assertTrue(result.contains("\"allSuccess\":false"), result);
        assertTrue(taskEntries().stream().anyMatch(e -> "3".equals(e.getString("substatus"))
                && "执行成本计算时，请传入成本账簿参数值。".equals(e.getString("detail"))));
        assertEquals("3", taskRecord().getString("status"));
        assertFalse(periodCalculated());
    }
}
