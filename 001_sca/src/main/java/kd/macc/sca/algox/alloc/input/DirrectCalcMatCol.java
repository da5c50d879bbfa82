/*
 * Extends CalcMatCol with the cost object, cost center, material version and assist property of a
 * material charged directly. Cost object and cost center are untyped and start as null, while
 * version and assist start at 0.
 */
package kd.macc.sca.algox.alloc.input;

public class DirrectCalcMatCol extends CalcMatCol {

    private static final long serialVersionUID = 6L;

    // 成本对象
    private Object costObject;
    // 成本中心
    private Object costCenter;
    // 物料版本
    private Long mversion = 0L;
    // 辅助属性
    private Long assist = 0L;

    /**
     * Builds an instance that holds only the declared defaults.
     */
    public DirrectCalcMatCol() {}

    public Object getCostObject() {
        return costObject;
    }

    public void setCostObject(Object costObject) {
        this.costObject = costObject;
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
