/*
 * Keeps the run log and the report of an actual cost reduction in step with each other.
 * initTaskRecord creates a running task record with one not-started row per configured step, and
 * its returned id is the handle for every later call. A step is started with saveTaskRecordEntry,
 * whose returned seq is then passed to upateTaskRecordEntry or upateTaskRecordEntryWithMsg to move
 * that row on. Progress, failure and page parameters go to the same record through
 * RestoreTaskHelper and ReductTaskHelper. The init methods create a separate running report, and
 * updateCalcRreport copies the finished record into it.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.constants.EntityConstants;
import kd.macc.sca.algox.constants.TaskRecordProp;
import kd.macc.sca.algox.enums.FactCostReductItemEnum;

import net.sf.json.JSONObject;

/**
 * 实际成本还原的任务记录（sca_taskrecord）与还原报告（sca_reductreport）辅助类。
 * The steps of a reduction run are written as task record entries while the run goes; the
 * report copies the record when the run ends.
 */
public class FactCostReductTaskHelper {

    /**
     * Entity of the task record; RestoreTaskHelper reads and writes the same entity by the same
     * id.
     */
    private static final String TASKRECORD = "sca_taskrecord";

    /**
     * 初始化任务记录：一条运行中的记录，分录取自任务配置的步骤
     * @param taskId 任务配置id（sca_taskconfig）
     * @return 任务记录id
     */
    public static Long initTaskRecord(Long taskId) {
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskId, "sca_taskconfig");
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(TASKRECORD);
        // The id is assigned before saving so it can be returned without reloading the record.
        Long id = DBServiceHelper.genGlobalLongId();
        Date startTime = new Date();
        record.set("id", id);
        record.set(TaskRecordProp.TASKNAME, taskConfig.getString("name"));
        record.set(TaskRecordProp.STARTTIME, startTime);
        // Elapsed time and progress start at zero for later updates to build on.
        record.set(TaskRecordProp.TIME, 0L);
        record.set(TaskRecordProp.STATUS, TaskRecordProp.TASKENTRY_DOING);
        record.set(TaskRecordProp.PROGRESS, 0);
        record.set(TaskRecordProp.EXECUTOR, RequestContext.get().getUserId());
        record.set(TaskRecordProp.NEXTPAGE, taskConfig.getString("nextentity"));
        record.set(TaskRecordProp.TASKCONFIG, taskConfig.getLong("id"));
        DynamicObjectCollection entrys = record.getDynamicObjectCollection(TaskRecordProp.ENTITYENTRY);
        // One record row per step of the task config, kept in config order.
        for (DynamicObject configEntry : taskConfig.getDynamicObjectCollection("entryentity")) {
            DynamicObject entry = entrys.addNew();
            // Links the row to its config step so that a later step start for that step can find
            // it.
            entry.set(TaskRecordProp.DETAILCONFIG, configEntry.getPkValue());
            entry.set(TaskRecordProp.SUBNAME, configEntry.getString("subname"));
            entry.set(TaskRecordProp.SUBNEXTENTITY, configEntry.getString("subnextentity"));
            entry.set(TaskRecordProp.SUBSTATUS, TaskRecordProp.TASKENTRY_NOSTART);
            // Read right after addNew, size gives a 1-based sequence: the third config step gets
            // seq 3.
            entry.set(TaskRecordProp.SEQ, entrys.size());
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return id;
    }

    /**
     * 初始化合法性检查报告
     */
    public static Long initCheckReport(Long taskId, IDataModel model, Date calTime) {
        return initReport(FactCostReductItemEnum.getName(FactCostReductItemEnum.CALCTASKCHECK.getValue()), model, calTime);
    }

    /**
     * 初始化成本还原计算报告，任务名取自任务配置
     */
    public static Long initCalcReport(Long taskId, IDataModel model, Date calTime) {
        return initReport(BusinessDataServiceHelper.loadSingle(taskId, "sca_taskconfig").getString("name"), model, calTime);
    }

    private static Long initReport(String taskName, IDataModel model, Date calTime) {
        // Without a wizard model there is no org, account or period to report on.
        if (model == null) {
            // A null id tells the caller that no report exists to update later.
            return null;
        }
        return saveNewReport(taskName, calTime, model.getValue("org"), model.getValue("costaccount"),
                model.getValue("period"), model.getValue("currency"), model.getValue("manuorg"));
    }

    /**
     * 按还原参数（CostRecoveryParams 的 JSON）初始化还原报告
     */
    public static Long initCostReductReport(Long taskId, JSONObject param) {
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskId, "sca_taskconfig");
        // opt yields null for an absent key, so a missing parameter leaves that report field empty
        // instead of throwing.
        return saveNewReport(taskConfig.getString("name"), new Date(), param.opt("calOrgId"), param.opt("costAccountId"),
                param.opt("periodId"), param.opt("currencyId"), param.opt("manuOrgId"));
    }

    private static Long saveNewReport(String taskName, Date calTime, Object org, Object costAccount, Object period,
            Object currency, Object manuOrg) {
        DynamicObject report = CalcReportHelper.newRunningReport(EntityConstants.ENTITY_SCA_REDUCTREPORT, taskName, "org", org,
                costAccount, period, currency, calTime);
        report.set("manuorg", manuOrg);
        SaveServiceHelper.save(new DynamicObject[]{report});
        // The id of the saved report is what later goes to updateCalcRreport.
        return report.getLong("id");
    }

    /**
     * 开始一个步骤：同一步骤配置下尚未开始的分录被启用，否则追加一行
     * @return 分录序号
     */
    public static int saveTaskRecordEntry(Long taskRecordId, Long itemId, String itemName, String status, String param) {
        // No executor is passed; param goes to the step's large parameter text, not to subparam.
        return RestoreTaskHelper.saveTaskRecordEntry(taskRecordId, itemId, itemName, status, null, param);
    }

    public static void upateTaskRecord(Long taskRecordId, int progress, String status) {
        ReductTaskHelper.upateTaskRecord(taskRecordId, progress, status, null);
    }

    /**
     * 更新任务记录进度与状态
     * @param isAdd true 进度累加（最多100），false 进度直接置为本次值
     */
    public static void upateTaskRecord(Long taskRecordId, int progress, String status, boolean isAdd) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(TASKRECORD, "id,progress",
                new QFilter[]{new QFilter("id", "=", taskRecordId)});
        if (record != null) {
            // Setting is adding the difference to what the record holds.
            ReductTaskHelper.upateTaskRecord(taskRecordId, isAdd ? progress : progress - record.getInt(TaskRecordProp.PROGRESS),
                    status, null);
        }
    }

    public static void upateTaskRecordEntry(Long taskRecordId, Long itemId, int seq, String status) {
        RestoreTaskHelper.upateTaskRecordEntry(taskRecordId, itemId, seq, status, null);
    }

    /**
     * 更新步骤状态并记下提示信息；有检查结果id时记入步骤参数，供结果页跳转
     */
    public static void upateTaskRecordEntryWithMsg(Long taskRecordId, Long itemId, int seq, String msg,
            Long checkResultId, String status) {
        String param = null;
        // A zero id is treated like no check result, so no parameter is added.
        if (checkResultId != null && checkResultId != 0L) {
            JSONObject para = new JSONObject();
            para.put("checkResultId", checkResultId);
            // For example, a check result 123 gives {"checkResultId":123}. The 7-argument overload
            // appends this to any existing subparam instead of replacing it.
            param = para.toString();
        }
        RestoreTaskHelper.upateTaskRecordEntry(taskRecordId, itemId, seq, status, null, msg, param);
    }

    /**
     * 异常写入任务记录：运行中的步骤置为失败
     */
    public static void writeErroToTaskRecordEntry(Long taskRecordId, Exception e) {
        RestoreTaskHelper.writeErroToTaskRecordEntry(taskRecordId, e, null);
    }

    /**
     * 取任务记录（耗时、跳转参数）
     */
    public static DynamicObject getLastTaskRecord(Long taskRecordId) {
        // Only id, elapsed time and next-page parameters are loaded, which is what the report
        // update and the result page read.
        return BusinessDataServiceHelper.loadSingle(TASKRECORD, "id,time,nextpagepara",
                new QFilter[]{new QFilter("id", "=", taskRecordId)});
    }

    public static void updateNextPagePara(Long taskRecordId, String nextPagePara) {
        RestoreTaskHelper.updateNextPagePara(taskRecordId, nextPagePara);
    }

    /**
     * 本次计算报告下已还原的产品数：productsize
     */
    public static Map<String, Integer> getSucByCalcReportId(Long calcReportId) {
        // Materials are deduplicated, so three recovery rows over two materials give productsize
        // 2.
        Set<Long> materialIds = new HashSet<>(16);
        // try-with-resources closes the DataSet even if iteration fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet("FactCostReductTaskHelper.getSucByCalcReportId", "sca_costrecovry",
                "material", new QFilter[]{new QFilter("calcreport", "=", calcReportId)}, null)) {
            for (Row row : ds) {
                materialIds.add(row.getLong("material"));
            }
        }
        Map<String, Integer> result = new HashMap<>(2);
        result.put("productsize", materialIds.size());
        return result;
    }

    /**
     * 回写还原报告：耗时、进度、状态、跳转参数，按任务记录分录重建报告步骤
     */
    public static void updateCalcRreport(Long calcReportId, DynamicObject taskRecord) {
        // A null report id or a missing report leaves nothing to update.
        DynamicObject report = calcReportId == null ? null
                : BusinessDataServiceHelper.loadSingle(calcReportId, EntityConstants.ENTITY_SCA_REDUCTREPORT);
        if (report == null) {
            return;
        }
        // Each task record row is mapped onto a report row: the step name becomes the item, the
        // step status the result, and the step detail the check description.
        CalcReportHelper.copyTaskRecord(report, taskRecord, "entryentity", (reportEntry, entry) -> {
            reportEntry.set("item", entry.getString(TaskRecordProp.SUBNAME));
            reportEntry.set("result", entry.get(TaskRecordProp.SUBSTATUS));
            reportEntry.set("checkdesc", entry.get(TaskRecordProp.DETAIL));
        });
        SaveServiceHelper.save(new DynamicObject[]{report});
    }
}
