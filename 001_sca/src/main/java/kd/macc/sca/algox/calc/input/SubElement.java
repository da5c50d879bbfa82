package kd.macc.sca.algox.calc.input;

import java.math.BigDecimal;

/**
 * One sub-element of a finished product: the finished amount and quantity booked on it.
 */
public class SubElement {

    // 子成本要素ID
    private Long id;
    // 完工金额
    private BigDecimal finishedProductAmount;
    // 完工数量
    private BigDecimal finishedProductQty;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Amount and quantity are plain holders: both are null until set, and nothing here checks
     * their sign, their scale or one against the other.
     */
    public BigDecimal getFinishedProductAmount() {
        return finishedProductAmount;
    }

    public void setFinishedProductAmount(BigDecimal finishedProductAmount) {
        this.finishedProductAmount = finishedProductAmount;
    }

    public BigDecimal getFinishedProductQty() {
        return finishedProductQty;
    }

    public void setFinishedProductQty(BigDecimal finishedProductQty) {
        this.finishedProductQty = finishedProductQty;
    }
}
