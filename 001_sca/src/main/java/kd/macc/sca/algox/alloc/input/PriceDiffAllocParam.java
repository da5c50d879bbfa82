/*
 * Carries the inputs for purchase-sales price difference allocation. These are the period,
 * currency and rounding precision, each cost object's quantities of materials awaiting carry-over,
 * and the opening-stock difference rate per material. All ids and map keys are strings, and the
 * class only stores and returns what the caller sets.
 */
package kd.macc.sca.algox.alloc.input;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * 价差（进销差价）参数
 */
public class PriceDiffAllocParam implements Serializable{

    private static final long serialVersionUID = -5969933966516221782L;

    //本次核算期间
    private String periodId;

    //币别
    private String currencyId;

    // 精度
    private int precision;

    /**
     * 成本对象本次投入材料待结转进销差价物料数量
     * {成本对象（字符串）:{物料（字符串）:数量（BigDecimal）}}
     */
    private Map<String,Map<String,BigDecimal>> costObjectUseMatQtyMap;

    /**
     * 期初库存材料进销差价率
     * {物料(字符串）：进销材料差价率（BigDecimal）}
     */
    private Map<String,BigDecimal> calcOutRateInfos;

    public String getPeriodId() {
        return periodId;
    }

    public void setPeriodId(String periodId) {
        this.periodId = periodId;
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * Returns 0 if precision was never set, because that is the int default.
     */
    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public Map<String, Map<String, BigDecimal>> getCostObjectUseMatQtyMap() {
        return costObjectUseMatQtyMap;
    }

    /**
     * Stores the given map as is: a null stays null, and the nested maps remain shared with the
     * caller.
     */
    public void setCostObjectUseMatQtyMap(Map<String, Map<String, BigDecimal>> costObjectUseMatQtyMap) {
        this.costObjectUseMatQtyMap = costObjectUseMatQtyMap;
    }

    public Map<String, BigDecimal> getCalcOutRateInfos() {
        return calcOutRateInfos;
    }

    public void setCalcOutRateInfos(Map<String, BigDecimal> calcOutRateInfos) {
        // Keyed by material string, so a material missing from this map has no rate here at all
        // rather than a zero rate.
        this.calcOutRateInfos = calcOutRateInfos;
    }
}
