/*
 * Runs the legality checks before difference allocation and records their outcome in a
 * "sca_restore_calcreport" record. initDiffCheckCalcReport saves a report with progress 0 and
 * returns its id. doCheck then reads that id as checkReportId from its JSON parameter, builds a
 * CalcCheckContext, runs each check action, copies the fail and remind counts into args, writes
 * the parameters onto the task record when checkMode is 1, and finishes the report with a result
 * type, progress 100 and elapsed seconds. getDiffCalcReportEntryFailCount counts a report's
 * not-pass entries.
 */
package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.check.AbstractCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.sca.algox.calc.input.CalcDataArgs;
import kd.macc.sca.algox.enums.CalcReportResultEnum;

import net.sf.json.JSONObject;

public class RestoreCheckHelper {

    private static final Log logger = LogFactory.getLog(RestoreCheckHelper.class);

    /**
     * param must be a JSON object with checkReportId, org, costaccount, period, currencyId,
     * startDate, endDate and appNum; checkItemList and checkMode are optional, and a missing
     * checkItemList passes an empty list.
     */
    public static void doCheck(String param, CalcDataArgs args) {
        Date startTime = TimeServiceHelper.now();
        JSONObject jsonObject = JSONObject.fromObject(param);
        List<String> checkItems = new ArrayList<>(10);
        if (jsonObject.get("checkItemList") != null) {
            checkItems = jsonObject.getJSONArray("checkItemList");
        }
        Long checkReportId = jsonObject.getLong("checkReportId");
        Long taskRecordId = args.getTaskRecordId();
        String calType = "sca_differencecalcwizards";
        CalcCheckContext calcCheckContext = new CalcCheckContext();
        calcCheckContext.setCheckParamJs(jsonObject);
        calcCheckContext.setCheckResultId(checkReportId);
        calcCheckContext.setTaskId(taskRecordId);
        calcCheckContext.setTaskType(calType);
        calcCheckContext.setGlobalId(DBServiceHelper.genGlobalLongId());
        calcCheckContext.setOrgId(jsonObject.getLong("org"));
        calcCheckContext.setCostAccountId(jsonObject.getLong("costaccount"));
        calcCheckContext.setPeriodId(jsonObject.getLong("period"));
        calcCheckContext.setCurrencyId(jsonObject.getLong("currencyId"));
        calcCheckContext.setPeriodStartDate(TimeUtils.parseDate(jsonObject.getString("startDate")));
        calcCheckContext.setPeriodEndDate(TimeUtils.parseDate(jsonObject.getString("endDate")));
        // checkMode defaults to 2 when absent; only mode 1 writes the results back to the task
        // record.
        int checkMode = jsonObject.get("checkMode") == null ? 2 : jsonObject.getInt("checkMode");
        calcCheckContext.setCheckMode(checkMode);
        List<AbstractCalcCheckAction> checkActionList = CalcCheckHelper.getCheckActionList(calcCheckContext, checkItems, calType, jsonObject.getString("appNum"));
        for (AbstractCalcCheckAction action : checkActionList) {
            action.execute();
        }
        Long failCount = 0l;
        Long remindCount = 0l;
        // Counts are read from the first action's context after all actions have run; with no
        // actions both stay 0 and args is left unchanged.
        if (!CadEmptyUtils.isEmpty(checkActionList)) {
            failCount = checkActionList.get(0).getContext().getFailCount();
            remindCount = checkActionList.get(0).getContext().getRemindCount();
            // 更新报告参数
            args.setCheckNoPassCount(Integer.parseInt(String.valueOf(failCount)));
            args.setCheckRemindCount(Integer.parseInt(String.valueOf(remindCount)));
            args.setCheckResultId(checkReportId);
        }
        // These added keys reach storage only through updateTaskRecordNextPagePara, that is, only
        // in mode 1.
        jsonObject.accumulate("time", TimeUtils.getSecond(startTime, TimeServiceHelper.now()));
        jsonObject.accumulate("checkFailCount", failCount);
        jsonObject.accumulate("remindCount", remindCount);
        jsonObject.accumulate("successCcCount", 0);
        jsonObject.accumulate("taskRecordId", taskRecordId);
        if (checkMode == 1) {
            updateTaskRecordNextPagePara(jsonObject, taskRecordId);
        }
        // The report is finished in every mode, including when no check action ran.
        endDiffCheckCalcReport(checkReportId, failCount, remindCount);
    }

    //核算中检查-写入计算单参数
    private static void updateTaskRecordNextPagePara(JSONObject checkparam, Long taskRecordId) {
        // Only nextpagepara, progress and status are loaded; status "2" changes to "4", and the
        // whole check JSON is stored as nextpagepara, so it must be fully built before this call.
        final QFilter filter = new QFilter("id", "=", taskRecordId);
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle("sca_taskrecord", "nextpagepara,progress,status", new QFilter[]{filter});
        if (!CadEmptyUtils.isEmpty(taskRecord)) {
            if("2".equals(taskRecord.getString("status"))){
                taskRecord.set("status","4");
            }
            // As in the reduction check, checkResultId carries the task record id; the report id
            // is already in the parameters as checkReportId.
            checkparam.accumulate("checkResultId", taskRecordId);
            taskRecord.set("nextpagepara", checkparam.toString());
            SaveServiceHelper.update(taskRecord);
        }
    }

    /**
     * 保存报告
     *
     * @param checkParams 检查参数
     * @return 报告id
     */
    public static Long initDiffCheckCalcReport(String checkParams) {
        // The new report gets billtype "1", type "2" and progress 0, with org, cost account and
        // period set from the string ids in the parameters; no bill number is assigned.
        JSONObject checkParamJs = JSONObject.fromObject(checkParams);
        DynamicObject calcReport = BusinessDataServiceHelper.newDynamicObject("sca_restore_calcreport");
        Long calcReportId = DBServiceHelper.genGlobalLongId();
        calcReport.set("id", calcReportId);
        calcReport.set("taskname", ResManager.loadKDString("差异分摊计算合法性检查",
                "RestoreCheckHelper_0", "macc-sca-algox"));
        calcReport.set("billtype", "1");
        calcReport.set("type", "2");
        calcReport.set("progress", 0);
        calcReport.set("org", checkParamJs.getString("org"));
        calcReport.set("costaccount", checkParamJs.getString("costaccount"));
        calcReport.set("period", checkParamJs.getString("period"));
        // The executor is set to the string user id here, without parsing it to a long.
        calcReport.set("executor", RequestContext.get().getUserId());
        calcReport.set("calcdate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{calcReport});
        return calcReportId;
    }

    /**
     * 根据合法性检查的结果（出错、提醒、通过）结束报告
     *
     * @param taskId 报告id
     * @param failCount 不通过数
     * @param remindCount 提醒数
     */
    private static void endDiffCheckCalcReport(Long taskId, Long failCount, Long remindCount) {
        // Only the fields changed here, plus calcdate, are loaded, and SaveServiceHelper.update
        // writes them back; nothing happens when the report id is not found.
        String selectfields = "id,calcdate,type,progress,usetime";
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObject calcReport = BusinessDataServiceHelper.loadSingle("sca_restore_calcreport", selectfields, new QFilter[]{filter});
        if (calcReport != null) {
            // Failures take precedence over reminders: type becomes "3" when failCount is nonzero,
            // "5" when only remindCount is nonzero, and "4" otherwise; for example, 0 fails and 2
            // reminders give "5".
            if (failCount != 0) {
                calcReport.set("type", "3");
            } else if (remindCount != 0) {
                calcReport.set("type", "5");
            } else {
                calcReport.set("type", "4");
            }
            calcReport.set("progress", 100);
            // usetime is the number of seconds since calcdate, at least 1, so a check that ends
            // within one second still records 1.
            long second = TimeUtils.getSecond((Date) calcReport.getDate("calcdate"), new Date());
            calcReport.set("usetime", second > 0 ? second : 1);
            SaveServiceHelper.update(calcReport);
        }
    }

    /**
     * 检查是否出现不通过项, >0 则包含不通过项
     *
     * @param checkResultId 报告id
     * @return 不通过项数
     */
    public static int getDiffCalcReportEntryFailCount(Long checkResultId) {
        // The query joins the report with its entries whose result is not-pass and returns one row
        // per matching entry, so the row count is the not-pass count; it is 0 when there are none
        // or the report does not exist.
        final QFilter filter = new QFilter("id", "=", checkResultId);
        filter.and(new QFilter("entryentity.result", "=", CalcReportResultEnum.CALCREPORT_NOPASS.getValue()));
        DynamicObjectCollection checkFailRs = QueryServiceHelper.query("sca_restore_calcreport", "entryentity.id", new QFilter[]{filter});
        return CadEmptyUtils.isEmpty(checkFailRs) ? 0 : checkFailRs.size();
    }
}
