/*
 * Pairs a Boolean success flag with a map of error messages keyed by object; both are null until
 * set.
 */
package kd.macc.sca.algox.wip.output;

import java.util.Map;

/**
 * 单个和批量计算自己封装返回结果类
 */
public class CalcResult {

    /**
     * Boxed, so getAllSuccess returns null until setAllSuccess is called.
     */
    private Boolean isAllSuccess; //全部成功为true，部分成功并且有错误信息为false
    private Map<Object,String> errInfo; //错误信息

    public Boolean getAllSuccess() {
        return isAllSuccess;
    }

    public void setAllSuccess(Boolean allSuccess) {
        isAllSuccess = allSuccess;
    }

    public Map<Object, String> getErrInfo() {
        return errInfo;
    }

    public void setErrInfo(Map<Object, String> errInfo) {
        this.errInfo = errInfo;
    }
}
