package kd.macc.sca.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.DataFiles;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** J4: automatic finish calculation of logged closed order entries; the org's cost account is not enabled for standard cost. */
class AutoFinishCalcTest {

    @BeforeAll
    static void data() throws Exception {
        RequestContext.getOrCreate().setUserId("1");
        DataFiles.load("demo/j1-v2.json");
        // a log row as the order-close intake writes it
        DB.execute(DBRoute.of("cal"), "insert into t_sca_autocalclog (fid, forgid, fcostaccountid, forderentryid, fstatus, fsyncdate, ftrytimes)"
                + " values (?, ?, ?, ?, ?, ?, ?)", new Object[]{3100000999L, 3100000001L, 3100000041L, 501L, "00", new Date(), 0});
    }

    @Test
    void accountWithoutStandardCostStartGetsBusinessFailure() {
        String result = new CostCalcServiceImpl().autoFinishCalc(3100000001L, List.of(3100000041L), "AUTOCALC");
        assertTrue(result.contains("message"), result);
        Map<String, Object> log = DataFiles.rows("t_sca_autocalclog").get(0);
        assertEquals("04", log.get("fstatus"));
        assertEquals(1, ((Number) log.get("ftrytimes")).intValue());
        assertEquals("未匹配账薄信息，请确认！", log.get("fexeclog"));
    }
}
