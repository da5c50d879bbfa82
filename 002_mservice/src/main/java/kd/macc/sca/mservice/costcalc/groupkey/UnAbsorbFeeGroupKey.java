/*
 * Immutable grouping key for unabsorbed manufacturing fee rows. All six fields take part in equals
 * and hashCode, so the same cost object with source type 1 and source type 2 forms two separate
 * groups.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

import java.util.Objects;

/**
 * 未吸收制造费用分组键：成本中心、成本核算对象、所属对象、产品类型、子要素（0为合计）、来源类型
 * （1-总制造费用，2-已吸收，3-已生成凭证，0-合并比较用）。
 */
public class UnAbsorbFeeGroupKey {

	private final Long costCenterId;
	private final Long costObjectId;
	private final Long belongObjectId;
	private final String productType;
	private final Long subelementId;
	private final int sourceType;

	/**
	 * Every field other than the source type is kept as given, nulls included, and a null matches
	 * only another null in equals.
	 */
	public UnAbsorbFeeGroupKey(Long costCenterId, Long costObjectId, Long belongObjectId, String productType, Long subelementId,
			Integer sourceType) {
		this.costCenterId = costCenterId;
		this.costObjectId = costObjectId;
		this.belongObjectId = belongObjectId;
		this.productType = productType;
		this.subelementId = subelementId;
		// A row without a type is grouped like the merged key.
		this.sourceType = sourceType == null ? 0 : sourceType;
	}

	public Long getCostCenterid() {
		return costCenterId;
	}

	public Long getCostObjectId() {
		return costObjectId;
	}

	public Long getBelongObjectId() {
		return belongObjectId;
	}

	public String getProductType() {
		return productType;
	}

	public Long getSubelementId() {
		return subelementId;
	}

	public int getSourceType() {
		return sourceType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(costCenterId, costObjectId, belongObjectId, productType, subelementId, sourceType);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnAbsorbFeeGroupKey)) {
			return false;
		}
		UnAbsorbFeeGroupKey other = (UnAbsorbFeeGroupKey) obj;
		return sourceType == other.sourceType && Objects.equals(costCenterId, other.costCenterId)
				&& Objects.equals(costObjectId, other.costObjectId) && Objects.equals(belongObjectId, other.belongObjectId)
				&& Objects.equals(productType, other.productType) && Objects.equals(subelementId, other.subelementId);
	}
}
