/*
 * Summed difference amount keyed by org, cost center, account, cost object, element, sub-element
 * and difference type. equals and hashCode use only these seven fields, so rows with the same
 * dimensions can be found in a map and have their amounts added.
 */
package kd.macc.sca.algox.calc.input;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

/**
 * The summed difference amount of one cost object per element, sub-element and difference type.
 * Used as a map key: equal when every dimension is equal; the amount is not part of the key.
 */
public class SubElementTotalFee implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All seven dimension fields are part of the key; changing one while the object sits in a hash
     * map leaves it filed under its old hash.
     */
    private Long org;
    private Long costCenterId;
    private Long costAccountId;
    // 成本对象
    private Long costObjectId;
    // 成本要素
    private Long elementId;
    // 子成本要素
    private Long subElementId;
    // 差异类型
    private Object difftype;
    /**
     * Not part of the key, so the amount can be updated while the object is in a map without
     * breaking lookups.
     */
    private BigDecimal amount;

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getCostCenterId() {
        return costCenterId;
    }

    public void setCostCenterId(Long costCenterId) {
        this.costCenterId = costCenterId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getCostObjectId() {
        return costObjectId;
    }

    public void setCostObjectId(Long costObjectId) {
        this.costObjectId = costObjectId;
    }

    public Long getElementId() {
        return elementId;
    }

    public void setElementId(Long elementId) {
        this.elementId = elementId;
    }

    public Long getSubElementId() {
        return subElementId;
    }

    public void setSubElementId(Long subElementId) {
        this.subElementId = subElementId;
    }

    public Object getDifftype() {
        return difftype;
    }

    public void setDifftype(Object difftype) {
        this.difftype = difftype;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SubElementTotalFee)) {
            return false;
        }
        SubElementTotalFee other = (SubElementTotalFee) o;
        // Null dimensions compare equal to each other, so keys missing the same fields still
        // match.
        return Objects.equals(org, other.org) && Objects.equals(costCenterId, other.costCenterId)
                && Objects.equals(costAccountId, other.costAccountId) && Objects.equals(costObjectId, other.costObjectId)
                && Objects.equals(elementId, other.elementId) && Objects.equals(subElementId, other.subElementId)
                && Objects.equals(difftype, other.difftype);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, which keeps equal keys in the same
        // bucket.
        return Objects.hash(org, costCenterId, costAccountId, costObjectId, elementId, subElementId, difftype);
    }
}
