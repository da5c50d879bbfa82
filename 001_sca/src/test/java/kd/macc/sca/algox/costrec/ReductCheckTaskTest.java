/*
 * Tests ReductCheckTask end to end. A JSON parameter names the report, task record, org, book,
 * period and options, and after run() the report entries, their check details and the task record
 * are read back. The checkMode option decides whether the task record is closed with a next-page
 * parameter. checkItemList limits which checkers run, and appnum chooses which configuration of
 * checkers is used.
 */
package kd.macc.sca.algox.costrec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.DataFiles;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The cost-reduction pre-check runs the configured checkers and closes its report. */
class ReductCheckTaskTest {

    @BeforeAll
    static void data() throws Exception {
        RequestContext.getOrCreate().setUserId("1");
        DataFiles.load("demo/j7-reductcheck.json");
        DataFiles.load("j7-reductcheck-more.json");
    }

    private static void run(long reportId, long taskRecordId, String extra) {
        // Builds the parameter by string concatenation, so extra must start with a comma because
        // it is appended after calDimension.
        String param = "{\"checkReportId\":" + reportId + ",\"taskRecordId\":" + taskRecordId + ",\"calOrgId\":100,"
                + "\"costAccountId\":300,\"periodId\":202401,\"currencyId\":1,\"calDimension\":\"1\"" + extra + "}";
        new ReductCheckTask(param).run();
    }

    private static DynamicObject report(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "sca_reductreport");
    }

    private static List<String> col(DynamicObject bill, String field) {
        return bill.getDynamicObjectCollection("entryentity").stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    private static List<String> details(DynamicObject reportEntry) {
        // A check detail is stored under the same id as its report entry, and no detail bill means
        // no details.
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(reportEntry.getLong("id"), "sca_checkreportdetail");
        return detail == null ? List.of() : col(detail, "checkdetail");
    }

    @Test
    void failingCheckClosesReportAndTask() {
        run(900, 800, ",\"checkMode\":1,\"appnum\":\"sca\",\"relationCostAccountIds\":[300,301]");
        DynamicObject report = report(900);
        assertEquals("3", report.getString("type"));
        // A closed report shows full progress. In these tests, type 3 goes with at least one
        // result 6, a run with only result 7 gives type 7, and one with only result 5 gives type
        // 4.
        assertEquals(100, report.getInt("progress"));
        // in configured order; the half-product audit is a reminder-level item
        assertEquals(List.of("6", "7", "6"), col(report, "result"));
        List<DynamicObject> entries = report.getDynamicObjectCollection("entryentity");
        assertEquals("本期未进行差异分摊计算", entries.get(0).getString("checkdesc"));
        assertEquals(List.of("成本账簿【Group cost book】，本期未进行差异分摊计算。"), details(entries.get(0)));
        assertEquals(List.of("【Standard cost book】中【M-500/Gear blank】，存在未审核的期初半成品结构单"), details(entries.get(1)));
        assertEquals(List.of("成本账簿【Group cost book】，物料【编码：M-500，名称：Gear blank】没有维护期初半成品结构"), details(entries.get(2)));
        DynamicObject task = BusinessDataServiceHelper.loadSingle(800L, "sca_taskrecord");
        assertEquals("4", task.getString("status"));
        // The task record's next-page parameter carries the task record id as checkResultId,
        // together with the report id.
        assertEquals("{\"checkResultId\":800,\"checkReportId\":900}", task.getString("nextpagepara"));
    }

    @Test
    void selectedItemsGiveReminderOrPass() {
        // only the reminder item, stand-alone check: the task record is left alone
        run(901, 801, ",\"appnum\":\"sca\",\"checkItemList\":[702],\"relationCostAccountIds\":[300,301]");
        assertEquals("7", report(901).getString("type"));
        assertEquals(List.of("7"), col(report(901), "result"));
        // Without checkMode the task record keeps its status 2.
        assertEquals("2", BusinessDataServiceHelper.loadSingle(801L, "sca_taskrecord").getString("status"));
        // item ids given as strings; the only related account has its difference allocation
        run(902, 801, ",\"appnum\":\"sca\",\"checkItemList\":[\"701\"],\"relationCostAccountIds\":[300]");
        DynamicObject passed = report(902);
        assertEquals("4", passed.getString("type"));
        assertEquals(List.of("5"), col(passed, "result"));
        // A passing item leaves its detail bill absent or empty.
        assertEquals(List.of(), details(passed.getDynamicObjectCollection("entryentity").get(0)));
    }

    @Test
    void appNumPicksConfiguration() {
        run(903, 801, ",\"appnum\":\"aca\",\"relationCostAccountIds\":[300]");
        DynamicObject report = report(903);
        // aca: actual cost calculation not done for account 300
        assertEquals(List.of("Actual cost calculation done"), col(report, "item"));
        assertEquals(List.of("6"), col(report, "result"));
        assertEquals("3", report.getString("type"));
        // Task 801 is only ever run without checkMode in this class, so its next-page parameter
        // stays empty whatever the test order.
        assertEquals("", BusinessDataServiceHelper.loadSingle(801L, "sca_taskrecord").getString("nextpagepara"));
    }
}
