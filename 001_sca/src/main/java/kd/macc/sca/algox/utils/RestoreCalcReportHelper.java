/*
 * Creates, fills and queries "sca_restore_calcreport" records that log a difference-adjustment
 * run. An initDiffCalcReport overload saves a new report with progress 0 and type "2" and returns
 * its generated id. Later calls use that id: saveDiffCalcReport copies step results from a task
 * record, and the saveDiffCalcReportEntry overloads append one step entry. Each of these calls
 * loads the report, changes it and saves the whole report again, and the class holds no fields, so
 * nothing is shared between calls except the stored record. getSucByCalcReportId reads
 * "sca_diffcalcresult" rows tied to a report and counts distinct cost objects and cost centers.
 */
package kd.macc.sca.algox.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.enums.CalcReportResultEnum;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class RestoreCalcReportHelper extends CalcReportHelper {

    /**
     * 初始化差异调整核算报告
     * @param taskId 核算单id
     * @param model 核算单DataModel
     * @param taskType 核算单billType
     * @return 初始化后返回报告id
     */
    public static Long initDiffCalcReport(Long taskId, IDataModel model, String taskType) {
        // When model is null this returns null without reading or writing anything; otherwise the
        // task config is loaded first so its name can become the report's taskname.
        if (model == null)
            return null;
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskId, "sca_taskconfig");
        DynamicObject newCalcReport = BusinessDataServiceHelper.newDynamicObject("sca_restore_calcreport");
        // The id is generated here instead of by the save so the caller gets it back and can pass
        // it to the later save methods.
        Long id = ID.genLongId();
        newCalcReport.set("id", id);
        newCalcReport.set("taskname", taskConfig.getString("name"));
        newCalcReport.set("calcdate", TimeServiceHelper.now());
        newCalcReport.set("usetime", 0);
        newCalcReport.set("type", "2");
        newCalcReport.set("progress", 0);
        // getUserId gives a string, so it is parsed to a long for the executor field.
        newCalcReport.set("executor", Long.parseLong(RequestContext.get().getUserId()));
        newCalcReport.set("billtype", taskType);
        newCalcReport.set("currency", (DynamicObject) model.getValue("currency"));
        newCalcReport.set("org",(DynamicObject) model.getValue("org"));
        newCalcReport.set("costaccount", (DynamicObject) model.getValue("costaccount"));
        newCalcReport.set("period", (DynamicObject)model.getValue("period"));
        // One bill number is requested from the code rule of this entity, with a fresh blank
        // object as the rule context; if the array comes back empty, billno stays unset.
        String[] numberArr = CodeRuleServiceHelper.getBatchNumber("sca_restore_calcreport",
                BusinessDataServiceHelper.newDynamicObject("sca_restore_calcreport"), "", 1);
        if (numberArr.length > 0) {
            newCalcReport.set("billno", numberArr[0]);
        }
        newCalcReport.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{newCalcReport});
        return id;
    }

    /**
     * Same steps as the model-based overload, but currency, org, cost account and period are ids
     * taken from args instead of objects read from the form model; returns null when args is null.
     */
    public static Long initDiffCalcReport(Long taskId, DiffCalcDataArgs args, String taskType) {
        if (args == null)
            return null;
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskId, "sca_taskconfig");
        DynamicObject newCalcReport = BusinessDataServiceHelper.newDynamicObject("sca_restore_calcreport");
        Long id = ID.genLongId();
        newCalcReport.set("id", id);
        newCalcReport.set("taskname", taskConfig.getString("name"));
        newCalcReport.set("calcdate", TimeServiceHelper.now());
        newCalcReport.set("usetime", 0);
        newCalcReport.set("type", "2");
        newCalcReport.set("progress", 0);
        newCalcReport.set("executor", Long.parseLong(RequestContext.get().getUserId()));
        newCalcReport.set("billtype", taskType);
        newCalcReport.set("currency", args.getCurrencyId());
        newCalcReport.set("org",args.getOrgId());
        newCalcReport.set("costaccount", args.getCostaccountId());
        newCalcReport.set("period", args.getPeriodId());
        String[] numberArr = CodeRuleServiceHelper.getBatchNumber("sca_restore_calcreport",
                BusinessDataServiceHelper.newDynamicObject("sca_restore_calcreport"), "", 1);
        if (numberArr.length > 0) {
            newCalcReport.set("billno", numberArr[0]);
        }
        newCalcReport.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{newCalcReport});
        return id;
    }

    /**
     * Overload that never changes the report's period.
     */
    public static void saveDiffCalcReport(Long calcReportId, DynamicObject taskRecord) {
        saveDiffCalcReport(calcReportId, taskRecord, null);
    }

    /**
     * 保存计算日志以及明细
     * @param calcReportId 日志id
     * @param taskRecord 核算单
     */
    public static void saveDiffCalcReport(Long calcReportId, DynamicObject taskRecord, Long calcPeriodId) {
        // Report header fields are overwritten from the task record: time becomes usetime, status
        // becomes type, and progress and nextpagepara are copied as they are.
        DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "sca_restore_calcreport");
        calcReport.set("usetime", taskRecord.get("time"));
        calcReport.set("progress", taskRecord.get("progress"));
        calcReport.set("type", taskRecord.get("status"));
        calcReport.set("nextpagepara", taskRecord.get("nextpagepara"));
        Long periodId = calcReport.getLong("period.id");
        // The period changes only when calcPeriodId is given and differs from the stored one, so
        // passing null keeps the period set at init time.
        if (calcPeriodId != null  && !periodId.equals(calcPeriodId)) {
            calcReport.set("period", calcPeriodId);
        }
        DynamicObjectCollection taskRecordEntrys = taskRecord.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection calaReportEntrys = calcReport.getDynamicObjectCollection("entryentity");
        // 先清空
        calaReportEntrys.clear();
        // Entries are rebuilt in task record order with seq counting from 1, so after each save
        // the report mirrors the task record; for example, three task steps give seq 1, 2 and 3
        // even if the report had five entries before.
        int seq = 1;
        for (DynamicObject entry : taskRecordEntrys) {
            DynamicObject calaReportEntry = calaReportEntrys.addNew();
            // Each report entry reuses the id of its task record entry, and detailconfig stores
            // that entry's primary key.
            calaReportEntry.set("id", entry.getLong("id"));
            calaReportEntry.set("detailconfig", entry.getPkValue());
            calaReportEntry.set("item", entry.getString("subname"));
            calaReportEntry.set("subnextentity", entry.getString("subnextentity"));
            calaReportEntry.set("result", entry.get("substatus"));//步骤状态
            calaReportEntry.set("cnsmtime", entry.get("subtime"));
            calaReportEntry.set("subparam", entry.get("subparam"));
            // subparam is written to both subparam and bigtext, while bigtext_tag keeps at most
            // the first 1,000,000 characters of subparam_tag; StringUtils.substring returns null
            // for a null tag.
            calaReportEntry.set("bigtext", entry.get("subparam"));
            calaReportEntry.set("bigtext_tag", StringUtils.substring(entry.getString("subparam_tag"), 0,1000000));
            //异常信息(最长50)
            if(entry.get("detail")!= null && !"".equals(entry.get("detail"))) {
                final StringBuilder erroStr = new StringBuilder();
                erroStr.append(entry.get("detail"));
                calaReportEntry.set("detail", erroStr.length() > 50 ? erroStr.substring(0, 50) : erroStr.toString());
            }
            calaReportEntry.set("substarttime", entry.get("substarttime"));//步骤开始时间
            // For substatus "3" or "7", the full detail text also goes into checkdesc, not only
            // the 50-character cut in detail.
            if (entry.get("substatus").equals("3") || entry.get("substatus").equals("7")) {
                calaReportEntry.set("checkdesc", entry.get("detail"));

            }
            calaReportEntry.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[]{calcReport});
    }

    /**
     * Appends one step entry built from an enum result and an optional exception, then saves the
     * whole report.
     */
    public static void saveDiffCalcReportEntry(Long calcReportId, int seq, String item, Date startTime, CalcReportResultEnum result, Exception e) {
        DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "sca_restore_calcreport");
        DynamicObjectCollection entrys = calcReport.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entrys.addNew();
        entry.set("id", ID.genLongId());
        // A seq of 0 means "use the entry count after adding", so a report with two entries gives
        // the new one seq 3.
        entry.set("seq", seq != 0 ? seq : entrys.size());
        entry.set("item", item);
        // cnsmtime comes from TimeUtils.getMilliSecond, measured from startTime to the current
        // server time.
        entry.set("cnsmtime", TimeUtils.getMilliSecond(startTime, TimeServiceHelper.now()));
        entry.set("result", result.getValue());
        // checkdesc gets the exception's cause and then one line per stack frame, cut to 255
        // characters; the exception's own message is not written, and a missing cause appends the
        // text "null".
        if (e != null &&  e.getStackTrace() != null && e.getStackTrace().length > 0) {
            final StringBuilder erroStr = new StringBuilder();
            erroStr.append( e.getCause()).append('\n');
            for (StackTraceElement traceElement : e.getStackTrace())
                erroStr.append(traceElement).append('\n');
            entry.set("checkdesc", erroStr.length() > 255 ? erroStr.substring(0, 255) : erroStr.toString());
        }

        SaveServiceHelper.save(new DynamicObject[]{calcReport});
    }

    /**
     * Records the result of a check step: pass when failCount is 0; otherwise not-pass, plus a
     * JSON subparam holding the check result id as a string, for example {"checkResultId":"123"}.
     */
    public static void saveDiffCalcReportEntry(Long calcReportId, int seq, String item, Date startTime, Long checkResultId, int failCount) {
        DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "sca_restore_calcreport");
        DynamicObjectCollection entrys = calcReport.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entrys.addNew();
        entry.set("id", ID.genLongId());
        entry.set("seq", seq);
        entry.set("item", item);
        entry.set("cnsmtime", TimeUtils.getMilliSecond(startTime, TimeServiceHelper.now()));
        if (failCount == 0) {
            entry.set("result", CalcReportResultEnum.CALCREPORT_PASS.getValue());
        } else {
            entry.set("result", CalcReportResultEnum.CALCREPORT_NOPASS.getValue());
            //配置跳转参数
            JSONObject pagePara = new JSONObject();
            pagePara.accumulate("checkResultId", String.valueOf(checkResultId));
            entry.set("subparam", pagePara.toString());
        }
        SaveServiceHelper.save(new DynamicObject[]{calcReport});
    }


    /**
     * Returns the counts of distinct cost object and cost center ids under the keys "costobject"
     * and "costcenter"; both are 0 when no result rows match, and the sets drop repeats, so rows
     * (A,X) and (A,Y) give costobject 1 and costcenter 2.
     */
    public static Map<String, Integer> getSucByCalcReportId(Long calcReportId) {
        final String algoKey = "kd.macc.sca.algox.utils.getSucByCalcReportId";
        final QFilter qfCalcReport = new QFilter("calcreport", "=", calcReportId);
        final String selectFields = "costobject,costcenter";
        DataSet calcResult = QueryServiceHelper.queryDataSet(algoKey, "sca_diffcalcresult", selectFields, new QFilter[]{qfCalcReport}, null);
        Map<String, Integer> result = new HashMap<>();
        Set<Long> costObjectIds = new HashSet<>();
        Set<Long> costCenterIds = new HashSet<>();
        try {
            for (Row row : calcResult) {
                costObjectIds.add(row.getLong("costobject"));
                costCenterIds.add(row.getLong("costcenter"));
            }
        } finally {
            calcResult.close();
        }
        result.put("costobject", costObjectIds.size());
        result.put("costcenter", costCenterIds.size());
        return result;
    }
}
