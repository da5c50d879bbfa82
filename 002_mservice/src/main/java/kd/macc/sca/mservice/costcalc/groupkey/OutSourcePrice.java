/*
 * Immutable price row used as a value. All seven fields take part in equals and hashCode, so
 * identical rows collapse to one in a set, while rows that differ only in price or dates stay
 * separate. Material and kind have no getters and serve only for identity.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

/**
 * 工序外协标准价目：物料的一条价格。kind 1 为主成本要素(单价)，2 为扩展成本要素(金额)；
 * 生效日期 <= 取价日期 < 失效日期 时有效。
 */
public class OutSourcePrice {

	private final Long material;
	private final int kind;
	private final Long element;
	private final Long subElement;
	private final BigDecimal price;
	private final Date effectDate;
	private final Date expDate;

	public OutSourcePrice(Long material, int kind, Long element, Long subElement, BigDecimal price, Date effectDate,
			Date expDate) {
		this.material = material;
		this.kind = kind;
		this.element = element;
		this.subElement = subElement;
		this.price = price;
		this.effectDate = effectDate;
		this.expDate = expDate;
	}

	public Long getElement() {
		return element;
	}

	public Long getSubElement() {
		return subElement;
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
		return Objects.hash(material, kind, element, subElement, price, effectDate, expDate);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof OutSourcePrice)) {
			return false;
		}
		OutSourcePrice other = (OutSourcePrice) obj;
		// Kind is compared as a primitive, and the BigDecimal price uses equals, so a price of 1.0
		// and one of 1.00 count as different rows.
		return kind == other.kind && Objects.equals(material, other.material) && Objects.equals(element, other.element)
				&& Objects.equals(subElement, other.subElement) && Objects.equals(price, other.price)
				&& Objects.equals(effectDate, other.effectDate) && Objects.equals(expDate, other.expDate);
	}
}
