/*
 * Runs three report row functions inside an AlgoX job session over rows loaded from a demo JSON
 * file, then checks the computed prices, difference sums, total-row labels and material fallback.
 * Each test loads a fresh DataSet and builds the function from that set's row meta and arguments.
 * It passes both to map, which wires input, map and output, commits the job and reads the output
 * back as a list. The assertions pick rows by position, so they depend on the row order in the
 * file: two detail rows, then a product row, then two total rows.
 */
package kd.macc.sca.algox.report.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import host.DataFiles;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.macc.sca.algox.report.args.OutlayCostsCompNewQueryArgs;

/** The product-cost report's row functions in an AlgoX job over the demo report rows. */
class OutlayCostsFunctionsTest {

    /**
     * Each test reloads this file, so no function sees another function's output.
     */
    private static final String ROWS = "demo/j18-outlaycostrows.json";

    /** Runs the rows through the function as the report does: fromInput, map, output, commit, readDataSet. */
    private static List<Row> map(DataSet rows, MapFunction function) {
        JobSession session = AlgoX.createSession("outlaycosts");
        // The output reuses the input's row meta, so the mapped rows are read back with the same
        // fields the input rows have.
        DataSetOutput out = new DataSetOutput(rows.getRowMeta());
        session.fromInput(new DataSetInput(rows)).map(function).output(out);
        // The output is read only after commit has run the job, which waits up to one minute.
        session.commit(1, TimeUnit.MINUTES);
        List<Row> result = new ArrayList<>();
        session.readDataSet(out.getId()).forEach(result::add);
        return result;
    }

    private static void assertDec(String expected, Object actual) {
        // compareTo is used rather than equals so that scale is ignored: 123.45 and 123.4500
        // compare equal. The cast throws ClassCastException if the field does not hold a
        // BigDecimal.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void unitCostsDiffSumsAndTotalRowLabels() throws Exception {
        DataSet rows = DataFiles.dataSet(ROWS);
        OutlayCostsCompNewQueryArgs args = new OutlayCostsCompNewQueryArgs();
        // This price scale of 4 is what rounds the product row's 1334.5 / 15 to 88.9667.
        args.setPriceSacle(4);
        List<Row> out = map(rows, new OutlayCostsCalcUnitCostFunction(rows.getRowMeta(), args));
        Row detail = out.get(0);
        assertDec("123.45", detail.get("currprice"));          // 1234.5 / 10
        assertDec("2", detail.get("curractcostupprice"));      // 20 / 10
        assertDec("125", detail.get("compprice"));             // 1000 / 8
        assertDec("4", detail.get("currdiffsum"));             // 1.5 + 2.25 + 0.25
        assertDec("1", detail.get("compdiffsum"));
        // Row 2 sums the two detail rows: quantity 10 + 5 = 15 and current cost 1234.5 + 100 =
        // 1334.5, which gives the rounded price checked below.
        Row product = out.get(2);
        assertEquals("Gear box", product.get("materialname"));
        assertEquals("P-001", product.get("materialnumber"));
        assertDec("15", product.get("currqty"));
        assertDec("88.9667", product.get("currprice"));        // 1334.5 / 15, four places
        // Row 3 has its base unit set to 0L and its price set to 0, while it keeps a difference
        // sum of 3.
        Row cc = out.get(3);
        assertEquals("成本中心合计", cc.get("materialname"));
        assertEquals(0L, cc.get("baseunit"));
        assertDec("0", cc.get("currprice"));
        assertDec("3", cc.get("currdiffsum"));
        assertEquals("总合计", out.get(4).get("materialname"));
    }

    @Test
    void temporaryQuantityWinsAndZeroQuantityKeepsPrice() throws Exception {
        DataSet rows = DataFiles.dataSet(ROWS);
        // Built with default arguments, unlike the first test, which sets a price scale.
        List<Row> out = map(rows, new OutlayCostsCalcUnitCost2Function(rows.getRowMeta(), new OutlayCostsCompNewQueryArgs()));
        // Row 1 carries both a temporary quantity of 4 and a current quantity of 5; the price must
        // be divided by the temporary one.
        Row plate = out.get(1);
        assertDec("25", plate.get("currprice"));               // 100 / tmpcurrqtys 4, not / currqtys 5
        assertDec("1.5", plate.get("compprice"));              // compqtys 0: the price given stays
        assertDec("150", out.get(0).get("startprice"));        // the "2" variant also prices start, end and total
        assertDec("133.625", out.get(0).get("endprice"));      // 534.5 / 4
        // The last row, a total row, gets an end price of 0.
        assertDec("0", out.get(4).get("endprice"));
    }

    @Test
    void blankMaterialFallsBackToProduct() throws Exception {
        DataSet rows = DataFiles.dataSet(ROWS);
        // This function takes only the row meta and no query arguments.
        List<Row> out = map(rows, new OutlayCostsCalcMatNumberFunction(rows.getRowMeta()));
        // Row 0 has no material of its own, so it takes the product's number and name; row 1 keeps
        // its own material.
        assertEquals("P-001", out.get(0).get("materialnumber"));
        assertEquals("Gear box", out.get(0).get("materialname"));
        assertEquals("M-100", out.get(1).get("materialnumber"));
        assertEquals("Steel plate", out.get(1).get("materialname"));
    }
}
