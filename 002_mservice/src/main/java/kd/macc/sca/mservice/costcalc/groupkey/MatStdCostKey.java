/*
 * Value key that identifies a material standard-cost record for use in hash maps and sets. The key
 * is made of the material, material version, auxiliary property id, validity window and
 * purchase-price flag. The constructor replaces each null argument with a default, so keys built
 * from partial data still compare equal when the given parts match. Equality compares all six
 * fields with null-tolerant checks. The hash code over the same fields is computed on first use
 * and then cached.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

import java.util.Date;

import kd.macc.sca.algox.utils.TimeUtils;

public class MatStdCostKey {

	/**
	 * Id fields default to 0, so passing null to the constructor yields the same key as passing an
	 * explicit 0.
	 */
	private Long materialId = 0L;
	private Long matVersionId = 0L;
	private Long auxptyId = 0L;
	/** 有效开始时间 **/
	private Date effectDate = new Date(0L);
	/** 有效结束时间 **/
	private Date expDate = TimeUtils.getDeFaultExpDate();
	/** 是否采购价格 **/
	private Boolean purPrice = false;
	/**
	 * Cached result of buildHashCode; it stays null until hashCode is first called.
	 */
	private Integer hashcode;

	public MatStdCostKey(Long materialId, Long matVersionId, Long auxptyId, Date effectDate, Date expDate,
			Boolean purPrice) {

		if (materialId != null) {
			this.materialId = materialId.longValue();
		}
		if (matVersionId != null) {
			this.matVersionId = matVersionId.longValue();
		}
		if (auxptyId != null) {
			this.auxptyId = auxptyId.longValue();
		}
		// Dates are kept by reference, and equality later compares their millisecond values
		// through Date.equals.
		if (effectDate != null) {
			this.effectDate = effectDate;
		}
		if (expDate != null) {
			this.expDate = expDate;
		}
		if (purPrice != null) {
			this.purPrice = purPrice.booleanValue();
		}
	}

	public Long getMaterialId() {
		return materialId;
	}

	public void setMaterialId(Long materialId) {
		this.materialId = materialId;
	}

	public Long getMatVersionId() {
		return matVersionId;
	}

	public void setMatVersionId(Long matVersionId) {
		this.matVersionId = matVersionId;
	}

	public Long getAuxptyId() {
		return auxptyId;
	}

	public void setAuxptyId(Long auxptyId) {
		this.auxptyId = auxptyId;
	}

	public Boolean isPurPrice() {
		return purPrice;
	}

	public void setPurPrice(Boolean purPrice) {
		this.purPrice = purPrice;
	}

	public Date getEffectDate() {
		return effectDate;
	}

	public void setEffectDate(Date effectDate) {
		this.effectDate = effectDate;
	}

	public Date getExpDate() {
		return expDate;
	}

	public void setExpDate(Date expDate) {
		this.expDate = expDate;
	}

	@Override
	public int hashCode() {
		// Computed once on the first call; later calls return the stored value without reading the
		// fields again.
		if (hashcode == null) {
			hashcode = buildHashCode();
		}
		return hashcode.intValue();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MatStdCostKey)) {
			return false;
		}
		MatStdCostKey other = (MatStdCostKey) obj;
		return (equalsValue(materialId, other.materialId)) && (equalsValue(matVersionId, other.matVersionId))
				&& (equalsValue(auxptyId, other.auxptyId)) && (equalsValue(effectDate, other.effectDate))
				&& (equalsValue(expDate, other.expDate)) && (equalsValue(purPrice, other.purPrice));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("materialId").append("=").append(materialId).append(",");
		sb.append("matVersionId").append("=").append(matVersionId).append(",");
		sb.append("auxptyId").append("=").append(auxptyId).append(",");
		sb.append("effectDate").append("=").append(effectDate).append(",");
		sb.append("expDate").append("=").append(expDate).append(",");
		sb.append("purPrice").append("=").append(purPrice);
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Folds the same six fields that equals compares with the usual 31 multiplier, counting a null
	 * field as 0, so equal keys give equal hashes.
	 */
	private int buildHashCode() {
		int result = 1;
		result = 31 * result + (materialId == null ? 0 : materialId.hashCode());
		result = 31 * result + (matVersionId == null ? 0 : matVersionId.hashCode());
		result = 31 * result + (auxptyId == null ? 0 : auxptyId.hashCode());
		result = 31 * result + (effectDate == null ? 0 : effectDate.hashCode());
		result = 31 * result + (expDate == null ? 0 : expDate.hashCode());
		result = 31 * result + (purPrice == null ? 0 : purPrice.hashCode());
		return result;
	}

	/**
	 * Two nulls are equal, and a null against a non-null is not, so fields set to null through the
	 * setters do not make equals throw.
	 */
	private boolean equalsValue(Object v1, Object v2) {
		if (v1 == null) {
			return v2 == null;
		}
		return v1.equals(v2);
	}

}
