package kd.macc.cad.common.utils;

import kd.bos.form.operate.MutexHelper;
import kd.macc.cad.common.enums.AcaMutexEnum;

/**
 * Network locks of the actual-cost calculations, keyed by cost account.
 */
public class AcaMutexHelper {

    /**
     * Releases the lock of this type held for the cost account; true when one was released.
     */
    public static boolean releaseMutex(AcaMutexEnum type, long costAccountId) {
        // The lock key is the cost account id in decimal text, so it must match the form used when
        // the lock was taken.
        return MutexHelper.release(type.getEntityKey(), String.valueOf(costAccountId), type.getOperationKey());
    }
}
