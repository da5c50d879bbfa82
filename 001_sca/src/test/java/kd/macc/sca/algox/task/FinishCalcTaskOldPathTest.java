/*
 * Builds FinishCalcTask from a JSON parameter string with the cost-object list filled in, and runs
 * it on the test thread with the current request context. It then checks what the task saved: the
 * calculation result's entry lines, one cost confirmation, the calc report's lines, a resource
 * absorption row, the task record and the sent messages. Setup loads a demo file, adds a labour
 * standard line, sets a version and an aux property on a cost update, and saves both. One test
 * runs the task twice to show that a rerun replaces results rather than adding more. The other
 * holds the FINISH lock while an empty cost-object list is run.
 */
package kd.macc.sca.algox.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.DataFiles;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.wip.CalcMutexHelper;

/** Older path: FinishCalcTask without calcVersion runs FinisCalcProcessor over the strategy processors. */
class FinishCalcTaskOldPathTest {

    private static final long CO = 3000000071L;
    private static final long ACCT = 3000000041L;
    /**
     * The period id used in the result filter; PARAM carries the same value as its period.
     */
    private static final long MAY = 3000000021L;
    /**
     * %s takes the JSON array of cost-object ids. taskRecordId and calcReportId are the records
     * checked afterwards, and 0.01 and 0.05 bound the difference ratio that the confirmation check
     * uses.
     */
    private static final String PARAM = "{\"org\":3000000001,\"costaccount\":3000000041,\"period\":3000000021,\"costcenters\":[3000000051],"
            + "\"costobjects\":%s,\"currencyId\":3000000011,\"startDate\":\"2024-05-01\",\"endDate\":\"2024-05-31\",\"matCalType\":\"3\","
            + "\"mfgCalType\":\"4\",\"checkway\":\"1\",\"checkConfigId\":3000000950,\"taskRecordId\":3000000901,\"calcReportId\":\"3000000960\","
            + "\"minDiffRate\":0.01,\"maxDiffRate\":0.05}";

    @BeforeAll
    static void data() throws Exception {
        RequestContext.getOrCreate().setUserId("1");
        DataFiles.load("demo/j1-finish-old.json");
        // a labour standard of 0.2 hours at 20 on the line's resource, and a cost update of version 7001 / aux property 8001
        DynamicObject std = BusinessDataServiceHelper.loadSingle(3000000601L, "cad_calceffectiveresult");
        // addNew appends the line to the loaded object only; nothing is stored until the save at
        // the end of setup.
        DynamicObject labour = std.getDynamicObjectCollection("entryentity").addNew();
        labour.set("element", 3000000082L);
        labour.set("subelement", 3000000092L);
        labour.set("resource", 3000000101L);
        labour.set("calcbasis", "001");
        labour.set("qty", new BigDecimal("0.2"));
        labour.set("stdprice", new BigDecimal("20"));
        labour.set("datatype", "2");
        DynamicObject update = BusinessDataServiceHelper.loadSingle(3000000801L, "cad_costupdateestablished");
        update.getDynamicObjectCollection("productentry").get(0).set("promatversion", 7001L);
        update.getDynamicObjectCollection("productentry").get(0).set("proauxpty", 8001L);
        // Both objects are saved in one call, before any test runs the task.
        SaveServiceHelper.save(new DynamicObject[] {std, update});
    }

    private static void run(String costObjects) {
        // The parameter string is formatted again for each run, and the task runs on the calling
        // thread.
        FinishCalcTask task = new FinishCalcTask(String.format(PARAM, costObjects));
        // Gives the task the test's request context, which carries user 1 from setup.
        task.setRC(RequestContext.get());
        task.run();
    }

    private static DynamicObject[] results() {
        // Loads every result for the org, period MAY and cost object CO; the rerun test expects
        // exactly one.
        return BusinessDataServiceHelper.load("sca_calcresult", "id,org,period,costobject,entryentity.caltype,entryentity.datatype,"
                + "entryentity.difftype,entryentity.subelement,entryentity.pdstartamount,entryentity.pdcurramount,entryentity.pdcompanount,"
                + "entryentity.pdendamount,entryentity.pdcompqty,entryentity.pdendqty,entryentity.costupdatediffamt,entryentity.matversion,"
                + "entryentity.auxpty",
                new QFilter("org", "=", 3000000001L).and("period", "=", MAY).and("costobject", "=", CO).toArray());
    }

    private static DynamicObject entry(DynamicObject result, String calType, String dataType, String diffType) {
        // Returns the first entry that matches the calc type and data type, ignoring diff type
        // when it is null. It returns null when nothing matches, so a missing line fails with a
        // NullPointerException in the caller.
        return result.getDynamicObjectCollection("entryentity").stream().filter(e -> calType.equals(e.getString("caltype"))
                && dataType.equals(e.getString("datatype")) && (diffType == null || diffType.equals(e.getString("difftype"))))
                .findFirst().orElse(null);
    }

    /** Messages sent so far (the message table is made by the first message). */
    private static int messages() {
        // rows throws IllegalStateException until the message table exists, and that case counts
        // as zero messages.
        try {
            return (int) DataFiles.rows("t_msg_message").stream().filter(m -> "完工产品结算".equals(m.get("ftitle"))).count();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // Compares numerically, ignoring scale; the supplier builds the failure message only when
        // the assertion fails.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> "expected " + expected + " but was " + actual);
    }

    @Test
    void calculatesResultsConfirmationsAndTaskRecordAgainOnRerun() throws Exception {
        // The second run must replace the first run's results rather than add a second result.
        run("[3000000071]");
        run("[3000000071]");
        Thread.sleep(300); // the relabelled results of the first run are deleted on a pool thread
        DynamicObject[] results = results();
        // Only one result remains after both runs.
        assertEquals(1, results.length);
        DynamicObject result = results[0];
        // material sub-part line: opening 40 (April end), current 100, completed 5 * 2 * 20 = 100 at standard, end 40
        DynamicObject mat = entry(result, "3", "2", "1");
        assertAmount("40", mat.getBigDecimal("pdstartamount"));
        assertAmount("100", mat.getBigDecimal("pdcurramount"));
        assertAmount("100", mat.getBigDecimal("pdcompanount"));
        assertAmount("40", mat.getBigDecimal("pdendamount"));
        // resource fee: 2 hours = 120 minutes at 60 an hour; in the sub-part line with its standard 5 * 20 = 100
        assertAmount("120", entry(result, "4", "3", "2").getBigDecimal("pdcurramount"));
        DynamicObject fee = entry(result, "3", "2", "2");
        assertAmount("120", fee.getBigDecimal("pdcurramount"));
        assertAmount("100", fee.getBigDecimal("pdcompanount"));
        assertAmount("20", fee.getBigDecimal("pdendamount"));
        DynamicObject total = entry(result, "5", "98", null);
        assertAmount("5", total.getBigDecimal("pdcompqty"));
        assertAmount("5", total.getBigDecimal("pdendqty"));
        // Equals the cost-update line's difference of 3 checked below.
        assertAmount("3", total.getBigDecimal("costupdatediffamt"));
        // 223 is material 100 + fee 120 + cost-update difference 3, and the end amount 63 is 40 +
        // 20 + 3.
        assertAmount("223", total.getBigDecimal("pdcurramount"));
        assertAmount("63", total.getBigDecimal("pdendamount"));
        DynamicObject update = entry(result, "3", "2", "3");
        assertAmount("3", update.getBigDecimal("costupdatediffamt"));
        // The version and aux property set in setup are carried onto the cost-update line.
        assertEquals(7001L, update.getLong("matversion.id"));
        assertEquals(8001L, update.getLong("auxpty.id"));

        List<Map<String, Object>> confirms = DataFiles.rows("sca_costconfirm");
        // Still one confirmation after two runs, and it points at the single result.
        assertEquals(1, confirms.size());
        assertEquals(result.getPkValue(), ((Number) confirms.get(0).get("srcbill")).longValue());
        // 200 equals the two completed amounts: material 100 + fee 100.
        assertAmount("200", (BigDecimal) confirms.get(0).get("absorbamount"));
        // rate 0 lies outside 0.01..0.05: reported once a run; every bill is confirmed
        assertEquals("B", confirms.get(0).get("bizstatus"));
        // The report is the calcReportId given in PARAM; its second line belongs to CO.
        DynamicObjectCollection exp = BusinessDataServiceHelper.loadSingle(3000000960L, "sca_calcreport").getDynamicObjectCollection("exp");
        assertEquals(2, exp.size());
        assertEquals(CO, exp.get(1).getLong("costobject.id"));
        assertAmount("200", exp.get(1).getBigDecimal("actualcost"));
        assertAmount("0", exp.get(1).getBigDecimal("differentratio"));
        // One resource absorption row after two runs.
        assertEquals(1, DataFiles.rows("sca_resourceabsorb").size());

        DynamicObject record = BusinessDataServiceHelper.loadSingle(3000000901L, "sca_taskrecord");
        assertEquals("4", record.getString("status"));
        assertTrue(record.getDynamicObjectCollection("entryentity").stream().allMatch(e -> "4".equals(e.getString("substatus"))));
        assertNotNull(record.getString("nextpagepara"));
        // the check configuration has no items, so no check failed
        assertTrue(record.getString("nextpagepara").contains("\"checkfailCount\":0"), record.getString("nextpagepara"));
        // At least two messages, one per run; the other test in this class may add one more,
        // depending on test order.
        assertTrue(messages() >= 2);
    }

    @Test
    void emptyCostObjectsFailTheTaskAndStillReleaseTheLock() {
        // Takes the FINISH lock on the cost account first and expects checkMutexAndLock to return
        // null.
        assertNull(CalcMutexHelper.checkMutexAndLock(CalcMutexHelper.FINISH, false, ACCT, ACCT + ""));
        int messages = messages();
        // An empty cost-object list.
        run("[]");
        DynamicObject record = BusinessDataServiceHelper.loadSingle(3000000901L, "sca_taskrecord");
        assertEquals("3", record.getString("status"));
        // Progress reaches 100 even though the task fails.
        assertEquals(100, record.getInt("progress"));
        // The failed run still sends exactly one message.
        assertEquals(messages + 1, messages());
        // The same call returns null again after the run, and the lock is then released so it is
        // not held for later tests.
        assertNull(CalcMutexHelper.checkMutexAndLock(CalcMutexHelper.FINISH, false, ACCT, ACCT + ""));
        CalcMutexHelper.releaseMuteInFinally(CalcMutexHelper.FINISH, false, ACCT, ACCT + "");
    }
}
