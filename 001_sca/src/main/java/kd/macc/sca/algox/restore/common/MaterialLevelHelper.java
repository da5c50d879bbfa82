/*
 * Turns BOM rows into CalcMaterial nodes and groups them by low-level code, so that deeper
 * components come before the parents that use them. getMatLevelList calls getCalcMaterial, which
 * first converts the DataSet into a node map (getCalcMat). It can then collapse cyclic (nested)
 * material groups into one representative node (dealNestMatGroup) and prune the tree to the
 * specified materials and their ancestors (dealSpecifyMat). After that it gives each node its
 * longest-path depth from a root (dealLevelNew), marks non-leaves and pushes every leaf down to
 * the deepest level. The caller's specifyMatIds, nestMatGroups, nestMatTreePaths and
 * legalCheckLvlMats are filled or changed in place, and the CalcMaterial objects are mutated by
 * each step.
 */
package kd.macc.sca.algox.restore.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.calc.input.CalcMaterial;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * All methods are static and the only static field is the logger, so no state is kept between
 * calls; everything shared lives in the arguments and the CalcMaterial objects.
 */
public class MaterialLevelHelper {

    private static final Log logger = LogFactory.getLog(MaterialLevelHelper.class);

    /**
     * <p>解析物料阶层</p>
     *
     * @param cacheMatDs          BOM物料数据集
     * @param specifyMatIds       指定层算的物料ID(为空时全部层算)
     * @param legalCheckLvlMats   层算全部物料集合(用于父项阶次不合法性检测)
     * @param nestMatGroups       嵌套物料分组
     * @param nestMatTreePaths    BOM树中嵌套物料路径
     * @param nestDeal            是否做嵌套处理(false:校验 true：层算)
     * @return 按阶次从深到浅排列的物料分组
     */
    public static List<List<CalcMaterial>> getMatLevelList(DataSet cacheMatDs, Set<Long> specifyMatIds,
                                                 Set<CalcMaterial> legalCheckLvlMats, List<List<Long>> nestMatGroups,
                                                 Map<String, String> nestMatTreePaths, boolean nestDeal) {

        //存在BOM物料数据，先获取树结构
        Set<CalcMaterial> mats = getCalcMaterial(cacheMatDs, specifyMatIds, legalCheckLvlMats, nestMatGroups, nestMatTreePaths, nestDeal);

        // No nodes (for example a null dataset) gives an empty list rather than a list holding one
        // empty level.
        if (mats.isEmpty()) {
            return Lists.newArrayList();
        }
        //初始计算得到的最大阶层
        int maxMatLevel = getMaxLevel(mats);
        //物料阶次从0到maxMatLevel
        List<List<CalcMaterial>> matLevelList = new ArrayList<>(maxMatLevel);
        //记录处理过的含有正确阶次的物料
        Set<Long> dealCurCalcMats = new HashSet<>();
        for (int i = maxMatLevel; i >= 0; i--) {
            Set<CalcMaterial> curCalcMat = getCurLevelMat(i, mats);
            // A level whose materials were all placed at a deeper level still adds an empty list
            // here.
            if (curCalcMat != null
                    && !curCalcMat.isEmpty()) {
                List<CalcMaterial> curCalcMats = Lists.newArrayList();
                for (CalcMaterial mat : curCalcMat) {
                    if (!dealCurCalcMats.contains(mat.getMaterialId())) {
                        curCalcMats.add(mat);
                        dealCurCalcMats.add(mat.getMaterialId());
                    }
                }
                matLevelList.add(curCalcMats);
            }
        }

        return matLevelList;
    }


    /**
     * The order of steps matters: nest groups are built before specify pruning so that pruning can
     * pull in whole groups, and levels are computed only on the final, pruned node map.
     */
    private static Set<CalcMaterial> getCalcMaterial(DataSet cacheMatDs, Set<Long> specifyMatIds, Set<CalcMaterial> legalCheckLvlMats,
                                                     List<List<Long>> nestMatGroups, Map<String, String> nestMatTreePaths, boolean nestDeal) {
        long start = System.currentTimeMillis();
        /** 当前层级物料处理 */
        Map<String, Map<String, CalcMaterial>> dataMap = getCalcMat(cacheMatDs);
        logger.info("低阶码计算步骤一：耗时：{}", System.currentTimeMillis() - start);

        // With nestDeal false no cycle paths are traced, but the nestMatGroups passed in are still
        // used by dealSpecifyMat below.
        if(nestDeal) {
            start = System.currentTimeMillis();
            /** 嵌套BOM处理 */
            dataMap = dealNestMatGroup(dataMap, nestMatGroups, nestMatTreePaths);
            logger.info("低阶码计算步骤二：耗时：{}", System.currentTimeMillis() - start);
        }

        /** 部分物料层算 */
        if (!CadEmptyUtils.isEmpty(specifyMatIds)) {
           start = System.currentTimeMillis();
            dataMap = dealSpecifyMat(dataMap, nestMatGroups, specifyMatIds);
            logger.info("低阶码计算步骤三：耗时：{}", System.currentTimeMillis() - start);
        }

        //保存层算全部的物料(为了后面父项阶次不合法性检验)
        if (legalCheckLvlMats != null) {
            for (Map.Entry<String, Map<String, CalcMaterial>> entry : dataMap.entrySet()) {
                for (Map.Entry<String, CalcMaterial> subEntry : entry.getValue()
                        .entrySet()) {
                    legalCheckLvlMats.add(subEntry.getValue());
                }
            }
        }


        start = System.currentTimeMillis();
        /** 排序摆放层级 */
        Map<String, List<CalcMaterial>> keyParentValSubListMap = dealLevelNew(dataMap);
        logger.info("低阶码计算步骤四：耗时：{}", System.currentTimeMillis() - start);

        // Flattens the two-level map into one set of nodes for the leaf, max-level and grouping
        // steps.
        Set<CalcMaterial> data = Sets.newHashSetWithExpectedSize(3000);
        for (Map.Entry<String, Map<String, CalcMaterial>> entry : dataMap.entrySet()) {
            for (Map.Entry<String, CalcMaterial> subEntry : entry.getValue().entrySet()) {
                data.add(subEntry.getValue());
            }
        }
        start = System.currentTimeMillis();
        /** 测试是否是叶子 */
        dealLeaf(data, keyParentValSubListMap);
        logger.info("低阶码计算步骤五：耗时：%s", System.currentTimeMillis() - start);

        start = System.currentTimeMillis();
        /** 获取最深层级 */
        int maxMatLevel = getMaxLevel(data);
        logger.info("低阶码计算步骤六：耗时：{}", System.currentTimeMillis() - start);


        /** 叶子处理到最深层级，用于统一算法阶层获取 */
        Set<CalcMaterial> leafMats = getLeafMat(data);
        start = System.currentTimeMillis();
        // Every leaf is set to the maximum level, so all leaves fall into the first, deepest
        // group; e.g. with max level 4 a leaf at level 1 is moved to 4.
        downLeafLevel(leafMats, maxMatLevel);
        logger.info("低阶码计算步骤七：耗时：{}", System.currentTimeMillis() - start);

        return data;
    }

    /**
     * <p>部分物料层算</p>
     */
    private static Map<String, Map<String, CalcMaterial>> dealSpecifyMat(Map<String, Map<String, CalcMaterial>> dataMap
            , List<List<Long>> nestMatGroups, Set<Long> specifyMatIds) {

        /** 指定物料集合 + 嵌套物料集合 */
        for (List<Long> matGroup : nestMatGroups) {
            // If any id of a nest group is specified, the whole group is added to specifyMatIds,
            // which is the caller's set and is changed in place.
            boolean isContains = false;
            for (Long matId : matGroup) {
                if (specifyMatIds.contains(matId)) {
                    isContains = true;
                    break;
                }
            }
            if (isContains) {
                specifyMatIds.addAll(matGroup);
            }
        }

        /** 排序摆放层级 */
        Map<String, List<CalcMaterial>> keyParentValSubListMap = Maps.newHashMapWithExpectedSize(160);
        // topMat is a flat list of every node, used by the ancestor search and the filter below.
        List<CalcMaterial> topMat = new ArrayList<>(10);
        for (Map.Entry<String, Map<String, CalcMaterial>> entry : dataMap.entrySet()) {
            for (Map.Entry<String, CalcMaterial> subEntry : entry.getValue().entrySet()) {
                CalcMaterial acm = subEntry.getValue();
                topMat.add(acm);
                if (acm.getParentId() > 0) {
                    String key = getMatKey(acm.getParentId(), acm.getPmaterialVer(), acm.getPmaterialAuxPropId());
                    keyParentValSubListMap.computeIfAbsent(key, p -> Lists.newArrayList()).add(acm);
                }
            }
        }

        /** 跟指定物料相关的节点也纳入集合 */
        boolean isAddNode = true;
        // Fixed-point loop: each pass adds the parent ids of specified nodes, and it stops when a
        // pass adds nothing new. Example: specify 3, with edges 1→2→3; pass one adds 2, pass two
        // adds 1, pass three adds nothing. Parents are matched by id only, ignoring version and
        // aux property.
        while (isAddNode) {
            isAddNode = false;
            for (CalcMaterial calcMat : topMat) {
                if (specifyMatIds.contains(calcMat.getMaterialId())) {
                    long parentId = calcMat.getParentId();
                    if (parentId != 0L) {
                        if (specifyMatIds.add(parentId)) {
                            isAddNode = true;
                        }
                    }
                }
            }
        }

        /** 只保留层算物料集合树节点 */
        List<CalcMaterial> newMatList = new ArrayList<>(10);
        // Only nodes whose own material id was collected survive, so subtrees below a specified
        // material that are not themselves specified are dropped.
        for (CalcMaterial calcMat : topMat) {
            if (specifyMatIds.contains(calcMat.getMaterialId())) {
                newMatList.add(calcMat);
            }
        }

        /** 重组 */
        Map<String, Map<String, CalcMaterial>> materialsHashMap = Maps.newHashMapWithExpectedSize(20);
        for (CalcMaterial calcMat : newMatList) {
            materialsHashMap.computeIfAbsent(calcMat.getCommonKey(), p -> Maps.newHashMapWithExpectedSize(16)).put(calcMat.getUniqueKey(), calcMat);
        }

        return materialsHashMap;
    }

    /**
     * <p>处理嵌套物料问题</p>
     */
    private static Map<String, Map<String, CalcMaterial>> dealNestMatGroup(Map<String, Map<String, CalcMaterial>> dataMap,
                                                                           List<List<Long>> nestMatGroups,
                                                                           Map<String, String> nestMatTreePaths) {
        /** 排序摆放层级 */
        Map<String, List<CalcMaterial>> keyParentValSubListMap = Maps.newHashMapWithExpectedSize(160);
        // Indexes children under their parent's id@version@aux key and keeps a flat list of all
        // nodes for the path walk and the later rewrite.
        List<CalcMaterial> topMat = new ArrayList<>(10);
        for (Map.Entry<String, Map<String, CalcMaterial>> entry : dataMap.entrySet()) {
            for (Map.Entry<String, CalcMaterial> subEntry : entry.getValue().entrySet()) {
                CalcMaterial acm = subEntry.getValue();
                topMat.add(acm);
                if (acm.getParentId() > 0) {
                    String key = getMatKey(acm.getParentId(), acm.getPmaterialVer(), acm.getPmaterialAuxPropId());
                    keyParentValSubListMap.computeIfAbsent(key, p -> Lists.newArrayList()).add(acm);
                }
            }
        }
        /** 拼接物料树路径，记录有环路径 */
        for (CalcMaterial calcMat : topMat) {
            String key = getMatKey(calcMat.getMaterialId(), calcMat.getMaterialVer(),
                    calcMat.getMaterialAuxPropId());
            // Nodes with no children cannot start a cycle, so path tracing begins only at nodes
            // that are parents.
            if (!keyParentValSubListMap.containsKey(key)) {
                continue;
            }

            // Seeds the path with "parentId@materialId"; for a root whose parent id is 0 this
            // gives "0@id".
            calcMat.setPath(String.format("%s@%s",
                    calcMat.getParentId(), calcMat.getMaterialId()));
            calcMat.setNumberPath(String.format("%s@%s",
                    calcMat.getPmaterialNumber(), calcMat.getMaterialNumber()));
            concatPath(calcMat, keyParentValSubListMap, nestMatTreePaths);
        }

        /** 两种来源的嵌套物料路径分组集合合并 */
        nestMatGroups.addAll(dealMatGroupList(nestMatTreePaths));
        /** 根据id进行分组合并 */
        dealGroupMerge(nestMatGroups);

        /** 有嵌套结构的，将嵌套节点第一个物料替换后，去掉重复树节点 */
        if (!nestMatGroups.isEmpty()) {
            return replaceMatNodeByMatGroup(topMat, nestMatGroups);
        }

        return dataMap;
    }

    /**
     * <p>根据嵌套物料分组，将树结构的物料节点替换，然后转换成新的集合返回</p>
     */
    private static Map<String, Map<String, CalcMaterial>> replaceMatNodeByMatGroup(List<CalcMaterial> topMat,
                                                                                   List<List<Long>> nestMatGroup) {


        List<CalcMaterial> newMatList = new ArrayList<>(10);
        /** 嵌套分组 ：分组第一项物料的key值 */
        Map<List<Long>, String> nestGroupToMatMap = Maps.newHashMapWithExpectedSize(10);
        // For each group, the first node in which the group's first id appears, as parent or as
        // material, supplies the representative id@version@aux key. A group whose first id appears
        // in no node gets no entry and is not collapsed.
        for (List<Long> matGroup : nestMatGroup) {
            Long matId = matGroup.get(0);
            for (CalcMaterial calcMat : topMat) {
                if (matId.equals(calcMat.getParentId())) {
                    nestGroupToMatMap.put(matGroup, getMatKey(calcMat.getParentId(), calcMat.getPmaterialVer(), calcMat.getPmaterialAuxPropId()));
                    break;
                } else if (matId.equals(calcMat.getMaterialId())) {
                    nestGroupToMatMap.put(matGroup, getMatKey(calcMat.getMaterialId(), calcMat.getMaterialVer(), calcMat.getMaterialAuxPropId()));
                    break;
                }
            }
        }

        for (Map.Entry<List<Long>, String> nestGroupToMat : nestGroupToMatMap.entrySet()) {
            // 嵌套分组的所有物料id
            List<Long> nestGroup = nestGroupToMat.getKey();
            // 嵌套分组第一项物料的id + 版本 + 辅助属性
            String[] keyArr = nestGroupToMat.getValue().split("@");
            Long materialId = Long.valueOf(keyArr[0]);
            Long materialVer = Long.valueOf(keyArr[1]);
            Long materialAuxPropId = Long.valueOf(keyArr[2]);
            // Every node whose material or parent id is in the group is rewritten to the
            // representative, so the whole cycle becomes one node.
            for (CalcMaterial calcMat : topMat) {
                if (nestGroup.contains(calcMat.getMaterialId())) {
                    calcMat.setMaterialId(materialId);
                    calcMat.setMaterialVer(materialVer);
                    calcMat.setMaterialAuxPropId(materialAuxPropId);
                }

                if (nestGroup.contains(calcMat.getParentId())) {
                    calcMat.setParentId(materialId);
                    calcMat.setPmaterialVer(materialVer);
                    calcMat.setPmaterialAuxPropId(materialAuxPropId);
                }
            }
        }

        // Edges that ran between members of the same group now point from the representative to
        // itself and are dropped here.
        for(CalcMaterial calcMat : topMat){
            if(calcMat.getMaterialId() != calcMat.getParentId()){
                newMatList.add(calcMat);
            }
        }


        /** 重组 */
        Map<String, Map<String, CalcMaterial>> materialsHashMap = Maps.newHashMapWithExpectedSize(20);
        for (CalcMaterial calcMat : newMatList) {
            materialsHashMap.computeIfAbsent(calcMat.getCommonKey(), p -> Maps.newHashMapWithExpectedSize(16)).put(calcMat.getUniqueKey(), calcMat);
        }

        return materialsHashMap;
    }

    /**
     * <p>通过层算过程中判断出的有环路径，筛选出来环路物料集合用作嵌套分组</p>
     *
     * @param errorMatList 层算过程出现环路的树路径
     * @return 嵌套物料分组
     */
    private static List<List<Long>> dealMatGroupList(Map<String, String> errorMatList) {

        /** 嵌套物料分组 */
        List<List<Long>> nestMatGroup = new ArrayList<>(10);

        /** 根据每条树路径，从后向前提取每个节点的物料，直到再次遇到末尾物料为止，其中的物料ID为该条树路径的一个物料分组；*/
        /** 每条树路径单独处理后，含有相同物料ID的分组自动合并 */
        for (String errorMatPath : errorMatList.keySet()) {
            // A cycle path is a chain of material ids joined by "@", as built by concatPath.
            String[] pathNodeArr = errorMatPath.split("@");

            /** 环路最后节点和起始节点相同，所以一条有效路径至少有3个节点 */
            if(pathNodeArr.length > 2){
                /** 一条路径上的有环物料ID */
                List<Long> groupIds = new ArrayList<>(10);

                // Walks backwards from the repeated last id until that id is met again, collecting
                // the ids on the loop. Example: "0@1@2@3@2" gives last id 2, adds 3, then meets 2
                // and stops, so the group is [2, 3].
                Long nestMatId = Long.valueOf(pathNodeArr[pathNodeArr.length-1]);
                groupIds.add(nestMatId);
                for (int i = pathNodeArr.length - 2; i >= 0; i--) {
                    Long nextId = Long.valueOf(pathNodeArr[i]);

                    if (nestMatId.equals(nextId)) break;

                    if(!groupIds.contains(nextId)){
                        groupIds.add(nextId);
                    }
                }

                if(!groupIds.isEmpty()){
                    boolean isMerge = false;
                    // The new ids are merged into each existing group that shares any id with
                    // them; a group that bridges two others is copied into both, and
                    // dealGroupMerge later joins those.
                    for(List<Long> netGroup : nestMatGroup){
                        boolean isContain = false;
                        for(Long gid: groupIds){
                            if(netGroup.contains(gid)){
                                isContain = true;
                                break;
                            }
                        }
                        if(isContain ){
                            for(Long id : groupIds){
                                if(!netGroup.contains(id)){
                                    netGroup.add(id);
                                }
                            }
                            isMerge = true;
                        }
                    }
                    // Only when it overlaps no existing group is the id list added as a new group.
                    if(!isMerge){
                        nestMatGroup.add(groupIds);
                    }
                }
            }
        }

        return nestMatGroup;
    }

    /**
     * <p>分组合并</p>
     *
     * @param nestMatGroup 待处理的分组
     */
    public static void dealGroupMerge(List<List<Long>> nestMatGroup) {
        // Zero or one group leaves nothing to merge.
        if (nestMatGroup.isEmpty() || nestMatGroup.size() == 1) {
            return;
        }
        /** 分组集合去重后，设置合并标识 */
        boolean isHasMerge = false;
        List<Long> delMatGroup = null;
        // The labelled search finds the first pair of distinct groups (compared by identity) that
        // share an id, or whose second group is empty. It copies the second group's ids into the
        // first and then leaves both loops.
        find:
        for (List<Long> matGroup : nestMatGroup) {
            for (List<Long> dmatGroup : nestMatGroup) {
                if (matGroup == dmatGroup) continue;

                List<Long> temp = new ArrayList<>();
                temp.addAll(matGroup);
                temp.retainAll(dmatGroup);
                if (!temp.isEmpty() || dmatGroup.isEmpty()) {
                    isHasMerge = true;
                    delMatGroup = dmatGroup;
                    for (Long id : dmatGroup) {
                        if (!matGroup.contains(id)) {
                            matGroup.add(id);
                        }
                    }
                    break find;
                }
            }
        }

        // After removing the absorbed group it recurses until no pair overlaps. Example:
        // [[1,2],[3],[2,3]] → [[1,2,3],[3]] → [[1,2,3]].
        if (isHasMerge) {
            nestMatGroup.remove(delMatGroup);
            dealGroupMerge(nestMatGroup);
        }
    }

    /**
     * Depth-first walk from parentMat through its children, extending both the id path and the
     * number path. Each visit overwrites a node's path fields, so a node reached from several
     * parents keeps the last path set.
     */
    private static void concatPath(CalcMaterial parentMat, Map<String, List<CalcMaterial>> materialsMap, Map<String, String> errorMatList) {

        String key = getMatKey(parentMat.getMaterialId(), parentMat.getMaterialVer(),
                parentMat.getMaterialAuxPropId());
        List<CalcMaterial> subMatList = materialsMap.get(key);
        if (subMatList == null) {
            return;
        }
        for (CalcMaterial curMat : subMatList) {
            curMat.setPath(parentMat.getPath() + "@" + curMat.getMaterialId());
            curMat.setNumberPath(parentMat.getNumberPath() + "@" + curMat.getMaterialNumber());

            /** 路径中已存在当前物料ID，出现环路 */
            if(("@" + parentMat.getPath() + "@").contains("@" + curMat.getMaterialId() + "@")){
                errorMatList.put(curMat.getPath(), curMat.getNumberPath());
                // Returning stops the walk for all remaining children of this parent, not just for
                // the child that closed the cycle.
                return;
            }
            if(curMat.getMaterialId() == parentMat.getParentId() && parentMat.getMaterialId() == curMat.getParentId()){
                return;
            }
            // Recursion ends at nodes with no children or at a detected cycle, because every
            // repeat of an id on the current path is caught above.
            concatPath(curMat, materialsMap, errorMatList);
        }
    }

    /**
     * <p>基于上下层级物料对象阶次重组计算对象阶次。</p>
     *
     * @param dataMap 所有bom单用于构造bom上下级结构的物料
     * @return keyParentValSubListMap 父项物料key到子项物料列表的映射
     */
    private static Map<String, List<CalcMaterial>> dealLevelNew(Map<String, Map<String, CalcMaterial>> dataMap) {
        /** 排序摆放层级 */
        Map<String, List<CalcMaterial>> keyParentValSubListMap = Maps.newHashMapWithExpectedSize(160);
        // Roots are the nodes still at level 0: header rows in dealCurMat that were not matched to
        // an earlier child node.
        Set<CalcMaterial> topMat = Sets.newHashSetWithExpectedSize(160);
        for (Map.Entry<String, Map<String, CalcMaterial>> entry : dataMap.entrySet()) {
            for (Map.Entry<String, CalcMaterial> subEntry : entry.getValue().entrySet()) {
                CalcMaterial acm = subEntry.getValue();
                if (acm.getLevel() == 0) {
                    topMat.add(acm);
                }
                if (acm.getParentId() > 0) {
                    String key = getMatKey(acm.getParentId(), acm.getPmaterialVer(), acm.getPmaterialAuxPropId());
                    keyParentValSubListMap.computeIfAbsent(key, p -> Lists.newArrayList()).add(acm);
                }
            }
        }
        // matsLevels records the highest level given to each node so far, so the result is the
        // longest path from a root. Example: with A→C and A→B→C, C first gets 1 via A and is then
        // raised to 2 via B.
        Map<CalcMaterial, Integer> matsLevels = new HashMap<>(16);
        for (CalcMaterial mat : topMat) {
            if (!matsLevels.containsKey(mat)) {

                matsLevels.put(mat, 0);
            }
            // Roots are recursed even if already recorded, because setLevel always walks the whole
            // subtree.
            setLevel(mat, keyParentValSubListMap, matsLevels);
        }
        return keyParentValSubListMap;
    }



    /**
     * Gives each child its parent's level plus one, unless a deeper level was already recorded;
     * that deeper level is then copied back onto the child object.
     */
    private static void setLevel(CalcMaterial mat, Map<String, List<CalcMaterial>> keyParentValSubListMap, Map<CalcMaterial, Integer> matsLevels) {
        String key = getMatKey(mat.getMaterialId(), mat.getMaterialVer(), mat.getMaterialAuxPropId());
        List<CalcMaterial> subMats = keyParentValSubListMap.get(key);
        if (subMats == null) {
            return;
        }

        for (CalcMaterial calcMat : subMats) {
            if (!matsLevels.containsKey(calcMat) || matsLevels.get(calcMat) < mat.getLevel() + 1) {
                calcMat.setLevel(mat.getLevel() + 1);
                matsLevels.remove(calcMat);
                matsLevels.put(calcMat, mat.getLevel() + 1);
                // Once the parent is deeper than 30 the method returns without visiting the
                // remaining children, which bounds the recursion when a cycle was not collapsed.
                if (mat.getLevel() > 30) {
                    return;
                }
            } else {
                calcMat.setLevel(matsLevels.get(calcMat));
                if (matsLevels.get(calcMat) > 30) {
                    return;
                }
            }

            // The child's subtree is walked even when its level did not change, so shared subtrees
            // are visited again for each parent.
            setLevel(calcMat, keyParentValSubListMap, matsLevels);
        }
    }

    private static void dealLeaf(Set<CalcMaterial> data, Map<String, List<CalcMaterial>> keyParentValSubListMap) {
        for (CalcMaterial mat : data) {
            String key = getMatKey(mat.getMaterialId(), mat.getMaterialVer(), mat.getMaterialAuxPropId());
            // A node counts as non-leaf only if children exist under its exact id@version@aux key.
            if (keyParentValSubListMap.containsKey(key)) {
                if (!keyParentValSubListMap.get(key).isEmpty()) {
                    mat.setIsleaf(false);
                }
            }
        }
    }

    /**
     * Builds "id@version@aux", e.g. 100, 0, 5 → "100@0@5"; the same format is split back in
     * replaceMatNodeByMatGroup.
     */
    private static String getMatKey(long materialId, long materialVer, long materialAuxPropId) {
        return String.format("%s@%s@%s",
                materialId, materialVer, materialAuxPropId);
    }

    /**
     * <p>设置叶子物料层级</p>
     */
    private static void downLeafLevel(Set<CalcMaterial> data, int maxLevel) {
        // Sets every node in the given set to maxLevel; getCalcMaterial passes only the leaves.
        for (CalcMaterial mat : data) {
            mat.setLevel(maxLevel);
        }
    }

    /**
     * <p>获取某一层级的物料</p>
     *
     * @param level 某一阶次
     * @param data 计算物料
     * @return 某一阶次的物料
     */
    private static Set<CalcMaterial> getCurLevelMat(int level, Set<CalcMaterial> data) {
        // Scans the whole set once per level, and getMatLevelList calls it for each level from the
        // maximum down to 0.
        return data.stream().filter(cm -> cm.getLevel() == level).collect(Collectors.toSet());
    }

    /**
     * <p>获取所有叶子物料</p>
     */
    private static Set<CalcMaterial> getLeafMat(Set<CalcMaterial> data) {
        return data.stream().filter(CalcMaterial::getIsleaf).collect(Collectors.toSet());
    }

    /**
     * <p>获取物料最大阶次</p>
     */
    private static int getMaxLevel(Set<CalcMaterial> data) {
        // Starts at 0, so an empty set, or one where all levels are ≤ 0, yields 0.
        int maxLevel = 0;

        for (CalcMaterial calcMat : data) {
            if (calcMat.getLevel() > maxLevel) {
                maxLevel = calcMat.getLevel();
            }
        }
        return maxLevel;
    }


    /**
     * 数据集转换为物料集合
     */
    private static Map<String, Map<String, CalcMaterial>> getCalcMat(DataSet cacheMatDs) {
        Map<String, Map<String, CalcMaterial>> materialsHashMap = Maps.newHashMapWithExpectedSize(32);
        // A null dataset yields an empty map, which leads to an empty result list in
        // getMatLevelList.
        if(cacheMatDs != null) {
            dealCurMat(cacheMatDs, materialsHashMap);
        }
        return materialsHashMap;
    }


    /**
     * 物料处理：数据转换
     */
    private static void dealCurMat(DataSet data, Map<String, Map<String, CalcMaterial>> materialsHashMap) {

        // Each row holds a header material and, optionally, one submaterial; the header becomes a
        // level-0 node and the submaterial becomes a child one level below it.
        Iterator<Row> it = data.iterator();
        Row row = null;

        CalcMaterial curParentMat = null;
        Long curMatId = 0L;
        Long subMatId = 0L;

        CalcMaterial material = null;
        CalcMaterial subMaterial = null;

        while (it.hasNext()) {
            row = it.next();
            curMatId = row.getLong("material");

            if (curMatId != 0L) {
                material = new CalcMaterial();
                material.setMaterialId(curMatId);
                material.setMaterialNumber(row.getString("materialnumber"));
                material.setLevel(0);
                material.setMaterialAuxPropId(row.getLong("auxpty"));
                material.setMaterialVer(row.getLong("matversion"));

                // If a node with the same commonKey already exists as someone's child, that node
                // is reused as the header. Its sub rows then get the child's level plus one
                // instead of 1.
                curParentMat = getParentMaterialWithVer(material, materialsHashMap);
                if (curParentMat != null) {
                    material = curParentMat;
                }


                subMatId = row.getLong("submaterial");

                // Having a submaterial marks the header as non-leaf.
                if (subMatId != 0L) {
                    material.setIsleaf(false);
                }

                // A header with a uniqueKey already in the map is not stored again;
                // isSameMaterialAndVer only merges the leaf flag into the stored node.
                if (!isSameMaterialAndVer(material, materialsHashMap)) {
                    materialsHashMap.computeIfAbsent(material.getCommonKey(), p -> Maps.newHashMapWithExpectedSize(16)).put(material.getUniqueKey(), material);
                }

            }
            if ((subMatId != 0L) && (material != null)) {
                subMaterial = new CalcMaterial();
                // The child stores the header id together with the version, aux property and
                // number of the header node actually used, which may be the reused child node.
                subMaterial.setParentId(curMatId);
                subMaterial.setPmaterialAuxPropId(material.getMaterialAuxPropId());
                subMaterial.setPmaterialVer(material.getMaterialVer());
                subMaterial.setPmaterialNumber(material.getMaterialNumber());

                subMaterial.setMaterialId(row.getLong("submaterial"));
                subMaterial.setMaterialNumber(row.getString("submaterialnumber"));
                subMaterial.setMaterialAuxPropId(row.getLong("subauxpty"));
                subMaterial.setMaterialVer(row.getLong("submatversion"));
                // The child's level is one below its header node's level; dealLevelNew later
                // recomputes it from the roots.
                subMaterial.setLevel(material.getLevel() + 1);

                if (!isSameMaterialAndVer(subMaterial, materialsHashMap)) {
                    materialsHashMap.computeIfAbsent(subMaterial.getCommonKey(), p -> Maps.newHashMapWithExpectedSize(16)).put(subMaterial.getUniqueKey(), subMaterial);
                }
            }
        }
    }

    private static CalcMaterial getParentMaterialWithVer(CalcMaterial material, Map<String, Map<String, CalcMaterial>> materialsHashMap) {
        // computeIfAbsent leaves an empty inner map for the commonKey as a side effect. The first
        // node with a parent is returned in HashMap iteration order, so which one is picked among
        // several is not fixed.
        Map<String, CalcMaterial> map = materialsHashMap.computeIfAbsent(material.getCommonKey(), p -> Maps.newHashMapWithExpectedSize(16));
        for (Map.Entry<String, CalcMaterial> entry : map.entrySet()) {
            CalcMaterial getMaterial = entry.getValue();
            if ((getMaterial != null) && (getMaterial.getParentId() > 0L)) {
                return getMaterial;
            }
        }
        return null;
    }

    private static boolean isSameMaterialAndVer(CalcMaterial material, Map<String, Map<String, CalcMaterial>> materialsHashMap) {
        // Also creates an empty inner map if none exists. When the uniqueKey is already stored and
        // the leaf flags differ, the stored node becomes non-leaf, so false wins.
        CalcMaterial getMaterial = materialsHashMap.computeIfAbsent(material.getCommonKey(), p -> Maps.newHashMapWithExpectedSize(16)).get(material.getUniqueKey());
        if (getMaterial != null) {
            if (material.getIsleaf() != getMaterial.getIsleaf()) {
                getMaterial.setIsleaf(false);
            }
            return true;
        }
        return false;
    }
}
