/*
 * Tests that difftDelete removes the purchase-difference allocation bills and their entries only
 * for the given org, period and cost account. It returns true when it deleted something and false
 * when nothing matched. The rows left behind are checked by their fid, in table order.
 */
package kd.macc.sca.algox.alloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.DataFiles;
import kd.macc.sca.algox.calc.input.CalcDataArgs;

/** Clearing the purchase-difference allocation bills of one org, period and cost account. */
class MatAllocDataHelperTest {

    @BeforeAll
    static void data() throws Exception {
        DataFiles.load("demo/j16-purchdiffalloc.json");
    }

    /**
     * Sets only the three scope fields that difftDelete is tested with; the other CalcDataArgs
     * fields keep their defaults.
     */
    private static CalcDataArgs scope(long org, long period, long account) {
        CalcDataArgs args = new CalcDataArgs();
        args.setOrgId(org);
        args.setPeriod(period);
        args.setCostAccount(account);
        return args;
    }

    private static List<Object> ids(String table) {
        return DataFiles.rows(table).stream().map(r -> r.get("fid")).collect(Collectors.toList());
    }

    @Test
    void deletesOnlyTheBillsOfTheScopeThenFindsNothing() {
        assertTrue(new MatAllocDataHelper().difftDelete(scope(200, 202401, 300)));
        // other period (1003) and other cost account (1004) stay, with their entries
        assertEquals(List.of(1003L, 1004L), ids("t_sca_purchdiffalloc"));
        assertEquals(List.of(1003L, 1004L), ids("t_sca_purchdiffallocentry"));
        // Repeating the same scope now finds no bills, so false here shows that the first call
        // already removed all of them.
        assertFalse(new MatAllocDataHelper().difftDelete(scope(200, 202401, 300)));
        assertFalse(new MatAllocDataHelper().difftDelete(scope(201, 202402, 300)));
        assertEquals(2, ids("t_sca_purchdiffalloc").size());
    }
}
