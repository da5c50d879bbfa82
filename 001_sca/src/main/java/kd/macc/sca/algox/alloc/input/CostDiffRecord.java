/*
 * Holds one cost-difference adjustment line for a material under a cost account and organization.
 * It carries the source bill and bill row, material version, assist combination, and the adjusted
 * amount at element and sub-element level. It is a plain serializable value holder: callers fill
 * it through setters and read it back through getters, with no checks or derived values in
 * between. Numeric ids start at 0 and amounts at zero, so an unset field reads as 0 rather than
 * null; only id and the string fields start as null.
 */
package kd.macc.sca.algox.alloc.input;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 成本差异核算
 */
public class CostDiffRecord implements Serializable {

    /**
     * Fixed stream version, so a written record reads back only while this value stays 6 on both
     * sides.
     */
    private static final long serialVersionUID = 6L;

    // 主键id
    private Long id;
    // 成本账簿
    private Long costAccount = 0L;
    // 会计组织
    private Long org = 0L;
    //单据id
    private Long bizBillId = 0L;
    //单据行id
    private Long bizBillEntryId = 0L;
    //物料id
    private Long material = 0L;
    //物料版本
    private Long mversion = 0L;
    //辅助属性组合
    private Long assist = 0L;
    //调整金额
    private BigDecimal adjustamt = BigDecimal.ZERO;
    // 创建类型
    private String createtype;
    /**
     * Cost element and sub-element ids default to 0, and the getters return 0 until a setter
     * replaces them.
     */
    private Long costElement = 0L;
    private Long costSubElement = 0L;

    /**
     * Property strings for the element and the sub-element; unlike the ids above, these start as
     * null.
     */
    private String elementProp;
    private String subelementProp;

    /**
     *  子要素调整金额
     */
    private BigDecimal subAdjustamt = BigDecimal.ZERO;

    /**
     * Returns null until setId is called, because id has no default, unlike the other Long fields.
     */
    public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCreatetype() {
        return createtype;
    }

    public void setCreatetype(String createtype) {
        this.createtype = createtype;
    }

    public void setCostAccount(Long costAccount) {
        this.costAccount = costAccount;
    }

    public Long getCostAccount() {
        return costAccount;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getOrg() {
        return org;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillEntryId(Long bizBillEntryId) {
        this.bizBillEntryId = bizBillEntryId;
    }

    public Long getBizBillEntryId() {
        return bizBillEntryId;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMversion(Long mversion) {
        this.mversion = mversion;
    }

    public Long getMversion() {
        return mversion;
    }

    public void setAssist(Long assist) {
        this.assist = assist;
    }

    public Long getAssist() {
        return assist;
    }

    public void setCostElement(Long costElement) {
        this.costElement = costElement;
    }

    public Long getCostElement() {
        return costElement;
    }

    public void setCostSubElement(Long costSubElement) {
        this.costSubElement = costSubElement;
    }

    public Long getCostSubElement() {
        return costSubElement;
    }

    public BigDecimal getAdjustamt() {
        return adjustamt;
    }

    /**
     * Stores whatever is passed, including null, which replaces the zero default, so readers that
     * need a non-null amount depend on the caller supplying one.
     */
    public void setAdjustamt(BigDecimal adjustamt) {
        this.adjustamt = adjustamt;
    }

    public BigDecimal getSubAdjustamt() {
        return subAdjustamt;
    }

    public void setSubAdjustamt(BigDecimal subAdjustamt) {
        this.subAdjustamt = subAdjustamt;
    }

    public String getElementProp() {
        return elementProp;
    }

    public void setElementProp(String elementProp) {
        this.elementProp = elementProp;
    }

    public String getSubelementProp() {
        return subelementProp;
    }

    public void setSubelementProp(String subelementProp) {
        this.subelementProp = subelementProp;
    }
}
