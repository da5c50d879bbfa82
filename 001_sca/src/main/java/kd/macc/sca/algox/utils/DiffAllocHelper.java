/*
 * Asks the remote ReCalcBalance service of the fi/calx application to recompute purchase
 * differences or balances for a set of materials in one cost account and period. Both
 * recalculation methods skip the call when the account or period is zero or the material set is
 * null or empty. Any failure is logged as an error and then thrown as a KDBizException with a
 * localized message.
 */
package kd.macc.sca.algox.utils;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Description: 调用存货核算微服务重算差异及余额的工具类
 */
public class DiffAllocHelper {

    private final static Log logger = LogFactory.getLog(DiffAllocHelper.class);

    public static void recalPurDiffBatch(final Long costAccountId, final Long periodId, final Set<Long> matIds) {
        // Zero ids and an absent or empty material set mean there is nothing to recalculate, so no
        // remote call is made.
        if (costAccountId == 0 || periodId == 0 || matIds == null){
            return;
        }
        if (matIds.size() < 1){
            return;
        }
        try {
            if (!CadEmptyUtils.isEmpty(matIds)) {
                DispatchServiceHelper.invokeBizService("fi", "calx",
                        "ReCalcBalance",(String) "recalPurDiffBatch",
                        new Object[]{costAccountId, periodId, matIds});
            }
        } catch (Exception e) {
            // The original exception is kept only in this log entry; the thrown KDBizException
            // carries just the localized text.
            logger.error("调用存货核算微服务ReCalcBalance的recalPurDiffBatch方法失败。", e);
            throw new KDBizException(
                    ResManager.loadKDString("调用存货核算微服务recalPurDiffBatch的recalPurDiffBatch方法失败。", "DiffAllocHelper_0", "macc-sca-algox"));
        }
    }

    public static void recalCalcBalanceBatch(final Long costAccountId, final Long periodId, final Set<Long> matIds, final Boolean parallel) {
        if (costAccountId == 0 || periodId == 0 || matIds == null){
            return;
        }
        if (matIds.size() < 1){
            return;
        }
        try {
            if (!CadEmptyUtils.isEmpty(matIds)) {
                // parallel true routes to recalCalcBalanceByTask and false to
                // recalCalcBalanceBatch. Both receive the same argument array of account, period
                // and material ids.
                if (parallel){
                    DispatchServiceHelper.invokeBizService("fi", "calx",
                            "ReCalcBalance",(String) "recalCalcBalanceByTask",
                            new Object[]{costAccountId, periodId, matIds});
                }else {
                    DispatchServiceHelper.invokeBizService("fi", "calx",
                            "ReCalcBalance",(String) "recalCalcBalanceBatch",
                            new Object[]{costAccountId, periodId, matIds});
                }

            }
        } catch (Exception e) {
            logger.error("调用存货核算微服务ReCalcBalance的recalCalcBalanceBatch方法失败。", e);
            throw new KDBizException(
                    ResManager.loadKDString("调用存货核算微服务ReCalcBalance的recalCalcBalanceBatch方法失败。", "DiffAllocHelper_1", "macc-sca-algox"));
        }
    }

    /**
     * Any exception raised while logging is caught and logged as an error, so writing a log line
     * never interrupts the caller.
     */
    public static void writeLog(String content) {
        try{
            logger.info(content);
        }catch (Exception e){
            logger.error(e);
        }
    }
}
