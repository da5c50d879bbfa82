/*
 * Pairs one cost object with the quantity of shared material assigned to it; both fields start as
 * null and are stored as given.
 */
package kd.macc.sca.algox.alloc.input;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 共享材料分配
 */
public class PublicMatAlloc implements Serializable {

    private static final long serialVersionUID = 1L;

    // 成本对象
    private Object costObject;
    // 数量
    private BigDecimal qty;

    public PublicMatAlloc() {}

    public Object getCostObject() {
        return costObject;
    }

    public void setCostObject(Object costObject) {
        this.costObject = costObject;
    }

    public BigDecimal getQty() {
        return qty;
    }

    /**
     * Applies no rounding or sign check to the quantity.
     */
    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }
}
