/*
 * Serializable calculation input for one cost object. It holds the object's id, the summed fee per
 * difference cost item, the detailed fee lines per sub element or element, the difference amount
 * and the absolute difference amount per difference type, a total amount and quantity, and the set
 * of completed products. The fields start null and are filled through setters, most of which
 * return this so a builder-style chain can set several fields in one expression.
 */
package kd.macc.sca.algox.calc.input;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Getters hand back the stored list, map and set themselves, so a caller that changes a returned
 * collection changes this object's state as well.
 */
public class CostObjectForCalc implements Serializable {

    /**
     * Fixed serialVersionUID; changing it makes previously serialized instances fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 6L;

    private Object                   id;
    /**差异的成本项 -- 汇总的差异金额
     * 明细在 subMatElementFee
     * */
    private List<SubElementTotalFee> subElementTotalFee;

    /**其他成本项 -- (子成本要素/要素) -- 金额*/
    private List<SubElementFee> subMatElementFee;
    /** 差异金额
     * key: 差异类型
     * value：差异化金额
     * */
    private Map<Object,BigDecimal>   diffTypeAmount;
    /** 差异绝对值
     * key：差异类型
     * value：差异的绝对值
     * */
    private Map<Object,BigDecimal>   diffTypeAbsAmount;
    /**金额*/
    private BigDecimal               amout;
    private BigDecimal               totalQty;

    // 产成品
    private Set<CompleteProduct> completeProducts;

    public Object getId() {
        return id;
    }

    public CostObjectForCalc setId(Object id) {
        this.id = id;
        return this;
    }

    public List<SubElementTotalFee> getSubElementTotalFee() {
        return subElementTotalFee;
    }

    public CostObjectForCalc setSubElementTotalFee(List<SubElementTotalFee> subElementTotalFee) {
        this.subElementTotalFee = subElementTotalFee;
        return this;
    }

    public List<SubElementFee> getSubMatElementFee() {
        return subMatElementFee;
    }

    public CostObjectForCalc setSubMatElementFee(List<SubElementFee> subMatElementFee) {
        this.subMatElementFee = subMatElementFee;
        return this;
    }

    public BigDecimal getAmout() {
        return amout;
    }

    public CostObjectForCalc setAmout(BigDecimal amout) {
        this.amout = amout;
        return this;
    }

    public BigDecimal getTotalQty() {
        return totalQty;
    }

    public CostObjectForCalc setTotalQty(BigDecimal totalQty) {
        this.totalQty = totalQty;
        return this;
    }

    public Set<CompleteProduct> getCompleteProducts() {
        return completeProducts;
    }

    public CostObjectForCalc setCompleteProducts(Set<CompleteProduct> completeProducts) {
        this.completeProducts = completeProducts;
        return this;
    }

    public Map<Object,BigDecimal> getDiffTypeAmount() {
        return diffTypeAmount;
    }

    public CostObjectForCalc setDiffTypeAmount(Map<Object,BigDecimal> diffTypeAmount) {
        this.diffTypeAmount = diffTypeAmount;
        return this;
    }

    public Map<Object, BigDecimal> getDiffTypeAbsAmount() {
        return diffTypeAbsAmount;
    }

    /**
     * Unlike the other setters this one returns void, so a setter chain has to end before it is
     * called.
     */
    public void setDiffTypeAbsAmount(Map<Object, BigDecimal> diffTypeAbsAmount) {
        this.diffTypeAbsAmount = diffTypeAbsAmount;
    }
}
