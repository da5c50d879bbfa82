/*
 * Cost passed to inventory accounting for one finished-goods bill line and one sub-element: the
 * source bill and line ids, the sub-element, and the quantity and amount. It is a plain value
 * holder with no rules of its own.
 */
package kd.macc.sca.algox.calc.output;

import java.math.BigDecimal;

/**
 * The cost handed to inventory accounting for one finished-goods bill line and sub-element.
 */
public class InventoryAccountCostResult {

    // 关联来源单据ID
    private Long associatedSourceBillId;
    // 关联来源单据分录ID
    private Long associatedSourceBillEntryId;
    // 子成本要素
    private Long subElementId;
    /**
     * Quantity and amount both stay null until set; nothing here checks their sign or scale.
     */
    private BigDecimal qty;
    private BigDecimal amount;

    public Long getAssociatedSourceBillId() {
        return associatedSourceBillId;
    }

    public void setAssociatedSourceBillId(Long associatedSourceBillId) {
        this.associatedSourceBillId = associatedSourceBillId;
    }

    public Long getAssociatedSourceBillEntryId() {
        return associatedSourceBillEntryId;
    }

    public void setAssociatedSourceBillEntryId(Long associatedSourceBillEntryId) {
        this.associatedSourceBillEntryId = associatedSourceBillEntryId;
    }

    public Long getSubElementId() {
        return subElementId;
    }

    public void setSubElementId(Long subElementId) {
        this.subElementId = subElementId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
