/*
 * Holds one cost center's allocated amount together with its standard value and a total standard
 * value, and can produce a field-by-field duplicate.
 */
package kd.macc.sca.algox.alloc.output;

import java.math.BigDecimal;

public class CostCenterAllocResult {
	private Long costCenterId;
	private BigDecimal amount;
	private BigDecimal stdValue;
	private BigDecimal totalStdValue;
	/**
	 * The duplicate shares the same Long and BigDecimal instances as this object. Both types are
	 * immutable, so changing one object later through its setters never changes the other.
	 */
	public CostCenterAllocResult copy(){
		CostCenterAllocResult allocResult = new CostCenterAllocResult();
		allocResult.setCostCenterId(this.getCostCenterId());
		allocResult.setAmount(this.getAmount());
		allocResult.setStdValue(this.getStdValue());
		allocResult.setTotalStdValue(this.getTotalStdValue());
		return allocResult;
	}
	
	public Long getCostCenterId() {
		return costCenterId;
	}
	public void setCostCenterId(Long costCenterId) {
		this.costCenterId = costCenterId;
	}
	public BigDecimal getAmount() {
		return amount;
	}
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
	public BigDecimal getStdValue() {
		return stdValue;
	}
	public void setStdValue(BigDecimal stdValue) {
		this.stdValue = stdValue;
	}
	public BigDecimal getTotalStdValue() {
		return totalStdValue;
	}
	public void setTotalStdValue(BigDecimal totalStdValue) {
		this.totalStdValue = totalStdValue;
	}
}
