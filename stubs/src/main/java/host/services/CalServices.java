/* Stand-in for the inventory-accounting application's (fi/cal) services the module calls. */
package host.services;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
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

    /** CostRecordCostUpdateService: keeps the request; for each row {bizbillentryid, costaccount, costinfo:[{costsubelement,
        cost}]} sets the sub-element actual (and unit) costs of the cost account's cal_costrecord_subentity entries of that
        bill entry, the entry's actualcost to their sum, and saves. Returns bizbillentryid -> message for rows with no record. */
    public HashMap<String, String> updateCostByCostSubElement(List<?> costInfos) {
        ServiceCalls.record("fi.cal.CostRecordCostUpdateService", "updateCostByCostSubElement", costInfos);
        HashMap<String, String> failures = new HashMap<>();
        for (Object o : costInfos) {
            Map<?, ?> row = (Map<?, ?>) o;
            long entryId = Values.toLong(row.get("bizbillentryid"));
            QFilter filter = new QFilter("costaccount", "=", row.get("costaccount"));
            filter.and("entry.bizbillentryid", "=", entryId);
            DynamicObject[] records = BusinessDataServiceHelper.load("cal_costrecord_subentity", "id", filter.toArray());
            if (records.length == 0) {
                failures.put(String.valueOf(entryId), "no cost record of cost account " + row.get("costaccount") + " for bill entry " + entryId);
                continue;
            }
            for (DynamicObject record : records) {
                for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                    if (entry.getLong("bizbillentryid") == entryId) {
                        setCosts(entry, (List<?>) row.get("costinfo"));
                    }
                }
            }
            SaveServiceHelper.save(records);
        }
        return failures;
    }

    private static void setCosts(DynamicObject entry, List<?> costInfo) {
        DynamicObjectCollection subs = entry.getDynamicObjectCollection("subentrycostelement");
        BigDecimal baseQty = entry.getBigDecimal("baseqty");
        for (Object o : costInfo) {
            Map<?, ?> info = (Map<?, ?>) o;
            long subElement = Values.toLong(info.get("costsubelement"));
            DynamicObject sub = null;
            for (DynamicObject s : subs) {
                if (s.getLong("costsubelement_id") == subElement) {
                    sub = s;
                }
            }
            if (sub == null) {
                sub = subs.addNew();
                sub.set("costsubelement", subElement);
            }
            BigDecimal cost = Values.toDecimal(info.get("cost"));
            sub.set("sub_actualcost", cost);
            if (baseQty.signum() != 0) {
                sub.set("sub_unitactualcost", cost.divide(baseQty, 10, RoundingMode.HALF_UP));
            }
        }
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject s : subs) {
            total = total.add(s.getBigDecimal("sub_actualcost"));
        }
        entry.set("actualcost", total);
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
