/*
 * Creates a run record for a data-restore task configuration, opens a floating progress form for
 * it, and then updates that record as the run goes on. startRunTask first saves an sca_taskrecord
 * built from the sca_taskconfig, then passes the new record's id to the sca_costredtaskrunning
 * form. upateTaskRecordEntry and upateTaskRecord reload the record by that id and update its
 * status, timings and accumulated progress.
 */
package kd.macc.sca.algox.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据还原任务
 */
public class ReductTaskHelper {

    /**
     * 数据还原任务
     * @param param 参数
     */
    public static void startRunTask(IFormView view, Long taskConfigId, String param){
        // 初始化任务
        Long taskRecordId = initCheckTaskRecord(taskConfigId);
        // 运行中弹框
        FormShowParameter lsp = new FormShowParameter();
        // The record is already saved before the form opens, so the running form can look it up by
        // taskRecordId; calcParam carries the caller's param through unchanged.
        lsp.setFormId("sca_costredtaskrunning");
        lsp.setCustomParam("calcParam",param);
        lsp.setCustomParam("taskConfigId",taskConfigId);
        lsp.setCustomParam("taskRecordId",taskRecordId);
        // 以浮动的形式显示
        lsp.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(lsp);
    }

    /**
     * 初始化任务相关信息
     * @return 任务记录id
     */
    private static Long initCheckTaskRecord(Long taskId) {
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskId, "sca_taskconfig");
        DynamicObject taskrecord = BusinessDataServiceHelper.newDynamicObject("sca_taskrecord");
        // The id is generated before saving so it can be returned without reading the record back.
        Long id= DBServiceHelper.genGlobalLongId();
        Date startTime = new Date();
        taskrecord.set("id", id);
        taskrecord.set("taskname", taskConfig.getString("name"));
        taskrecord.set("starttime", startTime);
        // Time and progress start at zero; upateTaskRecord later recomputes time and adds to
        // progress.
        taskrecord.set("time", 0);
        // 执行中
        taskrecord.set("status", 2);
        taskrecord.set("progress", 0);
        taskrecord.set("executor", RequestContext.get().getUserId());
        taskrecord.set("nextpage", taskConfig.getString("nextentity"));
        taskrecord.set("taskconfig", taskConfig.getLong("id"));
        DynamicObjectCollection taskConfigEntrys = taskConfig.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection taskrecordEntrys = taskrecord.getDynamicObjectCollection("entryentity");
        // seq only detects the first config entry; the stored seq is copied from each config entry
        // instead.
        int seq = 1;
        for (DynamicObject entry : taskConfigEntrys) {
            DynamicObject taskrecordEntry = taskrecordEntrys.addNew();
            taskrecordEntry.set("detailconfig", entry.getPkValue());
            taskrecordEntry.set("subname", entry.getString("subname"));
            taskrecordEntry.set("subnextentity", entry.getString("subnextentity"));
            // Every entry starts with substatus 1, and only the first also gets the record's start
            // time as substarttime.
            taskrecordEntry.set("substatus", 1);
            // 第一条开始
            if(seq == 1){
                taskrecordEntry.set("substarttime", startTime);
            }
            taskrecordEntry.set("seq", entry.getInt("seq"));
            seq++;
        }
        // The record and all its entries are saved together in a single call.
        SaveServiceHelper.save(new DynamicObject[]{taskrecord});
        return id;
    }

    /**
     * 更新任务记录单分录
     * @param taskRecordId 跟单id
     * @param taskDetailId 查分录id
     * @param status 状态
     * @param executor 更新人
     */
    public static void upateTaskRecordEntry(Long taskRecordId, Long taskDetailId, String status, Long executor){
        QFilter filter = new QFilter("id", "=", taskRecordId);
        // Filtering on id matches at most one record, so records[0] is that record; only the
        // listed fields are loaded and updated.
        DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord", "id,progress,time,starttime,status,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,entryentity.subtime",
                new QFilter[]{filter}, "starttime desc");
        if(!CadEmptyUtils.isEmpty(records)){
            DynamicObject record = records[0];
            DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                // Entries are matched on detailconfig, which holds the config entry's primary key
                // set in initCheckTaskRecord; taskDetailId must not be null.
                if(taskDetailId.compareTo(entry.getLong("detailconfig")) == 0){
                    entry.set("substatus", status);
                    // Status "2" sets substarttime only when it is empty, so the first entry keeps
                    // the time stamped at creation.
                    if("2".equals(status) && entry.getDate("substarttime") == null){
                        entry.set("substarttime", new Date());
                    }
                    // Status "4" stores the elapsed milliseconds from substarttime to now.
                    if("4".equals(status)){
                        entry.set("subtime", TimeUtils.getMilliSecond(entry.getDate("substarttime"), new Date()));
                    }
                }
            }
            // When no record matches the id, nothing is saved.
            SaveServiceHelper.update(record);
        }

    }
    /**
     * 更新任务记录单
     * @param taskRecordId 跟单id
     * @param mProgess 进度
     * @param status 状态
     * @param executor 更新人
     */
    public static void upateTaskRecord(Long taskRecordId, int mProgess, String status, Long executor){
        QFilter filter = new QFilter("id", "=", taskRecordId);
        DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord", "id,progress,time,starttime,status",
                new QFilter[]{filter}, "starttime desc");
        if(!CadEmptyUtils.isEmpty(records)){
            DynamicObject record = records[0];
            // Progress accumulates across calls and is capped: stored 90 plus 15 gives 105, so 100
            // is saved; stored 40 plus 15 saves 55.
            long totalProgress = record.getLong("progress") + mProgess;
            if(totalProgress >= 100){
                record.set("progress", 100);
            }else{
                record.set("progress", totalProgress);
            }
            // Time is recomputed on each call as the seconds from the record's starttime to now.
            record.set("time", TimeUtils.getSecond(record.getDate("starttime"), new Date()));
            record.set("status", status);
            SaveServiceHelper.update(record);
        }

    }

}
