/*
 * Calls the task launchers in TaskHelper, ReductTaskHelper and RestoreCalcReportHelper with task
 * config 850 from the demo data. It uses a form model holding org 100, cost account 300, period
 * 2405 and currency 320. A launch should save a sca_taskrecord, create report bills and show
 * exactly one form, and the tests find the record and reports through that form's custom
 * parameters. Forms.SHOWN collects shown forms and is cleared before each test and between
 * launches within a test.
 */
package kd.macc.sca.algox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataFiles;
import host.Forms;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Launching a calculation task creates its task record and reports and shows the running form. */
class TaskHelperStartTaskTest {

    /**
     * Built once before all tests and shared by every test in the class.
     */
    private static Forms.Model model;

    @BeforeAll
    static void data() throws Exception {
        RequestContext.getOrCreate().setUserId("1");
        DataFiles.load("demo/j22-launchtask.json");
        Map<String, Object> values = new HashMap<>();
        values.put("org", BusinessDataServiceHelper.loadSingle(100L, "bos_org"));
        values.put("costaccount", BusinessDataServiceHelper.loadSingle(300L, "cal_bd_costaccount"));
        values.put("period", BusinessDataServiceHelper.loadSingle(2405L, "bd_period"));
        values.put("currency", BusinessDataServiceHelper.loadSingle(320L, "bd_currency"));
        model = new Forms.Model(values);
    }

    @BeforeEach
    void clearShown() {
        Forms.SHOWN.clear();
    }

    /**
     * Fails unless exactly one form was shown, so a test that launches more than once must clear
     * SHOWN in between.
     */
    private static FormShowParameter shown() {
        assertEquals(1, Forms.SHOWN.size());
        return Forms.SHOWN.get(0);
    }

    private static List<String> entries(DynamicObject record, String field) {
        return record.getDynamicObjectCollection("entryentity").stream().map(e -> e.getString(field)).collect(Collectors.toList());
    }

    @Test
    void costReductionTaskGetsRecordReportsAndRunningForm() {
        // With the wizard model, the reports take cost account 300 and period 2405 from the model
        // values.
        TaskHelper.startTaskForCostReduct(new Forms.View(), model, 850L, "{\"appnum\":\"sca\"}");
        FormShowParameter form = shown();
        assertEquals("sca_costredtaskrunning", form.getFormId());
        assertEquals("{\"appnum\":\"sca\"}", form.getCustomParams().get("calcParam"));
        DynamicObject record = BusinessDataServiceHelper.loadSingle(form.getCustomParams().get("taskRecordId"), "sca_taskrecord");
        // The new record should have status "2", progress 0 and next page sca_costrecovry. It
        // should hold one entry per sub-task 851, 852 and 853, each with sub-status "1".
        assertEquals("2", record.getString("status"));
        assertEquals(0, record.getInt("progress"));
        assertEquals("sca_costrecovry", record.getString("nextpage"));
        assertEquals(Arrays.asList("851", "852", "853"), entries(record, "detailconfig"));
        assertEquals(Arrays.asList("Legality check", "Clear previous results", "Cost reduction"), entries(record, "subname"));
        assertEquals(Arrays.asList("1", "1", "1"), entries(record, "substatus"));
        DynamicObject check = BusinessDataServiceHelper.loadSingle(form.getCustomParams().get("checkReportId"), "sca_reductreport");
        DynamicObject calc = BusinessDataServiceHelper.loadSingle(form.getCustomParams().get("calcReportId"), "sca_reductreport");
        assertEquals("合法性检查", check.getString("taskname"));
        assertEquals("Actual cost reduction", calc.getString("taskname"));
        assertEquals(300L, calc.getLong("costaccount.id"));
        assertEquals(2405L, calc.getLong("period.id"));
        assertEquals("2", calc.getString("type"));
    }

    @Test
    void otherLaunchersPickTheirFormAndReports() {
        ReductTaskHelper.startRunTask(new Forms.View(), 850L, "{}");
        DynamicObject record = BusinessDataServiceHelper.loadSingle(shown().getCustomParams().get("taskRecordId"), "sca_taskrecord");
        // The entries keep the configured order, so seq runs 1, 2, 3.
        assertEquals(Arrays.asList("1", "2", "3"), entries(record, "seq"));
        assertEquals("sca_costredtaskrunning", shown().getFormId());
        Forms.SHOWN.clear();
        // without a wizard model the reports come from the reduction parameters
        TaskHelper.startTaskForCostReduct(new Forms.View(), 850L, "{\"calOrgId\":100,\"costAccountId\":300,\"periodId\":2405}");
        DynamicObject report = BusinessDataServiceHelper.loadSingle(shown().getCustomParams().get("calcReportId"), "sca_reductreport");
        assertEquals(100L, report.getLong("org.id"));
        Forms.SHOWN.clear();
        // The general launcher shows sca_taskrunning instead of the reduction running form.
        TaskHelper.startTask(new Forms.View(), 850L, "{}");
        assertEquals("sca_taskrunning", shown().getFormId());
        // The diff report is the first of its kind, so it is numbered -000001, and it takes the
        // model's cost account. A null model gives null instead of a report, and the cast picks
        // the IDataModel overload.
        Long diffReportId = RestoreCalcReportHelper.initDiffCalcReport(850L, model, "2");
        DynamicObject diffReport = BusinessDataServiceHelper.loadSingle(diffReportId, "sca_restore_calcreport");
        assertEquals("SCA_RESTORE_CALCREPORT-000001", diffReport.getString("billno"));
        assertEquals(300L, diffReport.getLong("costaccount.id"));
        assertNull(RestoreCalcReportHelper.initDiffCalcReport(850L, (kd.bos.entity.datamodel.IDataModel) null, "2"));
    }

    @Test
    void unknownTaskConfigShowsNothing() {
        // Config 999 is not in the data. The launch throws NullPointerException and SHOWN stays
        // empty, so the failure comes before any form is shown.
        assertThrows(NullPointerException.class, () -> TaskHelper.startTaskForCostReduct(new Forms.View(), 999L, "{}"));
        assertEquals(0, Forms.SHOWN.size());
    }
}
