/*
 * Pairs a benefiting cost center and its organisation with a standard value; instances fill the
 * benefiting list of CostCenterMfgAllocDetail.
 */
package kd.macc.sca.algox.alloc.input;

import java.io.Serializable;
import java.math.BigDecimal;

public class CostCenterMfgAllocStdValue implements Serializable{

    private Long orgId;
    private Long costCenterId;
    /**
     * A BigDecimal that stays null until set; no scale or sign rule is enforced here.
     */
    private BigDecimal stdValue;


    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostCenterId() {
        return costCenterId;
    }

    public void setCostCenterId(Long costCenterId) {
        this.costCenterId = costCenterId;
    }

    public BigDecimal getStdValue() {
        return stdValue;
    }

    public void setStdValue(BigDecimal stdValue) {
        this.stdValue = stdValue;
    }
}
