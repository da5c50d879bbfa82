/*
 * Builds the shared inputs and outputs of a cost recovery run. buildUnRecoveryMaterial reads
 * enabled, audited material reduction settings and sorts material ids into two sets that the
 * caller supplies, expanding a material group into all materials of that group and of its
 * descendant groups. The leaf-material and per-account or per-org setting methods all reuse it.
 * setCommonAttribute fills period, currency, scale, date and related-account fields on
 * CostRecoveryParams, and getModifyMaterialIdSet reads the next period and related org ids that it
 * sets. afterCalc writes a JSON summary of a finished run onto its task record.
 */
package kd.macc.sca.algox.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.sca.algox.costrec.CostRecoveryParams;

import net.sf.json.JSONObject;

/**
 * <p>
 * 还原相关的公共的方法
 * </p>
 */

public class CostRecoveryHelper {

    /**
     * Passed as the algo key to the dataset queries in buildUnRecoveryMaterial and
     * getMaterialGroupSubData; getLeafMatIds passes an empty key instead.
     */
    private final static String ALGOKEY = CostRecoveryHelper.class.getName();

    /**
     * 构建不参与成本还原的物料集合
     * @param crParams
     * @param unRecoveryMaterialIdSet
     * @param unRecoverySubMaterialIdSet
     */
    public static void buildUnRecoveryMaterial(CostRecoveryParams crParams, Set<Long> unRecoveryMaterialIdSet, Set<Long> unRecoverySubMaterialIdSet) {
        // Takes the calculation org, cost account and manufacturing org from the params; results
        // are added to the two sets the caller passes in, which are not cleared first.
        buildUnRecoveryMaterial(crParams.getCalOrgId(),crParams.getCostAccountId(),crParams.getManuOrgId(), unRecoveryMaterialIdSet, unRecoverySubMaterialIdSet);
    }

    /**
     * 构建不参与成本还原的物料集合
     * @param orgId
     * @param costaccountId
     * @param manuOrgId
     * @param unRecoveryMaterialIdSet
     * @param unRecoverySubMaterialIdSet
     */
    public static void buildUnRecoveryMaterial(Long orgId,Long costaccountId,Long manuOrgId, Set<Long> unRecoveryMaterialIdSet, Set<Long> unRecoverySubMaterialIdSet) {

        QFilter unRecoveryFilter = new QFilter("org.id", "=", orgId);
        unRecoveryFilter.and("costaccount.id", "=", costaccountId);
        // A manuOrgId of 0 or less adds no production-org condition, so settings for every
        // production org of the account count; a null manuOrgId fails when it is unboxed for the
        // comparison.
        if(manuOrgId>0L) {
            unRecoveryFilter.and("prdorg.id", "=", manuOrgId);
        }
        unRecoveryFilter.and("enable", "=", Boolean.TRUE);
        // Only settings in status 'C' and with enable set are read.
        unRecoveryFilter.and("status", "=", 'C');

        // One row per setting entry; an entry carries either a material or a material sort,
        // together with a reductparaset code.
        DataSet unRecoveryDataSet = QueryServiceHelper.queryDataSet(CostRecoveryHelper.ALGOKEY,
            "sca_matreductset",
            "entryentity.material.id as materialId,entryentity.materialsort.id as materialsortId,entryentity.reductparaset as reductparaset",
            unRecoveryFilter.toArray(),
            null);

        Iterator<Row> unRecoveryIt = unRecoveryDataSet.iterator();
        Row row;
        Long materialId;
        Long materialsortId;
        String reductparaset;
        while (unRecoveryIt.hasNext()) {
            row = unRecoveryIt.next();

            materialId = row.getLong("materialId");
            materialsortId = row.getLong("materialsortId");
            reductparaset = row.getString("reductparaset");
            // A material id takes precedence over a material sort, and the sort is used only when
            // the material id is 0. reductparaset "1" puts ids in the first set and "2" in the
            // second; per the log texts below, these are materials never recovered and materials
            // recovered themselves but not as a child. Any other code adds nothing.
            if (materialId != 0L) {
                if ("1".equals(reductparaset)) {
                    unRecoveryMaterialIdSet.add(materialId);
                } else if ("2".equals(reductparaset)) {
                    unRecoverySubMaterialIdSet.add(materialId);
                }
            } else if (materialsortId != 0L) {
                // The sort itself is seeded so its own materials are included. Example: sort 10
                // has a non-leaf child 11, and 11 has a child 12, giving groupIds {10, 11, 12};
                // materials of all three are then read from bd_materialgroupdetail.
                Set<Long> groupIds = new HashSet<>();
                groupIds.add(materialsortId);
                getMaterialGroupSubData(materialsortId, groupIds);
                QFilter tmpFilter = new QFilter("group.id", "in", groupIds);
                DataSet tmpDataSet = QueryServiceHelper.queryDataSet(CostRecoveryHelper.ALGOKEY,
                    "bd_materialgroupdetail",
                    "material as id",
                    tmpFilter.toArray(),
                    null);
                Set<Long> tmpMatIdSet = Sets.newHashSet();
                Iterator<Row> tmpIt = tmpDataSet.iterator();
                Row tmpRow;
                while (tmpIt.hasNext()) {
                    tmpRow = tmpIt.next();
                    tmpMatIdSet.add(tmpRow.getLong("id"));
                }
                // The whole expanded material set goes into one target set, chosen by the same
                // codes as a single material.
                if ("1".equals(reductparaset)) {
                    unRecoveryMaterialIdSet.addAll(tmpMatIdSet);
                } else if ("2".equals(reductparaset)) {
                    unRecoverySubMaterialIdSet.addAll(tmpMatIdSet);
                }
            }
        }
    }

    /**
     * Adds every descendant of group id to groupIds by querying direct children through the parent
     * field and recursing depth first. It runs one query per non-leaf group visited.
     */
    private static void getMaterialGroupSubData(Long id, Set<Long> groupIds) {

        QFilter tmpFilter = new QFilter("parent", "=", id);
        DataSet tmpDataSet = QueryServiceHelper.queryDataSet(CostRecoveryHelper.ALGOKEY,
            "bd_materialgroup",
            "id,isleaf",
            tmpFilter.toArray(),
            null);
        // The DataSet is read directly as an iterator, so it can be consumed only once.
        if (!tmpDataSet.isEmpty()) {
            Row row;
            Long pkid;
            Boolean isleaf;
            while (tmpDataSet.hasNext()) {
                row = tmpDataSet.next();
                pkid = row.getLong("id");
                // Recursion happens only when the id is newly added, so a group reached twice, or
                // a cycle in parent links, is not expanded again.
                if (groupIds.add(pkid)) {
                    isleaf = row.getBoolean("isleaf");
                    // A null or true isleaf stops the descent at that child.
                    if (isleaf != null && !isleaf) {
                        getMaterialGroupSubData(pkid, groupIds);
                    }
                }
            }
        }
    }


    /**
     * 获取当前单据期初更新后的最底层物料
     * @param crParams
     * @param manuCostObjectIdSet
     * @return
     */
    @Deprecated
    public static Set<Long> getLeafMatIds(CostRecoveryParams crParams, Set<Long> manuCostObjectIdSet) {

        // Deprecated form of the overload below. It takes org, account, period and manufacturing
        // org from crParams; the manuOrgIdSet argument is not read.
        Set<Long> leafMatIds = new HashSet<>();

        Set<Long> unRecoveryMaterialIdSet = new HashSet<>();
        Set<Long> unRecoverySubMaterialIdSet = new HashSet<>();

        //获取当前核算方案列表的半成品还原不参与还原的    不参与还原的非金属料材
        buildUnRecoveryMaterial(crParams, unRecoveryMaterialIdSet, unRecoverySubMaterialIdSet);

        // The half-product structure query always filters on prdorg, even when the manufacturing
        // org is 0, unlike the allocation query below.
        QFilter filter = new QFilter("costaccount", "=", crParams.getCostAccountId());
        filter.and("period","=",crParams.getPeriodId());
        filter.and("prdorg","=",crParams.getManuOrgId());

        //半成品结构信息----bop解析的bom
        DataSet bophalfStructureData = QueryServiceHelper.queryDataSet("", "sca_halfprdhide", "material as materialid,entryentity.submaterial as submaterialid", filter.toArray(), null);

        filter = new QFilter("costaccount", "=", crParams.getCostAccountId());
        filter.and("period","=",crParams.getPeriodId());
        if(crParams.getManuOrgId()!=0L) {
            filter.and("manuorg", "=", crParams.getManuOrgId());
        }
        //物料归集结构信息
        DataSet matAllocData = QueryServiceHelper.queryDataSet("", "sca_matalloc", "entryentity.costobejctentry.material as materialid,material.id as submaterialid", filter.toArray(), null);

        //取归集和半成品结构的并集
        DataSet parentAndSubData1 = matAllocData.union(bophalfStructureData).groupBy(new String[] {"materialid","submaterialid"}).finish();
        // Self left join matching each pair's child to pairs where that material is the parent; a
        // child that never appears as a parent gets a null right-side materialid.
        JoinDataSet joinData = parentAndSubData1.leftJoin(parentAndSubData1.copy()).on("submaterialid", "materialid");
        //获取所有的底层子项 过滤条件  materialid is null
        parentAndSubData1 = joinData.select(new String[] {"submaterialid"},new String[] {"materialid"}).finish().filter(" materialid is null");

        for (Row row : parentAndSubData1) {
            leafMatIds.add(row.getLong("submaterialid"));
        }

        // Materials excluded from recovery, in both kinds, also count as leaves, because recovery
        // does not break them down further.
        leafMatIds.addAll(unRecoveryMaterialIdSet);
        leafMatIds.addAll(unRecoverySubMaterialIdSet);

        return leafMatIds;

    }

    /**
     * 获取当前单据期初更新后的最底层物料
     * @param orgId
     * @param costaccountId
     * @param manuOrgId
     * @param periodId
     * @return
     */
    public static Set<Long> getLeafMatIds(Long orgId,Long costaccountId,Long manuOrgId, Long periodId) {

        // Same algorithm as the deprecated overload, with org, account, manufacturing org and
        // period passed explicitly; the half-product query filters on prdorg even when manuOrgId
        // is 0.
        Set<Long> leafMatIds = new HashSet<>();

        Set<Long> unRecoveryMaterialIdSet = new HashSet<>();
        Set<Long> unRecoverySubMaterialIdSet = new HashSet<>();

        //获取当前核算方案列表的半成品还原不参与还原的    不参与还原的非金属料材
        buildUnRecoveryMaterial(orgId,costaccountId,manuOrgId, unRecoveryMaterialIdSet, unRecoverySubMaterialIdSet);

        QFilter filter = new QFilter("costaccount", "=", costaccountId);
        filter.and("period","=",periodId);
        filter.and("prdorg","=",manuOrgId);

        //半成品结构信息----bop解析的bom
        DataSet bophalfStructureData = QueryServiceHelper.queryDataSet("", "sca_halfprdhide", "material as materialid,entryentity.submaterial as submaterialid", filter.toArray(), null);

        filter = new QFilter("costaccount", "=", costaccountId);
        filter.and("period","=",periodId);
        if(manuOrgId!=0L) {
            filter.and("manuorg", "=", manuOrgId);
        }
        //物料归集结构信息
        DataSet matAllocData = QueryServiceHelper.queryDataSet("", "sca_matalloc", "entryentity.costobejctentry.material as materialid,material.id as submaterialid", filter.toArray(), null);

        //取归集和半成品结构的并集
        DataSet parentAndSubData1 = matAllocData.union(bophalfStructureData).groupBy(new String[] {"materialid","submaterialid"}).finish();
        JoinDataSet joinData = parentAndSubData1.leftJoin(parentAndSubData1.copy()).on("submaterialid", "materialid");
        //获取所有的底层子项 过滤条件  materialid is null
        parentAndSubData1 = joinData.select(new String[] {"submaterialid"},new String[] {"materialid"}).finish().filter(" materialid is null");

        for (Row row : parentAndSubData1) {
            leafMatIds.add(row.getLong("submaterialid"));
        }

        leafMatIds.addAll(unRecoveryMaterialIdSet);
        leafMatIds.addAll(unRecoverySubMaterialIdSet);

        return leafMatIds;
    }

    /**
     * Returns orgs that getAllToOrg links to calorg under relation "10" to "05", less any reached
     * through an org linked under "10" to "04" and then "04" to "05". removeAll changes the list
     * that getAllToOrg returned.
     */
    public static List<Long>  getOrgToStOrg(Long calorg){

        Set<Long> prdStorgs = new HashSet<Long>();
        List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", calorg, true);
        for(Long porg : productOrgs) {
            prdStorgs.addAll(OrgUnitServiceHelper.getAllToOrg("04", "05", porg, true));
        }

        List<Long> stOrgs = OrgUnitServiceHelper.getAllToOrg("10", "05", calorg, true);
        stOrgs.removeAll(prdStorgs);

        return stOrgs;

    }

    /**
     * 任务执行后更新下次执行页面参数
     * @param isFail         是否从第一步前检查失败，这时不存在 checkResultId
     * @param args               参数
     * @param checkResultId   强校验结果 id
     */
    public static void afterCalc(boolean isFail,
        CostRecoveryParams args,
        Long checkResultId) {

        // The time field of the task record is copied into the page parameters.
        DynamicObject taskRecord = FactCostReductTaskHelper.getLastTaskRecord(args.getTaskRecordId());
        Long time = taskRecord.getLong("time");

        // 获取最后一次成本校验中的失败与提示数量
        Tuple<Integer, Integer> turper = ReductCheckHelper.getCostReductCalcReportEntryFailCount(checkResultId);
        // 获得sca_costreductcalcreport报告单里的产品成功失败
        Map<String, Integer> sucPrdMap = FactCostReductTaskHelper.getSucByCalcReportId(args.getCalcReportId());

        int sucOrgCnt = 0;
        int sucPrdCnt = 0;
        // The product success count comes from the calculation report only when the run did not
        // fail before the first step; the map must contain "productsize", or unboxing fails.
        if (!isFail) {
            sucPrdCnt = sucPrdMap.get("productsize");
        }
        // Success is all or nothing across the related accounts. Example: 3 related accounts and 1
        // check failure give sucOrgCnt 0 and failOrgCnt 3; no failures and isFail false give 3 and
        // 0.
        if (!isFail && turper.item1 == 0) {
            sucOrgCnt = args.getRelationCostAccountIds().size();
        }
        int failOrgCnt = args.getRelationCostAccountIds().size() - sucOrgCnt;

        // 生成下次需要的参数，这些参数在任务执行历史报告界面展示
        JSONObject pagePara = new JSONObject();
        // The page shows the main account separately, so it is removed from a copy and the params'
        // own set is left intact.
        Set<Long> relaCostaccountIds = new HashSet<Long>();
        relaCostaccountIds.addAll(args.getRelationCostAccountIds());
        relaCostaccountIds.remove(args.getCostAccountId());

        // Every key is new on this object, so accumulate simply sets each value.
        pagePara.accumulate("orgId", args.getCalOrgId());
        pagePara.accumulate("costAccountId", args.getCostAccountId());
        pagePara.accumulate("relaCostAccountIds", relaCostaccountIds);
        pagePara.accumulate("prdOrg", args.getManuOrgId());
        pagePara.accumulate("periodId", args.getPeriodId());
        pagePara.accumulate("time", time);
        pagePara.accumulate("checkFailCount", turper.item1);
        pagePara.accumulate("checkTipCount", turper.item2);
        pagePara.accumulate("isFail", isFail);
        pagePara.accumulate("checkResultId", checkResultId);
        pagePara.accumulate("calcReportId", args.getCalcReportId());
        pagePara.accumulate("sucOrgCnt", sucOrgCnt);
        pagePara.accumulate("failOrgCnt", failOrgCnt);
        pagePara.accumulate("sucPrdCnt", sucPrdCnt);
        pagePara.accumulate("calcManuOrgIds", args.getCalcManuOrgIds());
        pagePara.accumulate("currencyId",args.getCurrencyId());

        // Stored as a JSON string on the task record for the next execution page to read.
        FactCostReductTaskHelper.updateNextPagePara(args.getTaskRecordId(), pagePara.toString());
    }

    /**
     * Adds the keys org, period, costaccount and prdorg, copied from calOrgId, periodId,
     * costAccountId and manuOrgId, and drops startDate. If param already holds one of the new
     * keys, json-lib's accumulate turns it into an array rather than replacing it.
     */
    public static String changeSomeValue(String param) {

        JSONObject json = JSONObject.fromObject(param);
        json.accumulate("org", json.getLong("calOrgId"));
        json.accumulate("period", json.getLong("periodId"));
        json.accumulate("costaccount", json.getLong("costAccountId"));
        json.accumulate("prdorg", json.getLong("manuOrgId"));
        json.remove("startDate");

        return SerializationUtils.toJsonString(json);
    }


    /**
     * Two dependent lookups: the default sub element of type "001" first, then its element through
     * cad_elementdetail using that sub element id. Only the first row of each result is used, and
     * an empty result throws on index 0.
     */
    public static void setDefaultElementId(CostRecoveryParams crParams) {

        QFilter eleFilter = new QFilter("type", "=", "001");
        eleFilter.and("defaultvalue", "=", true);
        DynamicObject[] dyo = BusinessDataServiceHelper.load("cad_subelement", "id", eleFilter.toArray());
        crParams.setDefaultSubElementId(dyo[0].getLong("id"));

        eleFilter = new QFilter("subelement.id", "=", crParams.getDefaultSubElementId());
        dyo = BusinessDataServiceHelper.load("cad_elementdetail", "element.id", eleFilter.toArray());
        crParams.setDefaultElementId(dyo[0].getLong("element.id"));
    }


    /**
     * Writes "***alias-->" followed by ",id" for each id; a null set logs only the header. Output
     * is split into chunks of 8000 characters, so a 20000-character line is logged as 8000, 8000
     * and 4000.
     */
    public static void logInfoIdSet(Log logger,String alias,Set<Long> idSet) {
        StringBuilder infoSb = new StringBuilder();
        infoSb.append("***");
        infoSb.append(alias);
        infoSb.append("-->");
        if(idSet!=null) {
            for(Long id:idSet) {
                infoSb.append(",");
                infoSb.append(id);
            }
        }
        String tmp = infoSb.toString();
        while(tmp.length()>8000){
            logger.info(tmp.substring(0,8000));
            tmp = tmp.substring(8000,tmp.length());
        }
        logger.info(tmp);
    }


    /**
     * Builds one pair of excluded-material sets per cost account, keyed by account id. Each
     * account's own calculation org is used with the single manufacturing org from crParams; a
     * repeated account id overwrites the earlier entry.
     */
    public static void setUnRecoveryMaterialIdSetting(Log logger,CostRecoveryParams crParams, Long reportId,
                                                      DynamicObject[] costaccountColl,
                                                      Map<Long, Set<Long>> unRecoveryMaterialIdMap,
                                                      Map<Long, Set<Long>> unRecoverySubMaterialIdMap) {
        for (DynamicObject costaccountDyo : costaccountColl) {
            Long orgId  = costaccountDyo.getLong("calorg.id");
            Long costaccountId = costaccountDyo.getLong("id");
            Set<Long> unRecoveryMaterialIdSet = Sets.newHashSet();
            Set<Long> unRecoverySubMaterialIdSet = Sets.newHashSet();

            CostRecoveryHelper.buildUnRecoveryMaterial(orgId,
                    costaccountId,
                    crParams.getManuOrgId(),
                    unRecoveryMaterialIdSet,
                    unRecoverySubMaterialIdSet);
            // Sets are stored even when empty, so every account in costaccountColl has a key in
            // both maps.
            unRecoveryMaterialIdMap.put(costaccountId, unRecoveryMaterialIdSet);
            unRecoverySubMaterialIdMap.put(costaccountId, unRecoverySubMaterialIdSet);
            logInfoIdSet(logger,
                    String.format(
                            ResManager.loadKDString("%1$s:不参与还原的物料ID,unRecoveryMaterialIdSet,costaccountId:%2$s", "CostRecoveryHelper_4",
                                    "macc-sca-algox"),reportId,
                            costaccountId),
                    unRecoveryMaterialIdSet);
            logInfoIdSet(logger,
                    String.format(
                            ResManager.loadKDString("%1$s:本身参与还原，为子项时不参与还原的物料ID,unRecoverySubMaterialIdSet,costaccountId:%2$s","CostRecoveryHelper_5",
                                    "macc-sca-algox"),reportId,
                            costaccountId),
                    unRecoverySubMaterialIdSet);
        }
    }

    /**
     * 设置是否还原的物料
     *
     * @param logger
     * @param crParams
     * @param reportId
     * @param costaccountColl
     * @param unRecoveryMaterialIdMap
     * @param unRecoverySubMaterialIdMap
     */
    public static void setUnRecoveryOrgMaterialIdSetting(Log logger,
            CostRecoveryParams crParams,
            Long reportId,
            DynamicObject[] costaccountColl,
            Map<String, Set<Long>> unRecoveryMaterialIdMap,
            Map<String, Set<Long>> unRecoverySubMaterialIdMap) {
        // Keys are "orgId@storageOrgId" in the org-and-manufacturing-org dimension and "orgId@0"
        // otherwise.
        Set<Long> unRecoveryMaterialIdSet;
        Set<Long> unRecoverySubMaterialIdSet;
        for (DynamicObject costaccountDyo : costaccountColl) {
            Long orgId = costaccountDyo.getLong("calorg.id");
            Long costaccountId = costaccountDyo.getLong("id");
            // In this dimension, settings are read separately for each manufacturing org that
            // getAllToOrg links to the account's org under "10" to "04".
            if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue()
                    .equals(crParams.getCalDimension())) {
                List<Long> manuOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, true);
                for (Long manuorg : manuOrgs) {
                    unRecoveryMaterialIdSet = Sets.newHashSet();
                    unRecoverySubMaterialIdSet = Sets.newHashSet();

                    CostRecoveryHelper.buildUnRecoveryMaterial(orgId, costaccountId, manuorg,
                            unRecoveryMaterialIdSet, unRecoverySubMaterialIdSet);
                    // The same set instances are stored under every org linked under "04" to "05",
                    // so a change made through one key shows under all of them. When two
                    // manufacturing orgs reach the same org, or two accounts share an org, the
                    // later put wins.
                    List<Long> stOrgs = OrgUnitServiceHelper.getAllToOrg("04", "05", manuorg, true);
                    for (Long storg : stOrgs) {
                        String key = String.format("%s@%s", orgId, storg);
                        unRecoveryMaterialIdMap.put(key, unRecoveryMaterialIdSet);
                        unRecoverySubMaterialIdMap.put(key, unRecoverySubMaterialIdSet);
                    }
                    logInfoIdSet(logger, String.format(ResManager.loadKDString(
                            "%1$s:不参与还原的物料ID,unRecoveryMaterialIdSet,costaccountId:%2$s,manuorgId:%3$s",
                            "CostRecoveryHelper_6", "macc-sca-algox"), reportId, costaccountId,
                            manuorg), unRecoveryMaterialIdSet);
                    logInfoIdSet(logger, String.format(
                            ResManager
                                    .loadKDString(
                                            "%1$s:本身参与还原，为子项时不参与还原的物料ID,unRecoverySubMaterialIdSet,costaccountId:%2$s,manuorgId:%3$s",
                                            "CostRecoveryHelper_7", "macc-sca-algox"),
                            reportId, costaccountId, manuorg), unRecoverySubMaterialIdSet);
                }
            } else {
                unRecoveryMaterialIdSet = Sets.newHashSet();
                unRecoverySubMaterialIdSet = Sets.newHashSet();
                // Manufacturing org 0 reads settings without a production-org filter.
                String key = String.format("%s@0", orgId);
                CostRecoveryHelper.buildUnRecoveryMaterial(orgId, costaccountId, 0L,
                        unRecoveryMaterialIdSet, unRecoverySubMaterialIdSet);
                // Unlike the branch above, empty sets are not stored, so a missing key here means
                // nothing is excluded for that org.
                if (!CollectionUtils.isEmpty(unRecoveryMaterialIdSet)) {
                    unRecoveryMaterialIdMap.put(key, unRecoveryMaterialIdSet);
                }
                if (!CollectionUtils.isEmpty(unRecoverySubMaterialIdSet)) {
                    unRecoverySubMaterialIdMap.put(key, unRecoverySubMaterialIdSet);
                }
            }
        }
    }

    /**
     * 设置公共基础信息
     *
     * @param crParams
     * @return
     */
    public static DynamicObject[] setCommonAttribute(CostRecoveryParams crParams) {
        // The next period drives the filter in getModifyMaterialIdSet.
        crParams.setNextPeriodId(PeriodHelper.getNextPeriod(crParams.getPeriodId()).getLong("id"));
        // 设置币别
        crParams.setCurrencyId(
                CurrencyHelper.getCurrencyByCostAccountId(crParams.getCostAccountId()));
        // 金额精度
        crParams.setAmtScale(CurrencyHelper.getAmtSacleByCurrencyId(crParams.getCurrencyId()));
        // 单位成本精度
        crParams.setPriceScale(CurrencyHelper.getPriceSacleByCurrencyId(crParams.getCurrencyId()));
        // Dates the caller has already set are kept; when the period returns no dates, both stay
        // unset.
        if (crParams.getStartDate() == null) {
            Date[] dateArr = PeriodHelper.getPeriodStartAndEndTime(crParams.getPeriodId());
            if (dateArr != null) {
                crParams.setStartDate(dateArr[0]);
                crParams.setEndDate(dateArr[1]);
            }
        }
        // The main account is always added to the related accounts, so the load below and later
        // filters include it.
        if (crParams.getRelationCostAccountIds() == null) {
            crParams.setRelationCostAccountIds(Sets.newHashSet());
        }
        crParams.getRelationCostAccountIds().add(crParams.getCostAccountId());
        Set<Long> calOrgIdSet = Sets.newHashSetWithExpectedSize(64);
        // The returned array carries calorg.id for each related account, which the setUnRecovery
        // methods read as costaccountColl.
        DynamicObject[] costaccountColl = BusinessDataServiceHelper.load("cal_bd_costaccount",
                "calorg.id", new QFilter[] {new QFilter("id", "in", crParams.getRelationCostAccountIds())});
        for (DynamicObject dynamicObject : costaccountColl) {
            calOrgIdSet.add(dynamicObject.getLong("calorg.id"));
        }
        crParams.setRelationCalOrgIds(calOrgIdSet);
        return costaccountColl;
    }
    /**
     * 获取上一期期末更新后的物料结构
     *
     * @param crParams
     * @param materialIdSet
     * @return
     */
    public static Map<Long, Set<Long>> getModifyMaterialIdSet(CostRecoveryParams crParams,
            Set<Long> materialIdSet) {
        // Filters on the related org and account ids set by setCommonAttribute, and adds a
        // production-org condition only for a non-zero manufacturing org.
        QFilter noAutoFilter = new QFilter("org.id", "in", crParams.getRelationCalOrgIds());
        noAutoFilter.and("costaccount.id", "in", crParams.getRelationCostAccountIds());
        if (crParams.getManuOrgId() != 0L) {
            noAutoFilter.and("prdorg.id", "=", crParams.getManuOrgId());
        }
        // Reads next-period structures flagged ismodify for the requested materials only.
        noAutoFilter.and("period.id", "=", crParams.getNextPeriodId());
        noAutoFilter.and("ismodify", "=", true);
        noAutoFilter.and("material.id", "in", materialIdSet);
        Map<Long, Set<Long>> result = Maps.newHashMapWithExpectedSize(16);
        DynamicObject[] modifyObjs = BusinessDataServiceHelper.load("sca_halfprdstructure",
                "org.id,material.id", new QFilter[] {noAutoFilter});
        Set<Long> modifyMaterialIds;
        Long calOrgId;
        // Groups material ids by org. Example: rows (org 1, mat 5), (org 1, mat 6) and (org 2, mat
        // 5) give {1: {5, 6}, 2: {5}}; an org with no modified row has no key.
        for (DynamicObject dynamicObject : modifyObjs) {
            calOrgId = dynamicObject.getLong("org.id");
            modifyMaterialIds = result.computeIfAbsent(calOrgId, p -> Sets.newHashSet());
            modifyMaterialIds.add(dynamicObject.getLong("material.id"));
        }
        return result;
    }
}
