/*
 * Gathers several separate code sets used in allocation into one enum: allocation status,
 * allocation type, usage type, allocation kind and manufacturing fee bill codes.
 */
package kd.macc.sca.algox.enums;

import kd.bos.exception.KDBizException;

public enum ScaAllocEnum {

	ALLOCSTATUS_UNALLOC("0"), ALLOCSTATUS_ALLOC("1"), ALLOCSTATUS_CONFIRM("2"),//未分摊、已分摊、已确认分摊
	ALLOCTYP_AUTO("1"),ALLOCTYPE_MANUAL("2"),//自动分摊、手工分摊
	USETYPE_PUBLIC("1"), USETYPE_DRIECT("2"),//公共设置、直接设置
	
	NON_PRODUCT_ALLOC("A"), ASSIST_PRODUCT_ALLOC("B"), BASIC_PRODUCT_ALLOC("C"),
	MFG_FEE_BILL("A"),MFG_FEE_BILL_ALLOC_COST_CENTER("B");

	private String value;

	ScaAllocEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}


    /**
     * Codes repeat across the sets, so the first declared match wins: "1" always yields
     * ALLOCSTATUS_ALLOC and "A" yields NON_PRODUCT_ALLOC, while null or an unknown code throws.
     */
    public static ScaAllocEnum getEnumByValue(String value) {
        for (ScaAllocEnum scaAllocEnum : ScaAllocEnum.values()) {
            if (scaAllocEnum.getValue().equals(value)) {
                return scaAllocEnum;
            }
        }
        throw new KDBizException("get sca common enum property error: " + value);
    }
}
