/*
 * Plain holder for one completed-product record: the completion bill id, source bill and entry
 * ids, quality, finished cost object id, ratio, quantity, weight and the semi-finished sub
 * elements. Unlike the calc args classes and CalcMaterial, it is not Serializable. Nothing is
 * defaulted, so every field is null until it is set.
 */
package kd.macc.sca.algox.calc.input;

import java.math.BigDecimal;
import java.util.List;

public class CompleteProduct {
    // 完工入库单ID
    private Long completeBillId;

    // 来源单据ID
    private Long sourceBillId;

    // 来源单据行ID
    private Long sourceBillEntryId;

    // 产品品质
    private String quality;

    // 成本对象(成品)
    private Long costObjectId;

    // 折算系数
    private BigDecimal ratio;

    // 数量
    private BigDecimal qty;

    // 子件(半成品)
    private List<SubElement> subElements;
    
    private BigDecimal weight;

    /**
     * BigDecimal values are stored exactly as given, with no rounding or scale change, and may be
     * null, so arithmetic on them needs a null check first.
     */
    public BigDecimal getRatio() {
        return ratio;
    }

    public void setRatio(BigDecimal ratio) {
        this.ratio = ratio;
    }

    public Long getCompleteBillId() {
        return completeBillId;
    }

    public void setCompleteBillId(Long completeBillId) {
        this.completeBillId = completeBillId;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public Long getCostObjectId() {
        return costObjectId;
    }

    public void setCostObjectId(Long costObjectId) {
        this.costObjectId = costObjectId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to it changes this product; it is null
     * until setSubElements is called.
     */
    public List<SubElement> getSubElements() {
        return subElements;
    }

    public void setSubElements(List<SubElement> subElements) {
        this.subElements = subElements;
    }

	public BigDecimal getWeight() {
		return weight;
	}

	public void setWeight(BigDecimal weight) {
		this.weight = weight;
	}

}
