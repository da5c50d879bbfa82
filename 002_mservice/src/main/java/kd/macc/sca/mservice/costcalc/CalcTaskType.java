/*
 * Lists the cost calculation task kinds, each with a fixed int code. It converts a code back to a
 * constant and maps a constant to the common CalcTaskType that has the same code.
 */
package kd.macc.sca.mservice.costcalc;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum CalcTaskType {
    FinishCalc(0), FinishCalcCheck(1), PeriodEndCalc(2), PeriodEndCalcCheck(3), RealtimeFinishCalc(4);

    private int value;

    CalcTaskType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static CalcTaskType valueOf(int value) {
        switch (value) {
            case 0:
                return FinishCalc;
            case 1:
                return FinishCalcCheck;
            case 2:
                return PeriodEndCalc;
            case 3:
                return PeriodEndCalcCheck;
            case 4:
                return RealtimeFinishCalc;
            // Any code outside 0 to 4, for example 7 or -1, resolves to FinishCalc instead of
            // failing.
            default:
                return FinishCalc;
        }
    }

    public static kd.macc.cad.common.constants.CalcTaskType toCommonTaskType(CalcTaskType origin) {
        // Matching is by int code only, so PeriodEndCalc (2) becomes the common constant whose
        // getValue() is 2. If no common constant has that code, a localized KDBizException is
        // thrown.
        for (kd.macc.cad.common.constants.CalcTaskType value : kd.macc.cad.common.constants.CalcTaskType.values()) {
            int val = value.getValue();
            if (origin.value == val) {
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("传入任务类型未找到转换后的common任务类型", "CalcTaskType_0",
                "macc-sca-mservice", new Object[0]));
    }

}
