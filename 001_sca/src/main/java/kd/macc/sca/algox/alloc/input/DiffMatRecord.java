/*
 * Holds one material's cost-difference line for a cost account and organization. It carries the
 * adjusted amount, the source bill id and row id, bill numbers, row sequence and bill type. A flag
 * and a loaded dynamic object mark whether the difference goes directly to one cost object. It is
 * a serializable value holder with a no-argument constructor: fields are set one by one and read
 * back unchanged. Long ids default to 0 and the amount to zero, while id, the strings, the row
 * sequence and the direct cost object start as null.
 */
package kd.macc.sca.algox.alloc.input;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 成本差异核算
 */
public class DiffMatRecord implements Serializable {

    /**
     * Fixed stream version; changing it stops instances already written from being read back.
     */
    private static final long serialVersionUID = 6L;

    // 主键id
    private Long id;
    // 成本账簿
    private Long costAccount = 0L;
    // 会计组织
    private Long org = 0L;
    //物料
    private Long material = 0L;
    //物料版本
    private Long mversion = 0L;
    //辅助属性
    private Long assist = 0L;
    //调整金额
    private BigDecimal adjustamt = BigDecimal.ZERO;
    // 创建类型
    private String createtype;
    //单据id
    private Long bizBillId = 0L;
    //单据行id
    private Long bizBillEntryId = 0L;
    /**
     * Two separate bill-number fields; each has its own getter and setter, and neither is derived
     * from the other.
     */
    private String bizBillNo;
    private String billno;
    /**
     * Typed as Object, so the row sequence is kept exactly as the caller supplies it, with no
     * conversion.
     */
    private Object entryseq;
    // 单据类型
    private String billtypeno;

    // 是否是直接成本差异
    private boolean isDirrect = false;
    // 直接成本对象
    private DynamicObject dirrectCostObjectid;

    /**
     * Leaves every field at its declared default, so the direct flag reads false and the direct
     * cost object reads null until they are set.
     */
    public DiffMatRecord() {}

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

    public BigDecimal getAdjustamt() {
        return adjustamt;
    }

    public void setAdjustamt(BigDecimal adjustamt) {
        this.adjustamt = adjustamt;
    }

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public Long getBizBillEntryId() {
        return bizBillEntryId;
    }

    public void setBizBillEntryId(Long bizBillEntryId) {
        this.bizBillEntryId = bizBillEntryId;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }

    public Object getEntryseq() {
        return entryseq;
    }

    public void setEntryseq(Object entryseq) {
        this.entryseq = entryseq;
    }

    public String getBilltypeno() {
        return billtypeno;
    }

    public void setBilltypeno(String billtypeno) {
        this.billtypeno = billtypeno;
    }

    /**
     * With isDirrect and setDirrect as a bean-style pair, the property name seen by bean tools is
     * dirrect.
     */
    public boolean isDirrect() {
        return isDirrect;
    }

    public void setDirrect(boolean isDirrect) {
        this.isDirrect = isDirrect;
    }

    public DynamicObject getDirrectCostObjectid() {
        return dirrectCostObjectid;
    }

    /**
     * Keeps the dynamic object reference itself, so later changes to that object show through the
     * getter.
     */
    public void setDirrectCostObjectid(DynamicObject dirrectCostObjectid) {
        this.dirrectCostObjectid = dirrectCostObjectid;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }
}
