/*
 * One failing detail of a check: its description and an optional cost center. It is saved as a row
 * of the detail record, and a null or 0 cost center leaves the row without one.
 */
package kd.macc.cad.common.check;

/**
 * 检查明细：一条不通过的明细描述及其成本中心
 */
public class CalcCheckDetailResultInfo {

    private String checkDetailResult;
    private Long costCenter;

    public String getCheckDetailResult() {
        return checkDetailResult;
    }

    public void setCheckDetailResult(String checkDetailResult) {
        this.checkDetailResult = checkDetailResult;
    }

    public Long getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(Long costCenter) {
        this.costCenter = costCenter;
    }
}
