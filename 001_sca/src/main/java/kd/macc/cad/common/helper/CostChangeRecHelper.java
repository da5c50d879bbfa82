/*
 * Writes cost change records for saved bills that carry a cost object. Each record gets the bill's
 * org, account, cost center, cost object and business date, status "A" and a creation time shared
 * by the whole batch; all records go out in one save.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 成本变动记录：业务单据影响到成本对象时记一笔变动，完工计算据此把已完工的成本对象重新纳入计算
 */
public class CostChangeRecHelper {

    /**
     * 为带成本对象的单据生成成本变动记录（核算组织、成本账簿、成本中心、成本对象、业务时间）
     *
     * @param bills 已保存的业务单据
     */
    public static void wrapRecs(List<DynamicObject> bills) {
        List<DynamicObject> recs = new ArrayList<>(bills.size());
        // One timestamp for the whole batch, so every record saved together has the same creation
        // time.
        Date now = new Date();
        for (DynamicObject bill : bills) {
            // Bills whose cost object id is 0 affect no cost object and are skipped.
            if (bill.getLong("costobject") == 0L) {
                continue;
            }
            DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("sca_costchangerecord");
            rec.set("org", bill.getLong("org"));
            rec.set("costaccount", bill.getLong("costaccount"));
            rec.set("costcenter", bill.getLong("costcenter"));
            rec.set("costobject", bill.getLong("costobject"));
            rec.set("sourcebiztime", bill.getDate("bizdate"));
            rec.set("bizstatus", "A");
            rec.set("createtime", now);
            recs.add(rec);
        }
        // Skipping an empty save means a batch with no cost-object bills touches nothing.
        if (!recs.isEmpty()) {
            SaveServiceHelper.save(recs.toArray(new DynamicObject[0]));
        }
    }
}
