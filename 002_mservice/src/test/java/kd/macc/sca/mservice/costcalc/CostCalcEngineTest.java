/*
 * Runs a single finish calculation through FinishCalcTask on the demo data plus two extra check
 * configurations. It then verifies the saved results, the cost confirmation, the difference bills,
 * the task record and the calc report. resultRows indexes one cost object's result entries as
 * caltype/datatype/subelement, and assertAmount compares BigDecimals by value. The run's
 * checkConfigId limits checking to its own configuration.
 */
package kd.macc.sca.mservice.costcalc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.DataFiles;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.task.FinishCalcTask;

/** Finish calculation (version 2) through the engine, serial batches. */
class CostCalcEngineTest {

    static final long PERIOD = 3100000021L;
    /**
     * The bounds -1..1 leave this cost object's rate of 140 / 110, about 1.27, outside the range,
     * so it appears in the report's exception list.
     */
    static final String PARAM = "{\"calcVersion\":\"2\",\"costaccount\":3100000041,\"calcReportId\":3100000960,"
            + "\"checkReportId\":3100000961,\"minDiffRate\":-1,\"maxDiffRate\":1,\"checkConfigId\":3100000972}";

    @BeforeAll
    static void data() throws Exception {
        RequestContext.getOrCreate().setUserId("1");
        DataFiles.load("demo/j1-v2.json");
        // a second finish check configuration whose item fails on an unaudited adjustment bill
        DataFiles.load("demo/j2-v2-check.json");
        DataFiles.load("j1-v2-ownconfig.json");
    }

    /** Entry rows of this period's result by caltype/datatype/subelement. */
    static Map<String, DynamicObject> resultRows() {
        QFilter filter = new QFilter("period", "=", PERIOD);
        filter.and(new QFilter("costobject", "=", 3100000071L));
        // toMap throws on a duplicate key, so each caltype/datatype/subelement combination must
        // occur once in this period's result; 3/2/3100000091, for example, is the material row.
        return QueryServiceHelper.query("sca_calcresult", "id,bizstatus,entryentity.caltype caltype,entryentity.datatype datatype,"
                + "entryentity.subelement subelement,entryentity.pdstartamount start,entryentity.pdcurramount curr,"
                + "entryentity.pdcompanount comp,entryentity.pdendamount endamt,entryentity.diff diff,entryentity.stdamount std",
                filter.toArray()).stream().collect(Collectors.toMap(
                        r -> r.getString("caltype") + "/" + r.getString("datatype") + "/" + r.getLong("subelement"), r -> r));
    }

    static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 50 and 50.00 pass where BigDecimal equals would fail; the
        // message shows both values.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void finishCalcSavesConfirmedResultsAndCompletesTheRun() {
        FinishCalcTask task = new FinishCalcTask(PARAM);
        task.setRC(RequestContext.get());
        task.run();

        Map<String, DynamicObject> rows = resultRows();
        // material: opening 20 + issued 110, 5 finished at standard 10; the rest settles as difference
        DynamicObject mat = rows.get("3/2/3100000091");
        assertAmount("20", mat.get("start"));
        assertAmount("110", mat.get("curr"));
        // 130 is available, and 5 × 10 = 50 is completed, which leaves 80 as difference and 0 at
        // period end.
        assertAmount("50", mat.get("comp"));
        assertAmount("80", mat.get("diff"));
        assertAmount("0", mat.get("endamt"));
        // fee: 2 hours at rate 60 absorbed, half finished
        assertAmount("120", rows.get("4/3/3100000092").get("curr"));
        // Completed fee is 120 / 2 = 60, filed under the same caltype 3 and datatype 2 as
        // material.
        assertAmount("60", rows.get("3/2/3100000092").get("comp"));
        // The caltype 5 row holds the totals: 250 = 130 material + 120 fee, completed 110 = 50 +
        // 60, and difference 140 = 80 + 60.
        DynamicObject total = rows.values().stream().filter(r -> "5".equals(r.getString("caltype"))).findFirst().get();
        assertAmount("250", total.getBigDecimal("start").add(total.getBigDecimal("curr")));
        assertAmount("110", total.get("comp"));
        assertAmount("140", total.get("diff"));
        assertEquals("B", total.getString("bizstatus"));

        List<DynamicObject> confirms = QueryServiceHelper.query("sca_costconfirm", "bizstatus,srcbill,absorbamount,stdamount,diffrate",
                new QFilter[]{new QFilter("period", "=", PERIOD)});
        assertEquals(1, confirms.size());
        assertEquals("B", confirms.get(0).getString("bizstatus"));
        // The confirmation points back to the total result row by its id.
        assertEquals(total.getLong("id"), confirms.get(0).getLong("srcbill"));
        assertAmount("250", confirms.get(0).get("absorbamount"));
        // confirming bills the confirmed result's differences per sub-element: material 80, fee 60
        Map<Long, BigDecimal> bills = QueryServiceHelper.query("sca_finishdiffbill", "entryentity.subelement subelement,entryentity.amount amount",
                new QFilter[]{new QFilter("period", "=", PERIOD)}).stream().collect(Collectors.toMap(r -> r.getLong("subelement"), r -> r.getBigDecimal("amount")));
        assertAmount("80", bills.get(3100000091L));
        assertAmount("60", bills.get(3100000092L));

        DynamicObject record = QueryServiceHelper.queryOne("sca_taskrecord", "status,progress", new QFilter[]{new QFilter("id", "=", 3100000901L)});
        // Status 4 with progress 100 marks a completed run; CheckActionTest expects 3 when the
        // check blocks the run.
        assertEquals("4", record.getString("status"));
        assertEquals(100, record.getInt("progress"));
        List<Map<String, Object>> reports = DataFiles.rows("sca_calcreport");
        Map<String, Object> calcReport = reports.stream().filter(r -> ((Number) r.get("id")).longValue() == 3100000960L).findFirst().get();
        assertEquals("4", calcReport.get("type"));
        // the diff rate 140 / 110 is above the maximum 1, so the report lists the cost object
        assertEquals(1, ((List<?>) calcReport.get("exp")).size());
        // A message row shows that the run sent at least one notification.
        assertFalse(DataFiles.rows("t_msg_message").isEmpty());
        // only the run's own check configuration is checked
        Map<String, Object> checkReport = reports.stream().filter(r -> ((Number) r.get("id")).longValue() == 3100000961L).findFirst().get();
        // A single entry with result 5 shows that the other configuration's item, which fails on
        // the unaudited bill, was not run.
        assertEquals(List.of("5"), ((List<Map<?, ?>>) checkReport.get("entryentity")).stream().map(e -> e.get("result")).collect(Collectors.toList()));
    }
}
