/*
 * Runs FactCostReductTask from a JSON parameter string on loaded data, then checks what it wrote.
 * The run helpers assemble that string. The bills helper loads bills for one book, period and
 * material ordered by store, and entry picks one of their entries by tree path. Each test compares
 * quantities and amounts regardless of scale, and checks the task record, its steps or the
 * reduction report.
 */
package kd.macc.sca.algox.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.DataFiles;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Actual cost reduction spreads product costs over lower-level materials (sca: v1 pipeline, aca: V2). */
class FactCostReductTaskTest {

    @BeforeAll
    static void data() throws Exception {
        // The request user is set before the data loads, so the runs have a current user.
        RequestContext.getOrCreate().setUserId("1");
        DataFiles.load("demo/j6-costreduct.json");
        DataFiles.load("j6-costreduct-more.json");
    }

    private static void run(String appnum, long org, long account, long period, long taskRecord, long report) {
        // Short form: one related book, one org-to-book pair, and pre-structure off. Example: org
        // 100 and account 300 give [300] and {"100":300}.
        run(appnum, org, account, period, taskRecord, report, "[" + account + "]", "{\"" + org + "\":" + account + "}", false);
    }

    private static void run(String appnum, long org, long account, long period, long taskRecord, long report,
            String accounts, String orgAccounts, boolean usePreConstr) {
        // The same report id fills both calcReportId and checkReportId. The manuOrgId,
        // calDimension and periodIsCurrent values are the same for every test.
        new FactCostReductTask("{\"calOrgId\":" + org + ",\"costAccountId\":" + account + ",\"periodId\":" + period
                + ",\"manuOrgId\":0,\"calDimension\":\"2\",\"appnum\":\"" + appnum + "\",\"taskRecordId\":" + taskRecord
                + ",\"calcReportId\":" + report + ",\"checkReportId\":" + report + ",\"relationCostAccountIds\":" + accounts
                + ",\"relaOrgCostAccountMap\":" + orgAccounts + ",\"periodIsCurrent\":\"N\",\"isUsePreConstr\":" + usePreConstr + "}").run();
    }

    private static DynamicObject[] bills(String entity, long account, long period, long material) {
        // Results are sorted by storageorgunit, so index 0 is the lowest store id, and the tests
        // index on that.
        return BusinessDataServiceHelper.load(entity, "id,storageorgunit,headqty,headtotalamt,headtransinqty,headtransinamt,"
                        + "headpurqty,headpuramt,totalamount,entryentity.treepath,entryentity.qty,entryentity.amount,"
                        + "entryentity.transinqty,entryentity.transinamount,entryentity.actamount,entryentity.puramount",
                new QFilter[]{new QFilter("costaccount", "=", account), new QFilter("period", "=", period),
                        new QFilter("material", "=", material)}, "storageorgunit");
    }

    private static DynamicObject entry(DynamicObject bill, String treepath) {
        // If no entry has the tree path, orElseThrow fails the test.
        return bill.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> treepath.equals(e.getString("treepath"))).findFirst().orElseThrow();
    }

    private static void same(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "5" matches 5.00.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    private static List<String> stepStatus(long taskRecord) {
        // Substatuses are listed in the task's entry order.
        return BusinessDataServiceHelper.loadSingle(taskRecord, "sca_taskrecord").getDynamicObjectCollection("entryentity")
                .stream().map(e -> e.getString("substatus")).collect(Collectors.toList());
    }

    @Test
    void scaSpreadsCostDownTheLevelsAndAlongTheTransfer() {
        run("sca", 100, 300, 2405, 800, 901);
        // a second run replaces the first one's bills instead of adding to them
        run("sca", 100, 300, 2405, 800, 901);
        DynamicObject[] shafts = bills("sca_costrecovry", 300, 2405, 502);
        DynamicObject[] boxes = bills("sca_costrecovry", 300, 2405, 501);
        assertEquals(1, shafts.length);
        // Two gear-box bills exist because two stores hold it.
        assertEquals(2, boxes.length);
        same("250", shafts[0].getBigDecimal("headtotalamt"));
        // the gear box made in store 200 carries the shaft's steel at the shaft's 200/250 share of 125
        DynamicObject made = boxes[0];
        same("5", made.getBigDecimal("headqty"));
        // Worked: 125 × 200 / 250 = 100.
        same("100", entry(made, "501@502@503").getBigDecimal("amount"));
        same("10", entry(made, "501@502@503").getBigDecimal("qty"));
        // The remaining 25 of the 125 stays on the 501@502@0 path.
        same("25", entry(made, "501@502@0").getBigDecimal("amount"));
        // store 201 only received 2 of them (worth 80): the same structure scaled to what moved
        DynamicObject moved = boxes[1];
        assertEquals(201L, moved.getLong("storageorgunit.id"));
        same("2", moved.getBigDecimal("headtransinqty"));
        same("80", moved.getBigDecimal("headtransinamt"));
        // Worked with 2 of 5 units moved: 100 × 2/5 = 40 and 10 × 2/5 = 4.
        same("40", entry(moved, "501@502@503").getBigDecimal("transinamount"));
        same("4", entry(moved, "501@502@503").getBigDecimal("transinqty"));
        same("12", entry(moved, "501@504").getBigDecimal("actamount"));
        // next period's opening structure of the shaft: per unit 2 bars worth 20
        DynamicObject hide = bills("sca_halfprdhide", 300, 2406, 502)[0];
        same("2", entry(hide, "502@503").getBigDecimal("qty"));
        same("20", entry(hide, "502@503").getBigDecimal("amount"));
        DynamicObject task = BusinessDataServiceHelper.loadSingle(800L, "sca_taskrecord");
        assertEquals("4", task.getString("status"));
        assertEquals(100, task.getInt("progress"));
        // The task's next-page parameter must report a success count of 2.
        assertTrue(task.getString("nextpagepara").contains("\"sucPrdCnt\":2"), task.getString("nextpagepara"));
        DynamicObject report = BusinessDataServiceHelper.loadSingle(901L, "sca_reductreport");
        assertEquals("4", report.getString("type"));
        // The report's step results must equal the task steps' substatuses, in the same order.
        assertEquals(stepStatus(800), report.getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getString("result")).collect(Collectors.toList()));
    }

    @Test
    void aPurchaseBetweenAccountingOrgsReachesTheBuyer() {
        // the gear box is held in stores 200 and 201; store 201 sells 1 of them to the sales company (book 303) for 48
        run("sca", 100, 300, 2405, 808, 909, "[300,303]", "{\"100\":300,\"103\":303}", false);
        DynamicObject[] bought = bills("sca_costrecovry", 303, 2405, 501);
        assertEquals(1, bought.length);
        same("1", bought[0].getBigDecimal("headpurqty"));
        same("48", bought[0].getBigDecimal("headpuramt"));
        // half of the gear box's cost is the shaft's steel
        same("24", entry(bought[0], "501@502@503").getBigDecimal("puramount"));
    }

    @Test
    void aFailedCheckStopsTheRunAndTheReportStepLinksTheCheckReport() {
        // no difference allocation for book 302 in June
        run("sca", 102, 302, 2406, 810, 911);
        DynamicObject step = BusinessDataServiceHelper.loadSingle(911L, "sca_reductreport").getDynamicObjectCollection("entryentity").get(0);
        assertEquals("3", step.getString("result"));
        // The run passes 911 as both the calc and check report id, so the step links check result
        // 911.
        assertEquals("{\"checkResultId\":911}", step.getString("subparam"));
    }

    @Test
    void acaSplitsFinishedCostOverCompletionDetailsByTheirAmount() {
        run("aca", 101, 301, 2405, 802, 903);
        DynamicObject[] boxes = bills("sca_costrecovry", 301, 2405, 501);
        // The store order comes from the sort in the bills helper.
        assertEquals(Arrays.asList(200L, 201L), Arrays.stream(boxes).map(b -> b.getLong("storageorgunit.id")).collect(Collectors.toList()));
        // stores 200 (receipts of 2 and 1, worth 60) and 201 (1, worth 40) take 60% and 40% of housing (60) and labour (40)
        same("3", boxes[0].getBigDecimal("headqty"));
        // Store 200 takes 60 of the 100 in receipts, so 60%. Worked: housing 60 × 0.6 = 36 and
        // labour 40 × 0.6 = 24.
        same("36", entry(boxes[0], "501@504").getBigDecimal("amount"));
        same("6", entry(boxes[0], "501@504").getBigDecimal("qty"));
        same("24", entry(boxes[0], "501@0").getBigDecimal("amount"));
        same("1", boxes[1].getBigDecimal("headqty"));
        // Store 201 takes 40%. Worked: 60 × 0.4 = 24 and 40 × 0.4 = 16.
        same("24", entry(boxes[1], "501@504").getBigDecimal("amount"));
        same("16", entry(boxes[1], "501@0").getBigDecimal("amount"));
        assertEquals("4", BusinessDataServiceHelper.loadSingle(802L, "sca_taskrecord").getString("status"));
    }

    @Test
    void noMaterialLevelsFailsThatStepOnly() {
        run("sca", 102, 302, 2405, 806, 907);
        DynamicObject task = BusinessDataServiceHelper.loadSingle(806L, "sca_taskrecord");
        assertEquals("4", task.getString("status"));
        DynamicObject last = task.getDynamicObjectCollection("entryentity").get(3);
        assertEquals("3", last.getString("substatus"));
        assertEquals("未获取到低阶码层级数据。", last.getString("detail"));
        // A size of 4 means no step follows the one at index 3.
        assertEquals(4, task.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void theOpeningStructureRecalculationIsAStepOfItsOwn() {
        // The last argument set to true adds the recalculation step, which is expected at index 3.
        run("sca", 102, 302, 2405, 812, 913, "[302]", "{\"102\":302}", true);
        DynamicObject step = BusinessDataServiceHelper.loadSingle(812L, "sca_taskrecord").getDynamicObjectCollection("entryentity").get(3);
        assertEquals("重算期初半成品还原系数", step.getString("subname"));
        assertEquals("4", step.getString("substatus"));
    }

    @Test
    void anErrorFailsTheTaskAndTheReport() {
        // the last period has no next period to carry the structures to
        run("sca", 100, 300, 2406, 804, 905);
        DynamicObject task = BusinessDataServiceHelper.loadSingle(804L, "sca_taskrecord");
        assertEquals("3", task.getString("status"));
        assertTrue(task.getString("nextpagepara").contains("\"isFail\":true"));
        assertEquals("3", BusinessDataServiceHelper.loadSingle(905L, "sca_reductreport").getString("type"));
        // The failed period has no recovery bills for the gear box.
        assertEquals(0, bills("sca_costrecovry", 300, 2406, 501).length);
    }
}
