/*
 * Holds one standard-cost line for a material: material, version, auxiliary property, resource,
 * calculation basis, element, sub-element and its type, quantity, standard price and data type.
 * The constructor replaces null arguments with fixed defaults, 0L, an empty string or
 * BigDecimal.ZERO, so fresh items carry no nulls. Setters, by contrast, store whatever they are
 * given, null included. Every one of the eleven fields takes part in equals, hashCode and
 * toString, so items work as value keys. The hash is cached on the first hashCode call.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 物料标准成本项定义
 *
 */
public class MatStdCostItem {

	/**
	 * Defaults used when the constructor gets null; they apply only through the constructor.
	 */
	private Long materialId = 0L;
	private Long matVersionId = 0L;
	private Long auxptyId = 0L;
	private Long resourceId = 0L;
	private String calcbasis = "";		//计算基础
	private Long elementId = 0L;	
	private Long subElementId = 0L;	
	private String subElementType = "";
	private BigDecimal qty = BigDecimal.ZERO;
	private BigDecimal stdPrice = BigDecimal.ZERO;
	private String dataType = "";
	/**
	 * Cached hash; null until first hashCode call and never cleared afterwards.
	 */
	private Integer hashcode;
	
	/**
	 * 为空的参数保留默认值
	 */
	public MatStdCostItem(Long materialId, Long matVersionId, Long auxptyId, 
			Long resourceId, String calcbasis, Long elementId, Long subElementId, 
			String subElementType, BigDecimal qty, BigDecimal stdPrice, String dataType) {
		// Each argument overrides its default only when present; e.g. passing all nulls yields an
		// item equal to any other all-null one, with zero ids, empty strings and ZERO amounts.
		super();
		if (materialId != null) {
			this.materialId = materialId;
		}
		if (matVersionId != null) {
			this.matVersionId = matVersionId;
		}
		if (auxptyId != null) {
			this.auxptyId = auxptyId;
		}
		if (resourceId != null) {
			this.resourceId = resourceId;
		}
		// calcbasis and dataType need a non-blank value to be taken, so a whitespace-only argument
		// leaves them empty.
		if (StringUtils.isNotBlank(calcbasis)) {
			this.calcbasis = calcbasis;
		}
		if (elementId != null) {
			this.elementId = elementId;
		}
		if (subElementId != null) {
			this.subElementId = subElementId;
		}
		// subElementType only checks for null, so an empty or whitespace value is kept as given,
		// unlike calcbasis and dataType.
		if (subElementType != null) {
			this.subElementType = subElementType;
		}
		if (qty != null) {
			this.qty = qty;
		}
		if (stdPrice != null) {
			this.stdPrice = stdPrice;
		}
		if (StringUtils.isNotBlank(dataType)) {
			this.dataType = dataType;
		}
	}

	public Long getMaterialId() {
		return materialId;
	}

	/**
	 * Setters do not reset the cached hash, so an item changed after its first hashCode call keeps
	 * its old hash value.
	 */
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

	public Long getResourceId() {
		return resourceId;
	}

	public void setResourceId(Long resourceId) {
		this.resourceId = resourceId;
	}

	public String getCalcbasis() {
		return calcbasis;
	}

	public void setCalcbasis(String calcbasis) {
		this.calcbasis = calcbasis;
	}

	public Long getElementId() {
		return elementId;
	}

	public void setElementId(Long elementId) {
		this.elementId = elementId;
	}

	public Long getSubElementId() {
		return subElementId;
	}

	public void setSubElementId(Long subElementId) {
		this.subElementId = subElementId;
	}

	public String getSubElementType() {
		return subElementType;
	}

	public void setSubElementType(String subElementType) {
		this.subElementType = subElementType;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	public BigDecimal getStdPrice() {
		return stdPrice;
	}

	public void setStdPrice(BigDecimal stdPrice) {
		this.stdPrice = stdPrice;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	@Override
	public int hashCode() {
		// Computed on first call from the current field values and returned unchanged from then
		// on.
		if (hashcode == null) {
			hashcode = buildHashCode();
		}
		return hashcode;
    }
 
    @Override
    public boolean equals(Object obj) {
    	// qty and stdPrice compare with BigDecimal.equals, which includes scale: 1.0 and 1.00 make
    	// two items unequal, and their hashes differ too.
    	if (!(obj instanceof MatStdCostItem)) return false;
    	MatStdCostItem other = (MatStdCostItem) obj;
        return equalsValue(materialId, other.materialId) && 
        		equalsValue(matVersionId, other.matVersionId) && 
        		equalsValue(auxptyId, other.auxptyId) &&
        		equalsValue(resourceId, other.resourceId) &&
        		equalsValue(calcbasis, other.calcbasis) &&
        		equalsValue(elementId, other.elementId) &&
        		equalsValue(subElementId, other.subElementId) &&
        		equalsValue(subElementType, other.subElementType) &&
        		equalsValue(qty, other.qty) &&
        		equalsValue(stdPrice, other.stdPrice) &&
        		equalsValue(dataType, other.dataType);
    }
  
    @Override
    public String toString(){
    	// Renders each field as name=value in braces, e.g. "{materialId=5,...,dataType=}", with
    	// null values written as "null".
    	StringBuilder sb = new StringBuilder();
    	sb.append("{");
    	sb.append("materialId").append("=").append(materialId).append(",");
    	sb.append("matVersionId").append("=").append(matVersionId).append(",");
    	sb.append("auxptyId").append("=").append(auxptyId).append(",");
    	sb.append("resourceId").append("=").append(resourceId).append(",");
    	sb.append("calcbasis").append("=").append(calcbasis).append(",");
    	sb.append("elementId").append("=").append(elementId).append(",");
    	sb.append("subElementId").append("=").append(subElementId).append(",");
    	sb.append("subElementType").append("=").append(subElementType).append(",");
    	sb.append("qty").append("=").append(qty).append(",");
    	sb.append("stdPrice").append("=").append(stdPrice).append(",");
    	sb.append("dataType").append("=").append(dataType);
    	sb.append("}");
    	return sb.toString();
    }
    
    /**
     * 31-multiplier hash over all eleven fields in equals order; null, possible only through
     * setters, adds 0, and overflow wraps in int arithmetic.
     */
    private int buildHashCode() {
    	final int prime = 31;
        int result = 1;
        result = prime * result + ((materialId == null) ? 0 : materialId.hashCode());
        result = prime * result + ((matVersionId == null) ? 0 : matVersionId.hashCode());
        result = prime * result + ((auxptyId == null) ? 0 : auxptyId.hashCode());
        result = prime * result + ((resourceId == null) ? 0 : resourceId.hashCode());
        result = prime * result + ((calcbasis == null) ? 0 : calcbasis.hashCode());
        result = prime * result + ((elementId == null) ? 0 : elementId.hashCode());
        result = prime * result + ((subElementId == null) ? 0 : subElementId.hashCode());
        result = prime * result + ((subElementType == null) ? 0 : subElementType.hashCode());
        result = prime * result + ((qty == null) ? 0 : qty.hashCode());
        result = prime * result + ((stdPrice == null) ? 0 : stdPrice.hashCode());
        result = prime * result + ((dataType == null) ? 0 : dataType.hashCode());
        return result;
    }
    
	/**
	 * Null-safe equality: two nulls are equal, a null and a value are not, and otherwise the first
	 * value's equals decides.
	 */
	private boolean equalsValue(Object v1, Object v2) {
    	if (v1 == null) {
			return (v2 == null);
		}
    	return v1.equals(v2);
    	
    }

}
