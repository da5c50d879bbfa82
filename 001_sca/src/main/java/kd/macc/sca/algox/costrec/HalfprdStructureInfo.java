/*
 * Holds one row of a semi-finished product structure: a parent material identified by cost
 * account, manufacturing org, material, version and auxiliary property, plus a cost element and
 * one child material with its base unit, quantity, amount and amount coefficient. Rows act as
 * identity keys. Equality and hashing cover ten id fields plus the tree path. Amounts, quantities,
 * element type, base unit, level and the absorb flag are ignored, so two rows that differ only in
 * those values count as the same row in a HashSet or HashMap.
 */
package kd.macc.sca.algox.costrec;

import java.math.BigDecimal;

/**
 * 半成品结构表行
 */
public class HalfprdStructureInfo {
    private Long costaccountId;
    private Long mfgorgId;
    private Long materialId;
    private Long matverId;
    private Long auxpropId;

    /**
     * Not part of equals or hashCode, so rows that share keys but differ in total amount are
     * treated as equal.
     */
    private BigDecimal totalAmt;

    private Long elementId;
    private Long subelementId;
    private String elementtype;

    // 子物料
    private Long submaterialId;
    private Long submatverId;
    private Long subauxpropId;
    private Long subbaseunitId;
    private BigDecimal submatQty;
    private BigDecimal submatAmt;
    private BigDecimal submatAmtCoef;

    /**
     * Excluded from identity, so changing this flag never moves a row to a different hash bucket.
     */
    private String isunabsorb = "0";    // 是否不参与结转，默认0参与，1不参与

    /**
     * Level is ignored by equals, but treepath is compared. The same child under two different
     * paths therefore gives two distinct rows.
     */
    private Integer level;
    private String treepath;

    // 延迟计算哈希值
    private Integer hashcode;

    public String getElementtype() {
        return elementtype;
    }

    public void setElementtype(String elementtype) {
        this.elementtype = elementtype;
    }

    public Long getCostaccountId() {
        return costaccountId;
    }

    public void setCostaccountId(Long costaccountId) {
        this.costaccountId = costaccountId;
    }

    public Long getMfgorgId() {
        return mfgorgId;
    }

    public void setMfgorgId(Long mfgorgId) {
        this.mfgorgId = mfgorgId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getMatverId() {
        return matverId;
    }

    public void setMatverId(Long matverId) {
        this.matverId = matverId;
    }

    public Long getAuxpropId() {
        return auxpropId;
    }

    public void setAuxpropId(Long auxpropId) {
        this.auxpropId = auxpropId;
    }

    public BigDecimal getTotalAmt() {
        return totalAmt;
    }

    public void setTotalAmt(BigDecimal totalAmt) {
        this.totalAmt = totalAmt;
    }

    public Long getElementId() {
        return elementId;
    }

    public void setElementId(Long elementId) {
        this.elementId = elementId;
    }

    public Long getSubelementId() {
        return subelementId;
    }

    public void setSubelementId(Long subelementId) {
        this.subelementId = subelementId;
    }

    public Long getSubmaterialId() {
        return submaterialId;
    }

    public void setSubmaterialId(Long submaterialId) {
        this.submaterialId = submaterialId;
    }

    public Long getSubmatverId() {
        return submatverId;
    }

    public void setSubmatverId(Long submatverId) {
        this.submatverId = submatverId;
    }

    public Long getSubauxpropId() {
        return subauxpropId;
    }

    public void setSubauxpropId(Long subauxpropId) {
        this.subauxpropId = subauxpropId;
    }

    public Long getSubbaseunitId() {
        return subbaseunitId;
    }

    public void setSubbaseunitId(Long subbaseunitId) {
        this.subbaseunitId = subbaseunitId;
    }

    public BigDecimal getSubmatQty() {
        return submatQty;
    }

    public void setSubmatQty(BigDecimal submatQty) {
        this.submatQty = submatQty;
    }

    public BigDecimal getSubmatAmt() {
        return submatAmt;
    }

    public void setSubmatAmt(BigDecimal submatAmt) {
        this.submatAmt = submatAmt;
    }

    public BigDecimal getSubmatAmtCoef() {
        return submatAmtCoef;
    }

    public void setSubmatAmtCoef(BigDecimal submatAmtCoef) {
        this.submatAmtCoef = submatAmtCoef;
    }

    public String getIsunabsorb() {
        return isunabsorb;
    }

    public void setIsunabsorb(String isunabsorb) {
        this.isunabsorb = isunabsorb;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getTreepath() {
        return treepath;
    }

    public void setTreepath(String treepath) {
        this.treepath = treepath;
    }

    @Override
    public int hashCode() {
        // The hash is built on the first call and the cached value is returned on every later
        // call.
        if (hashcode == null) {
            hashcode = buildHashCode();
        }
        return hashcode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof HalfprdStructureInfo)) {
            return false;
        }
        HalfprdStructureInfo other = (HalfprdStructureInfo) obj;
        return equalsValue(this.costaccountId, other.costaccountId)
                && equalsValue(this.mfgorgId, other.mfgorgId)
                && equalsValue(this.materialId, other.materialId)
                && equalsValue(this.matverId, other.matverId)
                && equalsValue(this.auxpropId, other.auxpropId)
                && equalsValue(this.elementId, other.elementId)
                && equalsValue(this.subelementId, other.subelementId)
                && equalsValue(this.submaterialId, other.submaterialId)
                && equalsValue(this.submatverId, other.submatverId)
                && equalsValue(this.subauxpropId, other.subauxpropId)
                && equalsValue(this.treepath, other.treepath);
    }

    private int buildHashCode() {
        // Uses the usual 31-multiplier fold, with a null field contributing 0. With every field
        // null the result runs 1, 31, 961 and so on, multiplying by 31 once for each of the eleven
        // fields, with int overflow wrapping silently.
        int result = 1;
        result = 31 * result + (this.costaccountId == null ? 0 : this.costaccountId.hashCode());
        result = 31 * result + (this.mfgorgId == null ? 0 : this.mfgorgId.hashCode());
        result = 31 * result + (this.materialId == null ? 0 : this.materialId.hashCode());
        result = 31 * result + (this.matverId == null ? 0 : this.matverId.hashCode());
        result = 31 * result + (this.auxpropId == null ? 0 : this.auxpropId.hashCode());
        result = 31 * result + (this.elementId == null ? 0 : this.elementId.hashCode());
        result = 31 * result + (this.subelementId == null ? 0 : this.subelementId.hashCode());
        result = 31 * result + (this.submaterialId == null ? 0 : this.submaterialId.hashCode());
        result = 31 * result + (this.submatverId == null ? 0 : this.submatverId.hashCode());
        result = 31 * result + (this.subauxpropId == null ? 0 : this.subauxpropId.hashCode());
        result = 31 * result + (this.treepath == null ? 0 : this.treepath.hashCode());
        return result;
    }

    /**
     * Two nulls are equal and a null never equals a value. Otherwise Long or String equals
     * compares by value, not by reference.
     */
    private boolean equalsValue(Object v1, Object v2) {
        if (v1 == null) {
            return v2 == null;
        } else {
            return v1.equals(v2);
        }
    }

}
