/*
 * Describes one manufacturing-cost allocation from a source cost center: the allocation bill id
 * and number, source cost center, cost driver, amount and executor, plus the benefiting cost
 * centers with their standard values. The class is Serializable, and so are its list elements,
 * CostCenterMfgAllocStdValue, so a whole detail with its list can be written out.
 */
package kd.macc.sca.algox.alloc.input;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CostCenterMfgAllocDetail implements Serializable{

    private Long mfgAllocId;
    private String mfgAllocBillNo;
    private Long costCenterId; //来源成本中心
    private Long costDriverId;
    private BigDecimal amount;
    private Long allocor;//执行人
    /**
     * Starts as an empty list so callers can add entries through the getter.
     * setBenefitCostCenterStdValueList replaces the reference, and passing null makes the getter
     * return null.
     */
    private List<CostCenterMfgAllocStdValue> benefitCostCenterStdValueList = new ArrayList<>(10);


    public Long getMfgAllocId() {
        return mfgAllocId;
    }

    public void setMfgAllocId(Long mfgAllocId) {
        this.mfgAllocId = mfgAllocId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Long getAllocor() {
        return allocor;
    }

    public void setAllocor(Long allocor) {
        this.allocor = allocor;
    }

    public Long getCostDriverId() {
        return costDriverId;
    }

    public void setCostDriverId(Long costDriverId) {
        this.costDriverId = costDriverId;
    }

    public List<CostCenterMfgAllocStdValue> getBenefitCostCenterStdValueList() {
        return benefitCostCenterStdValueList;
    }

    public void setBenefitCostCenterStdValueList(List<CostCenterMfgAllocStdValue> benefitCostCenterStdValueList) {
        this.benefitCostCenterStdValueList = benefitCostCenterStdValueList;
    }

    public Long getCostCenterId() {
        return costCenterId;
    }

    public void setCostCenterId(Long costCenterId) {
        this.costCenterId = costCenterId;
    }

    public String getMfgAllocBillNo() {
        return mfgAllocBillNo;
    }

    public void setMfgAllocBillNo(String mfgAllocBillNo) {
        this.mfgAllocBillNo = mfgAllocBillNo;
    }
}
