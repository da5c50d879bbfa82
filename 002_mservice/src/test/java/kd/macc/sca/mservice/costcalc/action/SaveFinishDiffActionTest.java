package kd.macc.sca.mservice.costcalc.action;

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
import kd.macc.sca.algox.task.PeriodEndCalcTask;

/**
 * The period-end calculation (calculation version 2) with WIP, unabsorbed fee and finish differences. April left
 * 2 units (8 kg of steel) in process with unabsorbed labour 30 and overhead 10; May adds a labour absorb adjustment of 12.
 */
class SaveFinishDiffActionTest {

    @BeforeAll
    static void data() throws Exception {
        RequestContext.getOrCreate().setUserId("1");
        DataFiles.load("demo/j1-v2.json");
        DataFiles.load("demo/j3-v2-periodend.json");
        DataFiles.load("j3-v2-rules.json");
    }

    static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void periodEndSavesWipUnabsorbedFeeAndFinishDifferences() {
        // No diff-rate bounds are passed to the period-end run.
        PeriodEndCalcTask task = new PeriodEndCalcTask("{\"calcVersion\":\"2\",\"costaccount\":3100000041,\"calcReportId\":3100000960,"
                + "\"checkReportId\":3100000961}");
        task.setRC(RequestContext.get());
        task.run();

        QFilter period = new QFilter("period", "=", 3100000021L);
        DynamicObject total = QueryServiceHelper.queryOne("sca_calcresult", "entryentity.pdcompanount comp,entryentity.pdendqty endqty,"
                + "entryentity.pdendamount endamt,entryentity.diff diff,entryentity.totalamount totalamt",
                new QFilter[]{period, new QFilter("entryentity.caltype", "=", "5")});
        // 2 opening units + 10 issued - 5 finished stay in process; amounts split 7 : 5 by units, not by kg
        assertAmount("7", total.get("endqty"));
        // 12 units share the amounts: 5 completed, 7 left in process.
        assertAmount("110", total.get("comp"));
        assertAmount("88.67", total.get("endamt"));
        // the cumulative total leaves the WIP out: completed 110 + difference 63.33
        assertAmount("173.33", total.get("totalamt"));

        // finish differences per sub-element: material 80 * 5/12 = 33.33, labour 72 * 5/12 = 30 (the adjustment's own row stays out)
        Map<Long, BigDecimal> diffs = QueryServiceHelper.query("sca_finishdiffbill", "entryentity.subelement subelement,entryentity.amount amount",
                new QFilter[]{period}).stream().collect(Collectors.toMap(r -> r.getLong("subelement"), r -> r.getBigDecimal("amount")));
        assertAmount("33.33", diffs.get(3100000091L));
        assertAmount("30", diffs.get(3100000092L));
        // The total difference must equal the billed parts, 33.33 + 30 = 63.33, so rounding per
        // sub-element may not drift from it.
        assertAmount(total.getBigDecimal("diff").toPlainString(), diffs.get(3100000091L).add(diffs.get(3100000092L)));

        // labour 30 + (150 allocated - 132 absorbed) = 48 and overhead 10 + 14 = 24 unabsorbed: 5/12 of each is billed
        List<DynamicObject> unabsorbed = QueryServiceHelper.query("sca_unabsorbdiff", "difftotal", new QFilter[]{period});
        // One bill for the period: 48 × 5/12 = 20 labour plus 24 × 5/12 = 10 overhead gives 30.
        assertEquals(1, unabsorbed.size());
        assertAmount("30", unabsorbed.get(0).get("difftotal"));
        // one result for the cost object and period, carrying the unabsorbed entries; their sum row adds both openings
        List<DynamicObject> results = QueryServiceHelper.query("sca_calcresult", "id", new QFilter[]{period, new QFilter("costobject", "=", 3100000071L)});
        assertEquals(1, results.size());
        DynamicObject sumRow = QueryServiceHelper.queryOne("sca_calcresult", "unabsorbentry.mfgpdstartamt startamt,unabsorbentry.mfgpdendamt endamt",
                new QFilter[]{period, new QFilter("unabsorbentry.mfgtype", "=", "5")});
        // Openings 30 + 10 = 40. Closings 48 − 20 = 28 and 24 − 10 = 14 give 42.
        assertAmount("40", sumRow.get("startamt"));
        assertAmount("42", sumRow.get("endamt"));
        // the unconfirmed cost confirmation of the period is deleted
        assertFalse(QueryServiceHelper.exists("sca_costconfirm", new QFilter[]{new QFilter("id", "=", 3100000995L)}));
        DynamicObject record = QueryServiceHelper.queryOne("sca_taskrecord", "status,progress", new QFilter[]{new QFilter("id", "=", 3100000902L)});
        // The period-end run uses its own task record, 3100000902, not the finish run's
        // 3100000901.
        assertEquals("4", record.getString("status"));
        assertEquals(100, record.getInt("progress"));
    }
}
