/*
 * Outcome of one difference calculation task: a success flag plus the ids of the check result,
 * task record and calc report. A new instance reports failure and has null ids until the setters
 * run; CostCalcResultManager.buildResult sets the flag to true.
 */
package kd.macc.sca.algox.restore.common;

public class DiffCalcResult {

    // 是否成功完成任务
    private boolean allSuccess;
    private Long checkResultId;
    private Long taskRecordId;
    private Long calcReportId;

    public boolean isAllSuccess() {
        return allSuccess;
    }

    public void setAllSuccess(boolean allSuccess) {
        this.allSuccess = allSuccess;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public Long getCalcReportId() {
        return calcReportId;
    }

    public void setCalcReportId(Long calcReportId) {
        this.calcReportId = calcReportId;
    }

    /**
     * Prints all four fields on one line, showing null ids as "null".
     */
    @Override
    public String toString() {
        return "DiffCalcResult [allSuccess=" + allSuccess + ", checkResultId=" + checkResultId + ", taskRecordId="
                + taskRecordId + ", calcReportId=" + calcReportId + "]";
    }

}
