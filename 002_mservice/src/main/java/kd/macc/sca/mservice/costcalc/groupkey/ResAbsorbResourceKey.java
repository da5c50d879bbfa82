/*
 * Hash key for one source bill line in resource absorption. Two keys are equal when both the bill
 * id and the entry id match, with null matching null; the same two fields feed the hash.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

import java.util.Objects;

/**
 * 资源吸收分组键：来源单据 + 来源单据分录。
 */
public class ResAbsorbResourceKey {

	private final Long srcBill;
	private final Long srcBillEntry;

	public ResAbsorbResourceKey(Long srcBill, Long srcBillEntry) {
		this.srcBill = srcBill;
		this.srcBillEntry = srcBillEntry;
	}

	@Override
	public int hashCode() {
		return Objects.hash(srcBill, srcBillEntry);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ResAbsorbResourceKey)) {
			return false;
		}
		ResAbsorbResourceKey other = (ResAbsorbResourceKey) obj;
		return Objects.equals(srcBill, other.srcBill) && Objects.equals(srcBillEntry, other.srcBillEntry);
	}
}
