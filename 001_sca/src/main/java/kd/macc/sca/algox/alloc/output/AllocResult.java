/*
 * Result holder for an allocation run. The run sets whether it succeeded, its total, success and
 * failure counts, failure reasons by key, error rows and the ids of the bills it created; callers
 * read them back through the getters.
 */
package kd.macc.sca.algox.alloc.output;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Outcome of an allocation run: success flag, row counts, failure reasons, error rows and the ids
 * of the bills created.
 */
public class AllocResult {

    /**
     * A new result counts as successful until something sets it false.
     */
    private boolean success = true;
    /**
     * The counts start at 0, and nothing here checks that successCount plus failCount equals
     * totalCount.
     */
    private int totalCount;
    private int successCount;
    private int failCount;
    // 失败原因：key 标识，value 原因
    private Map<String, String> reasonMap;
    /**
     * Each error row is an array of strings; the collections stay null until a setter supplies
     * them.
     */
    private List<String[]> errorList;
    /**
     * The setter keeps the given set itself, so later changes to it show through the getter.
     */
    private Set<Long> billIds;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public Map<String, String> getReasonMap() {
        return reasonMap;
    }

    public void setReasonMap(Map<String, String> reasonMap) {
        this.reasonMap = reasonMap;
    }

    public List<String[]> getErrorList() {
        return errorList;
    }

    public void setErrorList(List<String[]> errorList) {
        this.errorList = errorList;
    }

    public Set<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Long> billIds) {
        this.billIds = billIds;
    }
}
