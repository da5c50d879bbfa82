/*
 * Names the two task kinds, pre-check (1) and calculation (2); valueOf maps any code other than 1
 * to DiffCalc.
 */
package kd.macc.sca.algox.restore;

public enum DiffCalcTaskType {

	DiffCalcCheck(1), DiffCalc(2);

	private int value;

	private DiffCalcTaskType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static DiffCalcTaskType valueOf(int value) {
		switch (value) {
		case 1:
			return DiffCalcTaskType.DiffCalcCheck;
		case 2:
			return DiffCalcTaskType.DiffCalc;
		default:
			return DiffCalcTaskType.DiffCalc;
		}
	}

}
