/*
 * Tests ScaMatAllocHelper.toAlloc, which reads a period's material use rows for each book map and
 * makes one material allocation bill per row, numbered by source bill, row and book number. The
 * ordered tests share one loaded data set. The first import leaves three bills and one failed row.
 * The later tests check that a rerun takes only the rows not yet imported, that missing cost
 * records fail row by row, that an empty book list fails, and that each plant's cost type picks
 * its own default sub-element.
 */
package kd.macc.sca.algox.alloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import host.DataFiles;
import kd.bos.context.RequestContext;
import kd.macc.sca.algox.alloc.output.AllocResult;

/** Importing the material use collection of a period into material allocation bills. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScaMatAllocHelperTest {

    @BeforeAll
    static void data() throws Exception {
        RequestContext.getOrCreate().setUserId("1");
        DataFiles.load("demo/j11-matalloc.json");
    }

    private static List<Map<String, Object>> account() {
        return account(3000000300L, "CA01");
    }

    /**
     * Builds the one-element book list that toAlloc expects, with the keys it reads; the list and
     * map are mutable so a test can change the org afterwards.
     */
    private static List<Map<String, Object>> account(Long costAccountId, String costAccountNum) {
        Map<String, Object> map = new HashMap<>();
        map.put("org", 3000000200L);
        map.put("costaccountId", costAccountId);
        map.put("costaccountnum", costAccountNum);
        map.put("currentperiodId", 3000000800L);
        map.put("currencyId", 3000000900L);
        map.put("amtprecision", 2);
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(map);
        return list;
    }

    private static Map<String, Object> bill(String billno) {
        return DataFiles.rows("t_sca_matalloc").stream().filter(r -> billno.equals(r.get("fbillno"))).findFirst().orElseThrow();
    }

    /**
     * Lists entries as costObjectEntry:qty:amount, with trailing zeros stripped and sorted so the
     * result does not depend on row order.
     */
    private static List<String> entries(Object billId) {
        return DataFiles.rows("t_sca_matallocentry").stream().filter(r -> billId.equals(r.get("fid")))
                .map(r -> r.get("fcostobejctentryid") + ":" + ((BigDecimal) r.get("fqty")).stripTrailingZeros().toPlainString() + ":"
                        + ((BigDecimal) r.get("famount")).stripTrailingZeros().toPlainString())
                .sorted().collect(Collectors.toList());
    }

    private static Object subElement(String billno) {
        // Takes the sub-element of the bill's first entry, which is enough for the single-entry
        // bills checked in the last test.
        Object billId = bill(billno).get("fid");
        return DataFiles.rows("t_sca_matallocentry").stream().filter(r -> billId.equals(r.get("fid"))).findFirst().orElseThrow()
                .get("fsubelemententryid");
    }

    @Test
    @Order(1)
    void importBuildsDirectSharedAndActualCostBills() {
        AllocResult res = ScaMatAllocHelper.toAlloc(account(), "p1");
        // Four rows are read and three bills made; the failed row's message sits at index 1 of the
        // error list, after the line at index 0.
        assertEquals(4, res.getTotalCount());
        assertEquals(3, res.getSuccessCount());
        assertEquals(1, res.getFailCount());
        assertFalse(res.isSuccess());
        assertEquals("MU-001 :存在分录未找到关联的核算成本记录。", res.getErrorList().get(1)[2]);
        // successQty is held as a string in the reason map and matches the success count.
        assertEquals("3", res.getReasonMap().get("successQty"));
        // row 1: standard cost 5 x 10 charged straight to its cost object
        Map<String, Object> direct = bill("MU-001_1_CA01");
        assertEquals("calcres", direct.get("fentrysrc"));
        // compareTo ignores scale, so 50.00 and 50 compare equal where equals would not.
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) direct.get("fuseamount")));
        assertEquals(List.of("3001:10:50"), entries(direct.get("fid")));
        // row 2: no cost object, driver from the allocation standard, 20 split by planned output 100:300
        Map<String, Object> shared = bill("MU-001_2_CA01");
        assertEquals(1500L, shared.get("fcostdriverid"));
        assertEquals("2", shared.get("fallocstatus"));
        // Twenty units split 1 : 3 by planned output give 5 and 15, each valued at 5, hence 25 and
        // 75.
        assertEquals(List.of("3001:5:25", "3002:15:75"), entries(shared.get("fid")));
        // row 3: actual cost from the cost record (60 for 10)
        Map<String, Object> actual = bill("MU-001_3_CA01");
        assertEquals("calrec", actual.get("fentrysrc"));
        assertEquals(List.of("3002:10:60"), entries(actual.get("fid")));
        // change records for the cost objects the direct bills touch
        assertEquals(List.of(3001L, 3002L), DataFiles.rows("t_sca_costchangerecord").stream()
                .map(r -> r.get("fcostobjectid")).sorted().collect(Collectors.toList()));
    }

    @Test
    @Order(2)
    void secondImportTakesOnlyTheRowsNotYetImported() {
        // Only the row that failed in the first test is read again, and the three bills already
        // made are not duplicated.
        AllocResult res = ScaMatAllocHelper.toAlloc(account(), null);
        assertEquals(1, res.getTotalCount());
        assertEquals(0, res.getSuccessCount());
        assertEquals(Map.of("successQty", "0"), res.getReasonMap());
        assertEquals(3, DataFiles.rows("t_sca_matalloc").size());
    }

    @Test
    @Order(3)
    void secondAccountWithoutCostRecordsReportsMissingCostRecords() throws Exception {
        // CA02's cost type has no standard cost for R1, and no cost records are booked under CA02
        DataFiles.load("j11-secondaccount.json");
        AllocResult res = ScaMatAllocHelper.toAlloc(account(3000000301L, "CA02"), null);
        assertFalse(res.isSuccess());
        assertEquals(4, res.getTotalCount());
        assertEquals(0, res.getSuccessCount());
        assertEquals(4, res.getFailCount());
        // reasons per row are folded into errorList (one line per bill and reason), then reasonMap is cleared
        assertEquals("引入成功。成功【0】条，失败【4】条。", res.getErrorList().get(0)[2]);
        // the standard-cost records booked under CA01 do not make CA02's rows standard-cost ones
        assertEquals(2, res.getErrorList().size());
        assertEquals("MU-001 :存在分录未找到关联的核算成本记录。", res.getErrorList().get(1)[2]);
        assertEquals(Map.of("successQty", "0"), res.getReasonMap());
        // Still three bills: the failing account adds none.
        assertEquals(3, DataFiles.rows("t_sca_matalloc").size());
    }

    @Test
    @Order(4)
    void nothingToImportFails() {
        // An empty book list gives the no-data reason under the key false, together with a zero
        // success count.
        AllocResult res = ScaMatAllocHelper.toAlloc(Collections.emptyList(), null);
        assertFalse(res.isSuccess());
        assertEquals("引入失败。当前期间内没有可引入的数据。", res.getReasonMap().get("false"));
        assertEquals("0", res.getReasonMap().get("successQty"));
    }

    @Test
    @Order(5)
    void eachFactoryTakesTheDefaultSubElementOfItsCostType() throws Exception {
        // multi-factory book CA03: plant 100 has the book's cost type (R1 -> 1300), plant 130 cost type 1030 (R1 -> 1301)
        DataFiles.load("j11-twocosttypes.json");
        List<Map<String, Object>> book = account(3000000320L, "CA03");
        // The org is replaced after building the map because CA03 belongs to a different org from
        // the helper's default.
        book.get(0).put("org", 3000000220L);
        assertEquals(2, ScaMatAllocHelper.toAlloc(book, null).getSuccessCount());
        assertEquals(1300L, subElement("MU-301_1_CA03"));
        assertEquals(1301L, subElement("MU-302_1_CA03"));
    }
}
