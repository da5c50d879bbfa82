/*
 * Four-field hash key grouping absorbed amounts by source bill, resource, bill entry and
 * sub-element. Equality and hash use all four fields, with null matching null.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

import java.util.Objects;

/**
 * 资源吸收子要素分组键：来源单据、资源、来源单据分录、子要素。
 */
public class ResAbsorbSubElementKey {

	private final Long srcBill;
	private final Long resource;
	private final Long srcBillEntry;
	private final Long subElement;

	public ResAbsorbSubElementKey(Long srcBill, Long resource, Long srcBillEntry, Long subElement) {
		this.srcBill = srcBill;
		this.resource = resource;
		this.srcBillEntry = srcBillEntry;
		this.subElement = subElement;
	}

	/**
	 * Only bill and resource can be read back; entry and sub-element serve equality alone.
	 */
	public Long getSrcBill() {
		return srcBill;
	}

	public Long getResource() {
		return resource;
	}

	@Override
	public int hashCode() {
		return Objects.hash(srcBill, resource, srcBillEntry, subElement);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ResAbsorbSubElementKey)) {
			return false;
		}
		ResAbsorbSubElementKey other = (ResAbsorbSubElementKey) obj;
		return Objects.equals(srcBill, other.srcBill) && Objects.equals(resource, other.resource)
				&& Objects.equals(srcBillEntry, other.srcBillEntry) && Objects.equals(subElement, other.subElement);
	}
}
