package kd.macc.cad.common.constants;

/**
 * Calculation task types shared across the cost applications; the int values match the
 * micro-service CalcTaskType, which converts by value.
 */
public enum CalcTaskType {
    /**
     * Each number must stay equal to its micro-service counterpart, because conversion goes by
     * value.
     */
    FinishCalc(0), FinishCalcCheck(1), PeriodEndCalc(2), PeriodEndCalcCheck(3), RealtimeFinishCalc(4);

    private final int value;

    CalcTaskType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
