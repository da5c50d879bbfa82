/*
 * Holds one allocation standard: a cost driver, given by id and by number, plus the set of
 * benefiting cost center ids. It is not serializable, and every field starts as null until it is
 * set.
 */
package kd.macc.sca.algox.alloc.input;

import java.util.Set;

public class MfgAllocStdSetting {
    private Long costDriverId; // 成本动因id
    private String costDriverNumber; // 成本动因number
    private Set<Long> benefitCostCenterIds; // 受益成本中心ID

    public String getCostDriverNumber() {
		return costDriverNumber;
	}

	public void setCostDriverNumber(String costDriverNumber) {
		this.costDriverNumber = costDriverNumber;
	}

	public Set<Long> getBenefitCostCenterIds() {
        return benefitCostCenterIds;
    }

    /**
     * Keeps the caller's set instance rather than a copy.
     */
    public void setBenefitCostCenterIds(Set<Long> benefitCostCenterIds) {
        this.benefitCostCenterIds = benefitCostCenterIds;
    }

    public Long getCostDriverId() {
        return costDriverId;
    }

    public void setCostDriverId(Long costDriverId) {
        this.costDriverId = costDriverId;
    }
}
