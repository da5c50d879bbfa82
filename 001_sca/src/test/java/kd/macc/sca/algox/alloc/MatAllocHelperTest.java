package kd.macc.sca.algox.alloc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.DataFiles;
import kd.bos.context.RequestContext;

/** Allocating unallocated material allocation bills over the cost objects of their cost center. */
class MatAllocHelperTest {

    @BeforeAll
    static void data() throws Exception {
        RequestContext.getOrCreate().setUserId("1");
        DataFiles.load("demo/j11-matalloc.json");
        DataFiles.load("demo/j12-matallocrun.json");
        DataFiles.load("demo/j17-costdriver.json");
        DataFiles.load("j17-nesteddriver.json");
        DataFiles.load("j12-matalloc-more.json");
    }

    private static Map<String, Object> bill(long id) {
        return DataFiles.rows("t_sca_matalloc").stream().filter(r -> r.get("fid").equals(id)).findFirst().orElseThrow();
    }

    private static List<String> entries(long billId) {
        return DataFiles.rows("t_sca_matallocentry").stream().filter(r -> r.get("fid").equals(billId))
                .map(r -> r.get("fcostobejctentryid") + ":" + plain(r.get("fqty")) + ":" + plain(r.get("fprice")) + ":"
                        + plain(r.get("famount")))
                .sorted().collect(Collectors.toList());
    }

    private static String plain(Object v) {
        return ((BigDecimal) v).stripTrailingZeros().toPlainString();
    }

    @Test
    void allocatesByQuotaOutputAndFormulaDrivers() {
        MatAllocHelper.doAlloc(Set.of(8001L, 8002L, 8003L, 8004L, 8005L), "2");
        // quota 2 x 100 for cabinet, 1 x 300 for shelf: 40 split 16 / 24 at the standard price 5; old entry replaced
        assertEquals(List.of("3001:16:5:80", "3002:24:5:120"), entries(8001L));
        assertEquals("2", bill(8001L).get("fallocstatus"));
        assertEquals("1", bill(8001L).get("falloctype"));
        // planned output 100:300 for 10 units: 2.5 / 7.5
        assertEquals(List.of("3001:2.5:5:12.5", "3002:7.5:5:37.5"), entries(8002L));
        // the same driver in February, when only the cabinet is planned, takes February's output
        assertEquals(List.of("3001:10:5:50"), entries(8005L));
        // formula (1500*1501)+1500: 200 + 100 for cabinet, 300 + 300 for shelf, 9 units split 3 / 6
        assertEquals(List.of("3001:3:5:15", "3002:6:5:30"), entries(8004L));
        // a bill without a cost driver stays as it was
        assertEquals(List.of(), entries(8003L));
        assertEquals("0", bill(8003L).get("fallocstatus"));
    }
}
