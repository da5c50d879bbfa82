/*
 * Runs the diagnostic checks for cost reduction (task type sca_factcostreduction) and records
 * their outcome. doCheck parses the JSON parameter and builds a CalcCheckContext from it and from
 * CostRecoveryParams. It runs each check action that CalcCheckHelper returns, then copies the
 * failure and reminder counts back into CostRecoveryParams. In check mode 1 it also writes the
 * task record's next-page parameters, and in every mode it finalizes the sca_reductreport record.
 * The two public getters read that report's entries afterwards.
 */
package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.enums.CalcReportResultEnum;

import net.sf.json.JSONObject;

/**
 * description: 成本还原检查辅助类
 */

public class ReductCheckHelper {
    private static final Log logger = LogFactory.getLog(RestoreCheckHelper.class);
    /**
     * @param param 检查参数
     */
    public static void doCheck(String param, CostRecoveryParams crParams) {

        Date startTime = TimeServiceHelper.now();

        JSONObject jsonObject = JSONObject.fromObject(param);
        // An empty list stands in when checkItemList is absent, so getCheckActionList always
        // receives a list.
        Object o = new ArrayList(10);
        if (jsonObject.get("checkItemList") != null){
            o = jsonObject.getJSONArray("checkItemList");
        }

        Long checkReportId = jsonObject.getLong("checkReportId");
        Long taskRecordId = jsonObject.getLong("taskRecordId");
        String calType = "sca_factcostreduction";

        CalcCheckContext calcCheckContext = new CalcCheckContext();

        calcCheckContext.setCheckParamJs(jsonObject);
        calcCheckContext.setCheckResultId(checkReportId);
        calcCheckContext.setTaskId(taskRecordId);

        calcCheckContext.setTaskType(calType);
        calcCheckContext.setGlobalId(DBServiceHelper.genGlobalLongId());

        calcCheckContext.setOrgId(crParams.getCalOrgId());
        calcCheckContext.setCostAccountId(crParams.getCostAccountId());
        calcCheckContext.setPeriodId(crParams.getPeriodId());
        calcCheckContext.setCurrencyId(crParams.getCurrencyId());
        calcCheckContext.setManuOrgId(crParams.getManuOrgId());

        // checkMode defaults to 2 when absent; only mode 1 updates the task record below.
        int checkMode = jsonObject.get("checkMode") == null ? 2: jsonObject.getInt("checkMode");
        calcCheckContext.setCheckMode(checkMode);
        calcCheckContext.setAppNum(jsonObject.getString("appnum"));
        calcCheckContext.getParams().put("relationCostAccountIds", crParams.getRelationCostAccountIds());
        calcCheckContext.getParams().put("calDimension", crParams.getCalDimension());

        List<AbstractCalcCheckAction> checkActionList = CalcCheckHelper.getCheckActionList(calcCheckContext
                , (List) o, calType, jsonObject.getString("appnum"));

        for (AbstractCalcCheckAction action : checkActionList) {
            action.execute();
        }

        Long failCount = 0L;
        Long remindCount = 0L;

        // The counts are read from the first action's context, which was built from
        // calcCheckContext; with no actions, both counts stay zero and crParams is left unchanged.
        if (!CadEmptyUtils.isEmpty(checkActionList) ) {
            failCount = checkActionList.get(0).getContext().getFailCount();
            remindCount = checkActionList.get(0).getContext().getRemindCount();

            // The Long counts pass through String into int, so a count beyond the int range would
            // make parseInt throw.
            crParams.setCheckNoPassCount(Integer.parseInt(String.valueOf(failCount)));
            crParams.setCheckRemindCount(Integer.parseInt(String.valueOf(remindCount)));
            crParams.setCheckResultId(checkReportId);
        }

        // The elapsed seconds and counts are added onto the same JSON object that
        // updateTaskRecordNextPagePara receives in mode 1.
        jsonObject.accumulate("time", TimeUtils.getSecond(startTime, TimeServiceHelper.now()));
        jsonObject.accumulate("checkFailCount", failCount);
        jsonObject.accumulate("remindCount", remindCount);

        if (1 == checkMode) {
            updateTaskRecordNextPagePara(jsonObject, taskRecordId);
        }

        endDiffCheckCalcReport(checkReportId,failCount,remindCount);

    }

    private static void updateTaskRecordNextPagePara(JSONObject checkparam, Long taskRecordId){
        QFilter filter = new QFilter("id", "=", taskRecordId);

        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle("sca_taskrecord",
                "nextpagepara,progress,status",
                new QFilter[]{filter});

        if (!CadEmptyUtils.isEmpty(taskRecord) ) {
            // A task in status "2" moves to "4"; any other status is kept as it is.
            if ("2".equals(taskRecord.getString("status"))) {
                taskRecord.set("status", "4");
            }
            JSONObject subPagePara = new JSONObject();
            subPagePara.accumulate("checkResultId", taskRecordId);
            subPagePara.accumulate("checkReportId", checkparam.getLong("checkReportId"));
            taskRecord.set("nextpagepara", subPagePara.toString());
            SaveServiceHelper.update(taskRecord);
        }
    }

    private static void endDiffCheckCalcReport(Long checkReportId, Long failCount, Long remindCount) {

        String selectfields = "id,starttime,type,progress,usetime,entryentity.result";

        QFilter filter = new QFilter("id", "=", checkReportId);
        DynamicObject calcReport = BusinessDataServiceHelper.loadSingle("sca_reductreport"
                , selectfields, new QFilter[]{filter});

        // The report type comes from the counts: any failure gives "3"; otherwise any reminder
        // gives "7"; otherwise "4".
        if (calcReport != null ) {
            if (failCount != 0){
                calcReport.set("type", "3"); //非法诊断
            } else if ( remindCount != 0) {
                calcReport.set("type", "7"); // 警告诊断
            } else {
                calcReport.set("type", "4"); // 合法诊断
            }
            calcReport.set("progress", 100);

            long second = TimeUtils.getSecond(calcReport.getDate("starttime"), new Date());
            // usetime is at least one second; e.g. a start and end in the same second give 0,
            // which is stored as 1.
            calcReport.set("usetime",second > 0 ? second : 1L);
            SaveServiceHelper.update(calcReport);

        }


    }

    /**
     * Counts the report's entries that are no-pass or tip; the filter admits only those two
     * results, so every entry that is not no-pass is counted as a tip. Returns (no-pass, tip).
     */
    public static Tuple<Integer,Integer> getCostReductCalcReportEntryFailCount(Long checkResultId){
        QFilter filter = new QFilter("id", "=", checkResultId);
        filter.and(new QFilter("entryentity.result", "in",
                new String[]{CalcReportResultEnum.CALCREPORT_NOPASS.getValue(),
                        CalcReportResultEnum.CALCREPORT_TIP.getValue()}));

        DynamicObjectCollection checkFailRs = QueryServiceHelper.query("sca_reductreport"
                , "entryentity.id id,entryentity.result result"
                , new QFilter[]{filter});

        Integer nopassSize = 0,tipSize = 0;
        for (DynamicObject dyn : checkFailRs) {
            if (CalcReportResultEnum.CALCREPORT_NOPASS.getValue().equals(dyn.getString("result"))) {
                nopassSize++;
            } else {
                tipSize ++;
            }
        }

        return new Tuple<>(nopassSize, tipSize);
    }

    /**
     * 获取诊断未通过的条目数及其描述
     */
    public static Map<String,String> getCostReductCalcReportEntryFailInfo(Long checkResultId){

        // failCount is always present; notPassMsg is added only when failures exist, with the
        // check descriptions joined without a separator and cut to the first 255 characters.
        Map<String,String> resultMap = new HashMap<>(3);
        QFilter filter = new QFilter("id", "=", checkResultId);
        filter.and(new QFilter("entryentity.result", "=", CalcReportResultEnum.CALCREPORT_NOPASS.getValue()));

        DynamicObjectCollection checkFailDyn = QueryServiceHelper.query("sca_reductreport"
                , "entryentity.id,entryentity.checkdesc checkdesc"
                , new QFilter[]{filter});

        if (CadEmptyUtils.isEmpty(checkFailDyn)) {
            resultMap.put("failCount", "0");
            return resultMap;
        }

        resultMap.put("failCount", String.valueOf(checkFailDyn.size()));
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < checkFailDyn.size(); i++) {
            builder.append(checkFailDyn.get(i).getString("checkdesc"));
        }
        resultMap.put("notPassMsg", builder.length() > 255 ? builder.substring(0,255) : builder.toString());
        return resultMap;
    }
}
