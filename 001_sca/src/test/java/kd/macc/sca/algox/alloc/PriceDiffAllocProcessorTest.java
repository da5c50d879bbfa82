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
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/** The purchase price difference of a material carried to the cost objects that used it. */
class PriceDiffAllocProcessorTest {

    @BeforeAll
    static void data() throws Exception {
        DataFiles.load("demo/j14-pricediffalloc.json");
        DataFiles.load("j14-carried.json");
    }

    private static String plain(Object v) {
        return ((BigDecimal) v).stripTrailingZeros().toPlainString();
    }

    private static List<String> allocations() {
        Map<Object, Object> costObjects = DataFiles.rows("t_sca_pricediffalloc").stream()
                .collect(Collectors.toMap(r -> r.get("fid"), r -> r.get("fcostobjectid")));
        return DataFiles.rows("t_sca_pricediffallocentry").stream()
                .map(r -> costObjects.get(r.get("fid")) + ":" + plain(r.get("famount"))).sorted().collect(Collectors.toList());
    }

    private static Map<String, Object> entry(long billId) {
        return DataFiles.rows("t_sca_purchpricediffentry").stream().filter(r -> r.get("fid").equals(billId)).findFirst().orElseThrow();
    }

    @Test
    void carriesTheIssuedShareByUseQuantityAndRerunsCleanly() {
        CalcDataArgs args = new CalcDataArgs();
        args.setOrgId(200L);
        args.setCostAcctId(301L);
        args.setPeriodId(801L);
        args.setCurrencyId(902L);
        // Only these two cost objects may receive a share of the difference.
        args.setCostObjects(Set.of(3001L, 3002L));
        new PriceDiffAllocProcessor().allocate(args);
        // out rate 25 / (60 + 40) of the 100 difference, split 15:10
        assertEquals(List.of("3001:15", "3002:10"), allocations());
        assertEquals("25", plain(entry(950L).get("fintoamount")));
        assertEquals("1", entry(950L).get("fintostatus"));
        // a rerun first takes back the last carry-over and the allocation bills
        new PriceDiffAllocProcessor().allocate(args);
        // Still 15 / 10 and 25, not 30 / 20 and 50, so the earlier carry-over was reversed before
        // redoing it.
        assertEquals(List.of("3001:15", "3002:10"), allocations());
        assertEquals("25", plain(entry(950L).get("fintoamount")));
        // no cost centers given: the bill carried over in full in the period before is neither taken back nor carried again
        assertEquals("10", plain(entry(949L).get("fintoamount")));
        assertEquals("2", entry(949L).get("fintostatus"));
    }
}
