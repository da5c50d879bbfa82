/*
 * Tests that MatAllocDataHelper.getHomemadeRange records exactly one call to the difference
 * allocation service, passing the model map and the business parameters extended with the
 * qualifying material ids. It also tests that the helper rejects an empty model map and makes no
 * call for the unknown period 899. Both tests share the service-call table created after the demo
 * data is loaded.
 */
package kd.macc.sca.algox.alloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.DataFiles;
import host.services.ServiceCalls;
import kd.bos.exception.KDBizException;

/** Self-made materials of the finished orders of a period sent to the inventory difference allocation. */
class HomemadeRangeTest {

    @BeforeAll
    static void data() throws Exception {
        DataFiles.load("demo/j15-homemaderange.json");
        ServiceCalls.createTable();
    }

    private static List<Map<String, Object>> bizParams() {
        List<Map<String, Object>> list = new ArrayList<>();
        // Builds a fresh mutable list on each call, since the helper appends a materials entry to
        // it and the list grows to two.
        list.add(new HashMap<>(Map.of("costaccount", 301L)));
        return list;
    }

    @Test
    void sendsTheSelfMadeMaterialsOfFinishedOrders() {
        List<Map<String, Object>> bizParams = bizParams();
        MatAllocDataHelper.getHomemadeRange(Map.of("allocmodel", "A"), bizParams, 200L, 801L);
        List<Map<String, Object>> calls = DataFiles.rows("t_host_servicecall");
        assertEquals(1, calls.size());
        assertEquals("fi.calx.DiffAllocService", calls.get(0).get("fservice"));
        // the open order MO-002 and the purchased bolt are left out
        assertEquals("[{\"allocmodel\":\"A\"},[{\"costaccount\":301},{\"materials\":[2101]}]]", calls.get(0).get("fargs"));
        assertEquals(2, bizParams.size());
    }

    @Test
    void rejectsEmptyArgumentsAndSkipsAnUnknownPeriod() {
        assertThrows(KDBizException.class, () -> MatAllocDataHelper.getHomemadeRange(new HashMap<>(), bizParams(), 200L, 801L));
        // Counts the calls first because the other test may already have added one, as the test
        // order is unspecified.
        int before = DataFiles.rows("t_host_servicecall").size();
        MatAllocDataHelper.getHomemadeRange(Map.of("allocmodel", "A"), bizParams(), 200L, 899L);
        assertEquals(before, DataFiles.rows("t_host_servicecall").size());
    }
}
