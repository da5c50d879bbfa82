/* Stand-in for the inventory-accounting application's (fi/cal) services the module calls. */
package host.services;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class CalServices {
    /** CalStandardCostDiffBillService: keeps the difference bill rows; returns how many it was given. */
    public Integer buildDiffBill(Collection<?> stdCostDiffBills) {
        ServiceCalls.record("fi.cal.CalStandardCostDiffBillService", "buildDiffBill", stdCostDiffBills);
        return stdCostDiffBills.size();
    }

    /** CostRecordCostUpdateService: keeps the cost rows; the returned map lists failures (none). */
    public HashMap<String, String> updateCostByCostSubElement(List<?> costInfos) {
        ServiceCalls.record("fi.cal.CostRecordCostUpdateService", "updateCostByCostSubElement", costInfos);
        return new HashMap<>();
    }

    /** CalBalanceService: whether the new period balance is in use (app parameter cal/isNewPeriodBal, false if unset). */
    public Boolean isNewPeriodBal() {
        return Boolean.TRUE.equals(SystemParamServiceHelper.getAppParameter("cal", "10", 0L, 0L, "isNewPeriodBal"));
    }

    /** OutsourcedCostTraceableService: keeps the request. */
    public void doTraceCost(Object costAccount, Object period, Object materialIds) {
        ServiceCalls.record("fi.cal.OutsourcedCostTraceableService", "doTraceCost", costAccount, period, materialIds);
    }
}
