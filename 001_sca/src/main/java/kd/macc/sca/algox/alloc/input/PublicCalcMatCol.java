/*
 * Extends CalcMatCol with a list of shared-material allocations, each pairing a cost object with a
 * quantity. It also holds the cost center, material version and assist property of the shared
 * material. The list starts as null until it is set, while version and assist start at 0.
 */
package kd.macc.sca.algox.alloc.input;

import java.util.List;

/**
 * 共享材料分配
 */
public class PublicCalcMatCol extends CalcMatCol {

    private static final long serialVersionUID = 6L;

    // 材料分配信息
    private List<PublicMatAlloc> publicMatAlloc;
    // 成本中心
    private Object costCenter;
    // 物料版本
    private Long mversion = 0L;
    // 辅助属性
    private Long assist = 0L;

    public PublicCalcMatCol() {}

    public List<PublicMatAlloc> getPublicMatAlloc() {
        return publicMatAlloc;
    }

    /**
     * Keeps the given list reference, so later edits made by the caller change what the getter
     * returns.
     */
    public void setPublicMatAlloc(List<PublicMatAlloc> publicMatAlloc) {
        this.publicMatAlloc = publicMatAlloc;
    }

    public Object getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(Object costCenter) {
        this.costCenter = costCenter;
    }

    public Long getMversion() {
        return mversion;
    }

    public void setMversion(Long mversion) {
        this.mversion = mversion;
    }

    public Long getAssist() {
        return assist;
    }

    public void setAssist(Long assist) {
        this.assist = assist;
    }
}
