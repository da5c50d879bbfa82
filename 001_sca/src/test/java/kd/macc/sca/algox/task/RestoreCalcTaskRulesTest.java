/*
 * Runs the difference restore calculation on shared demo data and checks how the rules split a
 * purchase difference. The checks cover splitting by equivalent units and joint-product weights, a
 * run that stops with a check detail when a cost centre lacks a standard, the older processor's
 * per-element split, and adjustment-only amounts in both difference check queries. The data files
 * are loaded once for the class and every test reads and writes that same store, so the tests run
 * in @Order order. The second test deletes allocation standard 750, and later tests load further
 * files over the same data.
 */
package kd.macc.sca.algox.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import host.DataFiles;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.sca.algox.calc.input.CalcDataArgs;
import kd.macc.sca.algox.restore.report.DiffCheckQueryHelper;
import kd.macc.sca.algox.restore.report.DiffCheckReportArgs;

/**
 * Difference allocation rules: the frame order also yields an offcut (joint product, weight 0.5); 2 frames were in process from
 * January, and the sub-element's standard is equivalent units (0.5) while the cost centre's default is by quantity.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RestoreCalcTaskRulesTest {

    /**
     * User 1 is set before loading because run() hands this same context to each task; the three
     * files together make the data for org 100, cost account 300 and period 202402.
     */
    @BeforeAll
    static void data() throws Exception {
        RequestContext.getOrCreate().setUserId("1");
        DataFiles.load("demo/j8-diffcalc.json");
        DataFiles.load("restore/j8-records.json");
        DataFiles.load("restore/j8-joint.json");
    }

    /**
     * Builds the task's JSON arguments with validity checks on and serial execution; reportId and
     * recordId pick the calc report and task record the run writes its outcome to.
     */
    private static void run(long reportId, long recordId) {
        RestoreCalcTask task = new RestoreCalcTask("{\"org\":100,\"costaccount\":300,\"period\":202402,\"calcReportId\":" + reportId
                + ",\"taskRecordId\":" + recordId + ",\"domatcoll\":true,\"validitycheck\":true,\"parallel\":false}");
        task.setRC(RequestContext.get());
        task.run();
    }

    @Test
    @Order(1)
    void finishedShareFollowsEquivalentUnitsAndJointWeights() {
        run(1100, 1000);
        // finished = 6 + 4 * 0.5 = 8; in process = (2 + 10 - 6) + (4 - 4) = 6 -> 100 * 8 / (6 * 0.5 + 8) = 72.73
        Map<String, BigDecimal> alloc = new HashMap<>();
        // Keys each allocation by business type and receiving cost object and adds up the amounts
        // of all entry rows under that key, so 00 holds the finished share and 01 the in-process
        // one.
        for (DynamicObject row : QueryServiceHelper.query("sca_purchdiffalloc", "biztype,becostobject,entryentity.amount amount",
                new QFilter("period", "=", 202402L).toArray())) {
            alloc.merge(row.getString("biztype") + "/" + row.getLong("becostobject"), row.getBigDecimal("amount"), BigDecimal::add);
        }
        // Exactly three keys: the finished 72.73 split over the frame (500) and the offcut (501),
        // and the in-process part on the frame alone.
        assertEquals(3, alloc.size(), alloc.toString());
        // The finished 72.73 goes by joint weight, 6 frames against 4 offcuts * 0.5 = 2, so 72.73
        // * 6 / 8 = 54.55 and 72.73 * 2 / 8 = 18.18.
        assertEquals(0, new BigDecimal("54.55").compareTo(alloc.get("00/500")), alloc.toString());
        assertEquals(0, new BigDecimal("18.18").compareTo(alloc.get("00/501")), alloc.toString());
        // The in-process share is the remainder, 100 - 72.73 = 27.27, and stays on the frame
        // order.
        assertEquals(0, new BigDecimal("27.27").compareTo(alloc.get("01/500")), alloc.toString());
        // Status 4 is what a completed run leaves on the task record.
        assertEquals("4", BusinessDataServiceHelper.loadSingle(1000L, "sca_taskrecord").getString("status"));
    }

    @Test
    @Order(2)
    void aCostCentreWithoutStandardStopsTheRunWithACheckDetail() {
        // With standard 750 gone, the test expects cost centre 600 to have no allocation standard
        // left.
        DeleteServiceHelper.delete("sca_proallocstd", new QFilter("id", "=", 750L).toArray());
        run(1101, 1001);
        DynamicObject record = BusinessDataServiceHelper.loadSingle(1001L, "sca_taskrecord");
        // Status 3 marks the stopped run.
        assertEquals("3", record.getString("status"));
        DynamicObject detail = QueryServiceHelper.queryOne("sca_checkreportdetail", "item,entryentity.checkdetail checkdetail,entryentity.costcenter costcenter",
                new QFilter("entryentity.costcenter", "=", 600L).toArray());
        // The item names the step that generates the difference allocation bill, and the detail
        // says that no difference allocation standard was obtained.
        assertTrue(detail.getString("item").contains("生成差异分配单"), detail.getString("item"));
        assertEquals("未获取差异分摊分配标准。", detail.getString("checkdetail"));
        // get() throws if no step has substatus 3, so a run without a failed step also fails the
        // test.
        DynamicObject failed = record.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> "3".equals(e.getString("substatus"))).findFirst().get();
        // The failed step names the check report detail entity as the one to show next.
        assertEquals("sca_checkreportdetail", failed.getString("subnextentity"));
    }

    /** Runs the older processor on the data file and checks that the plate's 100 goes 60 to the frame, 40 to the offcut. */
    private static void olderProcessorSplitsThePlate6To4(String dataFile) throws Exception {
        // Loading the file over the class data reshapes the plate's difference before the
        // processor runs with validity checks off.
        DataFiles.load(dataFile);
        new RestoreCalcProcessor().calculate("{\"org\":100,\"costaccount\":300,\"period\":202402,\"currencyId\":1,"
                + "\"startDate\":\"2024-02-01\",\"endDate\":\"2024-02-29\",\"appNum\":\"sca\",\"validitycheck\":false,"
                + "\"domatcoll\":true,\"parallel\":false,\"taskRecordId\":1002,\"calcReportId\":1102,\"checkReportId\":1200}");
        Map<Long, BigDecimal> alloc = new HashMap<>();
        // Sums every allocation row of material 900 per cost object, so an amount allocated more
        // than once would push the totals above 60 and 40.
        for (DynamicObject row : QueryServiceHelper.query("sca_purchdiffalloc", "entryentity.costobject costobject,entryentity.amount amount",
                new QFilter("material", "=", 900L).toArray())) {
            alloc.merge(row.getLong("costobject"), row.getBigDecimal("amount"), BigDecimal::add);
        }
        assertEquals(0, new BigDecimal("60").compareTo(alloc.get(500L)), alloc.toString());
        assertEquals(0, new BigDecimal("40").compareTo(alloc.get(501L)), alloc.toString());
    }

    @Test
    @Order(3)
    void olderProcessorSplitsASharedDifferenceOnce() throws Exception {
        // the steel plate is now shared by the frame and the offcut, 6:4
        olderProcessorSplitsThePlate6To4("restore/j8-shared.json");
    }

    @Test
    @Order(4)
    void olderProcessorSharesEachElementOfTheDifferenceOnItsOwn() throws Exception {
        // the plate's 100 is 70 of material and 30 of processing: 42 + 18 and 28 + 12, not the 100 once per element
        olderProcessorSplitsThePlate6To4("restore/j8-twoelements.json");
    }

    @Test
    @Order(5)
    void anAdjustmentWithoutDifferenceBillsIsReportedByTheChecks() throws Exception {
        // 15 adjusted on the bracket's inbound with no difference bill behind it
        DataFiles.load("restore/j8-adjustonly.json");
        DiffCheckReportArgs args = new DiffCheckReportArgs();
        args.setOrgId(100L);
        args.setCostaccountId(300L);
        args.setPeriod(202402L);
        args.setShowdiffonly(true);
        args.setDiffTypes(new String[]{""});
        CalcDataArgs olderArgs = new CalcDataArgs();
        olderArgs.setOrgId(100L);
        olderArgs.setCostAccount(300L);
        olderArgs.setPeriod(202402L);
        // The same expectation is checked against the report helper and against the task-package
        // helper of the same name, both given the same org, cost account and period.
        for (DataSet check : new DataSet[]{DiffCheckQueryHelper.queryDiff(args), kd.macc.sca.algox.task.DiffCheckQueryHelper.queryDiff(olderArgs)}) {
            Map<Long, BigDecimal> diffs = new HashMap<>();
            // Keyed by material, so a second row for the same material overwrites the first.
            check.forEach(row -> diffs.put(row.getLong("material"), row.getBigDecimal("diffamount")));
            // The 15 adjusted with no bill behind it shows as a difference of -15 on material 903.
            assertEquals(0, new BigDecimal("-15").compareTo(diffs.get(903L)), diffs.toString());
        }
    }
}
