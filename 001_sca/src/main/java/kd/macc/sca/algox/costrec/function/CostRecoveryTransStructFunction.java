/*
 * Expands each group's rows along transfer chains. For every sending organisation it copies that
 * organisation's rows to each receiving organisation, stamping the receiver, the sender and the
 * transferred quantity and amount on each copy. The rows are first bucketed by organisation and
 * expanded one level. Passes then repeat over all buckets, following edges depth-first, until a
 * pass reaches no organisation that had no bucket before. A set of edge+treepath keys shared
 * across the whole reduce stops the same path from being copied twice over one edge, which lets
 * the loop end. Only the copies are collected.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * <p>成本回收转结构函数</p>
 *
 */
public class CostRecoveryTransStructFunction extends GroupReduceFunction {

    /**
     * 序列化
     */
    private static final long serialVersionUID = 1L;

    /**
     *  数据源
     */
    private RowMeta srcMeta;

    // 键为调出组织@物料，值为调入组织及其结转数量和金额
    private Map<String, Map<Long, BigDecimal[]>> keyOutOrgIdValInInvMap;
    // 收入库存组织或发货组织字段
    private String orgIdKey;

    /**
     * Chooses which fields a copy gets: calOrgId/salesCalOrgId/proPursIn* when true, or
     * invOrgId/transOutOrgId/proTransIn* when false.
     */
    private boolean isPurIn;

    /**
     * keyOutOrgIdValInInvMap is keyed by sendingOrg@materialId@materialVerId@materialAuxPropId.
     * Each value maps a receiving organisation to [quantity, amount].
     */
    public CostRecoveryTransStructFunction(RowMeta srcRowMeta, Map<String, Map<Long, BigDecimal[]>> keyOutOrgIdValInInvMap, boolean isPursIn) {
        super();
        this.keyOutOrgIdValInInvMap = keyOutOrgIdValInInvMap;
        this.orgIdKey = isPursIn ? "calOrgId" : "invOrgId";
        this.srcMeta = srcRowMeta;
        this.isPurIn = isPursIn;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.srcMeta;
    }

    /**
     * <p>每组数据进行归约</p>
     *
     * @param rows 同一个组中要被归约的数据集合
     * @param coll 接收归约后的数据
     */
    @Override
    public void reduce(Iterable<RowX> rows, Collector coll) {
        // 调入库存组织或计算组织org+material 和记录行的关系
        Map<Long, List<RowX>> outInvRowXMap = Maps.newHashMapWithExpectedSize(16);
        Long materialId = 0L;
        Long materialVerId = 0L;
        Long materialAuxPropId = 0L;
        int index = 0;
        List<RowX> saveRowList = Lists.newArrayList();
        for (RowX row : rows) {
            Long invOrgId = row.getLong(srcMeta.getFieldIndex(orgIdKey));
            // The material key is read from the first row only, and the whole group is looked up
            // with it.
            if(index==0){
                materialId = row.getLong(srcMeta.getFieldIndex("materialId"));
                materialVerId = row.getLong(srcMeta.getFieldIndex("materialVerId"));
                materialAuxPropId = row.getLong(srcMeta.getFieldIndex("materialAuxPropId"));
            }
            // Rows are bucketed by organisation. Each bucket is the source set for that
            // organisation's outgoing transfers.
            List<RowX> list = outInvRowXMap.computeIfAbsent(invOrgId, p -> Lists.newArrayList());
            list.add(row);
            index++;
        }

        // This set lives for the whole reduce and deduplicates every copy across all passes.
        // Without it, repeated passes would re-emit the same copies and the loop would not stop.
        Set<String> existsTreePathKeySet = Sets.newHashSetWithExpectedSize(16);
        Map<Long, List<RowX>> newOutInvRowXMap = Maps.newHashMapWithExpectedSize(16);


        // 首次向下结转，不做结转链检查
        for (Map.Entry<Long, List<RowX>> entry : outInvRowXMap.entrySet()) {
            String materialKeyStr = materialId + "@" + materialVerId + "@" + materialAuxPropId;
            List<RowX> srcRowList = entry.getValue();
            Set<String> existsKeySet = Sets.newHashSetWithExpectedSize(16);
            copyToInInv(outInvRowXMap, newOutInvRowXMap, existsKeySet, existsTreePathKeySet, srcRowList, materialKeyStr, saveRowList, entry.getKey(), false);
        }
        //循环结转，直到不再产生新的调入组织
        for(int tmpIndex=0;tmpIndex==0||newOutInvRowXMap.size()>0;tmpIndex++){
            outInvRowXMap.putAll(newOutInvRowXMap);
            newOutInvRowXMap.clear();
            for (Map.Entry<Long, List<RowX>> entry : outInvRowXMap.entrySet()) {
                String materialKeyStr = materialId + "@" + materialVerId + "@" + materialAuxPropId;
                List<RowX> srcRowList = entry.getValue();
                // A fresh edge set for each top-level organisation means a cycle is cut within one
                // walk, while other starting points can still use the same edge.
                Set<String> existsKeySet = Sets.newHashSetWithExpectedSize(16);
                copyToInInv(outInvRowXMap, newOutInvRowXMap, existsKeySet, existsTreePathKeySet, srcRowList, materialKeyStr, saveRowList, entry.getKey(), true);
            }
        }
        // Only copied rows are collected; the input rows themselves are not emitted.
        for(RowX rowX : saveRowList){
            coll.collect(rowX);
        }
    }

    /**
     *
     * @param outInvRowXMap 已经收集的记录
     * @param newOutInvRowXMap 本次递归记录
     * @param existsKeySet 存在结转链的集合
     * @param existsTreePathKeySet 已结转路径的集合
     * @param srcRowList 未向下追溯的记录
     * @param materialKeyStr 物料的关联字符串
     * @param saveRowList 需要保存的拷贝记录
     * @param outInvOrgId 当前递归出库OrgId
     * @param isLoop 是否循环递归
     */
    private void copyToInInv(Map<Long, List<RowX>> outInvRowXMap, Map<Long, List<RowX>> newOutInvRowXMap, Set<String> existsKeySet, Set<String> existsTreePathKeySet, List<RowX> srcRowList, String materialKeyStr, List<RowX> saveRowList, Long outInvOrgId, boolean isLoop) {
        // org,material ;  org,valInv
        String key = outInvOrgId + "@" + materialKeyStr;
        // An organisation that sends nothing for this material produces no copies.
        Map<Long, BigDecimal[]> inInvMap = keyOutOrgIdValInInvMap.get(key);
        if (inInvMap != null) {
            // 往下一级追溯需要新建正确的上游记录结转源记录
            List<RowX> newSrcRowList = Lists.newArrayList();
            for (Map.Entry<Long, BigDecimal[]> subEntry : inInvMap.entrySet()) {
                Long inInvOrgId = subEntry.getKey();
                // 判断循环结转链
                String existsKey = outInvOrgId + "@" + inInvOrgId;
                // 结转链测试只在递归中使用，不测初始递归
                if (isLoop) {
                    // In loop mode each sender→receiver edge is followed at most once per walk, so
                    // cycles such as A→B→A end.
                    if (existsKeySet.contains(existsKey)) {
                        continue;
                    }
                    existsKeySet.add(existsKey);
                }
                BigDecimal[] bgs = subEntry.getValue();
                for (RowX srcRow : srcRowList) {
                    RowX destRow = srcRow.copy();

                    // 同一结转链上的同一路径只结转一次
                    String treePathkey = existsKey + "@" + destRow.getString(srcMeta.getFieldIndex("treepath")) + "@" + destRow.getString(srcMeta.getFieldIndex("subElementId")) + "@" + destRow.getString(srcMeta.getFieldIndex("isUnAbsorbd"));
                    if (existsTreePathKeySet.contains(treePathkey)) {
                        continue;
                    }
                    existsTreePathKeySet.add(treePathkey);
                    if (isPurIn) {
                        destRow.set(srcMeta.getFieldIndex("calOrgId"), inInvOrgId);
                        destRow.set(srcMeta.getFieldIndex("salesCalOrgId"), outInvOrgId);
                        destRow.set(srcMeta.getFieldIndex("proPursInQty"), bgs[0]);
                        destRow.set(srcMeta.getFieldIndex("proPursInAmt"), bgs[1]);
                    } else {
                        destRow.set(srcMeta.getFieldIndex("invOrgId"), inInvOrgId);
                        destRow.set(srcMeta.getFieldIndex("transOutOrgId"), outInvOrgId);
                        destRow.set(srcMeta.getFieldIndex("proTransInQty"), bgs[0]);
                        destRow.set(srcMeta.getFieldIndex("proTransInAmt"), bgs[1]);
                    }

                    saveRowList.add(destRow);
                    // A copy goes into the receiver's existing bucket or, if there is none, into
                    // the new map, so the outer loop picks that organisation up on its next pass.
                    if(outInvRowXMap.get(inInvOrgId)!=null) {
                        List<RowX> list = outInvRowXMap.get(inInvOrgId);
                        list.add(destRow);
                    }else{
                        List<RowX> list = newOutInvRowXMap.computeIfAbsent(inInvOrgId, p -> Lists.newArrayList());
                        list.add(destRow);
                    }
                    //结构向下形成递归记录
                    RowX otherRow = srcRow.copy();
                    otherRow.set(srcMeta.getFieldIndex(orgIdKey),inInvOrgId);
                    newSrcRowList.add(otherRow);

                }
                // Recursion happens only in loop mode and starts from the receiver just handled.
                if (isLoop) {
                    // 使用深度优先
                    copyToInInv(outInvRowXMap, newOutInvRowXMap, existsKeySet, existsTreePathKeySet, newSrcRowList, materialKeyStr, saveRowList, inInvOrgId, isLoop);
                }
            }
        }
    }
}
