/*
 * Maps the three allocation kinds to the one-letter codes A, B and C.
 */
package kd.macc.sca.algox.enums;

public enum AllocMoldEnum {

	NON_PRODUCT_ALLOC("A"), ASSIST_PRODUCT_ALLOC("B"), BASIC_PRODUCT_ALLOC("C");

	private String value;

	AllocMoldEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
