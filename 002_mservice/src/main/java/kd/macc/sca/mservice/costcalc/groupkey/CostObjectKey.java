/*
 * Value key for grouping calculation-result headers. It holds six ids fixed at construction and
 * two optional fields set later, and equals and hashCode cover all eight. Because the setter
 * changes the hash code, a key must not be changed while it sits in a hash map or set, or lookups
 * stop finding it.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

import java.util.Objects;

/**
 * 计算结果单头的分组键：组织、成本账簿、成本中心、币别、期间、成本核算对象；
 * 主联副产品的汇总还按所属成本核算对象与产品类型区分。
 * 所属对象与产品类型可在建键后设置，因此哈希值不缓存。
 */
public class CostObjectKey {

	private final Long orgId;
	private final Long costAccountId;
	private final Long costCenterId;
	private final Long currencyId;
	private final Long periodId;
	private final Long costObjectId;
	private Long belongCostObjectId;
	private String productType;

	public CostObjectKey(Long orgId, Long costAccountId, Long costCenterId, Long currencyId, Long periodId,
			Long costObjectId) {
		this.orgId = orgId;
		this.costAccountId = costAccountId;
		this.costCenterId = costCenterId;
		this.currencyId = currencyId;
		this.periodId = periodId;
		this.costObjectId = costObjectId;
	}

	/**
	 * Both fields start as null, so a key that never gets this call equals only another key whose
	 * two fields are also null.
	 */
	public void setBelongObjectIdAndProductType(Long belongObjectId, String productType) {
		this.belongCostObjectId = belongObjectId;
		this.productType = productType;
	}

	public Long getOrgId() {
		return orgId;
	}

	public Long getCostAccountId() {
		return costAccountId;
	}

	public Long getCostCenterId() {
		return costCenterId;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public Long getPeriodId() {
		return periodId;
	}

	public Long getCostObjectId() {
		return costObjectId;
	}

	public Long getBelongCostObjectId() {
		return belongCostObjectId;
	}

	public String getProductType() {
		return productType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(orgId, costAccountId, costCenterId, currencyId, periodId, costObjectId, belongCostObjectId,
				productType);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CostObjectKey)) {
			return false;
		}
		CostObjectKey other = (CostObjectKey) obj;
		return Objects.equals(orgId, other.orgId) && Objects.equals(costAccountId, other.costAccountId)
				&& Objects.equals(costCenterId, other.costCenterId) && Objects.equals(currencyId, other.currencyId)
				&& Objects.equals(periodId, other.periodId) && Objects.equals(costObjectId, other.costObjectId)
				&& Objects.equals(belongCostObjectId, other.belongCostObjectId)
				&& Objects.equals(productType, other.productType);
	}

	/** 六段，每段后跟 "_"，与 CostObjectItemKey 对空键写的 "0_0_0_0_0_0_" 同形 */
	@Override
	public String toString() {
		// Belonging object and product type are left out, so two keys that equals tells apart can
		// print the same text; org 1, book 2, center 3, currency 4, period 5 and object 6 print as
		// 1_2_3_4_5_6_.
		return orgId + "_" + costAccountId + "_" + costCenterId + "_" + currencyId + "_" + periodId + "_"
				+ costObjectId + "_";
	}
}
