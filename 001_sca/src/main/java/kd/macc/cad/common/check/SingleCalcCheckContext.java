/*
 * Mutable result of one check item. It starts as passed with no description and no details, so a
 * doCheck that sets nothing records a pass.
 */
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.List;

/**
 * 单个检查项的检查结果：是否通过、结果描述、明细
 */
public class SingleCalcCheckContext {

    private boolean pass = true;
    private String checkResult;
    /**
     * Final and returned directly, so checks add their details through the getter.
     */
    private final List<CalcCheckDetailResultInfo> checkDetailResult = new ArrayList<>(10);

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public List<CalcCheckDetailResultInfo> getCheckDetailResult() {
        return checkDetailResult;
    }
}
