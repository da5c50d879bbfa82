/*
 * Builds the set of materials that a restore calculation must process, and gives each one a level
 * and a leaf flag so callers can work through them in order. getCalcDataArgs turns a JSON
 * parameter string into CalcDataArgs. getCalcMaterial then uses getCalcMat to collect parent-child
 * material pairs from three sources: material allocations for planned cost objects,
 * previous-period calc results and inventory group records. It levels the pairs top-down from
 * their roots, marks the leaves, pushes the leaves to the deepest level and adds rework materials
 * just above them. The sets are changed in place, and CalcDataArgs receives counts and the maximum
 * level as side effects.
 */
package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.calc.input.CalcDataArgs;
import kd.macc.sca.algox.calc.input.CalcMaterial;

import net.sf.json.JSONObject;

/**
 * 还原计算辅助类
 */
public class RestoreCalcHelper {
    private static final Log logger = LogFactory.getLog(RestoreCalcHelper.class);

    /**
     * replaceAll works on the raw text, so every occurrence is rewritten, not only the keys. For
     * example, the key "period" becomes "periodId" before both parsers read the string.
     */
    public static CalcDataArgs getCalcDataArgs(String calcParam) {
        calcParam = calcParam.replaceAll("org", "orgId");
        calcParam = calcParam.replaceAll("period", "periodId");

        // The text is parsed twice: once by SerializationUtils for the fields that map onto
        // CalcDataArgs, and once as a JSONObject whose values are then set explicitly below. The
        // explicit setters overwrite whatever deserialization produced.
        JSONObject calcParamJs = JSONObject.fromObject(calcParam);
        CalcDataArgs args = (CalcDataArgs) SerializationUtils.fromJsonString(calcParam, CalcDataArgs.class);
        args.setCostAccount(calcParamJs.getLong("costaccount"));
        // notUseVersion is the negation of whether the cost account uses material versions.
        args.setNotUseVersion(!CostTypeHelper.isUseMatVer(calcParamJs.getLong("costaccount")));
        args.setCurrency(CurrencyHelper.getCurrency(calcParamJs.getLong("currencyId")));
        args.setPeriod(calcParamJs.getLong("periodId"));
        args.setValiditycheck(calcParamJs.getBoolean("validitycheck"));
        args.setDomatcoll(calcParamJs.getBoolean("domatcoll"));
        args.setParallel(calcParamJs.getBoolean("parallel"));
        // 日志相关参数
        args.setTaskRecordId(calcParamJs.getLong("taskRecordId"));
        return args;
    }

    /**
     * The order of steps matters here. dealLevel_new needs the initial levels 0 and 1 set by
     * getCalcMat. dealLeaf must run before leaves are filtered. The maximum level must be taken
     * before downLeafLevel runs. Example: with A->B->C and A->D, the levels are A0, B1, C2 and D1,
     * and the leaves are C and D; the maximum is 2, so D moves to level 2.
     */
    public static Set<CalcMaterial> getCalcMaterial(CalcDataArgs args) {
        Set<CalcMaterial> data = getCalcMat(args);
        dealLevel_new(data);
        dealLeaf(data);
        // Leaves are captured before rework materials are appended, so the appended entries keep
        // the level given to them below.
        Set<CalcMaterial> leafMats = data.stream().filter(CalcMaterial::getIsleaf).collect(Collectors.toSet());
        int maxMatLevel = GetMaxLevel(data);
        args.setMaxMatLevel(maxMatLevel);
        // 没有下级的料品，统一放到最底层
        downLeafLevel(leafMats, maxMatLevel);

        // 获取返工料品方案完工类型数据的数据集
        DataSet matAllocData = getReWorkMatAllocData(args);

        // 把返工料品方案完工数据作为上游的虚拟料品加到计算料品中，参与顺序排序
        Set<Long> materialSet = data.stream().map(CalcMaterial::getMaterialId).collect(Collectors.toSet());
        // Rework materials are added only when their material id is not already present, whatever
        // their version or auxiliary property. Because materialSet.add returns false for a repeat,
        // duplicate ids within the query result are also added only once.
        for (Row matAllocDatum : matAllocData) {
            Long reworkMaterial = matAllocDatum.getLong("material");
            if (materialSet.add(reworkMaterial)) {
                CalcMaterial material = new CalcMaterial();
                material.setMaterialId(reworkMaterial);
                material.setMaterialNumber(matAllocDatum.getString("materialnumber"));
                // The rework material sits one level above the bottom, so it is ordered before the
                // leaves. With maxMatLevel 0 this gives -1.
                material.setLevel(maxMatLevel - 1);
                material.setMaterialAuxPropId(matAllocDatum.getLong("auxpty"));
                material.setMaterialVer(matAllocDatum.getLong("matversion"));
                material.setIsleaf(Boolean.TRUE);
                data.add(material);
            }
        }
        return data;
    }

    /**
     * 获取本期返工料品方案完工数据
     *
     * @param args
     * @return
     */
    public static DataSet getReWorkMatAllocData(CalcDataArgs args) {
        // Only allocations that match the current org, cost account and period, belong to app sca,
        // have allocation status "2" and are flagged as return items are selected.
        QFilter reWorkMaterialAllocQF = new QFilter("org", "=", args.getOrgId());
        reWorkMaterialAllocQF.and("costaccount", "=", args.getCostAccount());
        reWorkMaterialAllocQF.and("period", "=", args.getPeriod());
        reWorkMaterialAllocQF.and("appnum", "=", "sca");
        reWorkMaterialAllocQF.and("allocstatus", "=", "2");
        reWorkMaterialAllocQF.and("isreturnitem", "=", true);
        return QueryServiceHelper.queryDataSet("", "sca_matalloc",
                "material,material.number materialnumber,matversion,auxpty", new QFilter[] {reWorkMaterialAllocQF}, null);
    }

    public static Set<CalcMaterial> getCurLevelMat(int level, Set<CalcMaterial> data) {
        // A linear filter on level. The returned set is new, but it holds the same CalcMaterial
        // objects, so changing them changes data.
        Set<CalcMaterial> curCalcMat = data.stream().filter(cm -> cm.getLevel() == level).collect(Collectors.toSet());
        return curCalcMat;
    }

    /**
     * 下级为空的计算料品，放到最底层
     *
     * @param data
     * @param maxLevel
     */
    public static void downLeafLevel(Set<CalcMaterial> data, int maxLevel) {
        // Every material passed in is set to maxLevel. getCalcMaterial passes only the leaf set.
        for (CalcMaterial mat : data) {
            mat.setLevel(maxLevel);
        }
    }

    /**
     * The search starts at 0, so an empty set or all-negative levels yield 0.
     */
    public static int GetMaxLevel(Set<CalcMaterial> data) {
        int maxLevel = 0;
        for (CalcMaterial calcMat : data) {
            if (calcMat.getLevel() > maxLevel) {
                maxLevel = calcMat.getLevel();
            }
        }
        return maxLevel;
    }

    /**
     * Treats every level-0 entry as a root and levels its descendants, without removing level-0
     * entries that also occur as children.
     */
    private static void dealLevel(Set<CalcMaterial> data) {
        // 取顶级节点
        Set<CalcMaterial> topMat = data.stream().filter(c -> c.getLevel() == 0).collect(Collectors.toSet());
        Map<CalcMaterial, Integer> matsLevels = new HashMap<>();
        // 对于每个顶级物料，设置其下级的等级
        for (CalcMaterial mat : topMat) {
            if (!matsLevels.containsKey(mat)) {
                matsLevels.put(mat, 0);
            }
            setLevel(mat, data, matsLevels);
        }
    }

    /**
     * Roots are level-0 entries whose id, version and auxiliary property do not appear in any
     * entry with a nonzero level. Other level-0 entries are dropped from data. Example: if X was
     * added at level 0 for a cost object and also at level 1 under Y, the level-0 record is
     * removed and X is reached only through Y.
     */
    private static void dealLevel_new(Set<CalcMaterial> data) {
        Set<CalcMaterial> topMat = new HashSet<CalcMaterial>(32);
        Set<CalcMaterial> farMat = new HashSet<CalcMaterial>(256);
        Set<CalcMaterial> sonMat = new HashSet<CalcMaterial>(256);
        Set<String> sonMatValue = new HashSet<String>(256);
        // 计算顶级节点
        for (CalcMaterial mat : data) {
            if (mat.getLevel() == 0) {
                farMat.add(mat);
            } else {
                sonMat.add(mat);
                // The string key joins material id, version and auxiliary property, so entries are
                // matched on those three values regardless of parent.
                String value = "" + mat.getMaterialId() + mat.getMaterialVer() + mat.getMaterialAuxPropId();
                sonMatValue.add(value);
            }
        }

        for (CalcMaterial mat : farMat) {
            String value = "" + mat.getMaterialId() + mat.getMaterialVer() + mat.getMaterialAuxPropId();
            if (!sonMatValue.contains(value)) {
                topMat.add(mat);
            }
        }
        // data is cleared and refilled instead of replaced, so the caller's set reflects the
        // removed level-0 entries.
        data.clear();
        data.addAll(topMat);
        data.addAll(sonMat);
        // matsLevels holds the deepest level assigned so far to each material. It is shared across
        // all roots, so a material reached from several roots keeps the largest level.
        Map<CalcMaterial, Integer> matsLevels = new HashMap<>();

        // 对于每个顶级物料，设置其下级的等级
        for (CalcMaterial mat : topMat) {
            if (!matsLevels.containsKey(mat)) {
                matsLevels.put(mat, 0);
            }
            setLevel(mat, data, matsLevels);
        }
    }

    /**
     * Depth-first walk. Each child gets parent level + 1, unless a deeper level is already
     * recorded, and then the walk recurses into it. Example: for A->B, A->C and C->B, visiting B
     * first gives B 1, then C 1, and then C's child B becomes 2. Visiting C first gives B 2, and
     * the later A->B keeps 2 because 2 >= 1.
     */
    private static void setLevel(CalcMaterial mat, Set<CalcMaterial> mats, Map<CalcMaterial, Integer> matsLevels) {
        List<CalcMaterial> subMats = getSubMaterial(mat, mats); // 首先获取其下级物料
        for (CalcMaterial calcMat : subMats) {
            // Lookups in matsLevels depend on CalcMaterial's own equality, since the map is keyed
            // by the objects.
            if (matsLevels.containsKey(calcMat) && matsLevels.get(calcMat) >= (mat.getLevel() + 1)) {
                // 如果已经记录了子物料的等级，且等级大于等于当前等级+1，则沿用已记录的等级
                calcMat.setLevel(matsLevels.get(calcMat));
                // A recorded level above 30 ends this call, including the remaining siblings. This
                // caps the depth, so parent links that loop back cannot recurse forever.
                if (matsLevels.get(calcMat) > 30) {
                    return;
                }
            } else {
                // 否则设置下级物料的等级为当前物料级别+1，并更新matsLevels记录
                calcMat.setLevel(mat.getLevel() + 1);
                // Removing before put leaves the map with exactly one entry for the child, holding
                // the new level.
                matsLevels.remove(calcMat);
                matsLevels.put(calcMat, mat.getLevel() + 1);
                // The check uses the parent's level. If the parent is at 31, the child is set to
                // 32 and then the call returns without recursing into it.
                if (mat.getLevel() > 30) {
                    return;
                }
            }
            // 递归遍历下级物料
            setLevel(calcMat, mats, matsLevels);
        }
    }

    /**
     * 获取指定物料的下级物料
     *
     * @param curMat
     * @param mats
     * @return
     */
    public static List<CalcMaterial> getSubMaterial(CalcMaterial curMat, Set<CalcMaterial> mats) {
        // A child matches when its parent id, parent auxiliary property and parent version equal
        // the current material's id, auxiliary property and version. Each call scans the whole
        // set.
        List<CalcMaterial> subMats = new ArrayList<>(16);
        for (CalcMaterial mat : mats) {
            if (curMat.getMaterialId() == mat.getParentId()
                    && curMat.getMaterialAuxPropId() == mat.getPmaterialAuxPropId()
                    && curMat.getMaterialVer() == mat.getPmaterialVer()) {
                subMats.add(mat);
            }
        }
        return subMats;
    }

    /**
     * Each entry scans all entries, so the cost grows with the square of the set size. setLeaf
     * only clears the flag; an entry with no child keeps the value it was given at creation.
     */
    private static void dealLeaf(Set<CalcMaterial> data) {
        for (CalcMaterial mat : data) {
            setLeaf(mat, data);
        }
    }

    private static void setLeaf(CalcMaterial curMat, Set<CalcMaterial> mats) {
        for (CalcMaterial mat : mats) {
            if (curMat.getMaterialId() == mat.getParentId()
                    && curMat.getMaterialAuxPropId() == mat.getPmaterialAuxPropId()
                    && curMat.getMaterialVer() == mat.getPmaterialVer()) {
                // The first child found is enough to mark the material as a non-leaf.
                curMat.setIsleaf(Boolean.FALSE);
                return;
            }
        }
    }

    /**
     * 获取需要重新计算的物料信息（参与逆推的上级物料）
     * 
     * @param args
     * @return
     */
    private static Set<CalcMaterial> getCalcMat(CalcDataArgs args) {
        // Collects parent-child pairs from planned cost objects, from previous-period calc results
        // and from inventory group records. It also stores the distinct cost object and cost
        // center counts on args.
        Set<CalcMaterial> materials = new HashSet<>(16);
        QFilter qfStartDate = new QFilter("bizdate", ">=", args.getStartDate());
        QFilter qfEndDate = new QFilter("bizdate", "<=", args.getEndDate());
        QFilter qfBillStatus = new QFilter("billstatus", "=", "C");
        QFilter allocstatus = new QFilter("allocstatus", "=", "2");
        QFilter qfAppNum = new QFilter("appnum", "=", "sca");
        QFilter qfOrg = new QFilter("org", "=", args.getOrgId());
        // Planned output bills are filtered by accountorg, while the other tables are filtered by
        // org; both use the same org id from args.
        QFilter accountorg = new QFilter("accountorg", "=", args.getOrgId());
        QFilter qfCostAcount = new QFilter("costaccount", "=", args.getCostAccount());
        QFilter qfPeriod = new QFilter("period", "=", args.getPeriod());
        String algoKey = "kd.macc.sca.algox.utils.RestoreCalcHelper.getCalcMat";

        // 1 成本对象 情况
        // 取本期计划产出单
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("costobject");
        // Only cost object ids are read from audited (status C) planned output bills of app sca
        // within the period dates.
        DataSet planned = QueryServiceHelper.queryDataSet(algoKey + "1", "cad_plannedoutputbill",
                selectFields.toString(), new QFilter[] {accountorg, qfStartDate, qfEndDate, qfBillStatus, qfAppNum},
                null);
        Set<Long> planCostObjectIds = new HashSet<>(256);
        for (Row row : planned) {
            planCostObjectIds.add(row.getLong("costobject"));
        }
        // 取参与计算的成本对象和成本中心
        Set<Long> costObjectIds = new HashSet<Long>(16);
        Set<Long> costCenterIds = new HashSet<Long>(16);
        // 按计划产出单的成本对象ID取物料分配的物料
        if (!planCostObjectIds.isEmpty()) {
            // The "entryentity.id > 0" condition requires an existing entry, and excluding return
            // items leaves rework materials to getReWorkMatAllocData in getCalcMaterial.
            QFilter qfCostObject = new QFilter("entryentity.costobejctentry", "in", planCostObjectIds);
            QFilter qfMaterialEntry = new QFilter("entryentity.id", ">", 0L);
            qfMaterialEntry.and("isreturnitem", "=", false);
            selectFields.setLength(0);
            selectFields
                    .append("costcenter,material.masterid AS submaterial,material.number AS submaterialnumber")
                    .append(",auxpty AS subauxpty,matversion AS submatversion");
            selectFields.append(",entryentity.costobejctentry AS costobject");
            DataSet matAllocData = QueryServiceHelper.queryDataSet(algoKey + "2",
                    "sca_matalloc", selectFields.toString(),
                    new QFilter[] {qfCostObject, qfOrg, qfCostAcount, qfPeriod, allocstatus, qfAppNum, qfMaterialEntry},
                    null);
            // 取成本对象对应的物料
            QFilter qfCostObjectId = new QFilter("id", "in", planCostObjectIds);
            selectFields.setLength(0);
            selectFields.append(
                    "id,material.masterid AS material,material.number AS materialnumber,auxpty AS auxpty,bomversion AS matversion");
            DataSet costObjectData = QueryServiceHelper.queryDataSet(algoKey + "3", "cad_costobject",
                    selectFields.toString(), new QFilter[] {qfCostObjectId}, null);
            selectFields.setLength(0);
            selectFields.append("costcenter,submaterial,submaterialnumber,subauxpty,costobject,submatversion");
            // These name arrays must match the aliases in the two queries, because the join
            // selects fields by name.
            String[] matAllocFields = selectFields.toString().split(",");

            selectFields.setLength(0);
            selectFields.append("material,materialnumber,auxpty,matversion");
            String[] costObjectFields = selectFields.toString().split(",");
            // The left join attaches each allocation row to its cost object's material by matching
            // costobject to id.
            DataSet data = matAllocData.leftJoin(costObjectData).on("costobject", "id")
                    .select(matAllocFields, costObjectFields).finish();
            dealCurMat(data, costObjectIds, costCenterIds, materials);
        }

        // 2 取上期计算结果中仍在产、且不在本期计划产出单中的成本对象
        qfPeriod = new QFilter("period", "=", PeriodHelper.getPrePeriodId(args.getPeriod()));
        QFilter qfbizstatus = new QFilter("costobject.bizstatus", "=", "A");
        QFilter[] filters;
        // "not in" is added only when planned cost objects exist.
        if (planCostObjectIds.size() == 0) {
            filters = new QFilter[] {qfOrg, qfCostAcount, qfPeriod, qfbizstatus};
        } else {
            QFilter qfCostObject = new QFilter("costobject", "not in", planCostObjectIds);
            filters = new QFilter[] {qfOrg, qfCostAcount, qfCostObject, qfPeriod, qfbizstatus};
        }
        selectFields.setLength(0);
        selectFields.append("costobject");
        // This query serves only to test whether any matching calc result exists.
        DataSet costObj = QueryServiceHelper.queryDataSet(algoKey + "4",
                "sca_calcresult", selectFields.toString(), filters, null);
        if (!costObj.isEmpty()) {
            selectFields.setLength(0);
            // Submaterial fields are constant 0. In dealCurMat these rows are therefore added to
            // the cost object and cost center totals but create no material, because a zero
            // submaterial is filtered out there.
            selectFields.append("costcenter, 0 AS submaterial,0 AS submaterialnumber").append(",0 AS subauxpty,0 AS submatversion");
            selectFields.append(",costobject")
                    .append(",entryentity.material AS material").append(",entryentity.material.number AS materialnumber")
                    .append(",entryentity.auxpty AS auxpty,entryentity.matversion AS matversion");
            DataSet calcResult = QueryServiceHelper.queryDataSet(algoKey,
                    "sca_calcresult", selectFields.toString(), filters, null);
            dealCurMat(calcResult, costObjectIds, costCenterIds, materials);
        }

        // The totals cover both the planned and the carried-over cost objects, counted once each.
        args.setTotalCoCount(costObjectIds.size());
        args.setTotalCcCount(costCenterIds.size());

        addCalMatGroup(args, materials);
        // The parent->child lines are logged in numbered chunks. A chunk is flushed once the
        // buffer passes 9000 characters, and the rest is flushed after the loop.
        StringBuilder sb = new StringBuilder();
        int index = 1;
        for (CalcMaterial material : materials) {
            sb.append(material.getParentId()).append("->").append(material.getMaterialId()).append("\n");
            if (sb.length() > 9000) {
                logger.error("领用关系{}:{}", index, sb.toString());
                index++;
                sb.setLength(0);
            }
        }
        if (sb.length() > 0) {
            logger.error("领用关系{}:{}", index, sb.toString());
            sb.setLength(0);
        }
        return materials;
    }

    /**
     * Group record entries for the cost account are kept only if they match a current-period cost
     * record entry. Within each business group, every type "0" material becomes a child of every
     * other material of that group, and the pairs are added to materials through addMaterial.
     */
    private static void addCalMatGroup(CalcDataArgs args, Set<CalcMaterial> materials) {
        QFilter acctGrpRecordFilter = new QFilter("entryentity.costaccount.id", "=", args.getCostAccount());
        DataSet acctGrpRecordData =
                QueryServiceHelper.queryDataSet("kd.macc.sca.algox.utils.RestoreCalcHelper.addCalMatGroup",
                        "cal_account_grouprecord",
                        "entryentity.type as type,"
                                + "bizgrouprecordid,"
                                + "entryentity.costrecordentryid as billentryid,"
                                + "entryentity.material.id as materialid,"
                                + "entryentity.material.number as materialnum", // 取分录上的物料，保证下面的数据都是按分录来进行取
                        new QFilter[] {acctGrpRecordFilter}, null);
        // 计算当期成本记录
        QFilter filter = new QFilter("period.id", "=", args.getPeriod());
        filter.and("costaccount.id", "=", args.getCostAccount());
        filter.and("isinitbill", "=", Boolean.FALSE);
        filter.and("issplitcreate", "=", Boolean.FALSE);
        // The account type "D" condition and the listed source bill types are OR-ed, and that
        // alternative is AND-ed with the period and flag filter.
        QFilter exFilter = new QFilter("entry.accounttype", "=", "D");
        Set<String> billtypes = new HashSet<>(16);
        // 以下来源单据的成本记录也参与取数
        billtypes.add("im_mdc_ominbill");
        billtypes.add("im_mdc_omproorder");
        billtypes.add("im_mdc_omreturnorder");
        billtypes.add("im_mdc_omfeedorder");
        exFilter.or("bizentityobject", "in", billtypes);
        DataSet billData = QueryServiceHelper.queryDataSet("", "cal_costrecord_subentity",
                "entry.id as costrecordentryid",
                new QFilter[] {filter, exFilter}, null);
        // Filtering for non-null costrecordentryid after the left join keeps only the entries that
        // have a matching cost record. Sorting by group id and type lets the loop below detect
        // group boundaries.
        JoinDataSet joinDiffDataSet = acctGrpRecordData.leftJoin(billData).on("billentryid", "costrecordentryid");
        DataSet data =
                joinDiffDataSet.select(new String[] {"bizgrouprecordid", "type", "materialid", "materialnum"},
                        new String[] {"costrecordentryid"}).finish().filter(" costrecordentryid is not null")
                        .orderBy(new String[] {"bizgrouprecordid", "type"});
        // 0 marks "no group read yet", so the first row never triggers a flush.
        Long lastBizgrouprecordid = 0L;
        Set<Long> srcBillMatIDs = new HashSet<>(16);
        Set<Long> targBillMatIDs = new HashSet<>(16);
        StringBuilder groupMatIds = new StringBuilder();
        Map<Long, String> matInfos = new HashMap<Long, String>(16);
        for (Row row : data) {
            Long currBizgrouprecordid = row.getLong("bizgrouprecordid");
            matInfos.put(row.getLong("materialid"), row.getString("materialnum"));
            // 1.存货组bid变化，记录上一个组形成的领用关系，剩下的行加入到新的组数据
            if (lastBizgrouprecordid.compareTo(0L) != 0 && lastBizgrouprecordid.compareTo(currBizgrouprecordid) != 0) {
                for (Long srcMatId : srcBillMatIDs) {
                    for (Long tarMatId : targBillMatIDs) {
                        // A material in both roles within one group is not linked to itself.
                        if (srcMatId.compareTo(tarMatId) != 0) {
                            addMaterial(materials, tarMatId, srcMatId, groupMatIds, matInfos);
                        }
                    }
                }
                srcBillMatIDs.clear();
                targBillMatIDs.clear();
                // 2.按分组类型区分领用方向：类型为0的物料作为下级（被领用）物料，其余作为上级物料
                if ("0".equals(row.getString("type"))) {
                    srcBillMatIDs.add(row.getLong("materialid"));
                } else {
                    targBillMatIDs.add(row.getLong("materialid"));
                }

            } else {
                if ("0".equals(row.getString("type"))) {
                    srcBillMatIDs.add(row.getLong("materialid"));
                } else {
                    targBillMatIDs.add(row.getLong("materialid"));
                }
            }
            lastBizgrouprecordid = currBizgrouprecordid;
        }
        // 3.最后一个组存货以及领用数据处理
        if ((!targBillMatIDs.isEmpty()) && (!srcBillMatIDs.isEmpty())) {
            for (Long srcMatId : srcBillMatIDs) {
                for (Long tarMatId : targBillMatIDs) {
                    if (srcMatId.compareTo(tarMatId) != 0) {
                        addMaterial(materials, tarMatId, srcMatId, groupMatIds, matInfos);
                    }
                }
            }
        }
        logger.error("########从存货增加领用关系物料如下：" + groupMatIds);
    }

    /**
     * The parent is added at level 0 and the child at level 1 under tarMatId, both with auxiliary
     * property and version 0. The log text grows only when the child entry is new.
     */
    private static void addMaterial(Set<CalcMaterial> materials, Long tarMatId, Long srcMatId, StringBuilder groupMatIds,
            Map<Long, String> matInfos) {
        CalcMaterial material = new CalcMaterial();
        material.setMaterialId(tarMatId);
        material.setMaterialNumber(matInfos.get(tarMatId));
        material.setMaterialAuxPropId(0L);
        material.setMaterialVer(0L);
        material.setLevel(0);
        material.setIsleaf(Boolean.FALSE);
        // An entry is skipped when one with the same id, auxiliary property, version and parent
        // already exists.
        if (!isSameMaterialAndVer(material, materials)) {
            materials.add(material);
        }

        CalcMaterial submaterial = new CalcMaterial();
        submaterial.setMaterialId(srcMatId);
        submaterial.setMaterialNumber(matInfos.get(srcMatId));
        submaterial.setParentId(tarMatId);
        submaterial.setMaterialAuxPropId(0L);
        submaterial.setMaterialVer(0L);
        submaterial.setLevel(1);
        if (!isSameMaterialAndVer(submaterial, materials)) {
            materials.add(submaterial);
            groupMatIds.append(srcMatId).append("@");
            groupMatIds.append(tarMatId).append("—>");
        }
    }

    /**
     * Each valid row yields a level-0 parent and a level-1 child. The child carries the parent's
     * auxiliary property and version, which getSubMaterial and setLeaf compare against. Every row,
     * valid or not, adds its cost object and cost center to the totals.
     */
    private static void dealCurMat(DataSet data, Set<Long> costObjectIds, Set<Long> costCenterIds,
            Set<CalcMaterial> materials) {
        CalcMaterial material = null;
        CalcMaterial subMaterial = null;
        for (Row row : data) {
            costObjectIds.add(row.getLong("costobject"));
            costCenterIds.add(row.getLong("costcenter"));
            Long curMatId = row.getLong("material");
            Long subMatId = row.getLong("submaterial");
            // Rows where either the material or the submaterial is 0 create no material. This
            // applies to all carried-over calc result rows.
            if (!curMatId.equals(0L) && !subMatId.equals(0L)) { // 过滤异常数据

                material = new CalcMaterial();
                material.setMaterialId(curMatId); // 物料
                material.setMaterialNumber(row.getString("materialnumber"));
                material.setLevel(0); // 初始化为0，后续set计算正式值
                material.setMaterialAuxPropId(row.getLong("auxpty")); // 辅助属性ID
                material.setMaterialVer(row.getLong("matversion")); // 版本
                material.setIsleaf(Boolean.FALSE);
                if (!isSameMaterialAndVer(material, materials)) {
                    materials.add(material);
                }

                subMaterial = new CalcMaterial();
                subMaterial.setParentId(curMatId);
                subMaterial.setPmaterialAuxPropId(row.getLong("auxpty")); // 上级辅助属性ID
                subMaterial.setPmaterialVer(row.getLong("matversion")); // 上级版本
                subMaterial.setMaterialId(row.getLong("submaterial"));
                subMaterial.setMaterialNumber(row.getString("submaterialnumber"));
                subMaterial.setMaterialAuxPropId(row.getLong("subauxpty"));
                subMaterial.setMaterialVer(row.getLong("submatversion"));
                subMaterial.setLevel(1); // 初始为1，后续set重新计算正式值
                if (!isSameMaterialAndVer(subMaterial, materials)) {
                    materials.add(subMaterial);
                }
            }
        }
    }

    /**
     * 获取指定物料的上级
     *
     * @param material
     * @param mats
     * @return
     */
    private static CalcMaterial getParentMaterialWithVer(CalcMaterial material, Set<CalcMaterial> mats) {
        // Returns the first entry with the same id, auxiliary property and version that has a
        // positive parent id, that is, the material's record as a child, or null if there is none.
        // Which match is found depends on set iteration order.
        for (CalcMaterial mat : mats) {
            if (material.getMaterialId() == mat.getMaterialId()
                    && material.getMaterialAuxPropId() == mat.getMaterialAuxPropId()
                    && material.getMaterialVer() == mat.getMaterialVer() && mat.getParentId() > 0L) {
                return mat;
            }
        }
        return null;
    }

    /**
     * 判断集合中是否已存在了信息相同料品
     *
     * @param material
     * @param materials
     * @return
     */
    private static boolean isSameMaterialAndVer(CalcMaterial material, Set<CalcMaterial> materials) {
        // Four fields must match, so the same material under two different parents stays as two
        // entries.
        for (CalcMaterial mat : materials) {
            if (material.getMaterialId() == mat.getMaterialId()
                    && material.getMaterialAuxPropId() == mat.getMaterialAuxPropId()
                    && material.getMaterialVer() == mat.getMaterialVer()
                    && material.getParentId() == mat.getParentId()) {
                return true;
            }
        }
        return false;
    }


    /**
     * 构建按物料ID不重复的物料列表
     *
     * @param mats
     * @return
     */
    public static Set<CalcMaterial> filterDuplicatedMaterial(Set<CalcMaterial> mats) {
        // Materials are compared by the string form of their id. The first entry added for an id
        // is kept, and the order is lexicographic, so "10" sorts before "9".
        Set<CalcMaterial> matsForCalculate = new TreeSet<>(Comparator.comparing(material -> String.valueOf(material.getMaterialId())));
        matsForCalculate.addAll(mats);
        return matsForCalculate;
    }

    /**
     * 增加无需求产品
     * @param mats
     * @param args
     * @return
     */
    public static Set<CalcMaterial> addNoRequestMatProduct(Set<CalcMaterial> mats, CalcDataArgs args) {
        // step1. 获取完工产出
        String algoKey = "kd.macc.sca.algox.utils.RestoreCalcHelper.addNoRequestMatProduct";
        // Materials of cost objects in audited actual output bills for the org and period dates
        // that are not already in mats are added to it as bare level-0 entries. The same set is
        // changed and returned.
        QFilter orgIdFilter = new QFilter("org", "=", args.getOrgId());
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        QFilter beginDateFilter = new QFilter("bizdate", ">=", args.getStartDate());
        QFilter endDateFilter = new QFilter("bizdate", "<=", args.getEndDate());
        String selectcoField = "entryentity.costobject.material material";
        QFilter[] filters = {orgIdFilter, beginDateFilter, endDateFilter, statusFilter};
        DataSet resultDs =
                QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill", selectcoField, filters, null);
        if (resultDs.isEmpty()) {
            // 无完工产出，返回
            return mats;
        }
        // step2. 获取成品
        Set<Long> finshProducts = new HashSet<>();
        for (Row row : resultDs) {
            finshProducts.add(row.getLong("material"));
        }
        // step3. 去除已有成品物料
        for (CalcMaterial mat : mats) {
            // Materials are compared by id alone, so any entry with that id counts as present,
            // whatever its version or parent.
            finshProducts.remove(mat.getMaterialId());
        }
        if (finshProducts.isEmpty()) {
            // 所有成品均已存在，直接返回
            return mats;
        }
        // step4. 将剩余的成品作为顶级加入到mats
        for (Long productId : finshProducts) {
            CalcMaterial calcMaterial = new CalcMaterial();
            calcMaterial.setMaterialId(productId);
            calcMaterial.setLevel(0);
            mats.add(calcMaterial);
        }
        return mats;
    }
}
