package kd.macc.sca.algox.utils;

import java.util.Date;
import java.util.function.BiConsumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.constants.CalcReportProp;
import kd.macc.sca.algox.constants.EntityConstants;
import kd.macc.sca.algox.enums.CalcReportItemEnum;
import kd.macc.sca.algox.enums.CalcReportResultEnum;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates the calculation reports (sca_calcreport) of a finish or period-end run and keeps them
 * up to date from the run's task record (sca_taskrecord).
 */
public class CalcReportHelper {

    /**
     * 初始化检查报告：任务名为“合法性检查”
     * @param model 核算向导的DataModel（org、costaccount、period、currency）
     * @param taskType 报告类型
     * @param calTime 计算时间
     * @return 报告id
     */
    public static Long initCalcReport(IDataModel model, String taskType, Date calTime) {
        return initReport(getCheckTaskName(), model, taskType, calTime);
    }

    /** 检查报告的任务名：“合法性检查” */
    public static String getCheckTaskName() {
        return CalcReportItemEnum.getName(CalcReportItemEnum.CALCTASKCHECK.getValue());
    }

    /**
     * 初始化计算报告：任务名取自任务配置（如“期末成本计算”）
     * @param taskId 任务配置id（sca_taskconfig）
     * @return 报告id
     */
    public static Long initCalcReport(Long taskId, IDataModel model, String taskType, Date calTime) {
        // The task config must exist; a missing one fails when its name is read.
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskId, "sca_taskconfig");
        return initReport(taskConfig.getString("name"), model, taskType, calTime);
    }

    private static Long initReport(String taskName, IDataModel model, String taskType, Date calTime) {
        // Org, cost account, period and currency are taken from the model as raw values.
        return initReport(taskName, model.getValue("org"), model.getValue("costaccount"), model.getValue("period"),
                model.getValue("currency"), taskType, calTime);
    }

    /**
     * 初始化报告（没有核算向导的DataModel时，如自动完工结算）
     * @param taskName 任务名，检查报告为 getCheckTaskName()
     * @return 报告id
     */
    public static Long initReport(String taskName, Object orgId, Object costAccountId, Object periodId, Object currencyId, String taskType,
            Date calTime) {
        DynamicObject report = newRunningReport(EntityConstants.ENTITY_SCA_CALCREPORT, taskName, CalcReportProp.ACCOUNTORG, orgId,
                costAccountId, periodId, currencyId, calTime);
        report.set(CalcReportProp.REPORTTYPE, taskType);
        // Saved at once so the returned id can be passed to updateCalcRreport while the run goes
        // on.
        SaveServiceHelper.save(new DynamicObject[]{report});
        return report.getLong(CalcReportProp.ID);
    }

    /**
     * 新建一条运行中的报告（未保存），计算报告与还原报告共用
     * @param entityName 报告实体
     * @param orgField 报告的组织字段（计算报告 accountorg，还原报告 org）
     */
    public static DynamicObject newRunningReport(String entityName, String taskName, String orgField, Object orgId,
            Object costAccountId, Object periodId, Object currencyId, Date calTime) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject(entityName);
        // Every call makes a new report; nothing is reused.
        report.set(CalcReportProp.ID, ID.genLongId());
        report.set(CalcReportProp.TASKNAME, taskName);
        report.set(orgField, orgId);
        report.set(CalcReportProp.COSTACCOUNT, costAccountId);
        report.set(CalcReportProp.PERIOD, periodId);
        report.set(CalcReportProp.CURRENCY, currencyId);
        report.set(CalcReportProp.STARTTIME, calTime);
        report.set(CalcReportProp.USETIME, 0L);
        report.set(CalcReportProp.PROGRESS, 0);
        // A new report is running until the task record says otherwise.
        report.set(CalcReportProp.TYPE, CalcReportResultEnum.CALCREPORT_RUNNING.getValue());
        // getUserId gives a string here. A non-numeric value makes parseLong throw
        // NumberFormatException.
        report.set(CalcReportProp.EXECUTOR, Long.parseLong(RequestContext.get().getUserId()));
        return report;
    }

    /**
     * 回写计算报告：耗时、进度、状态（任务记录状态 2运行 3失败 4成功 与报告结果码一致）、跳转参数，
     * 并按任务记录分录重建计算步骤。
     * @param sucCoCount 计算成功的核算对象数
     * @param failCoCount 计算失败的核算对象数
     * @param unAbsorbCoCount 未吸收的核算对象数
     */
    public static void updateCalcRreport(Long calcReportId, DynamicObject taskRecord, long sucCoCount, long failCoCount,
            long unAbsorbCoCount) {
        // Nothing to copy from: a missing report or task record leaves everything as it is.
        if (calcReportId == null || taskRecord == null) {
            return;
        }
        DynamicObject report = BusinessDataServiceHelper.loadSingle(calcReportId, EntityConstants.ENTITY_SCA_CALCREPORT);
        if (report == null) {
            return;
        }
        // Steps are rebuilt from the task record entries. Only the name, next page, status and
        // remark are written per report type.
        copyTaskRecord(report, taskRecord, CalcReportProp.DTENTRYENTITY, (reportEntry, entry) -> {
            reportEntry.set(CalcReportProp.DETAIL, entry.getString("subname"));
            reportEntry.set(CalcReportProp.SUBNEXTENTITY, entry.getString("subnextentity"));
            reportEntry.set(CalcReportProp.DTSTATUS, entry.get("substatus"));
            // The step's error or note text, cut to 255 characters.
            reportEntry.set(CalcReportProp.REMARK, StringUtils.substring(entry.getString("detail"), 0, 255));
        });
        // The counts travel with the task record's page parameters to the report page; counts the
        // task record already holds stay.
        String nextPagePara = taskRecord.getString(CalcReportProp.NEXTPAGEPARA);
        // Blank parameters start an empty JSON object. The merged text overwrites what
        // copyTaskRecord set.
        JSONObject pagePara = StringUtils.isBlank(nextPagePara) ? new JSONObject() : JSONObject.fromObject(nextPagePara);
        pagePara.putIfAbsent("sucCoCount", sucCoCount);
        pagePara.putIfAbsent("failCoCount", failCoCount);
        pagePara.putIfAbsent("unAbsorbCoCount", unAbsorbCoCount);
        report.set(CalcReportProp.NEXTPAGEPARA, pagePara.toString());
        SaveServiceHelper.save(new DynamicObject[]{report});
    }

    /**
     * 按任务记录回写报告（未保存）：耗时、进度、状态、跳转参数，并按任务记录分录重建报告步骤
     * @param entryName 报告的步骤分录
     * @param stepFields 写步骤分录中各报告自有的字段（步骤名、状态、说明）：报告分录，任务记录分录
     */
    public static void copyTaskRecord(DynamicObject report, DynamicObject taskRecord, String entryName,
            BiConsumer<DynamicObject, DynamicObject> stepFields) {
        // Time, progress and status are copied as they are, since the task record status codes
        // serve as report result codes.
        report.set(CalcReportProp.USETIME, taskRecord.get("time"));
        report.set(CalcReportProp.PROGRESS, taskRecord.get("progress"));
        report.set(CalcReportProp.TYPE, taskRecord.get("status"));
        report.set(CalcReportProp.NEXTPAGEPARA, taskRecord.get("nextpagepara"));
        DynamicObjectCollection reportEntrys = report.getDynamicObjectCollection(entryName);
        // Cleared first, so steps no longer in the task record disappear and none are matched up
        // by id.
        reportEntrys.clear();
        for (DynamicObject entry : taskRecord.getDynamicObjectCollection("entryentity")) {
            DynamicObject reportEntry = reportEntrys.addNew();
            reportEntry.set(CalcReportProp.DETAILCONFIG, entry.get("detailconfig"));
            reportEntry.set(CalcReportProp.SBUPARAM, entry.get("subparam"));
            reportEntry.set(CalcReportProp.CNSMTIME, entry.get("subtime"));
            reportEntry.set(CalcReportProp.SUBSTARTTIME, entry.get("substarttime"));
            // Report-specific fields are written before seq, so the callback cannot rely on seq.
            stepFields.accept(reportEntry, entry);
            // seq is 1-based in task record order. addNew has already grown the collection, so the
            // first entry gets 1.
            reportEntry.set(CalcReportProp.SEQ, reportEntrys.size());
        }
    }
}
