/*
 * Carries one source-cost-center amount awaiting manufacturing-cost allocation, together with the
 * allocation bill, the source organisation, the standard setting and the period record to use.
 * Unlike the detail and std-value classes, it does not implement Serializable.
 */
package kd.macc.sca.algox.alloc.input;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class CostCenterMfgAllocItem {
    private Long mfgAllocId;
    private String mfgAllocBillNo;
    private Long costCenterId; //来源成本中心
    private BigDecimal amount;
    private Long orgId; //来源成本中心所属组织
    /**
     * Stays null until setStdSetting is called; nothing here builds a default setting.
     */
    private MfgAllocStdSetting stdSetting;
    /**
     * Held as the whole DynamicObject record rather than an id, so callers can read period fields
     * directly.
     */
    private DynamicObject period;


    public Long getMfgAllocId() {
        return mfgAllocId;
    }

    public void setMfgAllocId(Long mfgAllocId) {
        this.mfgAllocId = mfgAllocId;
    }

    public void setPeriod(DynamicObject period) {
        this.period = period;
    }

    public DynamicObject getPeriod() {
        return period;
    }

    public MfgAllocStdSetting getStdSetting() {
        return stdSetting;
    }

    public void setStdSetting(MfgAllocStdSetting stdSetting) {
        this.stdSetting = stdSetting;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Long getCostCenterId() {
        return costCenterId;
    }

    public void setCostCenterId(Long costCenterId) {
        this.costCenterId = costCenterId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getMfgAllocBillNo() {
        return mfgAllocBillNo;
    }

    public void setMfgAllocBillNo(String mfgAllocBillNo) {
        this.mfgAllocBillNo = mfgAllocBillNo;
    }
}
