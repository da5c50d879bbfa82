/*
 * Appends debug text to one step of a task record. Built with the record id and a step number, it
 * returns at once for a null or empty message. Otherwise it loads the record's id and entry rows
 * from cache, appends the message to subparam_tag on each row whose seq equals the step, and saves
 * the record.
 */
package kd.macc.sca.algox.costrec;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.constants.TaskRecordProp;
import kd.macc.sca.algox.utils.IInfoMsgHandler;

import org.apache.commons.lang3.StringUtils;

public class DebugInfoMsgHandler implements IInfoMsgHandler, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public void dealInfoMsg(String infoMsg) {
        if (StringUtils.isEmpty(infoMsg)) {
            return;
        }

        DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(taskRecordId, "sca_taskrecord",
                "id,"+TaskRecordProp.ENTITYENTRY+"."+TaskRecordProp.SEQ+","+TaskRecordProp.ENTITYENTRY+"."+TaskRecordProp.SBUPARAM
                        +","+TaskRecordProp.ENTITYENTRY+"."+TaskRecordProp.SBUPARAM+"_tag");

        if(record!=null){

            DynamicObjectCollection entrys=record.getDynamicObjectCollection(TaskRecordProp.ENTITYENTRY);
            for(DynamicObject entry:entrys){
                if(entry.getInt(TaskRecordProp.SEQ)==seq){
                    // 追加到当前步骤的参数大文本中
                    StringBuilder sb=new StringBuilder();
                    sb.append(entry.getString(TaskRecordProp.SBUPARAM+"_tag"));
                    sb.append(infoMsg);

                    // Keeps at most the first 1,000,000 characters: 999,990 stored plus a
                    // 20-character message gives 1,000,010, so the last 10 characters of the
                    // message are dropped.
                    entry.set(TaskRecordProp.SBUPARAM + "_tag",
                            StringUtils.substring(sb.toString(), 0, 1000000));
                }
            }

            // Saves whenever the record loads, even if no row matched the step.
            SaveServiceHelper.update(record);

        }
    }

    private Long taskRecordId;
    private int seq;

    public DebugInfoMsgHandler (Long taskRecordId,int seq) {
        this.taskRecordId = taskRecordId;
        this.seq =seq;
    }
}
