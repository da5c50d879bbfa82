/*
 * Reads and rewrites sca_taskrecord by id, one step row at a time. Each update loads the whole
 * record, changes it in memory and saves it back. Methods whose record does not exist leave the
 * store unchanged, and saveTaskRecordEntry then returns 0. saveTaskRecordEntry picks or appends
 * the row for a step and returns its seq. upateTaskRecordEntry later locates that row by step id
 * and seq to set status, elapsed time, detail and parameters. writeErroToTaskRecordEntry marks
 * every running step as failed, and progress updates are passed on to ReductTaskHelper.
 */
package kd.macc.sca.algox.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 差异分摊任务记录（sca_taskrecord）辅助类：按任务记录ID更新进度、步骤状态、步骤说明和下一页面参数。
 * Step status: 1 not started, 2 running, 3 failed, 4 done, 7 warning.
 */
public class RestoreTaskHelper {

    private static final Log logger = LogFactory.getLog(RestoreTaskHelper.class);
    private static final String ENTITY_TASKRECORD = "sca_taskrecord";

    public static DynamicObject getTaskRecord(Long taskRecordId) {
        return BusinessDataServiceHelper.loadSingle(taskRecordId, ENTITY_TASKRECORD);
    }

    /**
     * 累加进度（最多100）、重算耗时并设置状态
     */
    public static void upateTaskRecord(Long taskRecordId, int mProgess, String status, Long executor) {
        ReductTaskHelper.upateTaskRecord(taskRecordId, mProgess, status, executor);
    }

    public static int saveTaskRecordEntry(Long taskRecordId, Long itemId, String itemName, String status, Long executor) {
        // Starts the step without a large parameter text.
        return saveTaskRecordEntry(taskRecordId, itemId, itemName, status, executor, null);
    }

    /**
     * 开始一个步骤：任务配置带出的同一步骤尚未开始时沿用该行，否则在末尾追加一行；param 写入步骤的参数大文本。
     * @return 步骤序号，任务记录不存在时为0
     */
    public static int saveTaskRecordEntry(Long taskRecordId, Long itemId, String itemName, String status, Long executor, String param) {
        DynamicObject record = getTaskRecord(taskRecordId);
        if (record == null) {
            return 0;
        }
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        DynamicObject entry = null;
        int maxSeq = 0;
        // Scans every row to find the highest seq, even after a reusable row has been found.
        for (DynamicObject row : entrys) {
            maxSeq = Math.max(maxSeq, row.getInt("seq"));
            // itemId must not be null, since compareTo is called on it. Only the first not-started
            // row of the step, blank or "1", is reused.
            if (entry == null && itemId.compareTo(row.getLong("detailconfig")) == 0
                    && (StringUtils.isBlank(row.getString("substatus")) || "1".equals(row.getString("substatus").trim()))) {
                entry = row;
            }
        }
        if (entry == null) {
            entry = entrys.addNew();
            // For example, with rows 1–3 already started, the new row gets seq 4.
            entry.set("seq", maxSeq + 1);
            entry.set("detailconfig", itemId);
        }
        entry.set("subname", itemName);
        entry.set("substatus", status);
        entry.set("substarttime", new Date());
        if (param != null) {
            // The parameter text is cut to 1,000,000 characters.
            entry.set("subparam_tag", StringUtils.substring(param, 0, 1000000));
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return entry.getInt("seq");
    }

    public static void upateTaskRecordEntry(Long taskRecordId, Long itemId, int seq, String status, Long executor) {
        // The executor is not used, and no detail or parameter is written.
        upateTaskRecordEntry(taskRecordId, itemId, seq, status, null, null, null, true);
    }

    /**
     * 更新步骤状态，detail 为步骤说明，param 追加到步骤参数 subparam（不是参数大文本）
     */
    public static void upateTaskRecordEntry(Long taskRecordId, Long itemId, int seq, String status, Long executor,
            String detail, String param) {
        upateTaskRecordEntry(taskRecordId, itemId, seq, status, detail, param, null, true);
    }

    /**
     * 更新步骤：按步骤ID和序号定位（序号为空或0时取该步骤最后一行）；结束状态记录步骤耗时（毫秒），状态为空时不改状态。
     * append 为 false 时 param 替换原步骤参数；nextEntity 非空时设置步骤联查的页面。
     */
    public static void upateTaskRecordEntry(Long taskRecordId, Long itemId, Integer seq, String status, String detail,
            String param, String nextEntity, boolean append) {
        DynamicObject record = getTaskRecord(taskRecordId);
        if (record == null) {
            return;
        }
        DynamicObject entry = null;
        for (DynamicObject row : record.getDynamicObjectCollection("entryentity")) {
            // With no break, the last matching row wins, which gives the step's last row when seq
            // is null or 0.
            if (itemId.compareTo(row.getLong("detailconfig")) == 0 && (seq == null || seq == 0 || seq == row.getInt("seq"))) {
                entry = row;
            }
        }
        if (entry == null) {
            return;
        }
        // Status "2" restarts the step clock. Any other non-null status stores the elapsed
        // milliseconds since the start: a start at 10:00:00.000 and an end at 10:00:02.500 give
        // 2500.
        if ("2".equals(status)) {
            entry.set("substarttime", new Date());
        } else if (status != null && entry.getDate("substarttime") != null) {
            entry.set("subtime", TimeUtils.getMilliSecond(entry.getDate("substarttime"), new Date()));
        }
        if (status != null) {
            entry.set("substatus", status);
        }
        if (detail != null) {
            entry.set("detail", StringUtils.substring(detail, 0, 255));
        }
        if (param != null) {
            String old = entry.getString("subparam");
            // With append true, the new text follows the old one, and the result is cut to
            // 1,000,000 characters.
            entry.set("subparam", StringUtils.substring(append && old != null ? old + param : param, 0, 1000000));
        }
        if (StringUtils.isNotEmpty(nextEntity)) {
            entry.set("subnextentity", nextEntity);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /**
     * 计算异常：运行中的步骤置为失败，步骤说明写异常信息，异常堆栈写入步骤的参数大文本
     */
    public static void writeErroToTaskRecordEntry(Long taskRecordId, Exception erro, Long executor) {
        DynamicObject record = getTaskRecord(taskRecordId);
        if (record == null || erro == null) {
            return;
        }
        // Without a message, the exception's toString is used so that the detail is never empty.
        String msg = erro.getMessage() == null ? String.valueOf(erro) : erro.getMessage();
        for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
            // Only steps in status "2" are failed; finished or not-started steps keep their
            // status.
            if ("2".equals(entry.getString("substatus"))) {
                entry.set("substatus", "3");
                entry.set("detail", StringUtils.substring(msg, 0, 255));
                entry.set("subparam_tag", StringUtils.substring(ExceptionUtils.getStackTrace(erro), 0, 1000000));
            }
        }
        logger.error("差异分摊计算异常：" + msg);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    public static void updateNextPagePara(Long taskRecordId, String nextPagePara) {
        DynamicObject record = getTaskRecord(taskRecordId);
        if (record == null) {
            return;
        }
        record.set("nextpagepara", nextPagePara);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
