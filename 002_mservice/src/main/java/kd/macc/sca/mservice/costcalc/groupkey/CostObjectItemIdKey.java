package kd.macc.sca.mservice.costcalc.groupkey;

import java.util.Objects;

/**
 * 来源单据 + 综合项分组键：同一单据的同一综合项只计一次。分项用子类 CostObjectSubItemIdKey。
 */
public class CostObjectItemIdKey {

	private final Long id;
	private final Object itemKey;

	public CostObjectItemIdKey(Long id, CostObjectItemKey itemKey) {
		this(id, (Object) itemKey);
	}

	/**
	 * Protected so the sub-item subclass can store its own key type through the same fields.
	 */
	protected CostObjectItemIdKey(Long id, Object itemKey) {
		this.id = id;
		this.itemKey = itemKey;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, itemKey);
	}

	@Override
	public boolean equals(Object obj) {
		// Classes are compared, so an item key and a sub-item key never match, even with equal id
		// and equal key fields.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		CostObjectItemIdKey other = (CostObjectItemIdKey) obj;
		return Objects.equals(id, other.id) && Objects.equals(itemKey, other.itemKey);
	}
}
