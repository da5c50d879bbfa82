/*
 * Builds one calc material whose cost object has two completion lines, each with the same two
 * sub-elements, and passes it to ServiceHelper.putCostInfoToCalSystem. It then checks the recorded
 * service call, the results map and the cost records in the loaded data. A line's share of each
 * sub-element's finished amount is its quantity over that sub-element's finished quantity of 40.
 * The unit cost divides that share by the line's quantity.
 */
package kd.macc.sca.algox.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.DataFiles;
import host.services.ServiceCalls;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.sca.algox.calc.input.CalcDataArgs;
import kd.macc.sca.algox.calc.input.CalcMaterial;
import kd.macc.sca.algox.calc.input.CompleteProduct;
import kd.macc.sca.algox.calc.input.CostObject;
import kd.macc.sca.algox.calc.input.SubElement;
import kd.macc.sca.algox.calc.output.InventoryAccountCostResult;

/** The finished cost of a cost object pushed per completion line and sub-element to inventory accounting,
    where it lands in the cost records of those lines. */
class ServiceHelperCostInfoTest {

    @BeforeAll
    static void data() throws Exception {
        DataFiles.init();
        DataFiles.load("demo/j19-costrecord.json");
        // Creates the call table that the test reads; the test expects exactly one row in it, so
        // the table must start empty.
        ServiceCalls.createTable();
    }

    private static SubElement subElement(long id, String amount) {
        SubElement s = new SubElement();
        s.setId(id);
        s.setFinishedProductAmount(new BigDecimal(amount));
        // Every sub-element reports a finished quantity of 40, the denominator of each line's
        // share; the test's line quantities add up to 30 + 10 = 40.
        s.setFinishedProductQty(new BigDecimal("40"));
        return s;
    }

    private static CompleteProduct product(long billId, long entryId, String qty) {
        CompleteProduct p = new CompleteProduct();
        p.setCompleteBillId(billId);
        // The source bill id is the completion bill id plus 100, for example 9101 for 9001; the
        // entry id is passed in separately.
        p.setSourceBillId(billId + 100);
        p.setSourceBillEntryId(entryId);
        p.setCostObjectId(3001L);
        p.setQty(new BigDecimal(qty));
        // Both lines carry the same sub-elements: 1300 with 1200 and 1301 with 400.
        p.setSubElements(List.of(subElement(1300L, "1200"), subElement(1301L, "400")));
        return p;
    }

    private static Set<CalcMaterial> mats(String qty1, String qty2) {
        CostObject costObject = new CostObject();
        costObject.setId(3001L);
        costObject.setCompleteProducts(List.of(product(9001L, 9111L, qty1), product(9002L, 9121L, qty2)));
        CalcMaterial mat = new CalcMaterial();
        mat.setMaterialId(2002L);
        mat.setCostObjForCalculate(costObject);
        return Set.of(mat);
    }

    @Test
    void splitsTheCostByCompletedQuantity() {
        CalcDataArgs args = new CalcDataArgs();
        args.setCostAccount(300L);
        Map<Long, List<InventoryAccountCostResult>> results = new HashMap<>();
        ServiceHelper.putCostInfoToCalSystem(mats("30", "10"), args, results);
        List<Map<String, Object>> calls = DataFiles.rows("t_host_servicecall");
        assertEquals(1, calls.size());
        assertEquals("updateCostByCostSubElement", calls.get(0).get("fmethod"));
        // Four results for cost object 3001: two lines times two sub-elements.
        assertEquals(4, results.get(3001L).size());
        // 30 of 40 completed takes 3/4 of each sub-element cost (1200, 400) into the cost record of entry 9111,
        // 10 of 40 the rest into 9121; the existing sub-element row is overwritten, the missing one added
        assertEquals("1200=[1300:900/30, 1301:300/10]", costs(9501L));
        // Unit cost is the share divided by the line quantity: 900 / 30 = 30 and 300 / 30 = 10 for
        // one record, and 300 / 10 = 30 and 100 / 10 = 10 for the other. Each record's actualcost
        // is its two shares added together.
        assertEquals("400=[1300:300/30, 1301:100/10]", costs(9502L));
    }

    /** The record's entry as "actualcost=[subelement:cost/unitcost, ...]". */
    private static String costs(long recordId) {
        // Reads only the record's first entry, with sub-element rows in their stored order; the
        // expected strings depend on that order.
        DynamicObject entry = BusinessDataServiceHelper.loadSingle(recordId, "cal_costrecord_subentity")
                .getDynamicObjectCollection("entry").get(0);
        List<String> subs = new ArrayList<>();
        for (DynamicObject sub : entry.getDynamicObjectCollection("subentrycostelement")) {
            subs.add(sub.getLong("costsubelement_id") + ":" + plain(sub.getBigDecimal("sub_actualcost")) + "/"
                    + plain(sub.getBigDecimal("sub_unitactualcost")));
        }
        return plain(entry.getBigDecimal("actualcost")) + "=" + subs;
    }

    private static String plain(BigDecimal v) {
        // Stripping trailing zeros makes 900.00 print as "900", so scale does not affect the
        // compared strings.
        return v.stripTrailingZeros().toPlainString();
    }
}
