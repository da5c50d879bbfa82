/*
 * Turns a list of nested materials into readable check details. Each material carries an
 * '@'-separated id path and a matching number path, and every parent-to-child step on a path
 * becomes one detail entry. The method first pools every id from every path. It then queries
 * material names, allocated material allocation bills for the context's cost account and period,
 * and inventory group relation records with their bills, and builds lookup maps keyed
 * 'parent@child'. Finally it walks each path and adds the arrow chain, plus any bill numbers found
 * for each step, to the single-check context's detail list.
 */
package kd.macc.sca.algox.restore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.check.SingleCalcCheckContext;
import kd.macc.sca.algox.calc.input.CalcMaterial;

public class RestoreCheckerCommon {

    private static final Log logger = LogFactory.getLog(RestoreCheckerCommon.class);

    public static void dealNestMaterial(CalcCheckContext param, SingleCalcCheckContext singleCheckContext,List<CalcMaterial> nestMats){
        // Ids from all paths are pooled so each query below runs once for the whole list; a
        // non-numeric segment makes parseLong throw.
        Set<Long> nestPathMatIds = new HashSet<>(16);
        for (CalcMaterial nestMat : nestMats) {
            String idPath = nestMat.getPath();
            String[] split = idPath.split("@");
            for (String id : split) {
                nestPathMatIds.add(Long.parseLong(id));
            }
        }

        Map<String, String> matIdAndName = new HashMap<>(16);
        QFilter matIdQf = new QFilter("id", "in", nestPathMatIds);
        DynamicObjectCollection materialBills = QueryServiceHelper.query("bd_material", "id,name", matIdQf.toArray());
        for (DynamicObject materialBill : materialBills) {
            // Keyed by the id as a string so it can be matched directly against the split path
            // segments.
            matIdAndName.put(materialBill.getString("id"), materialBill.getString("name"));
        }

        Map<String, List<String>> matIdAndMatAllocBillNo = new HashMap<>(16);
        QFilter matAllocQf = new QFilter("material", "in", nestPathMatIds);
        matAllocQf.and("costaccount", "=", param.getCostAccountId());
        matAllocQf.and("period", "=", param.getPeriodId());
        matAllocQf.and("allocstatus", "=", "2");
        matAllocQf.and("appnum", "=", "sca");
        DynamicObjectCollection matAllocBills = QueryServiceHelper.query("sca_matalloc", "material,billno,entryentity.costobejctentry.material.id srcmat", matAllocQf.toArray());
        for (DynamicObject matAllocBill : matAllocBills) {
            // The key is the cost-object material, then the bill material; the query yields one
            // row per cost-object entry, so a bill number can be added once for each matching
            // entry.
            String matAllocKey = matAllocBill.getString("srcmat") + "@" + matAllocBill.getString("material");
            matIdAndMatAllocBillNo.computeIfAbsent(matAllocKey, v->new ArrayList<>()).add(matAllocBill.getString("billno"));
        }

        Map<String, List<String>> matIdAndCalBillNo = new HashMap<>(16);
        //成组关系对象
        QFilter billGroupQF = new QFilter("entryentity.material", "in", nestPathMatIds);
        billGroupQF.and("entryentity.costaccount.id", "=", param.getCostAccountId());
        billGroupQF.and("entryentity.period", "=", param.getPeriodId());
        DynamicObjectCollection accountGroupRecords = QueryServiceHelper.query("cal_account_grouprecord", "bizgrouprecordid", billGroupQF.toArray());
        // Group records that match any pooled material in this cost account and period give the
        // ids of the group bill records read next.
        Set<Long> bizGroupRecordId = accountGroupRecords.stream().map(k -> k.getLong("bizgrouprecordid")).collect(Collectors.toSet());
        DynamicObjectCollection groupBillRecords = QueryServiceHelper.query("cal_groupbillrecord", "id,entryentity.billno as billno, entryentity.material material ,entryentity.type type", new QFilter("id", "in", bizGroupRecordId).toArray());
        //groupId包含的结果物料
        Map<Long, String> groupIdAndSrcMatId = new HashMap<>(16);
        // Rows come back one per entry with the group id repeated; type '0' rows supply the
        // group's material, and if a group has several, the last one read is kept.
        for (DynamicObject groupBillRecord : groupBillRecords) {
            if("0".equals(groupBillRecord.getString("type"))){
                groupIdAndSrcMatId.put(groupBillRecord.getLong("id"), groupBillRecord.getString("material"));
            }
        }
        // Type '1' rows are keyed as their own material, then the group's type '0' material; rows
        // in a group with no type '0' entry are dropped.
        for (DynamicObject groupBillRecord : groupBillRecords) {
            if("1".equals(groupBillRecord.getString("type"))){
                String srcMatId = groupIdAndSrcMatId.get(groupBillRecord.getLong("id"));
                if(srcMatId != null){
                    String calBillKey = groupBillRecord.getString("material") + "@" + srcMatId;
                    matIdAndCalBillNo.computeIfAbsent(calBillKey, v->new ArrayList<>()).add(groupBillRecord.getString("billno"));
                }
            }
        }

        //按物料路径逐级输出嵌套明细
        for (CalcMaterial nestMat : nestMats) {
            // The number path is read at every index of the id path, so it needs at least as many
            // segments.
            String[] numberPaths = nestMat.getNumberPath().split("@");
            String[] idPaths = nestMat.getPath().split("@");
            //根节点 没有对象详情
            if(idPaths.length < 2){
                continue;
            }
            String[] matInfos = new String[idPaths.length];
            StringBuilder matNumberAndName = new StringBuilder();
            // Example: id path 11@22@33 with numbers A@B@C, and names found only for 11 and 22,
            // gives the chain 'A/n11->B/n22->C' once the leading '->' is stripped.
            for (int i=0; i<idPaths.length; i++) {
                String name = matIdAndName.get(idPaths[i]);
                if(name != null){
                    matInfos[i] = numberPaths[i] + "/" + name;
                } else {
                    matInfos[i] = numberPaths[i];
                }
                matNumberAndName.append("->").append(matInfos[i]);
            }
            String matNumberAndNameStr = matNumberAndName.toString();
            matNumberAndNameStr = matNumberAndNameStr.length()>2?matNumberAndNameStr.substring(2):matNumberAndNameStr;
            String parentPath = idPaths[0];
            // One detail per step: for the path above, steps 11@22 and 22@33 each look up the same
            // 'parent@child' key in both maps, giving two entries that share the chain line.
            for (int i=1; i<idPaths.length; i++) {
                StringBuilder result = new StringBuilder(matNumberAndNameStr);
                result.append('\n');
                List<String> matAllocBillNos = matIdAndMatAllocBillNo.get(parentPath + "@" + idPaths[i]);
                if(matAllocBillNos != null && !matAllocBillNos.isEmpty()){
                    result.append(matInfos[i-1]).append("->").append(matInfos[i]).append(ResManager.loadKDString("涉及的材料分配单有：", "RestoreCheckerCommon_0", "macc-sca-algox"));
                    for (String billno : matAllocBillNos) {
                        result.append("【").append(billno).append('】');
                    }
                }
                List<String> calBillNos = matIdAndCalBillNo.get(parentPath + "@" + idPaths[i]);
                if(calBillNos != null && !calBillNos.isEmpty()){
                    result.append(ResManager.loadKDString("存货核算-成组关系记录的单据编号有：", "RestoreCheckerCommon_1", "macc-sca-algox"));
                    for (String billno : calBillNos) {
                        result.append("【").append(billno).append('】');
                    }
                }
                String checkDetailMsg = result.toString();
                // Text over 255 characters is logged in full, and only its first 254 characters
                // are kept.
                if(checkDetailMsg.length() > 255){
                    logger.info("详细嵌套信息：" + checkDetailMsg);
                    checkDetailMsg = checkDetailMsg.substring(0, 254);
                }
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCheckDetailResult(checkDetailMsg);
                singleCheckContext.getCheckDetailResult().add(info);
                // Advances so the next step's key starts from this child.
                parentPath = idPaths[i];
            }
        }
    }

}
