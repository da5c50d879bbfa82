/*
 * Immutable resource rate row with two comparisons and a sort helper. The full equals first calls
 * the looser equalsResource, which checks only resource and kind, and then compares the other
 * seven fields. hashCode hashes all nine fields, so it agrees with equals. sortByEffectDate turns
 * a set of rates into a date-ordered list.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * 资源标准费率：资源的一条价目。kind 1 为主成本要素，2 为扩展成本要素；
 * 计算基础 001 工时、002 包干、003 批量；生效日期 <= 取价日期 < 失效日期 时有效。
 */
public class ResourceRate {

	private final Long resource;
	private final int kind;
	private final Long element;
	private final Long subelement;
	private final String calcbasis;
	private final String resourceunit;
	private final BigDecimal price;
	private final Date effectDate;
	private final Date expDate;

	public ResourceRate(Long resource, int kind, Long element, Long subelement, String calcbasis, String resourceunit,
			BigDecimal price, Date effectDate, Date expDate) {
		this.resource = resource;
		this.kind = kind;
		this.element = element;
		this.subelement = subelement;
		this.calcbasis = calcbasis;
		this.resourceunit = resourceunit;
		this.price = price;
		this.effectDate = effectDate;
		this.expDate = expDate;
	}

	/** 按生效日期升序，同日期主要素(kind 1)在前 */
	public static List<ResourceRate> sortByEffectDate(Set<ResourceRate> rates) {
		List<ResourceRate> list = new ArrayList<>(rates);
		// The set is copied into a new list, so the caller's set keeps its order. A null effective
		// date makes the comparator throw NullPointerException. Two rates with the same effective
		// date and kinds 2 and 1 come out with kind 1 first.
		list.sort(Comparator.comparing(ResourceRate::getEffectDate).thenComparingInt(r -> r.kind));
		return list;
	}

	/** 同一资源的同一要素位置(主/扩展)：两条都在有效期内即为价目重叠 */
	public boolean equalsResource(ResourceRate other) {
		// Element, sub-element, price and dates are ignored here. A null argument returns false
		// instead of throwing.
		return other != null && kind == other.kind && Objects.equals(resource, other.resource);
	}

	public Long getResource() {
		return resource;
	}

	public Long getElement() {
		return element;
	}

	public Long getSubelement() {
		return subelement;
	}

	public String getCalcbasis() {
		return calcbasis;
	}

	public String getResourceunit() {
		return resourceunit;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public Date getEffectDate() {
		return effectDate;
	}

	public Date getExpDate() {
		return expDate;
	}

	@Override
	public int hashCode() {
		return Objects.hash(resource, kind, element, subelement, calcbasis, resourceunit, price, effectDate, expDate);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ResourceRate)) {
			return false;
		}
		ResourceRate other = (ResourceRate) obj;
		return equalsResource(other) && Objects.equals(element, other.element)
				&& Objects.equals(subelement, other.subelement) && Objects.equals(calcbasis, other.calcbasis)
				&& Objects.equals(resourceunit, other.resourceunit) && Objects.equals(price, other.price)
				&& Objects.equals(effectDate, other.effectDate) && Objects.equals(expDate, other.expDate);
	}
}
