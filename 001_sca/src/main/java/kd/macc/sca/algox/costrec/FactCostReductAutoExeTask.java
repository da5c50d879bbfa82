/*
 * Runnable that holds a calculation report id and a task record id as strings, both given to the
 * constructor and replaceable through the setters.
 */
package kd.macc.sca.algox.costrec;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FactCostReductAutoExeTask implements Runnable {
    private static final Log LOG = LogFactory.getLog(FactCostReductAutoExeTask.class);
    private String calReportId;
    private String taskRecordId;


    public FactCostReductAutoExeTask(String calReportId, String taskRecordId) {
        this.calReportId = calReportId;
        this.taskRecordId = taskRecordId;
    }

    @Override
    public void run() {
    }
    public void setCalReportId(String calReportId) {
        this.calReportId = calReportId;
    }

    public void setTaskRecordId(String taskRecordId) {
        this.taskRecordId = taskRecordId;
    }
}
