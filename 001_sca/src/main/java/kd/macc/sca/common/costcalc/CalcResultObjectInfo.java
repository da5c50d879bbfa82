/*
 * Holds one cost object's identity within a main, joint and by-product group together with its
 * period quantities, so the group calculation can read start, input, finish and end figures from
 * one place. The identity fields and the weight are fixed at construction, while the four
 * quantities start at zero and are filled later by one setQtys call; getEndQty and toString derive
 * their figures from them on every call.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;

/**
 * 主联副产品组内一个成本核算对象的本期信息（数量取自投产/完工单据与上期计算结果）。
 * Product type: "C" main product, "A" joint product, "B" by-product.
 */
public class CalcResultObjectInfo {
    private final Long costObjectId;
    private final Long costCenterId;
    private final Long materialId;
    private final String productType;
    private final String bizStatus;
    /**
     * Never null: the constructor turns a missing weight into 1, so callers can multiply by it
     * without a null check.
     */
    private final BigDecimal weight;
    // 期初在产、本期投产、本期完工、期初前累计完工数量
    private BigDecimal startQty = BigDecimal.ZERO;
    private BigDecimal planQty = BigDecimal.ZERO;
    private BigDecimal finishQty = BigDecimal.ZERO;
    private BigDecimal totalQty = BigDecimal.ZERO;

    public CalcResultObjectInfo(Long costObjectId, Long costCenterId, Long materialId, String productType,
            String bizStatus, BigDecimal weight) {
        this.costObjectId = costObjectId;
        this.costCenterId = costCenterId;
        this.materialId = materialId;
        this.productType = productType;
        this.bizStatus = bizStatus;
        this.weight = weight == null ? BigDecimal.ONE : weight;
    }

    public Long getCostObjectId() {
        return costObjectId;
    }

    public Long getCostCenterId() {
        return costCenterId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public String getProductType() {
        return productType;
    }

    public String getBizStatus() {
        return bizStatus;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public BigDecimal getStartQty() {
        return startQty;
    }

    public BigDecimal getPlanQty() {
        return planQty;
    }

    public BigDecimal getFinishQty() {
        return finishQty;
    }

    /** 期末在产数量 = 期初 + 本期投产 - 本期完工 */
    public BigDecimal getEndQty() {
        return startQty.add(planQty).subtract(finishQty);
    }

    public BigDecimal getTotalQty() {
        return totalQty;
    }

    /**
     * Replaces all four quantities at once and stores the references as given; a null here makes
     * getEndQty and toString throw NullPointerException, since BigDecimal.add and subtract reject
     * null.
     */
    public void setQtys(BigDecimal startQty, BigDecimal planQty, BigDecimal finishQty, BigDecimal totalQty) {
        this.startQty = startQty;
        this.planQty = planQty;
        this.finishQty = finishQty;
        this.totalQty = totalQty;
    }

    @Override
    public String toString() {
        return "{costobject=" + costObjectId + ", producttype=" + productType + ", bizstatus=" + bizStatus + ", start="
                + startQty + ", plan=" + planQty + ", finish=" + finishQty + ", end=" + getEndQty() + ", total="
                + totalQty + ", weight=" + weight + "}";
    }
}
