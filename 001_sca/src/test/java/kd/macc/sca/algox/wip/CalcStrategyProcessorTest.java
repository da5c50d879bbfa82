/*
 * Runs the PRICEDIFFALLOC strategy of CalcStrategyProcessor for one cost object. It uses a
 * calculation result bill and a price-difference allocation bill saved before the test. The
 * strategy runs twice, and the test then reads the result's entries back. That checks where each
 * value lands and that a second run does not add a second entry.
 */
package kd.macc.sca.algox.wip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.DataFiles;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.constants.CalcEnum;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/** The price-difference allocation step: allocated purchase price differences go into the cost object's result once. */
class CalcStrategyProcessorTest {

    @BeforeAll
    static void data() throws Exception {
        RequestContext.getOrCreate().setUserId("1");
        DataFiles.load("demo/j1-finish-old.json");
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("sca_calcresult");
        DynamicObject alloc = BusinessDataServiceHelper.newDynamicObject("sca_pricediffalloc");
        // Both bills get the org, account, period and cost object ids that the args below name.
        for (DynamicObject bill : new DynamicObject[] {result, alloc}) {
            bill.set("org", 3000000001L);
            bill.set("costaccount", 3000000041L);
            bill.set("period", 3000000021L);
            bill.set("costobject", 3000000071L);
        }
        alloc.set("material", 3000000062L);
        // One allocation entry with element, subelement and amount 7.25, the amount expected later
        // in pdcurramount.
        DynamicObject allocEntry = alloc.getDynamicObjectCollection("entryentity").addNew();
        allocEntry.set("element", 3000000081L);
        allocEntry.set("subelement", 3000000091L);
        allocEntry.set("amount", new BigDecimal("7.25"));
        SaveServiceHelper.save(new DynamicObject[] {result, alloc});
    }

    @Test
    void priceDifferenceAllocationIsAddedOnceToTheResult() {
        CalcDataArgs args = new CalcDataArgs();
        args.setOrgId(3000000001L);
        args.setCostAcctId(3000000041L);
        args.setPeriodId(3000000021L);
        args.setCostObjects(new HashSet<>(List.of(3000000071L)));
        args.setMatCalType("1");
        assertTrue(new CalcStrategyProcessor(CalcEnum.PRICEDIFFALLOC, args).calculate().getAllSuccess());
        // A second run with the same args must still succeed and leave one entry of 7.25, not two
        // entries or 14.5.
        assertTrue(new CalcStrategyProcessor(CalcEnum.PRICEDIFFALLOC, args).calculate().getAllSuccess());
        // Loads only the listed entry fields of the result bills in period 3000000021 and takes
        // the first bill, which is the one saved above.
        List<DynamicObject> entries = BusinessDataServiceHelper.load("sca_calcresult", "entryentity.keycol,entryentity.caltype,"
                + "entryentity.difftype,entryentity.material,entryentity.pdcurramount", new QFilter("period", "=", 3000000021L).toArray())[0]
                .getDynamicObjectCollection("entryentity").stream().collect(Collectors.toList());
        assertEquals(1, entries.size());
        // keycol holds the source entity name, and the material comes from the allocation header,
        // not from its entry.
        assertEquals("sca_pricediffalloc", entries.get(0).getString("keycol"));
        assertEquals("1", entries.get(0).getString("caltype"));
        assertEquals(3000000062L, entries.get(0).getLong("material.id"));
        assertEquals(0, new BigDecimal("7.25").compareTo(entries.get(0).getBigDecimal("pdcurramount")));
    }
}
