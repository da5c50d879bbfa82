/*
 * Tests MfgFeeAlloc.dealAlloc on bill 900. It writes one entry per beneficiary cost center,
 * submits the bill when the driver argument is -100 and only saves it otherwise. A second run
 * rebuilds the entries instead of appending to them.
 */
package kd.macc.sca.algox.alloc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.DataFiles;
import kd.bos.context.RequestContext;

/** Manufacturing fee of a service cost center allocated to the beneficiary cost centers. */
class MfgFeeAllocTest {

    @BeforeAll
    static void data() throws Exception {
        RequestContext.getOrCreate().setUserId("1");
        DataFiles.load("demo/j13-mfgfeealloc.json");
    }

    private static List<String> entries() {
        return DataFiles.rows("t_sca_mfgfeeallocentry").stream()
                .map(r -> r.get("fbenefcostcenterid") + ":" + ((BigDecimal) r.get("fallocamt")).stripTrailingZeros().toPlainString())
                .sorted().collect(Collectors.toList());
    }

    private static Object status() {
        // Reads the first bill row, which relies on the demo data holding a single allocation
        // bill.
        return DataFiles.rows("t_sca_mfgfeealloc").get(0).get("fallocstatus");
    }

    @Test
    void allocatesByPlannedOutputAndSubmitsWithDriverMinus100() {
        MfgFeeAlloc.dealAlloc(Set.of(900L), -100L);
        // The 1000 to allocate splits into 250 and 750, a 1 : 3 ratio between the two centers.
        assertEquals(List.of("702:250", "703:750"), entries());
        assertEquals("2", status());
        assertEquals(2500L, DataFiles.rows("t_sca_mfgfeealloc").get(0).get("fbaseunitid"));
        // any other driver id saves the allocation; the entries are rebuilt, not added
        MfgFeeAlloc.dealAlloc(Set.of(900L), 0L);
        assertEquals(List.of("702:250", "703:750"), entries());
        assertEquals("1", status());
    }
}
