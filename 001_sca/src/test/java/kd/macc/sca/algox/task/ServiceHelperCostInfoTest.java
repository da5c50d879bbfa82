package kd.macc.sca.algox.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
import kd.macc.sca.algox.calc.input.CalcDataArgs;
import kd.macc.sca.algox.calc.input.CalcMaterial;
import kd.macc.sca.algox.calc.input.CompleteProduct;
import kd.macc.sca.algox.calc.input.CostObject;
import kd.macc.sca.algox.calc.input.SubElement;
import kd.macc.sca.algox.calc.output.InventoryAccountCostResult;

/** J19: the finished cost of a cost object pushed per completion line and sub-element to inventory accounting. */
class ServiceHelperCostInfoTest {

    @BeforeAll
    static void data() {
        DataFiles.init();
        ServiceCalls.createTable();
    }

    private static SubElement subElement(long id, String amount) {
        SubElement s = new SubElement();
        s.setId(id);
        s.setFinishedProductAmount(new BigDecimal(amount));
        s.setFinishedProductQty(new BigDecimal("40"));
        return s;
    }

    private static CompleteProduct product(long billId, long entryId, String qty) {
        CompleteProduct p = new CompleteProduct();
        p.setCompleteBillId(billId);
        p.setSourceBillId(billId + 100);
        p.setSourceBillEntryId(entryId);
        p.setCostObjectId(3001L);
        p.setQty(new BigDecimal(qty));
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
        String json = (String) calls.get(0).get("fargs");
        // 30 of 40 completed takes 3/4 of each sub-element cost, 10 of 40 the rest
        List<String> expected = new ArrayList<>(List.of("\"cost\":900.0000000000,\"costsubelement\":1300",
                "\"cost\":300.0000000000,\"costsubelement\":1301", "\"cost\":300.0000000000,\"costsubelement\":1300",
                "\"cost\":100.0000000000,\"costsubelement\":1301", "\"bizbillentryid\":9111", "\"bizbillentryid\":9121"));
        expected.removeIf(json::contains);
        assertEquals(List.of(), expected);
        assertEquals(4, results.get(3001L).size());
    }

    @Test
    void noCompletedQuantityCannotBeSplit() {
        CalcDataArgs args = new CalcDataArgs();
        args.setCostAccount(300L);
        assertThrows(ArithmeticException.class, () -> ServiceHelper.putCostInfoToCalSystem(mats("0", "0"), args, new HashMap<>()));
    }
}
