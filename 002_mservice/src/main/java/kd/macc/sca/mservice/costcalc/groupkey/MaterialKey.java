/*
 * Value key for a material, its version and its auxiliary property id, used where grouping ignores
 * dates and price type. Null constructor arguments become 0, and equals compares the three ids
 * null-tolerantly. The hash code is built on the first call and cached in hashcode.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

public class MaterialKey {

	private Long materialId = 0L;
	private Long matVersionId = 0L;
	private Long auxptyId = 0L;
	private Integer hashcode;
	
	public MaterialKey(Long materialId, Long matVersionId, Long auxptyId) {
		
		if (materialId != null) {
			this.materialId = materialId.longValue();
		}
		if (matVersionId != null) {
			this.matVersionId = matVersionId.longValue();
		}
		if(auxptyId != null) {
			this.auxptyId = auxptyId.longValue();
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

	@Override
	public int hashCode() {
		// The cache is filled on the first hashCode call and reused afterwards.
		if (hashcode == null) {
			hashcode = buildHashCode();
		}
		return hashcode.intValue();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MaterialKey)) {
			return false;
		}
		MaterialKey other = (MaterialKey) obj;
		return (equalsValue(materialId, other.materialId)) && (equalsValue(matVersionId, other.matVersionId))
				&& (equalsValue(auxptyId, other.auxptyId));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("materialId").append("=").append(materialId).append(",");
		sb.append("matVersionId").append("=").append(matVersionId).append(",");
		sb.append("auxptyId").append("=").append(auxptyId);
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Example: ids 1, 2 and 3 give 31*1+1=32, then 31*32+2=994, then 31*994+3=30817, because a
	 * small non-negative Long hashes to its own value.
	 */
	private int buildHashCode() {
		int result = 1;
		result = 31 * result + (materialId == null ? 0 : materialId.hashCode());
		result = 31 * result + (matVersionId == null ? 0 : matVersionId.hashCode());
		result = 31 * result + (auxptyId == null ? 0 : auxptyId.hashCode());
		return result;
	}
	
	/**
	 * Lets the setters store null without equals throwing; two nulls count as equal.
	 */
	private boolean equalsValue(Object v1, Object v2) {
		if (v1 == null) {
			return v2 == null;
		}
		return v1.equals(v2);
	}

}
