package kd.macc.sca.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.DataFiles;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.mservice.event.MftOrderCloseEvent;

/** Automatic finish calculation of the order entries the order-close intake logged. */
class AutoFinishCalcTest {

    @BeforeAll
    static void data() throws Exception {
        // Task records and logs written by the service need a current user.
        RequestContext.getOrCreate().setUserId("1");
        DataFiles.load("demo/j1-v2.json");
        DataFiles.load("demo/j4-autocalc.json");
        // a finish check configuration; the user's manual finish calculation task record is in j1-v2
        DataFiles.load("demo/j2-v2-check.json");
        // a log row as the order-close intake writes it
        DB.execute(DBRoute.of("cal"), "insert into t_sca_autocalclog (fid, forgid, fcostaccountid, forderentryid, fstatus, fsyncdate, ftrytimes)"
                + " values (?, ?, ?, ?, ?, ?, ?)", new Object[]{3100000999L, 3100000001L, 3100000041L, 501L, "00", new Date(), 0});
    }

    @Test
    void accountWithoutStandardCostStartGetsBusinessFailure() {
        // Account 3100000041 has no standard costing start, so the run ends in a business failure
        // (04) and counts one try.
        String result = new CostCalcServiceImpl().autoFinishCalc(3100000001L, List.of(3100000041L), "AUTOCALC");
        assertTrue(result.contains("message"), result);
        Map<String, Object> log = DataFiles.rows("t_sca_autocalclog").get(0);
        assertEquals("04", log.get("fstatus"));
        assertEquals(1, ((Number) log.get("ftrytimes")).intValue());
        assertEquals("未匹配账薄信息，请确认！", log.get("fexeclog"));
    }

    @Test
    void closedOrderIsCalculatedAndItsLogSucceeds() throws Exception {
        // The close event writes the log row for order entry 3400000066 that the later assertions
        // read.
        new MftOrderCloseEvent().handleEvent(new KDBizEvent(1L, "[{\"mftorderentryids\":[3400000066]}]"));
        // an unaudited cost adjustment bill fails the pre-check: the log keeps the check's text for the retry
        DataFiles.load("j4-unauditedbill.json");
        String blocked = new CostCalcServiceImpl().autoFinishCalc(3400000001L, List.of(3400000041L), "AUTOCALC");
        // A failed pre-check returns status 03 with the check's own text.
        assertEquals("{\"3400000041\":{\"status\":\"03\",\"message\":\"1张单据没有审核，请检查\"}}", blocked);
        QFilter entry = new QFilter("orderentryid", "=", 3400000066L);
        assertEquals("1张单据没有审核，请检查", QueryServiceHelper.queryOne("sca_autocalclog", "execlog", new QFilter[]{entry}).getString("execlog"));
        // Status C makes the adjustment bill pass the pre-check on the next run.
        DB.execute(DBRoute.of("cal"), "update t_cal_costadjustbill set fbillstatus = ? where fid = ?", new Object[]{"C", 3400000980L});

        String result = new CostCalcServiceImpl().autoFinishCalc(3400000001L, List.of(3400000041L), "AUTOCALC");
        // The try count is 2 because the blocked run also counted.
        assertEquals("{\"3400000041\":{\"status\":\"02\",\"message\":\" \"}}", result);
        DynamicObject log = QueryServiceHelper.queryOne("sca_autocalclog", "status,trytimes", new QFilter[]{entry});
        assertEquals("02", log.getString("status"));
        assertEquals(2, log.getInt("trytimes"));

        // 8 pumps finished: material 96 at standard, labour 120 against a standard of 96
        QFilter costObject = new QFilter("costobject", "=", 3400000071L);
        DynamicObject total = QueryServiceHelper.queryOne("sca_calcresult", "entryentity.pdcompanount comp,entryentity.diff diff",
                new QFilter[]{costObject, new QFilter("entryentity.caltype", "=", "5")});
        // Completed cost is 96 for material plus 96 standard labour, which is 192. The difference
        // is 120 − 96 = 24.
        assertEquals(0, new BigDecimal("192").compareTo(total.getBigDecimal("comp")));
        assertEquals(0, new BigDecimal("24").compareTo(total.getBigDecimal("diff")));
        // the cost confirmation is confirmed; its 12.5% difference is reported outside the -10%..10% band
        assertEquals("B", QueryServiceHelper.queryOne("sca_costconfirm", "bizstatus", new QFilter[]{costObject}).getString("bizstatus"));
        // The ratio is 24 / 192 = 0.125.
        assertEquals(0, new BigDecimal("0.125").compareTo(QueryServiceHelper.queryOne("sca_calcreport", "exp.differentratio ratio",
                new QFilter[]{new QFilter("exp.costobject", "=", 3400000071L)}).getBigDecimal("ratio")));
        // each run made its own check (type 1) and calculation (type 2) report
        assertEquals(List.of("1", "1", "2", "2"), QueryServiceHelper.query("sca_calcreport", "reporttype", new QFilter[]{
                new QFilter("costaccount", "=", 3400000041L)}, "reporttype").stream().map(r -> r.getString("reporttype")).collect(Collectors.toList()));
        // the user's manual finish calculation task record is left alone
        List<DynamicObject> manual = QueryServiceHelper.query("sca_taskrecord", "status,nextpagepara,entryentity.id",
                new QFilter[]{new QFilter("id", "=", 3100000901L)});
        // Selecting entry ids returns one row per entry, so the manual record still has its 8
        // entries, with status and next-page parameters unchanged.
        assertEquals(8, manual.size());
        assertEquals("2", manual.get(0).getString("status"));
        assertEquals("", manual.get(0).getString("nextpagepara"));
    }
}
