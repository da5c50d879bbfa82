/*
 * Flattens half-product cost structures (sca_halfprdstructure) into hide records
 * (sca_halfprdhide). Each hide entry follows an absorbed cost down a treepath of material ids
 * joined by @. The public entry method picks the org, workshop and storage-org scopes of a
 * recovery run and runs one pass per scope. Each pass works out which products need recalculation,
 * deletes their hide records and writes level-1 hide records copied from the structure. It then
 * walks the BOM from the top products, one level per iteration and at most 30 levels. At each
 * level, entries that point at a recalculated half-product are replaced by that half-product's
 * components. Each component amount is scaled by its coefficient and rounded to the price scale,
 * and the rounding difference goes to the largest row. The path sets existsTreepath and notDeleted
 * are shared by every level of a pass, so a path already expanded is neither expanded again nor
 * deleted by a later level.
 */
package kd.macc.sca.algox.costrec;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.sca.algox.utils.CostRecoveryHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Its only fields are the static logger and query key, so all working state lives in parameters
 * and local sets, and one instance can run scope after scope.
 */
public class BopHalfprdStructureEngine {
    private static final Log LOG = LogFactory.getLog(BopHalfprdStructureEngine.class);
    /**
     * Prefix passed as the algorithm key to the QueryServiceHelper.queryDataSet calls; the
     * level-grouped hide read in the expansion step passes the class name instead.
     */
    private static final String ALGOKEY = "kd.macc.sca.mservice.recovery.BopHalfprdStructureEngine.";

    /**
     * Chooses the scopes from the run's calculation dimension and calls the per-scope pass once
     * for each scope; passes differ only in the params they receive and the records their filters
     * reach.
     */
    public void genBopHalfprdStructure(CostRecoveryParams crParams) {

        // Org dimension gives a single pass with workshop and storage org both 0, so baseFilter
        // then matches only prdorg 0 and storageorgunit 0.
        if (SysParamEnum.RESTOREDIMENSION_ORG.getValue().equals(crParams.getCalDimension())) {
            // 按组织维度计算
            HalfprdStructureParams hrParam = new HalfprdStructureParams();
            hrParam.setCalOrgId(crParams.getCalOrgId());
            hrParam.setCostAccountId(crParams.getCostAccountId());
            hrParam.setManuOrgId(0L);
            hrParam.setStOrgId(0L);
            hrParam.setPeriodId(crParams.getPeriodId());
            hrParam.setPriceScale(crParams.getPriceScale());

            // 正常迭代算法
            genBopHalfprdStructure(hrParam);
        } else {
            // When a workshop is given, one pass runs per storage org returned for that workshop.
            // The same params object is reused and only its storage org changes between passes. If
            // the list is empty, no pass runs.
            if (crParams.getManuOrgId() > 0L) {
                // 按车间维度计算
                HalfprdStructureParams hrParam = new HalfprdStructureParams();
                hrParam.setCalOrgId(crParams.getCalOrgId());
                hrParam.setCostAccountId(crParams.getCostAccountId());
                hrParam.setManuOrgId(crParams.getManuOrgId());
                hrParam.setPeriodId(crParams.getPeriodId());
                hrParam.setPriceScale(crParams.getPriceScale());

                // 按车间->仓库维度计算
                List<Long> stOrgs = OrgUnitServiceHelper.getAllToOrg("04", "05", crParams.getManuOrgId(), true);
                for (Long storg : stOrgs) {
                    hrParam.setStOrgId(storg);
                    // 正常迭代算法
                    genBopHalfprdStructure(hrParam);
                }
            } else {
                // 按组织->车间->仓库维度计算（默认）
                for (Map.Entry<Long, Long> entry : crParams.getRelaOrgCostAccountMap().entrySet()) {
                    HalfprdStructureParams hrParam = new HalfprdStructureParams();
                    hrParam.setCalOrgId(entry.getKey());
                    hrParam.setCostAccountId(entry.getValue());
                    hrParam.setPeriodId(crParams.getPeriodId());
                    hrParam.setPriceScale(crParams.getPriceScale());

                    // 按组织->仓库维度计算
                    hrParam.setManuOrgId(0L);
                    // 根据核算组织到仓库对照表，获取对应的仓库
                    List<Long> orgToStOrgs = CostRecoveryHelper.getOrgToStOrg(entry.getKey());
                    for (Long stOrg : orgToStOrgs) {
                        hrParam.setStOrgId(stOrg);
                        // 正常迭代算法
                        genBopHalfprdStructure(hrParam);
                    }

                    // 按组织->车间->仓库维度计算
                    List<Long> manuOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", hrParam.getCalOrgId(), true);
                    // The workshop loop leaves manuOrgId at the last workshop, which does not leak
                    // into the next cost account because a new params object is built for each map
                    // entry.
                    for (Long manuOrg : manuOrgs) {
                        hrParam.setManuOrgId(manuOrg);
                        // Storage orgs are looked up per workshop, so the same storage org can be
                        // processed once under each workshop it belongs to.
                        List<Long> stOrgs = OrgUnitServiceHelper.getAllToOrg("04", "05", manuOrg, true);
                        for (Long storg : stOrgs) {
                            hrParam.setStOrgId(storg);
                            // 正常迭代算法
                            genBopHalfprdStructure(hrParam);
                        }
                    }
                }
            }
        }
    }

    /**
     * 生成半成品倒冲成本结构
     *
     * @param hrParam
     */
    public void genBopHalfprdStructure(HalfprdStructureParams hrParam) {

        // Filled by the helper. Materials in the first set get no new hide record, and entries
        // pointing at them are skipped during expansion. Sub-materials in the second set are only
        // skipped during expansion.
        Set<Long> unRecoveryMaterialIdSet = new HashSet<>();
        Set<Long> unRecoverySubMaterialIdSet = new HashSet<>();
        // 构建不还原的物料集合
        CostRecoveryHelper.buildUnRecoveryMaterial(hrParam.getCalOrgId(), hrParam.getCostAccountId(), hrParam.getManuOrgId(), unRecoveryMaterialIdSet, unRecoverySubMaterialIdSet);

        // 只看子元素类型为001且吸收的分录
        QFilter eleTypeFilter = new QFilter("entryentity.subelement.type", QCP.in, new String[]{"001"});
        // Limits rows to sub-element type 001 entries marked absorbed (A). The filter decides
        // which parents count as top products and which hide records are loaded for expansion.
        eleTypeFilter.and("entryentity.isunabsorb", QCP.equals, "A");
        // 构建过滤条件
        QFilter baseFilter = new QFilter("costaccount", QCP.equals, hrParam.getCostAccountId());
        baseFilter.and("period", QCP.equals, hrParam.getPeriodId());
        // prdorg is compared even when it is 0, so org-level passes only see records that carry no
        // workshop.
        baseFilter.and("prdorg", QCP.equals, hrParam.getManuOrgId());
        baseFilter.and("billstatus", QCP.equals, "C");
        QFilter stOrgFilter = new QFilter("storageorgunit", QCP.equals, 0L);
        // With storage org 0, only storageorgunit 0 matches. A storage org with no workshop must
        // match exactly. A storage org with a workshop also accepts records with storageorgunit 0;
        // e.g. workshop 7 and storage org 3 give storageorgunit in (3, 0).
        if (hrParam.getStOrgId() != 0L) {
            if (hrParam.getManuOrgId() == 0L) {
                stOrgFilter = new QFilter("storageorgunit", QCP.equals, hrParam.getStOrgId());
            } else {
                stOrgFilter = new QFilter("storageorgunit", QCP.in, new Long[]{hrParam.getStOrgId(), 0L});
            }
            baseFilter.and(stOrgFilter);
        } else {
            baseFilter.and(stOrgFilter);
        }
        // 递归的集合
        Set<HalfprdStructureInfo> hightMatInfos = getTopMatIds(hrParam, baseFilter);
        // 递归每层循环的集合
        Set<Long> matIds = new HashSet<>(5);
        // 下一次递归的集合
        Set<Long> nextLevelMatIds = new HashSet<>();
        for (HalfprdStructureInfo hightMatInfo : hightMatInfos) {
            matIds.add(hightMatInfo.getMaterialId());
        }
        // 单据重算的物料
        Set<Long> reCalcMatIds = getRecalcMatIds(hrParam, baseFilter);
        // 重置hide中重算的物料
        QFilter matFilter = new QFilter("material", QCP.in, reCalcMatIds);
        // Deleting first means the dependants query below can only find hide records of other
        // products that embed a recalculated material.
        DeleteServiceHelper.delete("sca_halfprdhide", new QFilter[]{baseFilter, matFilter});
        // 找出其它倒冲单主子分录中包含的物料也重算
        DataSet changedProducts = QueryServiceHelper.queryDataSet(ALGOKEY,
                "sca_halfprdhide", "material as materialId", new QFilter[]{baseFilter, new QFilter("entryentity.submaterial", QCP.in, reCalcMatIds)}, null);

        // A product whose flattened hide entries contain a recalculated material is itself
        // recalculated, since those entries carry that material's old breakdown; e.g. if M changed
        // and the hide of P has an entry with sub-material M, P is added.
        for (Row row : changedProducts) {
            reCalcMatIds.add(row.getLong("materialId"));
        }
        CostRecoveryHelper.logInfoIdSet(LOG, "reCalcMatIds", reCalcMatIds);
        // A copy is passed because createHalfprdstructureInfos removes ids from the set it
        // receives, while reCalcMatIds must stay whole for the checks below and for every level.
        this.createHalfprdstructureInfos(hrParam, baseFilter, eleTypeFilter, Sets.newHashSet(reCalcMatIds), unRecoveryMaterialIdSet);
        // 第一次迭代系化的hide的分录中，是否有重复出现了需要重算的半成品的
        Set<Long> needExpendMatSet = Sets.newHashSet();
        // Collects the direct components, of any sub-element type, of the recalculated products.
        // Components that are not recalculated themselves remain in needExpendMatSet, and their
        // existing hide breakdowns are reused when a recalculated parent is expanded.
        DataSet changedProductsForMuilt = QueryServiceHelper.queryDataSet(ALGOKEY,
                "sca_halfprdstructure", "entryentity.submaterial as submaterialId", new QFilter[]{baseFilter, new QFilter("material", QCP.in, reCalcMatIds)}, null);
        for (Row row : changedProductsForMuilt) {
            needExpendMatSet.add(row.getLong("submaterialId"));
        }
        needExpendMatSet.removeAll(reCalcMatIds);

        CostRecoveryHelper.logInfoIdSet(LOG, "needExpendMatSet", needExpendMatSet);
        // 从结构中取要核对的数据进行处理
        Set<Long> allRecalMatIds = Sets.newHashSet();
        // allRecalMatIds bounds every level: only these materials stay in matIds, and only hide
        // records of these products are loaded for change.
        allRecalMatIds.addAll(reCalcMatIds);
        allRecalMatIds.addAll(needExpendMatSet);
        // 已分摊过的路径集合
        Set<String> existsTreepath = Sets.newHashSet();
        // 整条路径都要保留的路径集合
        Set<String> notDeleted = Sets.newHashSet();
        // At most 30 levels are walked; if matIds is still non-empty after the 30th pass, the loop
        // stops anyway.
        int index = 0;
        while (index < 30 && matIds.size() != 0) {
            // 每层只处理需要重算的物料
            matIds.retainAll(allRecalMatIds);

            nextLevelMatIds = new HashSet<>();

            // 找出matIds对应的原材料字表id
            Tuple<HashSet<Long>, HashMap<String, Set<HalfprdStructureInfo>>> result = getHalfprdstructureInfos(hrParam, baseFilter, matIds);
            // Only children of sub-element type 001 of the retained parents move to the next
            // level; the other rows only feed the component map used for this level.
            nextLevelMatIds = result.item1;
            Map<String, Set<HalfprdStructureInfo>> parentAndSubInfosMap = result.item2;

            try {

                // 更新半成品成本结构信息
                updateHalfprdStrctHideNew(hrParam, baseFilter, eleTypeFilter, matIds, unRecoverySubMaterialIdSet,
                        unRecoveryMaterialIdSet, parentAndSubInfosMap, reCalcMatIds, needExpendMatSet, allRecalMatIds, existsTreepath, notDeleted);

                // Advancing after the update matters because the update saves each changed record,
                // so the next level loads hide records that already contain this level's
                // expansion.
                matIds = nextLevelMatIds;
                index++;
            } catch (Exception ex) {
                throw ex;
            }
        }
    }

    /**
     * Returns the materials, with version and aux property, that appear as a parent but never as a
     * child among absorbed type-001 entries. E.g. rows A→B and B→C give parents {A,B} and children
     * {B,C}, so the result is {A}. Matching uses the equality of HalfprdStructureInfo.
     */
    private Set<HalfprdStructureInfo> getTopMatIds(HalfprdStructureParams hrParam, QFilter baseFilter) {
        // 只看子元素类型为001且吸收的分录
        QFilter eleTypeFilter = new QFilter("entryentity.subelement.type", QCP.in, new String[]{"001"});
        eleTypeFilter.and("entryentity.isunabsorb", QCP.equals, "A");

        DataSet halfprdStructureData = QueryServiceHelper.queryDataSet(ALGOKEY,
                "sca_halfprdstructure", getHalfprdstructurefields(), new QFilter[]{baseFilter, eleTypeFilter}, null);
        // 取最顶层bom的产品id
        Set<HalfprdStructureInfo> hightMatInfos = new HashSet<>();
        Set<HalfprdStructureInfo> subMatInfos = new HashSet<>();
        for (Row row : halfprdStructureData) {
            // 父bom信息
            HalfprdStructureInfo parentMatInfo = new HalfprdStructureInfo();
            parentMatInfo.setMaterialId(row.getLong("materialId"));
            parentMatInfo.setMatverId(row.getLong("matverId"));
            parentMatInfo.setAuxpropId(row.getLong("auxpropId"));
            hightMatInfos.add(parentMatInfo);
            // 子bom信息
            HalfprdStructureInfo subMatInfo = new HalfprdStructureInfo();
            subMatInfo.setMaterialId(row.getLong("submaterialId"));
            subMatInfo.setMatverId(row.getLong("submatverId"));
            subMatInfo.setAuxpropId(row.getLong("subauxpropId"));
            subMatInfos.add(subMatInfo);
        }
        // Removal waits until all rows are read, because a material may be a child in a row read
        // after the row where it is a parent.
        for (HalfprdStructureInfo subMatInfo : subMatInfos) {
            hightMatInfos.remove(subMatInfo);
        }
        return hightMatInfos;
    }


    /**
     * 查找下一层的父bom与子bom，以及子bom的集合
     *
     * @param hrParam
     * @param baseFilter
     * @param matIds
     * @return
     */
    private Tuple<HashSet<Long>, HashMap<String, Set<HalfprdStructureInfo>>> getHalfprdstructureInfos(HalfprdStructureParams hrParam, QFilter baseFilter, Set<Long> matIds) {
        // Returned only when the query finds nothing; both parts are then empty, so the caller's
        // next level is empty and its loop ends.
        Tuple<HashSet<Long>, HashMap<String, Set<HalfprdStructureInfo>>> result = new Tuple<>(new HashSet<>(16), new HashMap<>(16));
        HashMap<String, Set<HalfprdStructureInfo>> parentAndSubInfosMap = new HashMap<String, Set<HalfprdStructureInfo>>();
        HashSet<Long> nextLevelMats = new HashSet<>(16);
        // Reads every entry of these parents, whatever its sub-element type, so rows of every
        // element type end up in the component map.
        QFilter parentMatFilter = new QFilter("material", QCP.in, matIds);
        DataSet parentHalfprdStructureData = QueryServiceHelper.queryDataSet(ALGOKEY,
                "sca_halfprdstructure", getHalfprdstructurefields(), new QFilter[]{baseFilter, parentMatFilter}, null);
        if (parentHalfprdStructureData.isEmpty()) {
            return result;
        }
        for (Row row : parentHalfprdStructureData) {
            // Parent key material@version@auxprop must keep the same format as the lookup key
            // built in updateHalfprdStrctHideNew, or no components are found for an entry.
            String key = row.getString("materialId") + "@" + row.getString("matverId") + "@" + row.getString("auxpropId");
            HalfprdStructureInfo subMatInfo = buildHalfprdStructureInfo(row);
            if ("001".equals(row.getString("subelementType"))) {
                nextLevelMats.add(row.getLong("submaterialId"));
            }

            // If an equal info is already grouped, its qty, amount and coefficient are summed into
            // the stored instance; the add that follows leaves a HashSet unchanged when an equal
            // element is present. E.g. two rows for one sub-material with coefficients 0.3 and 0.2
            // leave one info with 0.5.
            if (parentAndSubInfosMap.containsKey(key)) {
                Set<HalfprdStructureInfo> submatInfos = parentAndSubInfosMap.get(key);
                if (submatInfos.contains(subMatInfo)) {
                    for (HalfprdStructureInfo oldSubMatInfo : submatInfos) {
                        if (oldSubMatInfo.equals(subMatInfo)) {
                            BigDecimal newSubmatAmt = getBigDecimalZero(subMatInfo.getSubmatAmt());
                            BigDecimal oldeSubmatAmt = getBigDecimalZero(oldSubMatInfo.getSubmatAmt());
                            BigDecimal newSubmatQty = getBigDecimalZero(subMatInfo.getSubmatQty());
                            BigDecimal oldSubmatQty = getBigDecimalZero(oldSubMatInfo.getSubmatQty());
                            BigDecimal newSubmatAmtCoef = getBigDecimalZero(subMatInfo.getSubmatAmtCoef());
                            BigDecimal oldSubmatAmtCoef = getBigDecimalZero(oldSubMatInfo.getSubmatAmtCoef());

                            oldSubMatInfo.setSubmatAmt(newSubmatAmt.add(oldeSubmatAmt));
                            oldSubMatInfo.setSubmatQty(newSubmatQty.add(oldSubmatQty));
                            oldSubMatInfo.setSubmatAmtCoef(newSubmatAmtCoef.add(oldSubmatAmtCoef));
                            break;
                        }
                    }
                }
                // 为了连带的qty和amt
                submatInfos.add(subMatInfo);
            } else {
                Set<HalfprdStructureInfo> submatInfos = new HashSet<>();
                submatInfos.add(subMatInfo);
                parentAndSubInfosMap.put(key, submatInfos);
            }
        }
        return new Tuple<>(nextLevelMats, parentAndSubInfosMap);
    }

    /**
     * Maps one row to an info. It works for both field lists because they use the same aliases:
     * subAmtCoef is computed for structure rows and stored for hide rows. Amount is not copied, so
     * merges read it as zero through getBigDecimalZero.
     */
    private HalfprdStructureInfo buildHalfprdStructureInfo(Row row) {
        HalfprdStructureInfo subMatInfo = new HalfprdStructureInfo();
        subMatInfo.setElementId(row.getLong("elementId"));
        subMatInfo.setSubelementId(row.getLong("subelementId"));
        subMatInfo.setElementtype(row.getString("subelementType"));
        subMatInfo.setSubmaterialId(row.getLong("submaterialId"));
        subMatInfo.setSubmatverId(row.getLong("submatverId"));
        subMatInfo.setSubauxpropId(row.getLong("subauxpropId"));
        subMatInfo.setSubmatQty(row.getBigDecimal("subQty"));
        subMatInfo.setSubmatAmtCoef(row.getBigDecimal("subAmtCoef"));
        subMatInfo.setIsunabsorb(row.getString("isunabsorb"));
        subMatInfo.setLevel(row.getInteger("level"));
        subMatInfo.setTreepath(row.getString("treepath"));
        return subMatInfo;
    }

    /**
     * 更新多层半成品与原材料的成本结构信息
     *
     * @param hrParam
     * @param baseFilter
     * @param eleTypeFilter
     * @param matIds
     * @param unRecoverySubMaterialIdSet
     * @param unRecoveryMaterialIdSet
     * @param parentAndSubInfosMap
     * @param reCalcMatIds
     * @param needExpendMatSet
     * @param allRecalMatIds
     * @param existsTreepath
     * @param notDeletedSet
     */
    private void updateHalfprdStrctHideNew(HalfprdStructureParams hrParam,
                                           QFilter baseFilter, QFilter eleTypeFilter, Set<Long> matIds,
                                           Set<Long> unRecoverySubMaterialIdSet, Set<Long> unRecoveryMaterialIdSet,
                                           Map<String, Set<HalfprdStructureInfo>> parentAndSubInfosMap,
                                           Set<Long> reCalcMatIds, Set<Long> needExpendMatSet, Set<Long> allRecalMatIds, Set<String> existsTreepath,
                                           Set<String> notDeletedSet) {

        String userId = RequestContext.get().getUserId();
        Date date = TimeServiceHelper.now();
        // 过滤当前层级的所有父半成品
        QFilter subMatFilter = new QFilter("entryentity.submaterial", QCP.in, matIds);
        subMatFilter = subMatFilter.and("material", QCP.in, allRecalMatIds);
        DynamicObject[] subHalfprdStructures = BusinessDataServiceHelper.load("sca_halfprdhide", getHalfprdStcHideFiledsByObj() + ",level",
                new QFilter[]{baseFilter, subMatFilter, eleTypeFilter});

        List<DynamicObject> saveList = new ArrayList<>(16);
        if (subHalfprdStructures != null && subHalfprdStructures.length > 0) {
            // 每层半成品的记录更新
            for (DynamicObject subHalfprdStructure : subHalfprdStructures) {
                // May be replaced below by the sum of level-1 amounts.
                BigDecimal totalAmt = subHalfprdStructure.getBigDecimal("totalamount");
                DynamicObjectCollection entrys = subHalfprdStructure.getDynamicObjectCollection("entryentity");
                LOG.info("BopHalfprdStructureEngine——>materialid:" + subHalfprdStructure.getString("material.id") + ",entrys:" + entrys.size() + ResManager.loadKDString("条", "BopHalfprdStructureEngine_0", "macc-sca-algox", new Object[0]));

                Long materialId = subHalfprdStructure.getLong("material.id");
                //删除冲突数据(对于多层半成品而言，父子级之间都要保留一个唯一路径，如果出现多根路径就要只保留第一次出现的路径)
                List<DynamicObject> removeEntrys = new ArrayList<>();
                Set<Long> deletedMatSet = Sets.newHashSet();
                // A path containing matId@ after its first character runs through matId below the
                // record's root, so it is an older expansion of matId. E.g. for matId 5, path
                // 9@5@12 is removed, while 9@5, the entry for 5 itself, holds no 5@ and stays to
                // be expanded again. Paths added earlier in this pass are protected by
                // notDeletedSet.
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entry = entrys.get(i);
                    String treepath = entry.getString("treepath");

                    for (Long matId : matIds) {
                        if (reCalcMatIds.contains(matId) || (needExpendMatSet.contains(matId) && reCalcMatIds.contains(materialId))) {
                            //有重算的半成品的要处理，或者是需要展开的当前半成品的子原材料要重算
                            if (treepath.indexOf(matId + "@") > 0) {
                                // 存在该路径，但是又不能删除的路径
                                if (!notDeletedSet.contains(treepath))
                                    removeEntrys.add(entry);
                            }
                            // Every qualifying matId is recorded whether or not a path matched;
                            // below, only entries whose sub-material is in this set are expanded.
                            deletedMatSet.add(matId);//应该删除的物料
                        }
                    }
                }
                // Removal runs after the scan so the index loop above is not disturbed.
                for (DynamicObject removeEntry : removeEntrys) {
                    entrys.remove(removeEntry);
                }

                // Rows added during expansion land after this index, so the loop below does not
                // revisit them as candidates.
                int entryLenght = entrys.size();

                //计算原材料成本总合(顶级bom的总成本应该是第一级成本纳入的总和，而不是所有级分录的总和)
                BigDecimal oneTotalAmt = BigDecimal.ZERO;
                // E.g. level-1 amounts 60 and 40 with a stored total of 120 set the total to 100,
                // and every coefficient written below is computed against 100.
                for (int i = 0; i < entryLenght; i++) {
                    if (entrys.get(i).getInt("level") == 1) {
                        oneTotalAmt = oneTotalAmt.add(entrys.get(i).getBigDecimal("amount"));
                    }
                }
                //总额与一级分录金额合计不一致时以合计为准
                if (totalAmt.compareTo(oneTotalAmt)!=0)
                	totalAmt =oneTotalAmt;
                boolean needSave = false;
                // 变更对应的原材料信息
                for (int i = 0; i < entryLenght; i++) {
                    DynamicObject entry = entrys.get(i);
                    // 如果父半成品与未结转的子件相同则跳过;
                    // 如果未结转子件中包含该原材料；则跳过
                    if ((subHalfprdStructure.getLong("material.id") == entry.getLong("submaterial.id"))
                            || unRecoverySubMaterialIdSet.contains(entry.getLong("submaterial.id"))
                            || unRecoveryMaterialIdSet.contains(entry.getLong("submaterial.id"))
                            || !deletedMatSet.contains(entry.getLong("submaterial.id")) /*需要删除的半成品集合里面的成分才处理*/) {
                        continue;
                    }
                    // 备注:如果是人工和机器一级成本构成，即一开始就是人工和机器，则无需递归求人工和机器的成本信息了;
                    // 如果原材料行记录中有人工或者机器成本构成 则在该半成品下找到同名的原材料 并分配金额 累加数量
                    if ((!"001".equals(entry.getString("subelement.type")))
                            || (entry.getString("isunabsorb").equals("B"))) {  // 不是人工和机器全部成本不吸收时不处理
                        continue;
                    }
                    String parentTreePath = entry.getString("treepath");
                    // existsTreepath is shared by all records and levels of the pass, so a path is
                    // expanded only once even if several records or levels reach it.
                    if (existsTreepath.contains(parentTreePath)) {//已经手动分摊过的路径，不做处理
                        continue;
                    }
                    //第几层半成品的分配关系
                    boolean isMuilt = false;
                    Long level = entry.getLong("level");
                    Long tmpSubMaterialId = entry.getLong("submaterial.id");
                    // If the component is not recalculated, its stored hide breakdown is read with
                    // all its levels. Otherwise the structure rows queried for this level are
                    // used, which give a single level.
                    isMuilt = !reCalcMatIds.contains(tmpSubMaterialId);//如果不是重算，说明是由第一次迭代缓存下来的，这里存的层次信息可用于多次迭代

                    List<Set<HalfprdStructureInfo>> subMatList = Lists.newArrayList();
                    if (isMuilt) {
                        //当前物料的所有次级BOM分配关系，按层次分组
                        DataSet prdHideDataSet = QueryServiceHelper.queryDataSet(
                                this.getClass().getName(), "sca_halfprdhide", getHalfprdStructureFileds(),
                                new QFilter[]{baseFilter, new QFilter("material", QCP.equals, tmpSubMaterialId)}, "entryentity.level"
                        );
                        for (Row row : prdHideDataSet) {
                            int lev = row.getInteger("level");
                            if (subMatList.size() < lev)
                                subMatList.add(Sets.newHashSet());
                            Set<HalfprdStructureInfo> tmpSet = subMatList.get(lev - 1);
                            HalfprdStructureInfo subMatInfo = buildHalfprdStructureInfo(row);
                            tmpSet.add(subMatInfo);
                        }
                    } else {
                        // Null version or aux property becomes 0 so the key lines up with the
                        // parent key format of getHalfprdstructureInfos.
                        String matver = entry.getString("submaterialversion.id") == null ? "0" : entry.getString("submaterialversion.id");
                        String auxprop = entry.getString("submaterialauxprop.id") == null ? "0" : entry.getString("submaterialauxprop.id");
                        String key = entry.getString("submaterial.id") + "@" + matver + "@" + auxprop;
                        Set<HalfprdStructureInfo> submatInfos = parentAndSubInfosMap.get(key);
                        if (submatInfos != null) {
                            subMatList.add(submatInfos);
                        }
                    }

                    // A component with no rows, meaning no structure for its key and no hide
                    // record, leaves the entry as it is.
                    if (subMatList == null || subMatList.isEmpty()) {
                        continue;
                    }
                    //现在已经有了子层的折算分录，在这里进行处理就可以把所有的原材料分摊出来了。就不需要下次迭代去获取原材料了，迭代时只要做原材料的相关半成品查询就可以了。

                    BigDecimal unitQty = entry.getBigDecimal("qty"), unitAmt = entry.getBigDecimal("amount");
                    {
                        // Set before any row is added, so the record is saved and its path
                        // recorded even if every allocation rounds to zero.
                        needSave = true;

                        //存在此路径，说明已经手动分摊过，后面的迭代就不会分摊了这个路径的成本。

                        existsTreepath.add(parentTreePath);


                        //折算的物料循环
                        Map<String, BigDecimal> currDifAmtMap = Maps.newHashMapWithExpectedSize(16);
                        // currDifAmtMap holds, per parent path, the amount not yet given to its
                        // children; it starts with the expanded entry's own amount under its own
                        // path.
                        currDifAmtMap.put(parentTreePath,unitAmt);
                        for (Set<HalfprdStructureInfo> tmpSubmatInfos : subMatList) {
                            Map<String, DynamicObject> tmpRowMap = Maps.newHashMapWithExpectedSize(64);
                            Map<String, BigDecimal> difAmtMap = Maps.newHashMapWithExpectedSize(64);
                            //本层添加的所有路径
                            List<DynamicObject> newEntrys =  Lists.newArrayListWithExpectedSize(64);//entrys中添加的新分录

                            for (HalfprdStructureInfo submatInfo : tmpSubmatInfos) {

                                // Each row gets coefficient × the expanded entry's amount, rounded
                                // half-up to the price scale, at every level, since stored
                                // coefficients are shares of the component's total. E.g.
                                // 0.3333333333 × 100 at scale 2 gives 33.33.
                                BigDecimal currAllocedAmt = submatInfo.getSubmatAmtCoef().multiply(unitAmt).setScale(hrParam.getPriceScale(), RoundingMode.HALF_UP);
                                if (BigDecimal.ZERO.compareTo(currAllocedAmt) == 0) continue;//新分摊为0的行过滤
                                DynamicObject newSubmatInfso = entrys.addNew();
                                newEntrys.add(newSubmatInfso);
                                // Levels are offset from the expanded entry; e.g. a level-1 entry
                                // taking a component row of level 2 yields level 3.
                                newSubmatInfso.set("level", level + submatInfo.getLevel());
                                newSubmatInfso.set("element", submatInfo.getElementId());
                                newSubmatInfso.set("subelement", submatInfo.getSubelementId());
                                if (isMuilt) {
                                    //需要多层折算，折算的原材料子件成分可能并不是直接在顶层 hide里面的
                                    newSubmatInfso.set("submaterial", submatInfo.getSubmaterialId());
                                    // A component's stored paths begin with its own id, which is
                                    // also the last segment of parentTreePath, so that segment is
                                    // dropped before appending; e.g. 9@5 with 5@12@20 gives
                                    // 9@5@12@20.
                                    newSubmatInfso.set("treepath", parentTreePath.substring(0, parentTreePath.lastIndexOf("@")) + "@" + submatInfo.getTreepath());
                                } else {
                                    // 原材料要合计,且成分需要是半成品的关系也就是原来的结果
                                    if ("001".equals(submatInfo.getElementtype()) || "002".equals(submatInfo.getElementtype())) {
                                        //如果是人工和机器成本需要带上第三层的编码
                                        newSubmatInfso.set("submaterial", submatInfo.getSubmaterialId());
                                    } else {
                                        newSubmatInfso.set("submaterial", entry.getString("submaterial.id"));
                                    }
                                    // E.g. with parent path 9@5, a type-001 component 12 gives
                                    // 9@5@12, and any other type gives 9@5@0.
                                    if ("001".equals(submatInfo.getElementtype())) {
                                        //人工和机器路径等于所选中的原材料,其它元素路径需要上次的原材料路径@0
                                        newSubmatInfso.set("treepath", parentTreePath + "@" + submatInfo.getSubmaterialId());
                                    } else {
                                        newSubmatInfso.set("treepath", parentTreePath + "@0");
                                    }

                                }
                                // Registering the new path keeps a later level from deleting it
                                // when it removes paths through one of its materials.
                                notDeletedSet.add(newSubmatInfso.getString("treepath"));
                                String treepath = newSubmatInfso.getString("treepath");
                                // Parent path of the new row; rounding differences are grouped by
                                // it.
                                String tmpTree = treepath.substring(0, treepath.lastIndexOf("@"));//Hide的路径不包括本身!

                                newSubmatInfso.set("submaterialversion", submatInfo.getSubmatverId());
                                newSubmatInfso.set("submaterialauxprop", submatInfo.getSubauxpropId());
                                newSubmatInfso.set("isunabsorb", submatInfo.getIsunabsorb());
                                // Quantity is scaled by the expanded entry's quantity and is not
                                // rounded.
                                newSubmatInfso.set("qty", submatInfo.getSubmatQty().multiply(unitQty));
                                newSubmatInfso.set("amount", currAllocedAmt);
                                if (totalAmt != null && totalAmt.compareTo(BigDecimal.ZERO) != 0) {
                                    // No coefficient is written when the total is zero; the final
                                    // recompute below has the same guard.
                                    BigDecimal amountcoeff = currAllocedAmt.divide(totalAmt, 10, RoundingMode.HALF_UP);
                                    newSubmatInfso.set("amountcoeff", amountcoeff);
                                }
                                // 记录每个父路径下金额最大的行，用于差额调整
                                BigDecimal compareAmt = difAmtMap.computeIfAbsent(tmpTree, p -> {
                                    return BigDecimal.ZERO;
                                });
                                if (compareAmt == null || currAllocedAmt.compareTo(compareAmt) > 0) {
                                    compareAmt = currAllocedAmt;
                                    difAmtMap.put(tmpTree, currAllocedAmt);
                                    tmpRowMap.put(tmpTree, newSubmatInfso);
                                }


                                // Expects the parent path to be registered: the expanded entry's
                                // own path at the first level, or a row added by the previous
                                // level at deeper ones.
                                BigDecimal tmp = currDifAmtMap.get(tmpTree);
                                currDifAmtMap.put(tmpTree,tmp.subtract(currAllocedAmt));
                            }
                            //差额处理
                            for (Map.Entry<String, BigDecimal> mapEntry : currDifAmtMap.entrySet()) {
                                String tmpParentTreePath = mapEntry.getKey();
                                BigDecimal difAmt = mapEntry.getValue();
                                if(BigDecimal.ZERO.compareTo(difAmt) == 0) continue;
                                DynamicObject row = tmpRowMap.get(tmpParentTreePath);
                                if(row==null) continue;
                                BigDecimal bigde = row.getBigDecimal("amount");
                                bigde = bigde.add(difAmt);
                                row.set("amount",bigde);
                                if (totalAmt != null && totalAmt.compareTo(BigDecimal.ZERO) != 0) {
                                    row.set("amountcoeff",bigde.divide(totalAmt, 10, RoundingMode.HALF_UP));
                                }
                            }
                            // This level's new rows become the parents of the next level, carrying
                            // their adjusted amounts.
                            currDifAmtMap.clear();
                            //通过新原材料行更新新的路径金额：
                            for (DynamicObject dynamicObject : newEntrys){
                                currDifAmtMap.put(dynamicObject.getString("treepath"),dynamicObject.getBigDecimal("amount"));
                            }
                        }
                        //当前半成品的原材料路径全部导入完毕,添加到结构中。

                        LOG.info("BopHalfprdStructureEngine——>materialid:" + subHalfprdStructure.getString("material.id") + ",added new entrys:" + entrys.size() + ResManager.loadKDString("条", "BopHalfprdStructureEngine_0", "macc-sca-algox", new Object[0]));
                        // Recomputed over every entry after each expanded entry. A row whose path
                        // is the parent of another row gets 0, and any other row gets 1. The flag
                        // is only written when it is empty or currently holds the opposite value
                        // as the string true or false.
                        if (entrys.size() - entryLenght > 0) {
                            //刷新isleaf
                            Set<String> parentTreepathSet = new HashSet<>();
                            //先找出所有父路径
                            for (DynamicObject newSubmatInfso : entrys) {
                                String treepath = newSubmatInfso.getString("treepath");
                                parentTreepathSet.add(treepath.substring(0, treepath.lastIndexOf("@")));
                            }
                            for (DynamicObject newSubmatInfso : entrys) {
                                String isleaf = newSubmatInfso.getString("isleaf");
                                if (parentTreepathSet.contains(newSubmatInfso.getString("treepath"))) {
                                    if (StringUtils.isEmpty(isleaf) || "true".equals(isleaf))
                                        newSubmatInfso.set("isleaf", "0");
                                } else {
                                    if (StringUtils.isEmpty(isleaf) || "false".equals(isleaf))
                                        newSubmatInfso.set("isleaf", "1");

                                }
                            }
                        }
                    }
                }
                // 重新计算金额系数并保存
                if (needSave) {
                    // Every entry's coefficient, untouched ones included, is reset to amount /
                    // total at 10 decimals, because the total may have switched to the level-1
                    // sum.
                    if (totalAmt != null && totalAmt.compareTo(BigDecimal.ZERO) != 0) {
                        for (final DynamicObject entry : entrys) {
                            BigDecimal amountcoeff = entry.getBigDecimal("amountcoeff");
                            BigDecimal amountcoeffCr = entry.getBigDecimal("amount").divide(totalAmt, 10, RoundingMode.HALF_UP);
                            if (amountcoeff.compareTo(amountcoeffCr) != 0)
                                entry.set("amountcoeff", amountcoeffCr);
                        }
                    }
                    // 修改人  修改时间 审核人 审核时间
                    subHalfprdStructure.set("modifier", userId);
                    subHalfprdStructure.set("modifytime", date);
                    subHalfprdStructure.set("auditor", userId);
                    subHalfprdStructure.set("auditdate", date);
                    saveList.add(subHalfprdStructure);
                }

                // Each changed record is saved right after it is processed and the list is
                // cleared, so the record is stored before the next one is handled.
                if (saveList.size() >= 1) {
                    //保存每层半成品成本结构
                    Long starttime = System.currentTimeMillis();
                    LOG.info("BopHalfprdStructureEngine——>saveList.size:" + saveList.size());
                    SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                    Long endtime = System.currentTimeMillis();
                    LOG.info(ResManager.loadKDString("BopHalfprdStructureEngine——>228行保存耗时：", "BopHalfprdStructureEngine_1", "macc-sca-algox", new Object[0]) + (endtime - starttime) / 1000 + ResManager.loadKDString("秒", "BopHalfprdStructureEngine_2", "macc-sca-algox", new Object[0]));
                    saveList.clear();
                }
            }

            if (saveList.size() > 0) {
                Long starttime = System.currentTimeMillis();
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                saveList.clear();
                Long endtime = System.currentTimeMillis();
                LOG.info(ResManager.loadKDString("BopHalfprdStructureEngine——>228行保存耗时：", "BopHalfprdStructureEngine_1", "macc-sca-algox", new Object[0]) + (endtime - starttime) / 1000 + ResManager.loadKDString("秒", "BopHalfprdStructureEngine_2", "macc-sca-algox", new Object[0]));
            }

        }
    }

    /**
     * Builds level-1 hide records from the structure records of the given materials. Duplicate
     * components are merged and coefficients are balanced to sum to 1, then all records are saved
     * in one call. The set passed in is modified, so the caller passes a copy.
     */
    private void createHalfprdstructureInfos(HalfprdStructureParams hrParam, QFilter baseFilter,
                                             QFilter eleTypeFilter, Set<Long> matIds, Set<Long> unRecoveryMaterialIdSet) {
        String userId = RequestContext.get().getUserId();
        Date date = TimeServiceHelper.now();
        QFilter parentMatFilter = new QFilter("material", QCP.in, matIds);
        // 查询所有的半成品成本分摊计算记录
        DataSet parHalfprdStructuresDataSet = QueryServiceHelper.queryDataSet(ALGOKEY,
                "sca_halfprdhide", getHalfprdStructureFileds(), new QFilter[]{baseFilter, parentMatFilter}, null);
        // Drops from matIds the materials that already have a hide record in this scope; the
        // structure load below uses parentMatFilter, which was built from this set before these
        // removals.
        for (Row row : parHalfprdStructuresDataSet) {
            matIds.remove(row.getLong("materialId"));
        }
        // 创建所有重算的半成品成本分摊记录
        QFilter noRecoveryMatFilter = new QFilter("material", QCP.not_in, unRecoveryMaterialIdSet);
        DynamicObject[] halfprdStructures = BusinessDataServiceHelper.load("sca_halfprdstructure", getHalfprdStcFiledsByObj(), new QFilter[]{baseFilter, parentMatFilter, noRecoveryMatFilter});

        List<DynamicObject> halfprdhideInfos = new ArrayList<DynamicObject>(halfprdStructures.length);
        for (DynamicObject halfprdStructure : halfprdStructures) {
            DynamicObject halfprdhideInfo = BusinessDataServiceHelper.newDynamicObject("sca_halfprdhide");
            halfprdhideInfo.set("org", halfprdStructure.get("org"));
            halfprdhideInfo.set("costaccount",  halfprdStructure.get("costaccount"));
            halfprdhideInfo.set("prdorg",  halfprdStructure.get("prdorg"));
            // The storage org comes from the scope, not the structure record, so a record matched
            // through storageorgunit 0 is written under the scope's storage org, which later
            // passes of the same scope will find.
            halfprdhideInfo.set("storageorgunit" , hrParam.getStOrgId());
            halfprdhideInfo.set("currency",  halfprdStructure.get("currency"));
            halfprdhideInfo.set("period",  halfprdStructure.get("period"));
            halfprdhideInfo.set("material",  halfprdStructure.get("material"));
            halfprdhideInfo.set("materialversion", halfprdStructure.get("materialversion"));
            halfprdhideInfo.set("auxprop",  halfprdStructure.get("auxprop"));
            halfprdhideInfo.set("totalamount",  halfprdStructure.get("totalamount"));
            halfprdhideInfo.set("billstatus", "C");
            halfprdhideInfo.set("creator", userId);
            halfprdhideInfo.set("createtime", date);
            halfprdhideInfo.set("modifier", userId);
            halfprdhideInfo.set("modifytime", date);
            halfprdhideInfo.set("auditor", userId);
            halfprdhideInfo.set("auditdate", date);

            DynamicObjectCollection entrys = halfprdStructure.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection entrys_hides = halfprdhideInfo.getDynamicObjectCollection("entryentity");
            Map<String, Integer> matAndIndexMap = new HashMap<>();
            for (DynamicObject entry : entrys) {
                BigDecimal qty = getBigDecimalZero(entry.getBigDecimal("qty"));
                BigDecimal amt = getBigDecimalZero(entry.getBigDecimal("amount"));
                String matver = entry.getString("submaterialversion.id") == null ? "0" : entry.getString("submaterialversion.id");
                String auxprop = entry.getString("submaterialauxprop.id") == null ? "0" : entry.getString("submaterialauxprop.id");;
                // Rows whose quantity and amount are both zero are dropped; null counts as zero
                // here.
                if (BigDecimal.ZERO.compareTo(qty) == 0 && BigDecimal.ZERO.compareTo(amt) == 0) continue;
                // Rows sharing sub-material, version, aux property, element and sub-element are
                // merged into the first hide entry for that key, whose index matAndIndexMap keeps;
                // e.g. amounts 40 and 60 become one entry of 100 with coefficient 100 / total.
                String entryKey = entry.getString("submaterial.id") + "@" + matver + "@" + auxprop + "@" + entry.getString("element.id") + "@" + entry.getString("subelement.id");
                if (matAndIndexMap.containsKey(entryKey)) {     // 如果出现同一元素、同一子元素、同一原材料、同一材料版本、同一辅助属性
                    DynamicObject oldEntry = entrys_hides.get(matAndIndexMap.get(entryKey)); // 只生成一条父半成品下的记录， 用于后续递归
                    oldEntry.set("qty", oldEntry.getBigDecimal("qty").add(entry.getBigDecimal("qty")));
                    oldEntry.set("amount", oldEntry.getBigDecimal("amount").add(entry.getBigDecimal("amount")));
                    if (halfprdStructure.getBigDecimal("totalamount") != null && BigDecimal.ZERO.compareTo(halfprdStructure.getBigDecimal("totalamount")) != 0) {
                        oldEntry.set("amountcoeff", oldEntry.getBigDecimal("amount").divide(halfprdStructure.getBigDecimal("totalamount"), 10, RoundingMode.HALF_UP));
                    }
                    continue;
                }
                DynamicObject entrys_hide = entrys_hides.addNew();
                matAndIndexMap.put(entryKey, entrys_hides.size() - 1);

                entrys_hide.set("element", entry.get("element"));
                entrys_hide.set("subelement", entry.get("subelement"));

                // Every copied entry starts at level 1 as a leaf; deeper levels only appear
                // through expansion.
                entrys_hide.set("level", 1);
                // 普通原材料取自身  人工和机器取最底下的明细id
                if (!("001".equals(entry.getString("subelement.type")) || "002".equals(entry.getString("subelement.type")))) {
                    entrys_hide.set("submaterial", halfprdStructure.get("material.id"));
                    entrys_hide.set("isleaf", 1);
                } else {
                    entrys_hide.set("submaterial", entry.get("submaterial"));
                    entrys_hide.set("isleaf", 1);
                }
                // The path root is the product id; type 001 appends the component id and other
                // types append 0, e.g. product 9 with component 5 gives 9@5 or 9@0. The expansion
                // step later finds 5@ only in paths that go below 9@5.
                if ("001".equals(entry.getString("subelement.type"))) {
                    entrys_hide.set("treepath", halfprdhideInfo.get("material.id") + "@" + entry.get("submaterial.id"));
                } else {
                    entrys_hide.set("treepath", halfprdhideInfo.get("material.id") + "@" + "0");
                }

                entrys_hide.set("isunabsorb", entry.getString("isunabsorb"));
                entrys_hide.set("submaterialversion",  entry.get("submaterialversion"));
                entrys_hide.set("submaterialauxprop",  entry.get("submaterialauxprop"));
                entrys_hide.set("qty",  entry.get("qty"));
                entrys_hide.set("amount",  entry.get("amount"));
                entrys_hide.set("vrtdionno",  entry.get("vrtdionno"));
                if (halfprdStructure.getBigDecimal("totalamount") != null && BigDecimal.ZERO.compareTo(halfprdStructure.getBigDecimal("totalamount")) != 0) {
                    entrys_hide.set("amountcoeff", entry.getBigDecimal("amount").divide(halfprdStructure.getBigDecimal("totalamount"), 10, RoundingMode.HALF_UP));
                }
            }

            // Marks every entry with issprit and balances the coefficients to exactly 1 by giving
            // the gap to the first entry with the largest amount; e.g. three coefficients of
            // 0.3333333333 sum to 0.9999999999, so the largest entry gets 0.0000000001 more.
            BigDecimal sumcoeff = BigDecimal.ZERO;
            int maxAmountIndex = 0;
            for (int i = 0; i < entrys_hides.size(); i++) {
                entrys_hides.get(i).set("issprit", 1);
                sumcoeff = sumcoeff.add(entrys_hides.get(i).getBigDecimal("amountcoeff"));
                if (entrys_hides.get(maxAmountIndex).getBigDecimal("amount").compareTo(entrys_hides.get(i).getBigDecimal("amount")) < 0) {
                    maxAmountIndex = i;
                }
            }
            if (!entrys_hides.isEmpty() && sumcoeff.compareTo(BigDecimal.ONE) != 0) {
                sumcoeff = BigDecimal.ONE.subtract(sumcoeff);
                entrys_hides.get(maxAmountIndex).set("amountcoeff", sumcoeff.add(entrys_hides.get(maxAmountIndex).getBigDecimal("amountcoeff")));
            }

            halfprdhideInfos.add(halfprdhideInfo);
        }
        // All new hide records of the call are saved in one batch.
        SaveServiceHelper.save(halfprdhideInfos.toArray(new DynamicObject[0]));

    }

    /**
     * The result is products whose structure is flagged ismodify, plus products that still have a
     * hide record but no structure record in this scope; e.g. structure {A modified, B} and hide
     * {A, B, C} give {A, C}.
     */
    private Set<Long> getRecalcMatIds(HalfprdStructureParams hrParam, QFilter baseFilter) {
        Set<Long> reqRecalcMatIds = new HashSet<>();
        Set<Long> prdMatIds = new HashSet<>();
        Set<Long> prdHideMatIds = new HashSet<>();
        // 所有可以进行半成品成本结构维护的产品
        DataSet halfprdStructureData = QueryServiceHelper.queryDataSet(ALGOKEY,
                "sca_halfprdstructure", "material as materialId,ismodify", new QFilter[]{baseFilter}, null);

        for (Row row : halfprdStructureData) {
            // 单据变更的物料id集合
            Long materialId = row.getLong("materialId");
            if (row.getBoolean("ismodify")) {
                reqRecalcMatIds.add(materialId);
            }
            // 产品、半成品集合
            prdMatIds.add(materialId);
        }

        // 半成品、成本结构记录中所有产品
        DataSet halfHidePrd = QueryServiceHelper.queryDataSet(ALGOKEY, "sca_halfprdhide",
                "material as materialId", new QFilter[]{baseFilter}, null);
        for (Row row : halfHidePrd) {
            prdHideMatIds.add(row.getLong("materialId"));
        }
        // 差异集
        prdHideMatIds.removeAll(prdMatIds);
        reqRecalcMatIds.addAll(prdHideMatIds);

        return reqRecalcMatIds;
    }

    /**
     * Field list for structure rows. The coefficient is computed as amount/totalamount, level is
     * the constant 1 and treepath is just the sub-material id, so these rows read like one-level
     * hide rows in buildHalfprdStructureInfo.
     */
    private String getHalfprdstructurefields() {
        String selectFields = "material as materialId," +
                "materialversion matverId," +
                "auxprop.id as auxpropId," +
                "totalamount," +
                "entryentity.submaterial as submaterialId," +
                "entryentity.submaterialversion as submatverId," +
                "entryentity.submaterialauxprop as subauxpropId," +
                "entryentity.element as elementId," +
                "entryentity.subelement.id as subelementId," +
                "entryentity.qty as subQty," +
                "entryentity.subelement.type as subelementType," +
                "entryentity.amount as subAmt," +
                "entryentity.amount/totalamount as subAmtCoef," +
                "entryentity.vrtdionno as vrtdionno," +
                "entryentity.isunabsorb as isunabsorb," +
                "1 as level," +
                "entryentity.submaterial as treepath";
        return selectFields;
    }
    // 半成品成本分摊记录部分字段
    private String getHalfprdStructureFileds() {
        // Uses the same aliases as the structure list, but coefficient, treepath and level are
        // read as stored in hide entries, which the multi-level reuse needs to rebuild paths and
        // levels.
        String selectFieldsHide = "material as materialId," +
                "materialversion matverId," +
                "auxprop.id as auxpropId," +
                "totalamount," +
                "entryentity.submaterial as submaterialId," +
                "entryentity.submaterialversion as submatverId," +
                "entryentity.submaterialauxprop as subauxpropId," +
                "entryentity.element as elementId," +
                "entryentity.subelement.id as subelementId," +
                "entryentity.qty as subQty," +
                "entryentity.subelement.type as subelementType," +
                "entryentity.amount as subAmt," +
                "entryentity.amountcoeff as subAmtCoef," +
                "entryentity.treepath as treepath," +
                "entryentity.vrtdionno as vrtdionno," +
                "entryentity.isunabsorb as isunabsorb," +
                "entryentity.level as level";
        return selectFieldsHide;
    }

    /**
     * Fields loaded for hide records that are edited and saved during expansion; the caller
     * appends level to this list.
     */
    private String getHalfprdStcHideFiledsByObj() {
        String selectFieldshide =
                "org," +
                        "costaccount," +
                        "prdorg," +
                        "currency," +
                        "period," +
                        "material," +
                        "materialversion," +
                        "auxprop.id," +
                        "totalamount," +
                        "creator," +
                        "createtime," +
                        "modifier," +
                        "modifytime," +
                        "auditor," +
                        "auditdate," +
                        "entryentity.submaterial," +
                        "entryentity.submaterialversion," +
                        "entryentity.submaterialauxprop," +
                        "entryentity.element ," +
                        "entryentity.subelement," +
                        "entryentity.subelement.type as subelementType," +
                        "entryentity.qty," +
                        "entryentity.amount," +
                        "entryentity.amountcoeff," +
                        "entryentity.treepath," +
                        "entryentity.vrtdionno," +
                        "entryentity.isunabsorb," +
                        "entryentity.isleaf," +
                        "entryentity.issprit," +
                        "entryentity.isunabsorb";
        return selectFieldshide;
    }


    /**
     * Fields loaded from structure records when they are copied into new hide records.
     */
    private String getHalfprdStcFiledsByObj() {
        String selectFields =
                "org," +
                        "costaccount," +
                        "prdorg," +
                        "currency," +
                        "period," +
                        "material," +
                        "materialversion," +
                        "auxprop.id," +
                        "totalamount," +
                        "creator," +
                        "createtime," +
                        "modifier," +
                        "modifytime," +
                        "auditor," +
                        "auditdate," +
                        "entryentity.submaterial," +
                        "entryentity.submaterialversion," +
                        "entryentity.submaterialauxprop," +
                        "entryentity.element ," +
                        "entryentity.subelement," +
                        "entryentity.qty," +
                        "entryentity.amount," +
                        "entryentity.amountcoeff," +
                        "entryentity.treepath," +
                        "entryentity.vrtdionno," +
                        "entryentity.isunabsorb," +
                        "entryentity.isleaf";
        return selectFields;
    }

    /**
     * Returns zero for null so the sums and zero checks that use it never meet null.
     */
    private BigDecimal getBigDecimalZero(BigDecimal value) {
        if (value == null) {
            return BigDecimal.ZERO;
        } else {
            return value;
        }
    }
}
