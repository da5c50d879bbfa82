/*
 * Holds one task record of a calculation run and writes its header and steps.
 * loadOrCreateTaskRecord must run first: it takes the record id from the input arguments, and when
 * that id is empty or no longer loads, it creates and saves a new running record. Later calls then
 * all target taskRecordId. Step writes and progress updates go through RestoreTaskHelper, keyed by
 * that id and by the executor captured when the recorder was built. getTaskRecord reloads the
 * header and caches it for saveHeader. createCheckDetailHead links each step that has check-detail
 * rows to a check-detail head whose id is the step entry's id.
 */
package kd.macc.sca.algox.restore.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CommonUtils;
import kd.macc.sca.algox.utils.RestoreTaskHelper;

import net.sf.json.JSONObject;

/**
 * 差异分摊计算的任务记录写入者：绑定本次计算的任务记录，步骤的写入按任务记录ID交给 RestoreTaskHelper。
 */
public class TaskRecorder {

    /**
     * Entity of the check-detail heads; a head's id equals its task-record step entry id.
     */
    private static final String ENTITY_CHECKDETAIL = "sca_checkreportdetail";

    /**
     * Captured from the request context when the recorder is created, and passed with every record
     * and step write.
     */
    private final Long executor = RequestContext.get().getCurrUserId();
    /**
     * Set by setTaskRecordId or loadOrCreateTaskRecord; every helper call uses it, so it must be
     * set before any step is written.
     */
    private Long taskRecordId;
    /**
     * Header last loaded or created; saveHeader persists this instance.
     */
    private TaskRecordHeader taskRecord;

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    /**
     * 取传入的任务记录，没有时按任务配置新建一条运行中的任务记录
     */
    public TaskRecordHeader loadOrCreateTaskRecord(DiffCalcContext context) {
        taskRecordId = context.getInputArgs().getTaskRecordId();
        // getTaskRecord runs only when an id was passed; it reloads the header, and a null result
        // means the id has no record, which also leads to a new one.
        if (CadEmptyUtils.isEmpty(taskRecordId) || getTaskRecord() == null) {
            Long taskConfigId = context.getTaskConfigId();
            // Without a task config the new record is still saved, with config 0 and an empty task
            // name and next page.
            DynamicObject taskConfig = CadEmptyUtils.isEmpty(taskConfigId) ? null
                    : BusinessDataServiceHelper.loadSingleFromCache(taskConfigId, "sca_taskconfig");
            taskRecord = new TaskRecordHeader();
            // The new global id is copied into taskRecordId below, so the steps written afterwards
            // attach to this record.
            taskRecord.setId(DBServiceHelper.genGlobalLongId());
            taskRecord.setTaskConfig(taskConfigId == null ? 0L : taskConfigId);
            taskRecord.setTaskName(taskConfig == null ? "" : taskConfig.getString("name"));
            taskRecord.setNextPage(taskConfig == null ? "" : taskConfig.getString("nextentity"));
            taskRecord.setExecutor(executor);
            taskRecord.setStartTime(new Date());
            // Status 2 is running, as listed at upateTaskRecord.
            taskRecord.setStatus("2");
            taskRecordId = taskRecord.getId();
            saveHeader();
        }
        return taskRecord;
    }

    /**
     * 重新读取任务记录表头；调用方修改后用 saveHeader 保存
     */
    public TaskRecordHeader getTaskRecord() {
        if (taskRecordId == null) {
            return null;
        }
        // Loads the header by id on every call and replaces the cached taskRecord; an empty result
        // resets the cache to null.
        TaskRecordHeader[] headers = BusinessDataServiceHelper.load(new Object[]{taskRecordId}, TaskRecordHeader.getDataEntityType());
        taskRecord = headers.length == 0 ? null : headers[0];
        return taskRecord;
    }

    public void saveHeader() {
        // Does nothing while no header has been loaded or created.
        if (taskRecord != null) {
            SaveServiceHelper.save(TaskRecordHeader.getDataEntityType(), new Object[]{taskRecord});
        }
    }

    public int saveTaskRecordEntry(String itemName, Long itemId, String status) {
        return RestoreTaskHelper.saveTaskRecordEntry(taskRecordId, itemId, itemName, status, executor);
    }

    /**
     * 开始一个步骤，返回（步骤序号，步骤分录ID）；步骤分录ID也是该步骤计算错误明细的ID
     */
    public Tuple2<Integer, Long> saveTaskRecordEntryRtEntryId(String itemName, Long itemId, String status, String param) {
        // The helper returns the new step's seq; the step entry id is then read back by record id
        // and that seq.
        int seq = RestoreTaskHelper.saveTaskRecordEntry(taskRecordId, itemId, itemName, status, executor, param);
        QFilter filter = new QFilter("id", "=", taskRecordId);
        filter.and("entryentity.seq", "=", seq);
        DynamicObject entry = QueryServiceHelper.queryOne("sca_taskrecord", "entryentity.id entryid", filter.toArray());
        // Entry id 0 when no step row matches.
        return new Tuple2<>(seq, entry == null ? 0L : entry.getLong("entryid"));
    }

    /**
     * 更新总进度（累加）与状态：2 运行中，3 失败，4 完成，5 有警告
     */
    public void upateTaskRecord(int progress, String status) {
        RestoreTaskHelper.upateTaskRecord(taskRecordId, progress, status, executor);
    }

    public void upateTaskRecordDetail(Long itemId, String status) {
        upateTaskRecordDetail(itemId, status, null);
    }

    public void upateTaskRecordDetail(Long itemId, String status, Integer seq) {
        // Writes the status only; detail, param and next entity are passed as null, with append
        // set.
        RestoreTaskHelper.upateTaskRecordEntry(taskRecordId, itemId, seq, status, null, null, null, true);
    }

    public void upateTaskRecordDetail(Long itemId, String status, Integer seq, String detail, String param,
            String nextEntity, boolean append) {
        RestoreTaskHelper.upateTaskRecordEntry(taskRecordId, itemId, seq, status, detail, param, nextEntity, append);
    }

    /**
     * 检查完成后把检查报告ID写入任务记录的下一页面参数，合法性检查步骤可联查检查报告
     */
    public void upateTaskRecordHander(Long checkResultId, DiffCalcContext context) {
        JSONObject para = new JSONObject();
        // On a fresh object accumulate sets each key once, giving a flat JSON with the check
        // report id and the fail and reminder counts.
        para.accumulate("checkResultId", checkResultId);
        para.accumulate("checkNoPassCount", context.getCheckNoPassCount());
        para.accumulate("checkRemaindCount", context.getCheckRemaindCount());
        RestoreTaskHelper.updateNextPagePara(taskRecordId, para.toString());
        // Points the check step's next entity to the sca_restore_calcreport page; status, detail
        // and param are passed as null.
        RestoreTaskHelper.upateTaskRecordEntry(taskRecordId, DiffReportItemEnum.CALCTASKCHECK.getValue(), null,
                null, null, null, "sca_restore_calcreport", true);
    }

    /**
     * 为记录了计算错误明细的步骤联查检查明细，尚无明细表头时生成表头（ID为步骤分录ID）
     */
    public void createCheckDetailHead(DiffCalcDataArgs args) {
        TaskRecordHeader header = getTaskRecord();
        if (header == null) {
            return;
        }
        // The full record is read again through RestoreTaskHelper to get each step entry's id, seq
        // and detail config.
        DynamicObject record = RestoreTaskHelper.getTaskRecord(taskRecordId);
        List<Object> entryIds = new ArrayList<>(16);
        StringBuilder marks = new StringBuilder();
        for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
            entryIds.add(entry.getPkValue());
            // One placeholder per step entry for the IN list; for example, three entries give
            // ?,?,?.
            marks.append(marks.length() == 0 ? "?" : ",?");
        }
        // A record without steps has nothing to link.
        if (entryIds.isEmpty()) {
            return;
        }
        // Step entry ids that already have rows in the check-detail entry table; only these steps
        // are linked below.
        DataSet ds = DB.queryDataSet("TaskRecorder.createCheckDetailHead", CommonUtils.getCalDBRouteKey(),
                "SELECT DISTINCT FId FROM t_sca_ckreportdetailentry WHERE FId IN (" + marks + ")", entryIds.toArray());
        // Step entry ids that already have a check-detail head, so that no head is created twice.
        Set<Object> exists = BusinessDataServiceHelper.loadFromCache(entryIds.toArray(), ENTITY_CHECKDETAIL).keySet();
        List<DynamicObject> heads = new ArrayList<>(4);
        for (Row row : ds) {
            Long entryId = row.getLong("FId");
            DynamicObject entry = record.getDynamicObjectCollection("entryentity").stream()
                    .filter(e -> entryId.equals(e.getPkValue())).findFirst().get();
            // Each step that has detail rows gets the check-detail entity as its next entity,
            // whether or not its head already exists.
            RestoreTaskHelper.upateTaskRecordEntry(taskRecordId, entry.getLong("detailconfig"), entry.getInt("seq"),
                    null, null, null, ENTITY_CHECKDETAIL, true);
            if (exists.contains(entryId)) {
                continue;
            }
            DynamicObject head = BusinessDataServiceHelper.newDynamicObject(ENTITY_CHECKDETAIL);
            // The head takes the step entry id, which keeps the step and its error details
            // matched.
            head.set("id", entryId);
            head.set("org", args.getOrgId());
            head.set("costaccount", args.getCostaccountId());
            head.set("period", args.getPeriodId());
            head.set("currency", args.getCurrencyId());
            head.set("item", entry.getString("subname"));
            head.set("calcdate", TimeServiceHelper.now());
            heads.add(head);
        }
        // All new heads are saved in one call, and only when at least one was created.
        if (!heads.isEmpty()) {
            SaveServiceHelper.save(heads.toArray(new DynamicObject[0]));
        }
    }
}
