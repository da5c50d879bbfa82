/*
 * Mutable holder for the inputs of a material cost lookup: cost type, material, material version,
 * auxiliary property and date, each read and written through plain accessors. Every field is
 * boxed, so one left unset reads back as null.
 */
package kd.macc.sca.algox.constants;

import java.util.Date;

public class MatCostInfoParam {
    private Long costTypeId;// 成本类型id
    private Long materialId;// 材料id
    private Long matVersionId;// 物料版本id
    private Long auxptyId;//辅助属性
    private Date date;//时间

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMatVersionId(Long matVersionId) {
        this.matVersionId = matVersionId;
    }

    public Long getMatVersionId() {
        return matVersionId;
    }
    public void setAuxptyId(Long auxptyId) {
        this.auxptyId = auxptyId;
    }

    public Long getAuxptyId() {
        return auxptyId;
    }

    /**
     * @return date
     */
    public Date getDate() {
        return date;
    }

    /**
     * @param date 要设置的 date
     */
    public void setDate(Date date) {
        // Stores the caller's Date object itself, so later changes to that object show through
        // getDate.
        this.date = date;
    }


}
