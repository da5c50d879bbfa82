/*
 * Runs the difference restore task and the older processor on the demo data and checks what they
 * write. The checks cover the 60/40 split of the plate difference between finished and in-process
 * frames, the result columns and the adjustment bill behind that split, and the status of the task
 * record and calc report. They also cover the record left when the cost account argument is
 * missing. Each task run goes through run(), which fills ARGS and passes the current request
 * context to the task. The three tests share the data loaded once in data() and use separate
 * record/report pairs 1000/1100, 1001/1101 and 1002/1102, so each status check reads its own rows.
 */
package kd.macc.sca.algox.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.DataFiles;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.enums.RestoreCalcReportItemEnum;
import kd.macc.sca.algox.wip.CalcMutexHelper;

/**
 * The difference allocation of the demo data. 100 of invoice difference on the steel plate issued to
 * the frame order; the order finished 6 of the 10 frames put in, allocated by quantity. The frame's
 * calculation result holds 30 of plate at standard in the 4 frames still in process.
 */
class RestoreCalcTaskTest {

    /**
     * The %s slot takes the whole cost account pair with its trailing comma, so an empty string
     * leaves the key out of the JSON entirely; the two %d are the calc report and task record ids.
     */
    private static final String ARGS = "{\"org\":100,%s\"period\":202402,\"calcReportId\":%d,\"taskRecordId\":%d,"
            + "\"domatcoll\":true,\"validitycheck\":true,\"parallel\":false}";

    @BeforeAll
    static void data() throws Exception {
        // User 1 is set before loading so that the context handed to each task carries a user.
        RequestContext.getOrCreate().setUserId("1");
        DataFiles.load("demo/j8-diffcalc.json");
        DataFiles.load("restore/j8-records.json");
        DataFiles.load("restore/j8-wipstd.json");
    }

    private static void run(String costAccount, long reportId, long recordId) {
        RestoreCalcTask task = new RestoreCalcTask(String.format(ARGS, costAccount, reportId, recordId));
        // The task gets the context set up in data() before it runs.
        task.setRC(RequestContext.get());
        task.run();
    }

    /**
     * Every query here is limited to period 202402, the period each task is run for.
     */
    private static QFilter[] period() {
        return new QFilter("period", "=", 202402L).toArray();
    }

    @Test
    void splitsTheDifferenceBetweenFinishedAndWorkInProcess() {
        // The test expects null from the mutex check both before and after the run; the lock is
        // released at the end of the test.
        assertNull(CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.DIFFCALC, 300L));
        run("\"costaccount\":300,", 1100, 1000);

        Map<String, BigDecimal> alloc = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_purchdiffalloc", "biztype,entryentity.amount amount", period())) {
            alloc.merge(row.getString("biztype"), row.getBigDecimal("amount"), BigDecimal::add);
        }
        // By quantity, the finished 6 of 10 frames take 100 * 6 / 10 = 60 and the 4 still in
        // process take 40.
        assertEquals(0, new BigDecimal("60").compareTo(alloc.get("00")), alloc.toString());
        assertEquals(0, new BigDecimal("40").compareTo(alloc.get("01")), alloc.toString());

        // Row type 5 of the frame's result carries the finished and in-process invoice difference
        // columns next to the quantities 6 and 4.
        DynamicObject result = QueryServiceHelper.queryOne("sca_diffcalcresult",
                "compqtys,endqtys,entryentity1.compinvoicediff1 comp,entryentity1.endinvoicediff1 wip",
                new QFilter[]{new QFilter("costobject", "=", 500L), new QFilter("entryentity1.type1", "=", "5")});
        assertEquals(0, new BigDecimal("6").compareTo(result.getBigDecimal("compqtys")));
        assertEquals(0, new BigDecimal("4").compareTo(result.getBigDecimal("endqtys")));
        assertEquals(0, new BigDecimal("60").compareTo(result.getBigDecimal("comp")));
        assertEquals(0, new BigDecimal("40").compareTo(result.getBigDecimal("wip")));
        // the actual cost in process is its standard plus its differences, as for the other columns
        DynamicObject plate = QueryServiceHelper.queryOne("sca_diffcalcresult", "entryentity1.endactcostupamt1 wip",
                new QFilter[]{new QFilter("costobject", "=", 500L), new QFilter("entryentity1.type1", "=", "1")});
        // The 30 of plate at standard in process plus the 40 difference gives 70.
        assertEquals(0, new BigDecimal("70").compareTo(plate.getBigDecimal("wip")));

        // the finished part goes to the frame through the inventory-accounting difference bill service
        DynamicObject bill = QueryServiceHelper.queryOne("cal_costadjust_subentity", "billstatus,entryentity.adjustamt amount",
                new QFilter[]{new QFilter("biztype", "=", "A"), new QFilter("entryentity.material", "=", 901L)});
        assertEquals(0, new BigDecimal("60").compareTo(bill.getBigDecimal("amount")));

        DynamicObject record = BusinessDataServiceHelper.loadSingle(1000L, "sca_taskrecord");
        assertEquals("4", record.getString("status"));
        // Progress reaches 100 on success.
        assertEquals(100, record.getInt("progress"));
        DynamicObject report = BusinessDataServiceHelper.loadSingle(1100L, "sca_restore_calcreport");
        assertEquals("4", report.getString("type"));
        // The report holds one entry for each step recorded on the task record.
        assertEquals(record.getDynamicObjectCollection("entryentity").size(), report.getDynamicObjectCollection("entryentity").size());
        assertNull(CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.DIFFCALC, 300L), "the diffcalc lock was released");
        // Releases the lock still held after the last check so it does not carry over to other
        // tests.
        CalcMutexHelper.releaseXMutex(CalcMutexHelper.DIFFCALC, 300L);
    }

    @Test
    void withoutCostAccountTheTaskRecordFails() {
        // Without a cost account in the arguments, the task record ends with a single failure
        // step.
        run("", 1101, 1001);
        DynamicObject record = BusinessDataServiceHelper.loadSingle(1001L, "sca_taskrecord");
        assertEquals("3", record.getString("status"));
        // Progress is 100 even though the run failed.
        assertEquals(100, record.getInt("progress"));
        // record 1001 had no steps: one failure step, seq 1, carrying the input message
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
        assertEquals(1, entries.size());
        assertEquals(1, entries.get(0).getInt("seq"));
        assertEquals("3", entries.get(0).getString("substatus"));
        // The message asks for the cost account book parameter to be passed when running the cost
        // calculation.
        assertTrue(entries.get(0).getString("subparam_tag").startsWith("执行成本计算时，请传入成本账簿参数值。"),
                entries.get(0).getString("subparam_tag"));
        // The calc report gets the same failed type 3 as the record.
        assertEquals("3", BusinessDataServiceHelper.loadSingle(1101L, "sca_restore_calcreport").getString("type"));
    }

    @Test
    void olderProcessorRecordsEveryStep() {
        // The older processor takes its own dates, currency and check report in the arguments, and
        // runs with validity checks off.
        new RestoreCalcProcessor().calculate("{\"org\":100,\"costaccount\":300,\"period\":202402,\"currencyId\":1,"
                + "\"startDate\":\"2024-02-01\",\"endDate\":\"2024-02-29\",\"appNum\":\"sca\",\"validitycheck\":false,"
                + "\"domatcoll\":true,\"parallel\":false,\"taskRecordId\":1002,\"calcReportId\":1102,\"checkReportId\":1200}");
        DynamicObject record = BusinessDataServiceHelper.loadSingle(1002L, "sca_taskrecord");
        assertEquals("4", record.getString("status"));
        assertEquals(100, record.getInt("progress"));
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
        assertFalse(entries.isEmpty());
        for (DynamicObject entry : entries) {
            // Every recorded step must end with substatus 4; subname in the assertion message
            // names any step that did not.
            assertEquals("4", entry.getString("substatus"), entry.getString("subname"));
        }
        // the summary step is recorded under its own item, not under the transfer-out's
        assertTrue(entries.stream().anyMatch(e -> e.getLong("detailconfig") == RestoreCalcReportItemEnum.DEALCALCRESULT.getValue()
                && RestoreCalcReportItemEnum.getName(RestoreCalcReportItemEnum.DEALCALCRESULT.getValue()).equals(e.getString("subname"))));
        // The next-page parameters carry calc report id 1102, linking the record to its report.
        assertTrue(record.getString("nextpagepara").contains("\"calcReportId\":1102"), record.getString("nextpagepara"));
    }
}
