/*
 * Runs PeriodEndCalcTask on the test thread with a JSON parameter string and checks what it saves.
 * That covers unabsorbed-difference bills, total manufacturing fee rows, the result's entry and
 * unabsorbed lines, cost confirmations, the task record and messages. Setup loads three data files
 * and appends a total row with 4 units to the earlier period's result. The three tests share that
 * data and must run in @Order sequence. The second test marks the first test's bill as vouchered
 * and raises the allocated fee, so it relies on the first test's output. The third runs with
 * isCalc false and expects the task record to fail.
 */
package kd.macc.sca.algox.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import host.DataFiles;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import net.sf.json.JSONObject;

/** Older path: PeriodEndCalcTask without calcVersion runs wip.CalcHelper.calcPeriodEnd. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PeriodEndCalcTaskOldPathTest {

    private static final long CO = 3000000071L;
    private static final long CO2 = 3000000072L;
    /**
     * %s takes isCalc. taskRecordId and calcReportId are quoted strings here, yet they are the
     * same ids that record() and the report check load as longs.
     */
    private static final String PARAM = "{\"orgId\":3000000001,\"costAcctId\":3000000041,\"periodId\":3000000021,"
            + "\"costObjects\":[3000000071],\"costCenterIds\":[3000000051],\"currencyId\":3000000011,\"startDate\":\"2024-05-01\","
            + "\"endDate\":\"2024-05-31\",\"calcReportId\":\"3000000960\",\"taskRecordId\":\"3000001101\",\"isCalc\":%s,"
            + "\"matCalType\":\"1\",\"mfgCalType\":\"2\",\"time\":1717146000000}";

    @BeforeAll
    static void data() throws Exception {
        RequestContext.getOrCreate().setUserId("1");
        DataFiles.load("demo/j1-finish-old.json");
        DataFiles.load("demo/j3-periodend-old.json");
        // WIP by equivalent units (rule 2, 0.5), a cost update of material version 7001 / aux property 8001,
        // and April's total row with its 4 units in WIP
        DataFiles.load("j3-periodend-allocstd.json");
        DynamicObject april = BusinessDataServiceHelper.loadSingle(3000000851L, "sca_calcresult");
        // The appended total row is saved before any run, so each calculation reads it.
        DynamicObject aprilTotal = april.getDynamicObjectCollection("entryentity").addNew();
        aprilTotal.set("caltype", "5");
        aprilTotal.set("datatype", "99");
        aprilTotal.set("pdendqty", 4);
        SaveServiceHelper.save(new DynamicObject[] {april});
    }

    private static void run(boolean isCalc) {
        PeriodEndCalcTask task = new PeriodEndCalcTask(String.format(PARAM, isCalc));
        task.setRC(RequestContext.get());
        task.run();
    }

    /** Unabsorbed-difference amounts per cost object, without and with voucher. */
    private static Map<String, String> unabsorbed() {
        // Keys each bill by its cost-object id, with "V" added when it has a voucher number; the
        // value is difftotal as plain text, so 30.00 becomes "30". toMap throws on a duplicate
        // key, so two bills with the same object and voucher state fail the test.
        return DataFiles.rows("sca_unabsorbdiff").stream().collect(Collectors.toMap(
                r -> r.get("costobject") + (r.get("vouchernum") == null || "".equals(r.get("vouchernum")) ? "" : "V"),
                r -> ((BigDecimal) r.get("difftotal")).stripTrailingZeros().toPlainString()));
    }

    private static DynamicObject result(long costObject) {
        // Takes the first result for the period and cost object; if none exists, the [0] index
        // throws.
        return BusinessDataServiceHelper.load("sca_calcresult", "id,costobject,entryentity.caltype,entryentity.datatype,"
                + "entryentity.pdendqty,entryentity.difftype,entryentity.pdcurramount,entryentity.pdendamount,entryentity.diff,"
                + "entryentity.matversion,entryentity.auxpty,unabsorbentry.mfgtype,unabsorbentry.mfgsubelement,unabsorbentry.mfgpddiffamt",
                new QFilter("period", "=", 3000000021L).and("costobject", "=", costObject).toArray())[0];
    }

    private static DynamicObject entry(String calType, String dataType, String diffType) {
        // Reloads the result on every call; a null data type or diff type matches any value, and
        // get() throws when no entry matches.
        return result(CO).getDynamicObjectCollection("entryentity").stream().filter(e -> calType.equals(e.getString("caltype"))
                && (dataType == null || dataType.equals(e.getString("datatype")))
                && (diffType == null || diffType.equals(e.getString("difftype")))).findFirst().get();
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> "expected " + expected + " but was " + actual);
    }

    private static DynamicObject record() {
        return BusinessDataServiceHelper.loadSingle(3000001101L, "sca_taskrecord");
    }

    private static long messages() {
        return DataFiles.rows("t_msg_message").stream().filter(m -> "期末成本计算".equals(m.get("ftitle"))).count();
    }

    @Test
    @Order(1)
    void savesResultsUnabsorbedFeesAndDeletesUnconfirmedConfirmations() {
        // Two confirmations for the same cost object, one with bizstatus A and one with B; after
        // the run, only the B bill may remain.
        DynamicObject unconfirmed = BusinessDataServiceHelper.newDynamicObject("sca_costconfirm");
        DynamicObject confirmed = BusinessDataServiceHelper.newDynamicObject("sca_costconfirm");
        for (DynamicObject bill : new DynamicObject[] {unconfirmed, confirmed}) {
            bill.set("org", 3000000001L);
            bill.set("costaccount", 3000000041L);
            bill.set("period", 3000000021L);
            bill.set("costobject", CO);
            bill.set("costcenter", 3000000051L);
        }
        unconfirmed.set("bizstatus", "A");
        confirmed.set("bizstatus", "B");
        SaveServiceHelper.save(new DynamicObject[] {unconfirmed, confirmed});

        run(true);
        // labour fee: 150 allocated - 120 absorbed by the resource use; the second object absorbed nothing of its 50
        assertEquals(Map.of(CO + "", "30", CO2 + "", "50"), unabsorbed());
        // Two total manufacturing fee rows, matching the two cost objects with unabsorbed fees.
        assertEquals(2, DataFiles.rows("sca_totalmfgfee").size());
        DynamicObject mfg = result(CO).getDynamicObjectCollection("unabsorbentry").get(0);
        assertEquals(3000000092L, mfg.getLong("mfgsubelement.id"));
        assertEquals(0, new BigDecimal("30").compareTo(mfg.getBigDecimal("mfgpddiffamt")));
        assertEquals(1, result(CO2).getDynamicObjectCollection("unabsorbentry").size());
        // The total entry is found by calc type alone, so its data type of 99 is checked
        // separately.
        DynamicObject total = entry("5", null, null);
        assertEquals("99", total.getString("datatype"));
        assertAmount("9", total.getBigDecimal("pdendqty"));
        // current total: material 100, labour fee 120, cost updates 3 and 2
        assertAmount("225", total.getBigDecimal("pdcurramount"));
        // WIP 40 of the material line: 40 * 5 finished / (9 in WIP * 0.5 + 5) = 21.05 to the difference
        DynamicObject mat = entry("1", "2", "1");
        assertAmount("21.05", mat.getBigDecimal("diff"));
        // The WIP keeps the rest: 40 - 21.05 = 18.95.
        assertAmount("18.95", mat.getBigDecimal("pdendamount"));
        // The cost-update line is found by version 7001 from the loaded data and must carry aux
        // property 8001.
        DynamicObject update = result(CO).getDynamicObjectCollection("entryentity").stream()
                .filter(e -> "3".equals(e.getString("difftype")) && e.getLong("matversion.id") == 7001L).findFirst().get();
        assertEquals(8001L, update.getLong("auxpty.id"));
        // the report keeps the counts of the task record's page parameters
        assertEquals(JSONObject.fromObject(record().getString("nextpagepara")).get("unAbsorbCoCount"), JSONObject.fromObject(
                BusinessDataServiceHelper.loadSingle(3000000960L, "sca_calcreport").getString("nextpagepara")).get("unAbsorbCoCount"));

        List<Map<String, Object>> confirms = DataFiles.rows("sca_costconfirm");
        // Only the B bill remains; the A bill was deleted by the run.
        assertEquals(1, confirms.size());
        assertEquals("B", confirms.get(0).get("bizstatus"));
        assertEquals("4", record().getString("status"));
        assertEquals(1, messages());
    }

    @Test
    @Order(2)
    void recalculationKeepsVoucheredDifferencesAndPostsOnlyTheRest() {
        // Takes CO's bill; the first test left exactly one.
        DynamicObject bill = BusinessDataServiceHelper.load("sca_unabsorbdiff", "id,vouchernum",
                new QFilter("costobject", "=", CO).toArray())[0];
        bill.set("vouchernum", "V-0001");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        DynamicObject alloc = BusinessDataServiceHelper.loadSingle(3000001001L, "cad_mfgfeeallocco");
        // Raises the allocated amount on the first allocation line from 150 to 160.
        alloc.getDynamicObjectCollection("entryentity").get(0).set("allocamt", new BigDecimal("160"));
        SaveServiceHelper.save(new DynamicObject[] {alloc});

        run(true);
        // 160 - 120 = 40 unabsorbed, of which 30 is already in a vouchered bill
        assertEquals(Map.of(CO + "V", "30", CO + "", "10", CO2 + "", "50"), unabsorbed());
        // The result's unabsorbed line holds the full 40, not only the 10 posted in the new bill.
        assertEquals(0, new BigDecimal("40").compareTo(result(CO).getDynamicObjectCollection("unabsorbentry").get(0)
                .getBigDecimal("mfgpddiffamt")));
    }

    @Test
    @Order(3)
    void failedCheckStopsTheCalculationButStillNotifies() {
        long before = messages();
        // isCalc false makes the task fail, as the status 3 checks below expect.
        run(false);
        DynamicObject record = record();
        assertEquals("3", record.getString("status"));
        // The record's line for this detail config carries substatus 3, matching the overall
        // status.
        assertTrue(record.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(e -> e.getLong("detailconfig") == 888831548223175680L && "3".equals(e.getString("substatus"))));
        // Exactly one more message, even though the task failed.
        assertEquals(before + 1, messages());
    }
}
