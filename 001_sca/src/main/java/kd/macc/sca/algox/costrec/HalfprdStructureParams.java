/*
 * Carries the inputs of a semi-finished structure calculation: cost account, accounting org,
 * period, manufacturing org, stOrgId and a price scale. Every field is a primitive, so an id that
 * was never set reads as 0 rather than null, and callers cannot tell an unset id from an id of 0.
 */
package kd.macc.sca.algox.costrec;

/**
 * 半成品结构计算参数
 */
public class HalfprdStructureParams {
    private long costAccountId;                        // 成本账簿ID
    private long calOrgId;                             // 核算组织
    private long periodId;                             // 会计期间
    private long manuOrgId;                            // 生产组织
    private long stOrgId;
    /**
     * Defaults to 0 when the setter is never called.
     */
    private int priceScale;                            // 价格精度

    public long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public long getCalOrgId() {
        return calOrgId;
    }

    public void setCalOrgId(long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(long manuOrgId) {
        this.manuOrgId = manuOrgId;
    }

    public long getStOrgId() {
        return stOrgId;
    }

    public void setStOrgId(long stOrgId) {
        this.stOrgId = stOrgId;
    }

    public int getPriceScale() {
        return priceScale;
    }

    public void setPriceScale(int priceScale) {
        this.priceScale = priceScale;
    }
}
