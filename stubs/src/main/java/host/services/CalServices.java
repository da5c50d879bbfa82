/* Stand-in for the inventory-accounting application's (fi/cal) services the module calls. */
package host.services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class CalServices {
    /** CalStandardCostDiffBillService: keeps the request and books each row as an audited adjustment bill
        (cal_costadjust_subentity) of the cost account's current period; returns how many it was given. */
    public Integer buildDiffBill(Collection<?> stdCostDiffBills) {
        ServiceCalls.record("fi.cal.CalStandardCostDiffBillService", "buildDiffBill", stdCostDiffBills);
        List<DynamicObject> bills = new ArrayList<>();
        for (Object o : stdCostDiffBills) {
            Map<?, ?> row = (Map<?, ?>) o;
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
            copy(row, bill, "calorg", "costaccount", "billtype", "difftype", "biztype", "createtype", "billsrctype");
            for (String date : new String[] {"bizdate", "bookdate"}) {
                Object v = row.get(date);
                bill.set(date, v instanceof Number ? new Date(((Number) v).longValue()) : v);
            }
            bill.set("billstatus", "C");
            bill.set("isvoucher", "0");
            QFilter filter = new QFilter("org", "=", row.get("calorg"));
            filter.and("entry.costaccount", "=", row.get("costaccount"));
            DynamicObject ctrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod period", filter.toArray());
            bill.set("period", ctrl == null ? 0L : ctrl.getLong("period"));
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            copy(row, entry, "material", "mversion", "assist", "adjustamt", "invbillid", "invbillentryid");
            DynamicObject detail = entry.getDynamicObjectCollection("subentryentity").addNew();
            copy(row, detail, "costelement", "costsubelement");
            detail.set("sub_adjustamt", row.get("adjustamt"));
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        return stdCostDiffBills.size();
    }

    private static void copy(Map<?, ?> row, DynamicObject target, String... fields) {
        for (String f : fields) {
            if (row.get(f) != null) {
                target.set(f, row.get(f));
            }
        }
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
