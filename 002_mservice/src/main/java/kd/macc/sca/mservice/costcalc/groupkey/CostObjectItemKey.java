/*
 * Groups cost-object item rows by a cost-object key plus material, version, auxiliary property,
 * count material, element and sub-element. equals and hashCode both use all seven fields and treat
 * null safely, so two keys are equal exactly when every field matches, with null matching only
 * null. The class has no setters, so the hash cached on first use stays consistent with equals.
 * toString joins the fields with underscores.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

/**
 * 成本计算对象行分组字段
 *
 */
public class CostObjectItemKey {

	private CostObjectKey costObjectKey;
	private Long materialId;
	private Long matVersionId;
	private Long auxPtyId;	//产品辅助属性
	private Long materialId_count;	//计数对象
	private Long elementId;	//要素
	private Long subElementId;	//子项
	/**
	 * Cached hash; null until the first hashCode call.
	 */
	private Integer hashcode;
	
	/**
	 * 默认构造函数
	 */
	public CostObjectItemKey() {
		super();
	}
	
	/**
	 * 带参构造函数
	 */
	public CostObjectItemKey(CostObjectKey costObjectKey, Long materialId, Long materialId_count, Long matVersionId, Long auxPtyId, Long elementId, Long subElementId) {
		super();
		this.costObjectKey = costObjectKey;
		this.materialId = materialId;
		this.materialId_count = materialId_count;
		this.matVersionId = matVersionId;
		this.auxPtyId = auxPtyId;
		this.elementId = elementId;
		this.subElementId = subElementId;
	}
	
	/**
	 * @return the costObjectKey
	 */
	public CostObjectKey getCostObjectKey() {
		return costObjectKey;
	}

	/**
	 * @return the materialId
	 */
	public Long getMaterialId() {
		return materialId;
	}

	/**
	 * @return the materialId_count
	 */
	public Long getMaterialId_count() {
		return materialId_count;
	}

	/**
	 * @return the matVersionId
	 */
	public Long getMatVersionId() {
		return matVersionId;
	}

	/**
	 * @return the auxPtyId
	 */
	public Long getAuxPtyId() {
		return auxPtyId;
	}

	/**
	 * @return the elementId
	 */
	public Long getElementId() {
		return elementId;
	}

	/**
	 * @return the subElementId
	 */
	public Long getSubElementId() {
		return subElementId;
	}

	@Override
    public int hashCode() {
		// Computed once and then reused, which holds only because no field changes after
		// construction.
		if (hashcode == null) {
			hashcode = buildHashCode();
		}
		return hashcode;
    }
 
    @Override
    public boolean equals(Object obj) {
    	// Rejects null and every other type, including the other key classes in this package.
    	if (!(obj instanceof CostObjectItemKey)) return false;
        CostObjectItemKey other = (CostObjectItemKey) obj;
        return equalsValue(costObjectKey, other.costObjectKey) && 
        		equalsValue(materialId, other.materialId) &&
        		equalsValue(materialId_count, other.materialId_count) &&
        		equalsValue(matVersionId, other.matVersionId) && 
        		equalsValue(auxPtyId, other.auxPtyId) && 
        		equalsValue(elementId, other.elementId) &&
        		equalsValue(subElementId, other.subElementId);
    }
    
    @Override
    public String toString(){
    	StringBuilder sb = new StringBuilder();
    	// With no cost-object key a fixed underscore-separated prefix is written in its place;
    	// null item fields print as "null", e.g. material 5 with the rest null gives
    	// "...5_null_null_null_null_null".
    	if (this.costObjectKey == null) {
    		sb.append("0_0_0_0_0_0_");
    	} else {
    		sb.append(costObjectKey.toString());
    	}
    	sb.append(materialId).append("_");
    	sb.append(materialId_count).append("_");
    	sb.append(matVersionId).append("_");
    	sb.append(auxPtyId).append("_");
    	sb.append(elementId).append("_");
    	sb.append(subElementId);
    	
    	return sb.toString();
    }
    
    /**
     * Standard 31-multiplier hash over all seven fields in equals order, with null counting as 0;
     * intermediate overflow simply wraps in int arithmetic.
     */
    private int buildHashCode() {
    	final int prime = 31;
        int result = 1;
        result = prime * result + ((costObjectKey == null) ? 0 : costObjectKey.hashCode());
        result = prime * result + ((materialId == null) ? 0 : materialId.hashCode());
        result = prime * result + ((materialId_count == null) ? 0 : materialId_count.hashCode());
        result = prime * result + ((matVersionId == null) ? 0 : matVersionId.hashCode());
        result = prime * result + ((auxPtyId == null) ? 0 : auxPtyId.hashCode());
        result = prime * result + ((elementId == null) ? 0 : elementId.hashCode());
        result = prime * result + ((subElementId == null) ? 0 : subElementId.hashCode());
        return result;
    }
    
	/**
	 * Null-safe comparison: two nulls are equal, null against a value is not, and otherwise the
	 * value's own equals decides.
	 */
	private boolean equalsValue(Object v1, Object v2) {
    	if (v1 == null) {
			return (v2 == null);
		}
    	return v1.equals(v2);
    	
    }
}
