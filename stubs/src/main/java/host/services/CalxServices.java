/* Stand-in for the inventory-accounting extension application's (fi/calx) services the module calls; each keeps its request. */
package host.services;

public class CalxServices {
    /** DiffAllocService. */
    public void diffAlloc(Object commonParam, Object bizParamList) {
        ServiceCalls.record("fi.calx.DiffAllocService", "diffAlloc", commonParam, bizParamList);
    }

    /** RefreshGroupRecordService. */
    public void refreshGroupRecord(Object costAccounts) {
        ServiceCalls.record("fi.calx.RefreshGroupRecordService", "refreshGroupRecord", costAccounts);
    }

    /** ReCalcBalance. */
    public void recalPurDiffBatch(Object costAccountId, Object periodId, Object matIds) {
        ServiceCalls.record("fi.calx.ReCalcBalance", "recalPurDiffBatch", costAccountId, periodId, matIds);
    }

    public void recalCalcBalanceByTask(Object costAccountId, Object periodId, Object matIds) {
        ServiceCalls.record("fi.calx.ReCalcBalance", "recalCalcBalanceByTask", costAccountId, periodId, matIds);
    }

    public void recalCalcBalanceBatch(Object costAccountId, Object periodId, Object matIds) {
        ServiceCalls.record("fi.calx.ReCalcBalance", "recalCalcBalanceBatch", costAccountId, periodId, matIds);
    }
}
