/*
 * Tests FormulaUtil in three stages. analyticFormula turns an infix formula into postfix tokens,
 * or null. getCompleteFormula expands complex cost-driver ids inside a formula and throws
 * KDBizException for drivers it refuses. startCostObjectCalculate evaluates a postfix list for
 * each cost object against driver rows read from a data file. The fixtures load once for the whole
 * class.
 */
package kd.macc.sca.algox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.DataFiles;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;

/** Cost-driver formulas: postfix form, expansion of complex drivers, values per cost object. */
class FormulaUtilTest {

    @BeforeAll
    static void data() throws Exception {
        DataFiles.load("demo/j11-matalloc.json");
        DataFiles.load("demo/j12-matallocrun.json");
        DataFiles.load("demo/j17-costdriver.json");
        DataFiles.load("j17-nesteddriver.json");
    }

    @Test
    void postfixFormOfFormulas() {
        // Higher precedence is emitted first, so in "1+2*3" the product comes before the sum.
        // Operators of equal precedence go left to right, so "1-2*3+4" becomes 1 2 3 * - 4 +.
        assertEquals(List.of("1", "2", "3", "*", "+"), FormulaUtil.analyticFormula("1+2*3"));
        assertEquals(List.of("1", "2", "+", "3", "*"), FormulaUtil.analyticFormula("(1 + 2) * 3"));
        assertEquals(List.of("a", "b", "*", "c", "-"), FormulaUtil.analyticFormula("a*b-c"));
        assertEquals(List.of("1", "2", "3", "*", "-", "4", "+"), FormulaUtil.analyticFormula("1-2*3+4"));
        // An unmatched bracket on either side, or an empty formula, gives null rather than an
        // exception.
        assertNull(FormulaUtil.analyticFormula("(1+2"));
        assertNull(FormulaUtil.analyticFormula("1+2)"));
        assertNull(FormulaUtil.analyticFormula(""));
    }

    @Test
    void complexDriversAreExpandedAndBadOnesRejected() {
        // Driver 1502 is replaced by its own formula 1500*1501 in brackets, while the plain driver
        // 1500 stays as it is.
        assertEquals("(1500*1501)+1500", FormulaUtil.getCompleteFormula("1502+1500", "CD-NEW", "Sheet plus output", 1504L));
        // 1505 = 1502+1500 expands on to 1500*1501; 15020 is another id, not 1502 followed by 0
        assertEquals("((1500*1501)+1500)-15020", FormulaUtil.getCompleteFormula("1505-15020", "CD-NEW", "Mix less other", 1504L));
        // A formula that cites driver 1503 must be refused with a KDBizException whose message
        // holds the status text checked on the next line.
        KDBizException draft = assertThrows(KDBizException.class,
                () -> FormulaUtil.getCompleteFormula("1503*2", "CD-NEW", "Draft based", 1504L));
        assertTrue(draft.getMessage().contains("非已审核或禁用状态"));
        // 1502 expands to 1500*1501, which contains 1500, the id passed as the last argument, so
        // the call must fail with a message about nesting.
        KDBizException nested = assertThrows(KDBizException.class,
                () -> FormulaUtil.getCompleteFormula("1502", "CD_SCA000002_sys", "Planned output", 1500L));
        assertTrue(nested.getMessage().contains("嵌套"));
    }

    /**
     * Fills the keys startCostObjectCalculate reads: the postfix list under exp, the material ids,
     * the org, account and period ids, and the app number. Each row becomes "costobject:value"
     * with trailing zeros stripped, and sorting makes the result independent of row order.
     */
    private static List<String> costObjectValues(String formula, List<String> materials) throws Exception {
        Map<String, Object> param = new HashMap<>();
        param.put("exp", FormulaUtil.analyticFormula(formula));
        param.put("material", materials);
        param.put("orgId", 3000000200L);
        param.put("costAccountId", 3000000300L);
        param.put("periodId", 3000000800L);
        param.put("appId", "sca");
        DataSet result = FormulaUtil.startCostObjectCalculate(param, DataFiles.dataSet("j17-driverrows.json"), false);
        List<String> values = new ArrayList<>();
        for (Row row : result) {
            values.add(row.getLong("costobject") + ":" + row.getBigDecimal("value").stripTrailingZeros().toPlainString());
        }
        values.sort(null);
        return values;
    }

    @Test
    void costObjectValuesTimesMaterialQuota() throws Exception {
        // planned output 100 x quota 2 for the cabinet, 300 x 1 for the shelf
        assertEquals(List.of("3001:200", "3002:300"), costObjectValues("1500*1501", List.of("1501")));
    }

    @Test
    void aSumKeepsTheValueOfACostObjectOnlyOneDriverHas() throws Exception {
        // sheet use (1502) is booked for the cabinet only: 100 + 20, and the shelf keeps its planned output
        assertEquals(List.of("3001:120", "3002:300"), costObjectValues("1500+1502", List.of()));
    }
}
