/*
 * Describes one allocation-standard request: the organisation, the cost driver by both id and
 * number, and the benefiting cost centers it applies to. It is a plain getter/setter bean, and
 * every field is null until set.
 */
package kd.macc.sca.algox.alloc.input;

import java.io.Serializable;
import java.util.Set;

public class AllocStdData implements Serializable {
    private Long orgId;
    private Long costDriverId;
    private String costDriverNumber;
    /**
     * A Set, so a cost center listed twice counts once; the setter stores the caller's set itself.
     */
    private Set<Long> benefcostcenterId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostDriverId() {
        return costDriverId;
    }

    public void setCostDriverId(Long costDriverId) {
        this.costDriverId = costDriverId;
    }

    public String getCostDriverNumber() {
        return costDriverNumber;
    }

    public void setCostDriverNumber(String costDriverNumber) {
        this.costDriverNumber = costDriverNumber;
    }

    public Set<Long> getBenefcostcenterId() {
        return benefcostcenterId;
    }

    public void setBenefcostcenterId(Set<Long> benefcostcenterId) {
        this.benefcostcenterId = benefcostcenterId;
    }
}
