/*
 * Holds the state that one cost calculation run shares across its actions and batches. This covers
 * the task recorder, the calc report header, the check result id, the id sets of generated bills,
 * and the per-cost-center object counts. Each collection is created once and returned directly by
 * its getter, so callers fill it in place. buildResult reads part of this state at the end to
 * assemble the CostCalcResult.
 */
package kd.macc.sca.mservice.costcalc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.macc.sca.algox.restore.common.CalcReportHeader;
import kd.macc.sca.common.costcalc.CostCalcResult;

/**
 * 成本计算结果管理：一次计算中各步骤、各批次共用的结果与状态（任务记录、计算报告、生成的单据、各成本中心的成功/未吸收对象数）。
 */
public class CostCalcResultManager {

    /**
     * Each manager owns its own TaskRecorder, whose executor is the current request user at the
     * moment the manager is constructed.
     */
    private TaskRecorder taskRecorder = new TaskRecorder();

    private CalcReportHeader calcReport;

    private Long checkResultId;

    private Set<Long> calcResultIds = new HashSet<>();

    private Set<Long> costConfirmIds = new HashSet<>();

    private Set<Long> totalMfgFeeIds = new HashSet<>();

    private Set<Long> unabsorbDiffIds = new HashSet<>();

    // 按成本中心：计算成功的成本核算对象数
    private Map<Long, Integer> successCoCounts = new HashMap<>();

    // 按成本中心：存在未吸收费用的成本核算对象数
    private Map<Long, Integer> unAbsorbCoCounts = new HashMap<>();

    public TaskRecorder getTaskRecorder() {
        return taskRecorder;
    }

    public CalcReportHeader getCalcReport() {
        return calcReport;
    }

    public void setCalcReport(CalcReportHeader calcReport) {
        this.calcReport = calcReport;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public Set<Long> getCalcResultIds() {
        return calcResultIds;
    }

    public Set<Long> getCostConfirmIds() {
        return costConfirmIds;
    }

    public Set<Long> getTotalMfgFeeIds() {
        return totalMfgFeeIds;
    }

    public Set<Long> getUnabsorbDiffIds() {
        return unabsorbDiffIds;
    }

    public Map<Long, Integer> getSuccessCoCounts() {
        return successCoCounts;
    }

    public Map<Long, Integer> getUnAbsorbCoCounts() {
        return unAbsorbCoCounts;
    }

    /**
     * 计算结果：检查结果、任务记录、计算报告，是否全部成功由引擎给出
     */
    public CostCalcResult buildResult(boolean allSuccess, Long calcReportId) {
        CostCalcResult result = new CostCalcResult();
        result.setAllSuccess(allSuccess);
        result.setCheckResultId(checkResultId);
        // getTaskRecordId looks up the record by task config id, so a recorder with no config id
        // reports null instead of querying. The calc report id comes from the parameter, not from
        // the calcReport field.
        result.setTaskRecordId(taskRecorder.getTaskConfigId() == null ? null : taskRecorder.getTaskRecordId());
        result.setCalcReportId(calcReportId);
        return result;
    }
}
