/*
 * Carries the outcome of an algorithm run: a boxed success flag that starts as TRUE, and a map of
 * error details that stays null until set.
 */
package kd.macc.sca.algox.alloc.output;

import java.io.Serializable;
import java.util.Map;

public class CalcResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 标识计算结果是否都成功
     */
    private Boolean isAllSuccess = Boolean.TRUE;

    /** 算法执行失败时的错误信息 **/
    private Map<String, Object> errInfo;

    public Boolean getAllSuccess() {
        return isAllSuccess;
    }

    public void setAllSuccess(Boolean allSuccess) {
        isAllSuccess = allSuccess;
    }

    public Map<String, Object> getErrInfo() {
        return errInfo;
    }

    public void setErrInfo(Map<String, Object> errInfo) {
        this.errInfo = errInfo;
    }
}
