/*
 * Groups material closing-calculation result rows by sixteen fields. The constructor normalises
 * them once: null ids become 0 and text is trimmed, with null becoming "". Both equals and
 * hashCode use all sixteen fields, so two keys match only when every normalised value matches. The
 * owning cost object, the product type and the data type have setters. Changing one of them on a
 * key already stored in a hash map leaves the key filed under its old hash, so lookups miss it
 * until it is removed and added again.
 */
package kd.macc.sca.common.costcalc.groupkey;

import java.util.Objects;

/**
 * 完工及在产计算(材料期末)的分组键：成本中心、成本核算对象、所属对象与产品类型、资源、
 * 成本层级、计算基础、要素、子要素、物料、辅助属性、版本、数据类型、差异类型。
 * 空 id 记为 0、空字符串记为 ""，使内存结果行与数据库取出的行(缺省 0 / "")落到同一键；
 * 数据类型、所属对象、产品类型可在建键后改写，因此哈希值不缓存。
 */
public class MatFinalGroupKey {

    private final Long orgId;
    private final Long costAccountId;
    private final Long costCenterId;
    private final Long costObjectId;
    /**
     * Not final, like productType and dataType, because callers can change these after the key is
     * built.
     */
    private Long belongCostObjectId;
    private String productType;
    private final Long resourceId;
    private final String costLevel;
    private final String calcBasis;
    private final Long elementId;
    private final Long subelementId;
    private final Long materialId;
    private final Long auxptyId;
    private final Long matVersionId;
    private String dataType;
    private final String diffType;

    public MatFinalGroupKey(Long orgId, Long costAccountId, Long costCenterId, Long costObjectId,
            Long belongCostObjectId, String productType, Long resourceId, String costLevel, String calcBasis,
            Long elementId, Long subelementId, Long materialId, Long auxptyId, Long matVersionId, String dataType,
            String diffType) {
        // Normalising here is what lets equals call equals on every field without null checks.
        this.orgId = id(orgId);
        this.costAccountId = id(costAccountId);
        this.costCenterId = id(costCenterId);
        this.costObjectId = id(costObjectId);
        this.belongCostObjectId = id(belongCostObjectId);
        this.productType = text(productType);
        this.resourceId = id(resourceId);
        this.costLevel = text(costLevel);
        this.calcBasis = text(calcBasis);
        this.elementId = id(elementId);
        this.subelementId = id(subelementId);
        this.materialId = id(materialId);
        this.auxptyId = id(auxptyId);
        this.matVersionId = id(matVersionId);
        this.dataType = text(dataType);
        this.diffType = text(diffType);
    }

    private static Long id(Long id) {
        return id == null ? Long.valueOf(0L) : id;
    }

    private static String text(String s) {
        // Trims as well as defaulting, so " A " and "A" give equal keys, and a blank string ends
        // up the same as null.
        return s == null ? "" : s.trim();
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public Long getCostCenterid() {
        return costCenterId;
    }

    public Long getCostObjectId() {
        return costObjectId;
    }

    public void setBelongCostObjectId(Long belongCostObjectId) {
        // Applies the constructor's null-to-0 rule, so a key changed here still matches one that
        // was built with the same value.
        this.belongCostObjectId = id(belongCostObjectId);
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = text(productType);
    }

    public Long getResourceId() {
        return resourceId;
    }

    public String getCostLevel() {
        return costLevel;
    }

    public String getCalcBasis() {
        return calcBasis;
    }

    public Long getElementId() {
        return elementId;
    }

    public Long getSubelementId() {
        return subelementId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public Long getAuxptyId() {
        return auxptyId;
    }

    public Long getMatVersionId() {
        return matVersionId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = text(dataType);
    }

    public String getDiffType() {
        return diffType;
    }

    @Override
    public int hashCode() {
        // Uses the same sixteen fields that equals compares, and is recomputed on every call
        // because three of them can change.
        return Objects.hash(orgId, costAccountId, costCenterId, costObjectId, belongCostObjectId, productType,
                resourceId, costLevel, calcBasis, elementId, subelementId, materialId, auxptyId, matVersionId, dataType,
                diffType);
    }

    @Override
    public boolean equals(Object obj) {
        // This also rejects null, because instanceof is false for null.
        if (!(obj instanceof MatFinalGroupKey)) {
            return false;
        }
        MatFinalGroupKey o = (MatFinalGroupKey) obj;
        return orgId.equals(o.orgId) && costAccountId.equals(o.costAccountId) && costCenterId.equals(o.costCenterId)
                && costObjectId.equals(o.costObjectId) && belongCostObjectId.equals(o.belongCostObjectId)
                && productType.equals(o.productType) && resourceId.equals(o.resourceId)
                && costLevel.equals(o.costLevel) && calcBasis.equals(o.calcBasis) && elementId.equals(o.elementId)
                && subelementId.equals(o.subelementId) && materialId.equals(o.materialId)
                && auxptyId.equals(o.auxptyId) && matVersionId.equals(o.matVersionId)
                && dataType.equals(o.dataType) && diffType.equals(o.diffType);
    }
}
