/*
 * Runs CalcResultHelper against calculation result bills in the cal database and reads them back
 * to check their status and entry amounts. Each test calls updateBizStatus and updateDiff on a
 * list of result ids, in the order under test, then reloads the bills with loadSingle. Result 702
 * is left out of the confirm call, which shows that only listed ids change.
 */
package kd.macc.sca.algox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataFiles;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Confirming a calculation result moves its closing WIP into the difference; unconfirming moves it back. */
class CalcResultHelperTest {

    /**
     * Runs before every test. It deletes entry rows, then header rows, and loads the demo file
     * again, so a confirm done in one test never carries into the next.
     */
    @BeforeEach
    void data() throws Exception {
        DataFiles.init();
        DB.execute(CommonUtils.getCalDBRouteKey(), "delete from t_sca_calcresultentry");
        DB.execute(CommonUtils.getCalDBRouteKey(), "delete from t_sca_calcresult");
        DataFiles.load("demo/j20-calcresult.json");
    }

    private static DynamicObject result(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "sca_calcresult");
    }

    /**
     * compareTo ignores scale where equals would not, so "12" matches a stored 12.000; each
     * message names the field that differs.
     */
    private static void assertEntry(DynamicObject entry, String endQty, String endAmt, String diffQty, String diff) {
        assertEquals(0, new BigDecimal(endQty).compareTo(entry.getBigDecimal("pdendqty")), "pdendqty");
        assertEquals(0, new BigDecimal(endAmt).compareTo(entry.getBigDecimal("pdendamount")), "pdendamount");
        assertEquals(0, new BigDecimal(diffQty).compareTo(entry.getBigDecimal("diffqty")), "diffqty");
        assertEquals(0, new BigDecimal(diff).compareTo(entry.getBigDecimal("diff")), "diff");
    }

    @Test
    void confirmSetsStatusAndMovesClosingWipIntoDifference() {
        List<Object> ids = List.of(701L);
        CalcResultHelper.updateBizStatus(ids, "B");
        // With flag "1", entry 0 of result 701 should lose its closing 12 and 360.5 and show them
        // as diffqty and diff; entry 1 moves 3 and 45.25 the same way.
        CalcResultHelper.updateDiff(ids, "1");
        DynamicObject confirmed = result(701);
        assertEquals("B", confirmed.getString("bizstatus"));
        assertEntry(confirmed.getDynamicObjectCollection("entryentity").get(0), "0", "0", "12", "360.5");
        assertEntry(confirmed.getDynamicObjectCollection("entryentity").get(1), "0", "0", "3", "45.25");
        DynamicObject other = result(702);
        assertEquals("A", other.getString("bizstatus"));
        assertEntry(other.getDynamicObjectCollection("entryentity").get(0), "8", "96", "0", "0");
    }

    @Test
    void unconfirmReversesConfirm() {
        List<Object> ids = List.of(701L, 702L);
        // The steps are confirm, set the status back to A, then flag "0". After them the closing
        // values must return and the differences drop to zero, for both ids.
        CalcResultHelper.updateDiff(ids, "1");
        CalcResultHelper.updateBizStatus(ids, "A");
        CalcResultHelper.updateDiff(ids, "0");
        assertEntry(result(701).getDynamicObjectCollection("entryentity").get(0), "12", "360.5", "0", "0");
        assertEntry(result(702).getDynamicObjectCollection("entryentity").get(0), "8", "96", "0", "0");
        assertEquals("A", result(702).getString("bizstatus"));
    }

    @Test
    void emptyOrMissingIdsRunNoSql() {
        // an "in ()" statement would fail: the early return is what keeps these calls quiet
        CalcResultHelper.updateBizStatus(new ArrayList<>(), "B");
        CalcResultHelper.updateBizStatus(null, "B");
        CalcResultHelper.updateDiff(new ArrayList<>(), "1");
        CalcResultHelper.updateDiff(null, "0");
        // Result 701 still has status A and its loaded closing values, so none of the four calls
        // changed the data.
        assertEquals("A", result(701).getString("bizstatus"));
        assertEntry(result(701).getDynamicObjectCollection("entryentity").get(0), "12", "360.5", "0", "0");
    }
}
