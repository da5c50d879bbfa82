/*
 * Identifies one material line of a calculation by pairing a summary bill and its entry with a
 * material load bill and its entry, plus the material id. It is a Serializable plain bean whose
 * fields all start as null.
 */
package kd.macc.sca.algox.alloc.input;

import java.io.Serializable;

public class CalcMatCol implements Serializable {

	private static final long serialVersionUID = 7L;

	private Long bizBill; // 汇总单ID
	private Long bizBillEntry; // 汇总单分录ID
	private Long id; // 材料deriveloadbill主表ID，物料结转用
	private Long entryid; // 材料deriveloadbill分录ID，物料结转用
	private Long material;

	public void setBizBill(Long bizBill) {
		this.bizBill = bizBill;
	}

	public Long getBizBill() {
		return this.bizBill;
	}

	public void setBizBillEntry(Long bizBillEntry) {
		this.bizBillEntry = bizBillEntry;
	}

	public Long getBizBillEntry() {
		return this.bizBillEntry;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getId() {
		return this.id;
	}

	/**
	 * The accessors use EntryId while the field is entryid, so bean tooling sees the property as
	 * entryId.
	 */
	public void setEntryId(Long entryid) {
		this.entryid = entryid;
	}

	public Long getEntryId() {
		return this.entryid;
	}

	public void setMaterial(Long material) {
		this.material = material;
	}

	public Long getMaterial() {
		return this.material;
	}

}
