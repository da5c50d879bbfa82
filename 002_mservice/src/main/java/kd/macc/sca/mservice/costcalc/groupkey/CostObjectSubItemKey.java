/*
 * Groups sub-item rows by a cost-object key plus source entry, material, version, auxiliary
 * property, element, sub-element, resource and calculation basis. equals and hashCode both cover
 * all nine fields with null-safe comparison, so keys match only when every field matches, with
 * null matching only null. There are no setters, so the hash cached on first use remains valid.
 * toString lists the same fields with underscores, in the same order as equals.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

/**
 * 子项的分组键
 *
 */
public class CostObjectSubItemKey {

	private CostObjectKey costObjectKey;
	private Long srcEntryId;
	private Long materialId;
	private Long matVersionId;
	private Long auxPtyId;
	private Long elementId;	//要素
	private Long subElementId;	//子项
	private Long resourceId;	//资源
	private String calcbasis;	//计算基础
	/**
	 * Cached hash; stays null until hashCode is first called.
	 */
	private Integer hashcode;
	
	/**
	 * 默认构造函数
	 */
	public CostObjectSubItemKey() {
		super();
	}

	/**
	 * 带参构造函数
	 */
	public CostObjectSubItemKey(CostObjectKey costObjectKey, Long srcEntryId, Long materialId, Long matVersionId,
			Long auxPtyId, Long elementId, Long subElementId, Long resourceId, String calcbasis) {
		super();
		this.costObjectKey = costObjectKey;
		this.srcEntryId = srcEntryId;
		this.materialId = materialId;
		this.matVersionId = matVersionId;
		this.auxPtyId = auxPtyId;
		this.elementId = elementId;
		this.subElementId = subElementId;
		this.resourceId = resourceId;
		this.calcbasis = calcbasis;
	}

	/**
	 * @return the costObjectKey
	 */
	public CostObjectKey getCostObjectKey() {
		return costObjectKey;
	}

	/**
	 * @return the srcEntryId
	 */
	public Long getSrcEntryId() {
		return srcEntryId;
	}

	/**
	 * @return the materialId
	 */
	public Long getMaterialId() {
		return materialId;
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

	/**
	 * @return the resourceId
	 */
	public Long getResourceId() {
		return resourceId;
	}

	/**
	 * @return the calcbasis
	 */
	public String getCalcbasis() {
		return calcbasis;
	}

	@Override
    public int hashCode() {
		// Built once on first call; safe to reuse because the fields are set only by the
		// constructor.
		if (hashcode == null) {
			hashcode = buildHashCode();
		}
		return hashcode;
    }
 
    @Override
    public boolean equals(Object obj) {
    	// Returns false for null and for any other class, so an item key never equals a sub-item
    	// key even with the same values.
    	if (!(obj instanceof CostObjectSubItemKey)) return false;
    	CostObjectSubItemKey other = (CostObjectSubItemKey) obj;
        return equalsValue(costObjectKey, other.costObjectKey) && 
        		equalsValue(srcEntryId, other.srcEntryId) &&
        		equalsValue(materialId, other.materialId) && 
        		equalsValue(matVersionId, other.matVersionId) && 
        		equalsValue(auxPtyId, other.auxPtyId) && 
        		equalsValue(elementId, other.elementId) &&
        		equalsValue(subElementId, other.subElementId) &&
        		equalsValue(resourceId, other.resourceId) &&
        		equalsValue(calcbasis, other.calcbasis);
    }
  
    @Override
    public String toString(){
    	StringBuilder sb = new StringBuilder();
    	// Without a cost-object key a fixed underscore-separated prefix is written instead; null
    	// fields print as "null", and calcbasis ends the string with no trailing underscore.
    	if (this.costObjectKey == null) {
    		sb.append("0_0_0_0_0_0_");
    	} else {
    		sb.append(costObjectKey.toString());
    	}
    	sb.append(srcEntryId).append("_");
    	sb.append(materialId).append("_");
    	sb.append(matVersionId).append("_");
    	sb.append(auxPtyId).append("_");
    	sb.append(elementId).append("_");
    	sb.append(subElementId).append("_");
    	sb.append(resourceId).append("_");
    	sb.append(calcbasis);
    	
    	return sb.toString();
    }
    
    /**
     * 31-multiplier hash over all nine fields in equals order, with null contributing 0 and int
     * overflow wrapping; the string calcbasis adds its String hash.
     */
    private int buildHashCode() {
    	final int prime = 31;
        int result = 1;
        result = prime * result + ((costObjectKey == null) ? 0 : costObjectKey.hashCode());
        result = prime * result + ((srcEntryId == null) ? 0 : srcEntryId.hashCode());
        result = prime * result + ((materialId == null) ? 0 : materialId.hashCode());
        result = prime * result + ((matVersionId == null) ? 0 : matVersionId.hashCode());
        result = prime * result + ((auxPtyId == null) ? 0 : auxPtyId.hashCode());
        result = prime * result + ((elementId == null) ? 0 : elementId.hashCode());
        result = prime * result + ((subElementId == null) ? 0 : subElementId.hashCode());
        result = prime * result + ((resourceId == null) ? 0 : resourceId.hashCode());
        result = prime * result + ((calcbasis == null) ? 0 : calcbasis.hashCode());
        return result;
    }
    
	/**
	 * Two nulls are equal, a null and a value are not; otherwise the first value's equals decides,
	 * which for calcbasis is a case-sensitive string comparison.
	 */
	private boolean equalsValue(Object v1, Object v2) {
    	if (v1 == null) {
			return (v2 == null);
		}
    	return v1.equals(v2);
    	
    }
}
