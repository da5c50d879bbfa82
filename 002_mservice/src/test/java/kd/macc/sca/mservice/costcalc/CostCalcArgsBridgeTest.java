/*
 * Runs the finish calculation twice on the same demo data, changing only the upper difference-rate
 * bound and the report id, and then reads each report's exception rows. With an upper bound of 0.1
 * one cost object is listed; with a bound of 2 none is, because its rate lies inside -0.1..2.
 */
package kd.macc.sca.mservice.costcalc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.DataFiles;
import kd.bos.context.RequestContext;
import kd.macc.sca.algox.task.FinishCalcTask;

/** The calc report the engine loads gets the exception rows of the cost objects whose difference rate leaves the bounds. */
class CostCalcArgsBridgeTest {

    /**
     * The two %s slots are filled in order with maxDiffRate and calcReportId, so each run writes
     * to its own report.
     */
    private static final String PARAM = "{\"calcVersion\":\"2\",\"org\":3100000001,\"costaccount\":3100000041,"
            + "\"period\":3100000021,\"checkReportId\":3100000961,\"minDiffRate\":-0.1,\"maxDiffRate\":%s,\"calcReportId\":%s}";

    @BeforeAll
    static void data() throws Exception {
        RequestContext.getOrCreate().setUserId("1");
        DataFiles.load("demo/j1-v2.json");
    }

    @Test
    void exceptionRowOnlyWhenDiffRateLeavesTheBounds() {
        new FinishCalcTask(String.format(PARAM, "0.1", "3100000960")).run();
        // actual 250 against standard 110: rate 1.2727 is above 0.1
        List<Map<String, Object>> exp = expRows(3100000960L);
        assertEquals(1, exp.size());
        // 1.2727 is (250 - 110) / 110 rounded to four places, and the difference money 140 is 250
        // - 110.
        assertEquals(0, new BigDecimal("1.2727").compareTo((BigDecimal) exp.get(0).get("differentratio")));
        assertEquals(0, new BigDecimal("140").compareTo((BigDecimal) exp.get(0).get("differentmoney")));

        new FinishCalcTask(String.format(PARAM, "2", "3100000961")).run();
        assertEquals(0, expRows(3100000961L).size());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> expRows(long reportId) {
        // The id is read through Number, so any numeric type compares; the exp rows of every
        // matching report are flattened into one list.
        return DataFiles.rows("sca_calcreport").stream().filter(r -> ((Number) r.get("id")).longValue() == reportId)
                .flatMap(r -> ((List<Map<String, Object>>) r.get("exp")).stream()).collect(Collectors.toList());
    }
}
