/*
 * Mutable fee line for one sub cost element of a cost object. It carries the org, cost center,
 * cost account, cost object, element and sub element ids, the material with its version and
 * auxiliary property, a quantity, an amount and a difference type; CostObjectForCalc keeps a list
 * of these as the detail behind its summed difference amounts. The ids are primitive longs, so an
 * id that was never set reads as 0 rather than null, while qty, amount, the two prop strings and
 * difftype stay null until set.
 */
package kd.macc.sca.algox.calc.input;

import java.math.BigDecimal;

public class SubElementFee {
    private long       org;
    private long       costCenterId;
    private long       costAccountId;
    // 成本对象
    private long       costObjectId;
    // 子成本要素
    private long       subElementId;
    // 成本要素
    private long       elementId;
    // 料品
    private long       materialId;
    private long       matversion;
    private long       matauxpty;
    // 是否制造费用分配子要素
    private boolean isMfgFeeAllocSubElement;

    private String     elementProp;
    private String     subElementProp;
    /**
     * Qty and amount are BigDecimal; compare them with compareTo, because equals also compares
     * scale, so 1.0 and 1.00 are not equal.
     */
    private BigDecimal qty;
    private BigDecimal amount;

    /**
     * Object-typed like the keys of the Map<Object,BigDecimal> difference maps in
     * CostObjectForCalc.
     */
    private Object     difftype;

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public long getCostCenterId() {
        return costCenterId;
    }

    public void setCostCenterId(long costCenterId) {
        this.costCenterId = costCenterId;
    }

    public long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public long getCostObjectId() {
        return costObjectId;
    }

    public void setCostObjectId(long costObjectId) {
        this.costObjectId = costObjectId;
    }

    public long getSubElementId() {
        return subElementId;
    }

    public void setSubElementId(long subElementId) {
        this.subElementId = subElementId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public long getElementId() {
        return elementId;
    }

    public void setElementId(long elementId) {
        this.elementId = elementId;
    }

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public boolean isMfgFeeAllocSubElement() {
        return isMfgFeeAllocSubElement;
    }

    public void setMfgFeeAllocSubElement(boolean mfgFeeAllocSubElement) {
        isMfgFeeAllocSubElement = mfgFeeAllocSubElement;
    }

    public Object getDifftype() {
        return difftype;
    }

    public void setDifftype(Object difftype) {
        this.difftype = difftype;
    }

    public long getMatversion() {
        return matversion;
    }

    public void setMatversion(long matversion) {
        this.matversion = matversion;
    }

    public long getMatauxpty() {
        return matauxpty;
    }

    public void setMatauxpty(long matauxpty) {
        this.matauxpty = matauxpty;
    }

    public String getElementProp() {
        return elementProp;
    }

    public void setElementProp(String elementProp) {
        this.elementProp = elementProp;
    }

    public String getSubElementProp() {
        return subElementProp;
    }

    public void setSubElementProp(String subElementProp) {
        this.subElementProp = subElementProp;
    }
}
