/*
 * Finishes a difference-allocation run once the earlier steps are done. For a check-only task it
 * marks the task record finished and stores the check result id. Otherwise it works out the
 * elapsed time, success and failure counts, writes them as JSON page parameters on the task record
 * header, sets progress and status, and saves. It then builds the check detail head and deletes
 * result rows on a pool thread.
 */
package kd.macc.sca.algox.restore.action;

import java.util.Date;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.restore.DiffCalcTaskType;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.TaskRecordHeader;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;

import net.sf.json.JSONObject;

public class AfterCalcAction extends AbstractDiffCalcAction {

    private static final Log logger = LogFactory.getLog(AfterCalcAction.class);

    @Override
    protected void doExecute() {
        // Check-only tasks skip the report statistics and the result deletion.
        if (getContext().getTaskType() == DiffCalcTaskType.DiffCalcCheck) {
            afterCheckOnly();
        } else {
            afterCalc();
        }
    }

    private void afterCalc() {
        // 更新任务记录
        updateTaskRecorder();
        // 构建检查明细头
        getResultManager().getTaskRecorder().createCheckDetailHead(this.getContext().getInputArgs());
        // The deletion runs on a pool thread, so this method returns without waiting for it.
        // `TX.requiresNew` gives the deletion its own transaction, separate from the caller's.
        ThreadPools.executeOnce("AfterCalcAction.deleteCalcResult", () -> {
            TXHandle h = TX.requiresNew();
            try {
                deleteCalcResult();
            } finally {
                if (h != null) {
                    h.close();
                }
            }
        });
    }

    private void afterCheckOnly() {
        TaskRecordHeader taskRecord = getResultManager().getTaskRecorder().getTaskRecord();
        if (taskRecord != null) {
            // Only status "2" is moved to "4"; any other status is left as it is. The dirty flags
            // mark which fields `saveHeader` must write.
            if ("2".equals(taskRecord.getStatus())) {
                taskRecord.setStatus("4");
                taskRecord.setDirtyFlag("Status");
            }
            // 保存检查结果id到任务记录
            JSONObject subPagePara = new JSONObject();
            subPagePara.accumulate("checkResultId", getContext().getInputArgs().getCheckResultId());
            taskRecord.setNextPagePara(subPagePara.toString());
            taskRecord.setDirtyFlag("NextPagePara");
            getResultManager().getTaskRecorder().saveHeader();
        }
    }

    /**
     * 更新计算记录
     */
    private void updateTaskRecorder() {

        DiffCalcDataArgs args = getContext().getInputArgs();
        TaskRecordHeader taskRecordHeader = this.getResultManager().getTaskRecorder().getTaskRecord();
        // 计算耗时（秒），至少记为1秒
        Long time = TimeUtils.getSecondTime(taskRecordHeader.getStartTime(), new Date());
        // A run that starts and ends within the same second yields 0, which is recorded as 1.
        if (Long.compare(0, time) == 0) {
            time = 1L;
        }
        // 检查未通过数
        int failCount = getContext().getCheckNoPassCount();

        // When the manager holds no result, the run counts as successful.
        boolean isSuccess =
            (this.getResultManager().getResult() != null) ? this.getResultManager().getResult().isAllSuccess()
                : Boolean.TRUE;

        int sucCcCount = 0;
        int sucCoCount = 0;
        if (isSuccess) {
            // Success counts are read only on success; otherwise both stay 0, so every cost center
            // counts as failed.
            Map<String, Integer> sucCo = RestoreCalcReportHelper.getSucByCalcReportId(args.getCalcReportId());
            sucCcCount = sucCo.get("costcenter");
            sucCoCount = sucCo.get("costobject");
        }

        // For example, 10 total and 7 successful gives 3 failed. If the successful count exceeds
        // the total (12 against 10), the negative result is clamped to 0.
        int ctfcostcenters = getContext().getTotalCcCount() - sucCcCount;
        int failCcCount = ctfcostcenters < 0 ? 0 : ctfcostcenters;

        JSONObject pagePara = new JSONObject();
        pagePara.accumulate("orgId", args.getOrgId());
        pagePara.accumulate("costAccountId", args.getCostaccountId());
        pagePara.accumulate("periodId", args.getPeriodId());
        pagePara.accumulate("currencyId", args.getCurrencyId());
        pagePara.accumulate("time", time);
        // `failCount` is the no-pass count, so `checkFailCount` and `checkNoPassCount` always
        // carry the same value.
        pagePara.accumulate("checkFailCount", failCount);
        pagePara.accumulate("checkNoPassCount", getContext().getCheckNoPassCount());
        pagePara.accumulate("checkRemaindCount", getContext().getCheckRemaindCount());
        pagePara.accumulate("checkResultId", args.getCheckResultId());
        pagePara.accumulate("calcReportId", args.getCalcReportId());
        pagePara.accumulate("successCcCount", sucCcCount);
        pagePara.accumulate("failCcCount", failCcCount);
        pagePara.accumulate("successCoCount", sucCoCount);
        pagePara.accumulate("isSuccess", isSuccess);
        taskRecordHeader.setNextPagePara(pagePara.toString());
        taskRecordHeader.setTime(time);
        // 设置进度
        taskRecordHeader.setProgress(100);

        // Status becomes "4" only from "2", and only when the run succeeded with no failed checks.
        // Any failure sets "3" whatever the prior status was.
        if (isSuccess && failCount == 0) {
            if ("2".equals(taskRecordHeader.getStatus())) {
                taskRecordHeader.setStatus("4");
            }
        } else {
            taskRecordHeader.setStatus("3");
        }
        this.getResultManager().getTaskRecorder().saveHeader();
    }

    private void deleteCalcResult() {
        // 按固定标识组织删除记录
        QFilter filter = new QFilter("org", "=", 999999);
        int x = DeleteServiceHelper.delete("sca_diffcalcresult", filter.toArray());
        logger.info("【差异分摊计算】已删除差异分摊计算结果单 {} 条标识的记录", x);
        x = DeleteServiceHelper.delete("sca_purchdiffalloc", filter.toArray());
        logger.info("【差异分摊计算】已删除差异分配单 {} 条标识的记录", x);
    }

}
