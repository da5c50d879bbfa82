/*
 * Finds materials that occur again under their own descendants in a set of parent and child
 * material links, and fails the check when such nesting is reported. doCheck reads the
 * CalcMaterial set from the context parameter "LegalCheckLvlMats" and groups its entries by parent
 * id. From every material that has children it calls setPath recursively, which writes id and
 * number paths and collects one CalcMaterial per repeat. The repeats go to
 * RestoreCheckerCommon.dealNestMaterial. The static helpers build such link sets: dealCurMat turns
 * joined query rows into parent and child nodes, and addCalMatGroup with addMaterial adds links
 * from cost-account group records.
 */
package kd.macc.sca.algox.restore.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.sca.algox.calc.input.CalcMaterial;
import kd.macc.sca.algox.restore.RestoreCheckerCommon;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.PeriodHelper;

/**
 * Runs as a single calc-check action; its outcome is written to the single check context supplied
 * by the base class.
 */
public class RestoreNestMatCheck extends AbstractSingleCalcCheckAction {
    /**
     * Used by the static helpers, which write their relation dumps at error level.
     */
    private static final Log logger = LogFactory.getLog(RestoreNestMatCheck.class);

    @Override
    public void doCheck() {
        CalcCheckContext context = this.getContext();
        // The set comes from an earlier step through the context params; its elements get their
        // level and paths rewritten below, and the set itself is cleared at the end.
        Set<CalcMaterial> calcMat = (Set)context.getParams().get("LegalCheckLvlMats");
        // A missing or empty set leaves the check result untouched, so the check counts as passed
        // by default.
        if (CadEmptyUtils.isEmpty(calcMat)) {
            return;
        }
        Map<Long, List<CalcMaterial>> parentSubMaterialMap = Maps.newHashMapWithExpectedSize(16);
        Iterator calcMatIterator = calcMat.iterator();

        while(calcMatIterator.hasNext()) {
            CalcMaterial calcMaterial = (CalcMaterial)calcMatIterator.next();
            // Only entries with a positive parent id are children; entries with parent 0 stay out
            // of the map and can only act as starting points.
            if (calcMaterial.getParentId() > 0L) {
                ((List)parentSubMaterialMap.computeIfAbsent(calcMaterial.getParentId(), (t) -> {
                    return Lists.newArrayList();
                })).add(calcMaterial);
            }
        }

        Map<Long, Integer> materialLevelMap = new HashMap(512);
        List<CalcMaterial> nestMats = new ArrayList();
        Iterator rootMatIterator = calcMat.iterator();

        // Every material whose id is a key of the map, meaning it has at least one child, starts a
        // walk, not only top-level ones, so a material can be walked more than once and each walk
        // rewrites the shared child objects.
        while(rootMatIterator.hasNext()) {
            CalcMaterial rootMat = (CalcMaterial)rootMatIterator.next();
            if (parentSubMaterialMap.containsKey(rootMat.getMaterialId())) {
                // The start node's paths hold only its own id and number; setPath appends "@" plus
                // each descendant's id and number to them.
                rootMat.setPath(rootMat.getMaterialId() + "");
                rootMat.setNumberPath(rootMat.getMaterialNumber());
                this.setPath(rootMat, parentSubMaterialMap, materialLevelMap, nestMats);
            }
        }

        // This empties the same set object held in the context params; nestMats are separate
        // objects, so clearing does not affect them.
        calcMat.clear();
        String checkDesc = ResManager.loadKDString("物料存在嵌套关系，请检查", "RestoreNestMatCheck_0", "macc-sca-algox", new Object[0]);
        // Must run before the test below, which decides pass or fail only from the detail results
        // present after this call.
        RestoreCheckerCommon.dealNestMaterial(context, this.getSingleCheckContext(), nestMats);
        // Any detail result turns the check into a failure with the localized nesting message.
        if (!CadEmptyUtils.isEmpty((List)this.getSingleCheckContext().getCheckDetailResult())) {
            this.getSingleCheckContext().setCheckResult(checkDesc);
            this.getSingleCheckContext().setPass(false);
        }
    }

    /**
     * Builds the link set from a cached DataSet in the "CacheMaterialDs" param instead of
     * querying; a null or empty data set gives an empty set.
     */
    private static Set<CalcMaterial> getCalcMatNew(CalcCheckContext args) {
        Set<CalcMaterial> materials = new HashSet(16);
        Map<String, CalcMaterial> matNodesMap = Maps.newHashMapWithExpectedSize(10);
        DataSet cacheMatallocDataSet = (DataSet)args.getParams().get("CacheMaterialDs");
        if (cacheMatallocDataSet != null && !cacheMatallocDataSet.isEmpty()) {
            dealCurMat(cacheMatallocDataSet, matNodesMap);
            materials.addAll(matNodesMap.values());
            return materials;
        } else {
            return materials;
        }
    }

    /**
     * Builds the link set in three stages. Planned output bills of the period give cost object
     * ids. Material allocations for those cost objects, joined to the cost object's own material,
     * give parent and child links. Previous-period calc results for other active cost objects give
     * parent-only nodes. Cost-account group links are then added, and the result merges the group
     * links with the deduplicated nodes.
     */
    private static Set<CalcMaterial> getCalcMat(CalcCheckContext args) {
        Set<CalcMaterial> materials = new HashSet(16);
        Map<String, CalcMaterial> matNodesMap = Maps.newHashMapWithExpectedSize(10);
        List<QFilter> qFilterList = new ArrayList(10);
        QFilter qfStartDate = new QFilter("bizdate", ">=", args.getPeriodStartDate());
        QFilter qfEndDate = new QFilter("bizdate", "<=", args.getPeriodEndDate());
        QFilter qfBillStatus = new QFilter("billstatus", "=", "C");
        QFilter allocstatus = new QFilter("allocstatus", "=", "2");
        QFilter qfAppNum = new QFilter("appnum", "=", "sca");
        // Planned bills are filtered by accountorg, while allocation and calc-result queries use
        // org; both take the same org id.
        QFilter qfOrg = new QFilter("org", "=", args.getOrgId());
        QFilter accountorg = new QFilter("accountorg", "=", args.getOrgId());
        QFilter qfCostAcount = new QFilter("costaccount", "=", args.getCostAccountId());
        QFilter qfPeriod = new QFilter("period", "=", args.getPeriodId());
        String algoKey = "kd.macc.sca.algox.utils.RestoreCalcHelper.getCalcMat1";
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("costobject");
        qFilterList.add(accountorg);
        qFilterList.add(qfBillStatus);
        qFilterList.add(qfAppNum);
        qFilterList.add(qfStartDate);
        qFilterList.add(qfEndDate);
        DataSet planned = QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill", selectFields.toString(), (QFilter[])qFilterList.toArray(new QFilter[0]), (String)null);
        Set<Long> costObjectId = new HashSet(1024);

        Row row;
        // Each row's cost object id is added in the loop's update clause after the row is read;
        // the set drops repeats across bills.
        for(Iterator plannedIterator = planned.iterator(); plannedIterator.hasNext(); costObjectId.add(row.getLong("costobject"))) {
            row = (Row)plannedIterator.next();
        }

        DataSet data;
        // With no planned cost objects no allocation query runs, and only the previous-period
        // stage can add nodes.
        if (costObjectId.size() > 0) {
            QFilter qfCostObject = new QFilter("entryentity.costobejctentry", "in", costObjectId);
            // Entry id above 0 keeps only rows that have an allocation entry, and return items are
            // excluded.
            QFilter qfMaterialEntry = new QFilter("entryentity.id", ">", 0L);
            qfMaterialEntry.and("isreturnitem", "=", false);
            algoKey = "kd.macc.aca.algox.utils.RestoreCalcHelper.getCalcMat2";
            selectFields.setLength(0);
            selectFields.append("costcenter,material.masterid AS submaterial,material.number AS submaterialnumber").append(",auxpty AS subauxpty,matversion AS submatversion").append(",entryentity.costobejctentry AS costobject");
            DataSet matAllocData = QueryServiceHelper.queryDataSet(algoKey, "sca_matalloc", selectFields.toString(), new QFilter[]{qfCostObject, qfOrg, qfCostAcount, qfPeriod, allocstatus, qfAppNum, qfMaterialEntry}, (String)null);
            QFilter qfCostObjectId = new QFilter("id", "in", costObjectId);
            selectFields.setLength(0);
            selectFields.append("id,material.masterid AS material,material.number AS materialnumber,auxpty AS auxpty").append(",bomversion AS matversion");
            DataSet costObjectData = QueryServiceHelper.queryDataSet(algoKey, "cad_costobject", selectFields.toString(), new QFilter[]{qfCostObjectId}, (String)null);
            selectFields.setLength(0);
            selectFields.append("costcenter,submaterial,submaterialnumber,subauxpty,costobject,submatversion");
            String[] matAllocFields = selectFields.toString().split(",");
            selectFields.setLength(0);
            selectFields.append("material,materialnumber,auxpty,matversion");
            String[] costObjectFields = selectFields.toString().split(",");
            // Each allocation row gets the produced material of its cost object as parent fields;
            // the left join keeps allocation rows with no matching cost object.
            data = matAllocData.leftJoin(costObjectData).on("costobject", "id").select(matAllocFields, costObjectFields).finish();
            dealCurMat(data, matNodesMap);
        }

        algoKey = "kd.macc.aca.algox.utils.RestoreCalcHelper.getCalcMat3";
        selectFields.setLength(0);
        selectFields.append("costobject");
        QFilter[] filters = null;
        // From here the period filter points at the previous period, so calc results are read for
        // the prior period only.
        qfPeriod = new QFilter("period", "=", PeriodHelper.getPrePeriodId(args.getPeriodId()));
        QFilter qfbizstatus = new QFilter("costobject.bizstatus", "=", "A");
        // A "not in" filter is added only when there are ids, so an empty list never reaches the
        // filter.
        if (costObjectId.size() == 0) {
            filters = new QFilter[]{qfOrg, qfCostAcount, qfPeriod, qfbizstatus};
        } else {
            QFilter qfCostObject = new QFilter("costobject", "not in", costObjectId);
            filters = new QFilter[]{qfOrg, qfCostAcount, qfCostObject, qfPeriod, qfbizstatus};
        }

        // The existence check avoids the full query when no previous-period result matches.
        boolean prePeriodDataExist = QueryServiceHelper.exists("sca_calcresult", filters);
        if (prePeriodDataExist) {
            algoKey = "kd.macc.sca.formplugin.restore.check.RestoreNestMatCheck.getCalcMat4";
            selectFields.setLength(0);
            // The sub fields are constant 0, so dealCurMat builds only parent nodes from these
            // rows.
            selectFields.append("costcenter, 0 AS submaterial,0 AS submaterialnumber").append(",0 AS subauxpty,0 AS submatversion");
            selectFields.append(",costobject").append(",entryentity.material AS material").append(",entryentity.material.number AS materialnumber").append(",entryentity.auxpty AS auxpty").append(",entryentity.matversion AS matversion");
            data = QueryServiceHelper.queryDataSet(algoKey, "sca_calcresult", selectFields.toString(), filters, (String)null);
            dealCurMat(data, matNodesMap);
        }

        // Group links go straight into materials, not through matNodesMap, so their duplicates are
        // screened by isSameMaterialAndVer instead of by key.
        addCalMatGroup(args, materials);
        StringBuilder sb = new StringBuilder();
        int index = 1;
        Iterator materialIterator = materials.iterator();

        // At this point materials holds only the group links. Lines "parent->material" are
        // buffered and written whenever the buffer passes 9000 characters, numbered 1, 2 and so
        // on, with the remainder written after the loop.
        while(materialIterator.hasNext()) {
            CalcMaterial material = (CalcMaterial)materialIterator.next();
            sb.append(material.getParentId()).append("->").append(material.getMaterialId()).append("\n");
            if (sb.length() > 9000) {
                logger.error("领用关系" + index + ":{}", sb.toString());
                ++index;
                sb.setLength(0);
            }
        }

        if (sb.length() > 0) {
            logger.error("领用关系" + index + ":{}", sb.toString());
            sb.setLength(0);
        }

        materials.addAll(matNodesMap.values());
        return materials;
    }

    /**
     * Converts rows with material and submaterial columns into nodes keyed
     * "id@auxprop@version@parentId". A parent node gets level 0 and no parent id set. A child,
     * e.g. sub 200 with aux 3, version 4 and parent 100, gets key "200@3@4@100" and level 1.
     */
    private static void dealCurMat(DataSet data, Map<String, CalcMaterial> matNodesMap) {
        Iterator<Row> it = data.iterator();
        Row row = null;
        Long curMatId = 0L;
        Long subMatId = 0L;
        CalcMaterial material = null;
        CalcMaterial subMaterial = null;

        while(it.hasNext()) {
            row = (Row)it.next();
            curMatId = row.getLong("material");
            if (curMatId != 0L) {
                material = new CalcMaterial();
                material.setMaterialId(curMatId);
                material.setMaterialNumber(row.getString("materialnumber"));
                material.setLevel(0);
                material.setMaterialAuxPropId(row.getLong("auxpty"));
                material.setMaterialVer(row.getLong("matversion"));
                subMatId = row.getLong("submaterial");
                String key = String.format("%s@%s@%s@%s", material.getMaterialId(), material.getMaterialAuxPropId(), material.getMaterialVer(), material.getParentId());
                // putIfAbsent keeps the first node for a key, so the same material repeated across
                // rows yields one node.
                matNodesMap.putIfAbsent(key, material);
            }

            if (subMatId != 0L) {
                subMaterial = new CalcMaterial();
                subMaterial.setParentId(curMatId);
                subMaterial.setMaterialId(row.getLong("submaterial"));
                subMaterial.setMaterialNumber(row.getString("submaterialnumber"));
                subMaterial.setMaterialAuxPropId(row.getLong("subauxpty"));
                subMaterial.setMaterialVer(row.getLong("submatversion"));
                // The child inherits the parent's aux property and version as its parent fields,
                // and its level becomes the parent's 0 plus 1.
                if (material != null) {
                    subMaterial.setPmaterialAuxPropId(material.getMaterialAuxPropId());
                    subMaterial.setPmaterialVer(material.getMaterialVer());
                    subMaterial.setLevel(material.getLevel() + 1);
                }

                String key = String.format("%s@%s@%s@%s", subMaterial.getMaterialId(), subMaterial.getMaterialAuxPropId(), subMaterial.getMaterialVer(), subMaterial.getParentId());
                matNodesMap.putIfAbsent(key, subMaterial);
            }
        }

    }

    /**
     * Linear scan that returns true as soon as one element matches on material id, aux property,
     * version and parent id, and false when the set is exhausted.
     */
    private static boolean isSameMaterialAndVer(CalcMaterial material, Set<CalcMaterial> materials) {
        Iterator matIterator = materials.iterator();

        CalcMaterial mat;
        do {
            if (!matIterator.hasNext()) {
                return false;
            }

            mat = (CalcMaterial)matIterator.next();
        } while(material.getMaterialId() != mat.getMaterialId() || material.getMaterialAuxPropId() != mat.getMaterialAuxPropId() || material.getMaterialVer() != mat.getMaterialVer() || material.getParentId() != mat.getParentId());

        return true;
    }

    /**
     * Reads cost-account group records and keeps only entries whose cost record entry belongs to
     * the period and cost account and passes the bill filters. Within each group record, every
     * source material (type "0") is linked under every target material of a different id.
     */
    private static void addCalMatGroup(CalcCheckContext args, Set<CalcMaterial> materials) {
        QFilter acctGrpRecordFilter = new QFilter("entryentity.costaccount.id", "=", args.getCostAccountId());
        DataSet acctGrpRecordData = QueryServiceHelper.queryDataSet("", "cal_account_grouprecord", "entryentity.type as type,bizgrouprecordid,entryentity.costrecordentryid as billentryid,entryentity.material.id as materialid,entryentity.material.number as materialnumber", new QFilter[]{acctGrpRecordFilter}, (String)null);
        QFilter filter = new QFilter("period.id", "=", args.getPeriodId());
        filter.and("costaccount.id", "=", args.getCostAccountId());
        filter.and("isinitbill", "=", false);
        filter.and("issplitcreate", "=", false);
        filter.and("entry.accounttype", "=", "D");
        DataSet billData = QueryServiceHelper.queryDataSet("", "cal_costrecord_subentity", "entry.id as costrecordentryid", new QFilter[]{filter}, (String)null);
        JoinDataSet joinDiffDataSet = acctGrpRecordData.leftJoin(billData).on("billentryid", "costrecordentryid");
        // Rows without a matching cost record entry are dropped, and ordering by group record id
        // makes each group's rows contiguous, which the change detection below relies on.
        DataSet data = joinDiffDataSet.select(new String[]{"bizgrouprecordid", "type", "materialid", "materialnumber"}, new String[]{"costrecordentryid"}).finish().filter(" costrecordentryid is not null").orderBy(new String[]{"bizgrouprecordid", "type"});
        // Zero marks that no group has been read yet, so the first row never triggers a flush.
        Long lastBizgrouprecordid = 0L;
        Set<Long> srcBillMatIDs = new HashSet(16);
        Set<Long> targBillMatIDs = new HashSet(16);
        // Filled from every row so that addMaterial can find the number for both sides of a link.
        Map<Long, String> matIdAndNumber = new HashMap(16);
        StringBuilder groupMatIds = new StringBuilder();
        Iterator dataIterator = data.iterator();

        Long currBizgrouprecordid;
        while(dataIterator.hasNext()) {
            Row row = (Row)dataIterator.next();
            matIdAndNumber.put(row.getLong("materialid"), row.getString("materialnumber"));
            currBizgrouprecordid = row.getLong("bizgrouprecordid");
            // A new group record starts: link the finished group's source materials to its target materials
            if (lastBizgrouprecordid.compareTo(0L) != 0 && lastBizgrouprecordid.compareTo(currBizgrouprecordid) != 0) {
                Iterator srcIterator = srcBillMatIDs.iterator();

                while(srcIterator.hasNext()) {
                    Long srcMatId = (Long)srcIterator.next();
                    Iterator tarIterator = targBillMatIDs.iterator();

                    while(tarIterator.hasNext()) {
                        Long tarMatId = (Long)tarIterator.next();
                        // A material that is both source and target in one group is not linked to
                        // itself.
                        if (srcMatId.compareTo(tarMatId) != 0) {
                            addMaterial(materials, tarMatId, srcMatId, groupMatIds, matIdAndNumber);
                        }
                    }
                }

                srcBillMatIDs.clear();
                targBillMatIDs.clear();
                // After the previous group is flushed, the current row starts the new group.
                // Example: group 5 has rows (type 0, 100) and (type 1, 200); the first row of
                // group 6 flushes them, adding node 200 at level 0 and node 100 under 200 at level
                // 1.
                if ("0".equals(row.getString("type"))) {
                    srcBillMatIDs.add(row.getLong("materialid"));
                } else {
                    targBillMatIDs.add(row.getLong("materialid"));
                }
            } else if ("0".equals(row.getString("type"))) {
                srcBillMatIDs.add(row.getLong("materialid"));
            } else {
                targBillMatIDs.add(row.getLong("materialid"));
            }

            lastBizgrouprecordid = currBizgrouprecordid;
        }

        // The last group has no following row to trigger its flush, so it is handled here when
        // both sides are present.
        if (!targBillMatIDs.isEmpty() && !srcBillMatIDs.isEmpty()) {
            Iterator remainSrcIterator = srcBillMatIDs.iterator();

            while(remainSrcIterator.hasNext()) {
                // The variable is reused here to hold a source material id, not a group record id.
                currBizgrouprecordid = (Long)remainSrcIterator.next();
                Iterator remainTarIterator = targBillMatIDs.iterator();

                while(remainTarIterator.hasNext()) {
                    Long tarMatId = (Long)remainTarIterator.next();
                    if (currBizgrouprecordid.compareTo(tarMatId) != 0) {
                        addMaterial(materials, tarMatId, currBizgrouprecordid, groupMatIds, matIdAndNumber);
                    }
                }
            }
        }

        logger.error("########从存货增加领用关系物料如下：" + groupMatIds);
    }

    /**
     * Adds the target as a top-level node (parent 0, level 0) and the source as its child at level
     * 1. Neither node sets aux property or version, so duplicate checks compare their default
     * values.
     */
    private static void addMaterial(Set<CalcMaterial> materials, Long tarMatId, Long srcMatId, StringBuilder groupMatIds, Map<Long, String> matIdAndNumber) {
        CalcMaterial material = new CalcMaterial();
        material.setMaterialId(tarMatId);
        material.setParentId(0L);
        material.setLevel(0);
        material.setMaterialNumber((String)matIdAndNumber.get(tarMatId));
        // Each insert scans the whole set, so adding n links costs about n squared comparisons.
        if (!isSameMaterialAndVer(material, materials)) {
            materials.add(material);
        }

        CalcMaterial submaterial = new CalcMaterial();
        submaterial.setMaterialId(srcMatId);
        submaterial.setParentId(tarMatId);
        submaterial.setLevel(1);
        submaterial.setMaterialNumber((String)matIdAndNumber.get(srcMatId));
        if (!isSameMaterialAndVer(submaterial, materials)) {
            materials.add(submaterial);
            // The "src@tar—>" log entry is written only when the child link is new, e.g.
            // "100@200—>".
            groupMatIds.append(srcMatId).append("@");
            groupMatIds.append(tarMatId).append("—>");
        }

    }

    /**
     * Depth-first walk over the children of parentMat that gives each child a level and paths. It
     * records a nest entry and stops when a child id already appears on the parent's path, so
     * every recursion ends. The depth is bounded by the number of distinct ids.
     */
    private void setPath(CalcMaterial parentMat, Map<Long, List<CalcMaterial>> parentSubMaterialMap, Map<Long, Integer> materialLevelMap, List<CalcMaterial> nestMats) {
        List<CalcMaterial> materials = (List)parentSubMaterialMap.get(parentMat.getMaterialId());
        if (materials == null) {
            return;
        }
        Iterator subIterator = materials.iterator();

        while(subIterator.hasNext()) {
            CalcMaterial curMat = (CalcMaterial)subIterator.next();
            parentMat.setIsleaf(false);
            long curMaterialId = curMat.getMaterialId();
            // Levels are kept per material id across all walks in one doCheck, and the deepest
            // level wins. If 200 is stored at 3 and the parent is at 1, it keeps 3. If 200 is
            // stored at 1 and the parent is at 2, it becomes 3.
            if (materialLevelMap.containsKey(curMaterialId) && (Integer)materialLevelMap.get(curMaterialId) >= parentMat.getLevel() + 1) {
                curMat.setLevel((Integer)materialLevelMap.get(curMaterialId));
            } else {
                materialLevelMap.remove(curMaterialId);
                materialLevelMap.put(curMaterialId, parentMat.getLevel() + 1);
                curMat.setLevel(parentMat.getLevel() + 1);
            }

            // The material already appears on the parent's path: record the nesting and stop descending
            if (("@" + parentMat.getPath() + "@").contains("@" + curMat.getMaterialId() + "@")) {
                // Wrapping both sides in "@" matches whole ids only, so id 1 does not match inside
                // 10. Example: parent path "10@20" and child 10 give "@10@20@", which contains
                // "@10@", so the nest path is "10@20@10".
                curMat.setPath(parentMat.getPath() + "@" + curMat.getMaterialId());
                curMat.setNumberPath(parentMat.getNumberPath() + "@" + curMat.getMaterialNumber());
                // The nest entry is a new object carrying only the repeated paths, so later walks
                // that rewrite curMat do not change it.
                CalcMaterial nestMat = new CalcMaterial();
                nestMat.setPath(parentMat.getPath() + "@" + curMat.getMaterialId());
                nestMat.setNumberPath(parentMat.getNumberPath() + "@" + curMat.getMaterialNumber());
                nestMats.add(nestMat);
            } else {
                curMat.setPath(parentMat.getPath() + "@" + curMat.getMaterialId());
                curMat.setNumberPath(parentMat.getNumberPath() + "@" + curMat.getMaterialNumber());
                // The child's id is not on the path yet, so the walk continues below it with the
                // extended paths.
                this.setPath(curMat, parentSubMaterialMap, materialLevelMap, nestMats);
            }
        }

    }
}
