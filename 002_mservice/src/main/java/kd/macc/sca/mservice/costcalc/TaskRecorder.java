/*
 * Maintains the current user's latest task record for a calculation. Progress, step status and
 * step text updates delegate to TaskHelper, keyed by task config id and executor. Step creation,
 * error registration and failure writing load the newest matching record themselves, change its
 * entry rows, and save it. These three methods are synchronized, so callers sharing one recorder
 * do not interleave their load, modify and save sequences.
 */
package kd.macc.sca.mservice.costcalc;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.TaskHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 成本计算任务记录（sca_taskrecord）的写入者：记录当前执行人在本核算方案下最新的一条任务记录，
 * 更新总体进度、步骤状态、步骤说明，追加检查步骤，登记计算错误。
 */
public class TaskRecorder {

    private static final String ENTITY_TASKRECORD = "sca_taskrecord";
    private static final String ENTITY_CHECKDETAIL = "sca_checkdetail";
    /**
     * load reads only the properties named here, so any record or entry field this class reads or
     * writes must be listed.
     */
    private static final String ENTRY_FIELDS = "id,progress,time,starttime,status,entryentity.seq,entryentity.subname,"
            + "entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,entryentity.subtime,"
            + "entryentity.detail,entryentity.subnextentity,entryentity.subparam";

    /**
     * 核算方案ID；未设置时（并行任务中）只能按步骤ID登记计算错误
     */
    private Long taskConfigId;

    /**
     * The executor is captured from the request context when the recorder is created, and every
     * lookup is filtered by this user. A request context must therefore exist on the constructing
     * thread.
     */
    private final Long executor = RequestContext.get().getCurrUserId();

    public Long getTaskConfigId() {
        return taskConfigId;
    }

    public void setTaskConfigId(Long taskConfigId) {
        this.taskConfigId = taskConfigId;
    }

    /**
     * 当前任务记录ID，无记录时为0
     */
    public Long getTaskRecordId() {
        // Queries on every call, so the result follows whatever record is newest at that moment.
        return TaskHelper.getLastTaskRecordId(taskConfigId, executor);
    }

    /**
     * 累加总体进度并设置状态：2-运行中，3-失败，4-完成
     */
    public void upateTaskRecord(int progress, String status) {
        TaskHelper.upateTaskRecord(taskConfigId, progress, status, executor);
    }

    /**
     * 设置步骤状态：2-运行中，3-失败，4-完成/不需要计算，7-提醒
     */
    public void upateTaskRecordDetail(Long detailConfigId, String subStatus) {
        TaskHelper.upateTaskRecordDetail(taskConfigId, detailConfigId, subStatus, executor);
    }

    /**
     * 设置步骤说明与下一页面参数
     */
    public void upateTaskRecordDetailPara(Long detailConfigId, String detail, String nextPagePara) {
        TaskHelper.upateTaskRecordDetailPara(taskConfigId, detailConfigId, detail, nextPagePara, executor);
    }

    /**
     * 在任务记录末尾追加一个运行中的步骤，返回其步骤ID（也是该步骤检查明细 sca_checkdetail 的ID）
     */
    public synchronized long createTaskRecordDetail(String itemName, String nextEntity) {
        // The id is generated before loading, so the caller gets an id even when no record exists.
        // In that case no entry is saved.
        long detailId = DBServiceHelper.genGlobalLongId();
        DynamicObject record = loadRecord(new QFilter("id", QCP.equals, getTaskRecordId()));
        if (record == null) {
            return detailId;
        }
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entrys.addNew();
        // seq is read after addNew, so it numbers the new row one past the existing ones. For
        // example, with three existing entries the new row gets seq 4.
        entry.set("seq", entrys.size());
        entry.set("detailconfig", detailId);
        entry.set("subname", itemName);
        // When no next entity is given, the step links to the check detail entity, which shares
        // this step's id.
        entry.set("subnextentity", nextEntity == null ? ENTITY_CHECKDETAIL : nextEntity);
        entry.set("substatus", TaskHelper.STATUS_DOING);
        entry.set("substarttime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{record});
        return detailId;
    }

    /**
     * 登记某步骤下某成本中心的计算错误：错误写入步骤说明，并追加到该步骤的检查明细（ID为步骤ID）。
     * 按步骤ID查找当前执行人最新的任务记录，因此并行任务中也可登记。
     */
    public synchronized void insertCalcErrorInfo(Long detailConfigId, long costCenterId, String errDesc) {
        // The lookup uses executor and step id rather than taskConfigId, because taskConfigId may
        // be unset in parallel tasks.
        QFilter filter = new QFilter("executor", QCP.equals, executor);
        filter.and(new QFilter("entryentity.detailconfig", QCP.equals, detailConfigId));
        DynamicObject record = loadRecord(filter);
        if (record == null) {
            return;
        }
        for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
            // Only the entry whose detailconfig equals the step id is changed; the method saves
            // and returns at the first match.
            if (detailConfigId.compareTo(entry.getLong("detailconfig")) != 0) {
                continue;
            }
            String detail = entry.getString("detail");
            // The new error is appended with ";" and the result is cut to 255 characters. For
            // example, existing text "A" plus error "B" gives "A;B".
            entry.set("detail", StringUtils.substring(StringUtils.isEmpty(detail) ? errDesc : detail + ";" + errDesc, 0, 255));
            entry.set("subnextentity", ENTITY_CHECKDETAIL);
            SaveServiceHelper.save(new DynamicObject[]{record});

            // The check detail is keyed by the step entry's primary key. If none exists yet, it is
            // created with that id and the step name as its description.
            DynamicObject checkDetail = BusinessDataServiceHelper.loadSingle(entry.getPkValue(), ENTITY_CHECKDETAIL);
            if (checkDetail == null) {
                checkDetail = BusinessDataServiceHelper.newDynamicObject(ENTITY_CHECKDETAIL);
                checkDetail.set("id", entry.getPkValue());
                checkDetail.set("checkitemdesc", entry.getString("subname"));
            }
            checkDetail.set("calcdate", TimeServiceHelper.now());
            DynamicObjectCollection lines = checkDetail.getDynamicObjectCollection("entryentity");
            DynamicObject line = lines.addNew();
            line.set("entrycostcenter", costCenterId);
            // The line text is cut to 250 characters, shorter than the 255 used for the step text.
            line.set("checkdetail", StringUtils.substring(errDesc, 0, 250));
            line.set("seq", lines.size());
            SaveServiceHelper.save(new DynamicObject[]{checkDetail});
            return;
        }
    }

    /**
     * 计算异常：运行中的步骤（没有时取第一个未开始的步骤，再没有取最后一个）置为失败并写入异常信息，任务记录置为失败、进度100
     */
    public synchronized void writeError(String errInfo) {
        DynamicObject record = loadRecord(new QFilter("id", QCP.equals, getTaskRecordId()));
        if (record == null) {
            return;
        }
        DynamicObject failEntry = null;
        // A running entry wins immediately through the break. Until one is found, the first entry
        // with an empty or "1" status is remembered and not replaced by later not-started entries.
        for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
            String status = entry.getString("substatus");
            if (TaskHelper.STATUS_DOING.equals(status)) {
                failEntry = entry;
                break;
            }
            if (failEntry == null && (StringUtils.isEmpty(status) || "1".equals(status))) {
                failEntry = entry;
            }
        }
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        // When no entry is running or not started, the last entry is blamed instead.
        if (failEntry == null && !entrys.isEmpty()) {
            failEntry = entrys.get(entrys.size() - 1);
        }
        if (failEntry != null) {
            // A step that never started gets a start time now, so the failed step still shows when
            // it began.
            if (failEntry.getDate("substarttime") == null) {
                failEntry.set("substarttime", new Date());
            }
            failEntry.set("substatus", TaskHelper.STATUS_FAIL);
            failEntry.set("detail", StringUtils.substring(errInfo, 0, 255));
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
        // This runs even when there are no entries to mark, so the record itself still ends
        // failed. It is skipped only when no record was found.
        upateTaskRecord(100, TaskHelper.STATUS_FAIL);
    }

    private DynamicObject loadRecord(QFilter filter) {
        // Sorting by starttime descending makes the first row the newest record. A null or empty
        // result maps to null.
        DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY_TASKRECORD, ENTRY_FIELDS, new QFilter[]{filter}, "starttime desc");
        return records == null || records.length == 0 ? null : records[0];
    }
}
