/*
 * Outcome of a restore calculation: one overall success flag plus error messages keyed by an
 * Object key.
 */
package kd.macc.sca.algox.calc.output;

import java.util.Map;

public class RestoreCalcResult {

    /**
     * Boxed Boolean, so it is null until setAllSuccess runs, and unboxing it in a condition before
     * then throws NullPointerException.
     */
    private Boolean           isAllSuccess;
    private Map<Object,String> errInfo;

    public Boolean getAllSuccess() {
        return isAllSuccess;
    }

    public void setAllSuccess(Boolean allSuccess) {
        isAllSuccess = allSuccess;
    }

    public Map<Object,String> getErrInfo() {
        return errInfo;
    }

    public void setErrInfo(Map<Object,String> errInfo) {
        this.errInfo = errInfo;
    }
}
