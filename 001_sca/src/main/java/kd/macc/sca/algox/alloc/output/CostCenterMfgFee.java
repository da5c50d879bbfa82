/*
 * Plain mutable holder for one manufacturing fee amount, together with the ids of its
 * organization, expense item, period and source documents. Every field is read and written through
 * a matching getter and setter, with no validation or derived values.
 */
package kd.macc.sca.algox.alloc.output;

import java.math.BigDecimal;

public class CostCenterMfgFee {
    private Long mfgAllocId;
    private String source;
    private String mfgAllocBillNo;
    /**
     * This is a primitive int, so it reads as zero until set, unlike the Long id fields, which
     * stay null.
     */
    private int precision;
    private String allocMold;
    private Long orgId;
    private Long expenseItemId;
    private Long periodId;
    /**
     * The amount is stored exactly as given. The precision field is kept alongside it, but this
     * class never applies it or rounds the amount.
     */
    private BigDecimal amount;
    private Long srcBillId;
    public Long getMfgAllocId() {
        return mfgAllocId;
    }
    public void setMfgAllocId(Long mfgAllocId) {
        this.mfgAllocId = mfgAllocId;
    }
    public String getSource() {
        return source;
    }
    public void setSource(String source) {
        this.source = source;
    }
    public String getMfgAllocBillNo() {
        return mfgAllocBillNo;
    }
    public void setMfgAllocBillNo(String mfgAllocBillNo) {
        this.mfgAllocBillNo = mfgAllocBillNo;
    }
    public int getPrecision() {
        return precision;
    }
    public void setPrecision(int precision) {
        this.precision = precision;
    }
    public String getAllocMold() {
        return allocMold;
    }
    public void setAllocMold(String allocMold) {
        this.allocMold = allocMold;
    }
    public Long getOrgId() {
        return orgId;
    }
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
    public Long getExpenseItemId() {
        return expenseItemId;
    }
    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }
    public Long getPeriodId() {
        return periodId;
    }
    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }
    public BigDecimal getAmount() {
        return amount;
    }
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
    public Long getSrcBillId() {
        return srcBillId;
    }
    public void setSrcBillId(Long srcBillId) {
        this.srcBillId = srcBillId;
    }
}
