/*
 * Builds the low-level-code material levels for difference allocation. doExecute reads completed
 * material allocations for the period and redirects consumption of joint products to their main
 * product. It then adds source-to-target material pairs from group records and reduces everything
 * to distinct parent/child material edges. MaterialLevelHelper turns those edges into ordered
 * levels plus nested groups. dealNeedCarryMatLevel then moves return-item, actual-output and
 * prior-period purchase-difference materials into a separate second level. The levels, nested
 * groups, cost center count and return-item materials are stored in the shared context for later
 * actions.
 */
package kd.macc.sca.algox.restore.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.calc.input.CalcMaterial;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.CalServiceHelper;
import kd.macc.sca.algox.restore.DiffCalcDataInputFactory;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.MaterialLevelHelper;
import kd.macc.sca.algox.utils.DataSetHelper;
import kd.macc.sca.algox.utils.DataSetXLogUtil;

/**
 * 差异分摊-『计算』-低阶码计算
 */
public class DiffMaterialLvlCalcAction extends AbstractDiffCalcAction {

    private static final Log logger = LogFactory.getLog(DiffMaterialLvlCalcAction.class);


    // ALGO键前缀
    private static final String ALGO_KEY_PRE = "DiffMatLvl-";

    /**
     * 构建低阶码层级数据
     */
    @Override
    protected void doExecute() {
        // Returns before creating a task record entry or touching the context when the context is
        // not in calculation mode.
        if (!getContext().isCalc()) {
            return;
        }
        logger.info("差异分摊-低阶码计算-开始");

        String curItem = DiffReportItemEnum.getName(DiffReportItemEnum.MATERIAL_LVL_CALC.getValue());
        // Registers this step with status "2" and keeps the returned sequence so debug messages
        // are tied to this entry; the same item is set to "4" only after the levels are stored.
        int seq = getResultManager().getTaskRecorder().saveTaskRecordEntry(curItem, DiffReportItemEnum.MATERIAL_LVL_CALC.getValue(), "2");
        long time = System.currentTimeMillis();
        DiffCalcDataArgs args = getContext().getInputArgs();
        DebugInfoMsgHandler msgHander = new DebugInfoMsgHandler(getContext().getInputArgs().getTaskRecordId(), seq);
        // 刷新成组记录信息
        CalServiceHelper.refreshGroupRecord(args);
        // Each row is one allocation edge: submaterial is the consumed material and material is
        // the material of the cost object it was traced to.
        DataSet allocDataSet = buildMatAllocDataSet(args);

        // Debug output is written only when a debug column value is set, and it is filtered by the
        // debug column name and value.
        if (StringUtils.isNotEmpty(args.getDebugColValue())) {
            DataSetXLogUtil.logDataSet(allocDataSet, args.getDebugColName(), args.getDebugColValue(),
                    String.format(ResManager.loadKDString("%s【低阶码-材料分配单-领料数据】",
                            "DiffMaterialLvlCalcAction_0", "macc-sca-algox"), args.getLogUniqueKey()), msgHander);
         }

        allocDataSet = dealMainJoinDataSet(allocDataSet, args, msgHander);
        // Returns null when no group record yields a source/target pair, in which case the union
        // is skipped.
        DataSet matGroupDataSet = addCalMatGroup(getContext().getInputArgs());
        if (matGroupDataSet != null) {
            allocDataSet = DataSetHelper.union(allocDataSet, matGroupDataSet);

            if (StringUtils.isNotEmpty(args.getDebugColValue())) {
                DataSetXLogUtil.logDataSet(allocDataSet, args.getDebugColName(), args.getDebugColValue(),
                        String.format(ResManager.loadKDString("%s【低阶码-成组领料数据】",
                                "DiffMaterialLvlCalcAction_1", "macc-sca-algox"), args.getLogUniqueKey()), msgHander);
            }
        }
        // 构建低阶码
        Set<Long> costcenterIds = Sets.newHashSet();
        // 按成本中心、成本对象分组，统计成本中心数量
        DataSet costcenterDs = allocDataSet.copy().groupBy(new String[]{"costcenter", "costobject"}).finish();
        // Grouping by cost center and cost object first removes duplicate rows, and the set then
        // drops cost centers that repeat across cost objects, so the count is of distinct cost
        // center ids.
        for (Row row : costcenterDs) {
            costcenterIds.add(row.getLong("costcenter"));
        }
        getContext().setTotalCcCount(costcenterIds.size());

        // Reduces the rows to distinct parent/child edges; cost center, cost object, product group
        // and main-product columns are dropped, so the same pair used in several cost centers
        // becomes one edge.
        allocDataSet = allocDataSet
                .groupBy(new String[]{"material", "materialnumber", "auxpty", "matversion", "submaterial",
                        "submaterialnumber", "subauxpty", "submatversion"})
                .finish();

        // 嵌套材料分组列表
        List<List<Long>> nestMatGroups = new ArrayList<>(10);
        // 嵌套材料路径
        Map<String, String> nestMatTreePaths = Maps.newHashMapWithExpectedSize(10);
        Set<CalcMaterial> legalCheckLvlMats = Sets.newHashSetWithExpectedSize(10);

        // The last four arguments are output collections filled by the helper; the returned list
        // holds the levels, and index 0 is the first level that dealNeedCarryMatLevel reads.
        List<List<CalcMaterial>> matLvlList =
                MaterialLevelHelper.getMatLevelList(allocDataSet, null, legalCheckLvlMats, nestMatGroups, nestMatTreePaths, false);
        getContext().setNestMatGroups(nestMatGroups);
        getContext().setLegalCheckLvlMats(legalCheckLvlMats);


        // Nesting details are logged only when the helper reported at least one nested path.
        if (!CadEmptyUtils.isEmpty(nestMatTreePaths)) {
            logNestMatGroup(nestMatTreePaths, nestMatGroups, msgHander);
        }

        // 无层级数据时加入两个空层
        if (matLvlList.isEmpty()) {
            // Two empty levels keep the get(0) and add(1, ...) calls in dealNeedCarryMatLevel
            // valid when there are no edges at all.
            logger.info("差异分摊-低阶码计算无层级数据，加入空的两层");
            matLvlList.add(Lists.newArrayList());
            matLvlList.add(Lists.newArrayList());
        }
        // 将返回项、实际产出和采购差异的材料放到单独层级里
        dealNeedCarryMatLevel(args, matLvlList, nestMatGroups);


        getContext().setMatLvlList(matLvlList);

        // 记录任务状态
        getResultManager().getTaskRecorder().upateTaskRecordDetail(DiffReportItemEnum.MATERIAL_LVL_CALC.getValue(), "4");
        logger.info("差异分摊-低阶码计算-结束：{}", System.currentTimeMillis() - time);
    }

    /**
     * Writes one debug message with four sections: path keys (ids), path values (numbers), each
     * nested group as ids, and each group again as material numbers looked up in one batch.
     */
    private void logNestMatGroup(Map<String, String> nestMatTreePaths, List<List<Long>> nestMatGroups,
            DebugInfoMsgHandler msgHander) {
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("嵌套路径id：", "DiffMaterialLvlCalcAction_2", "macc-sca-algox"));
        sb.append("\n");
        for (String path : nestMatTreePaths.keySet()) {
            sb.append(path).append("\n");
        }
        sb.append(ResManager.loadKDString("嵌套路径Num：", "DiffMaterialLvlCalcAction_3", "macc-sca-algox"));
        sb.append("\n");
        for (String path : nestMatTreePaths.values()) {
            sb.append(path).append("\n");
        }
        sb.append(ResManager.loadKDString("嵌套组id：", "DiffMaterialLvlCalcAction_4", "macc-sca-algox"));
        sb.append("\n");
        Set<Long> matIds = Sets.newHashSetWithExpectedSize(10);
        for (List<Long> matGroup : nestMatGroups) {
            matIds.addAll(matGroup);
            sb.append(matGroup).append("\n");
        }
        if (!matIds.isEmpty()) {
            sb.append(ResManager.loadKDString("嵌套组Num：", "DiffMaterialLvlCalcAction_5", "macc-sca-algox"));
            sb.append("\n");
            // The number lookup runs only when the groups hold ids; a group whose ids have no
            // number prints as "[]".
            Map<Long, String> matNumberMap = DiffCalcDataInputFactory.getMaterialInfoMap(matIds);
            for (List<Long> matGroup : nestMatGroups) {
                sb.append("[");
                // 用于在编号之间加逗号
                int i = 0;
                for (Long matId : matGroup) {
                    // 只输出能找到编号的材料
                    if (matNumberMap.containsKey(matId)) {
                        if (i > 0) {
                            sb.append(",");
                        }
                        sb.append(matNumberMap.get(matId));
                        i++;
                    }
                }
                sb.append("]").append("\n");
            }
        }
        msgHander.dealInfoMsg(sb.toString());
    }

    /**
     * Moves every material that must be carried into a level at index 1, pulling it out of level
     * 0. For example, with levels [[A,B],[C]] and carried set {B,X}, the result is
     * [[A],[B,X],[C]]: B moves down, and X, which is in no level, is added as a bare material.
     */
    private void dealNeedCarryMatLevel(DiffCalcDataArgs args, List<List<CalcMaterial>> matLvlList,
            List<List<Long>> nestMatGroups) {
        Set<Long> needInMats = Sets.newHashSet();
        // 返回项的材料分配材料
        Set<Long> reworkMats = getReWorkMatAllocData(args);
        // The return-item materials are stored in the context before the empty check, so later
        // actions see them even when nothing needs moving.
        getContext().setReworkMaterials(reworkMats);

        // 当期已审核实际产出单的材料
        Set<Long> factMats = getCurrFactMaterials(args);
        // 上期采购差异分配的材料
        Set<Long> purAllocMats = getDiffAllocData(args);
        needInMats.addAll(reworkMats);
        needInMats.addAll(factMats);
        needInMats.addAll(purAllocMats);
        if (needInMats.isEmpty()) {
            return;
        }
        // 嵌套组内的材料只保留组内第一个
        for (List<Long> nestGroup : nestMatGroups) {
            // A group that holds any carried material is represented only by its first member. For
            // example, group [M1,M2,M3] with carried {M2} leaves {M1} in the set.
            boolean isNeedAdd = false;
            for (Long matId : nestGroup) {
                if (needInMats.contains(matId)) {
                    isNeedAdd = true;
                    break;
                }
            }
            if (isNeedAdd) {
                needInMats.removeAll(nestGroup);
                needInMats.add(nestGroup.get(0));
            }
        }

        // 第一层的所有材料
        List<CalcMaterial> oneMats = matLvlList.get(0);
        // Collects the level-0 materials whose id is in the carried set; these become the new
        // level.
        List<CalcMaterial> twoMats = new ArrayList<>(10);
        for (CalcMaterial calcMat : oneMats) {
            if (needInMats.contains(calcMat.getMaterialId())) {
                twoMats.add(calcMat);
            }
        }
        if (!twoMats.isEmpty()) {
            oneMats.removeAll(twoMats);
        }
        // Inserting at index 1 shifts the original second and later levels down by one.
        matLvlList.add(1, twoMats);

        // Only ids found in no level are added. twoMats is the same list object now at index 1, so
        // the additions land in that level.
        Set<Long> allMats = getMatLvlMaterials(matLvlList);
        needInMats.removeAll(allMats);
        for (Long matId : needInMats) {
            CalcMaterial mat = new CalcMaterial();
            mat.setMaterialId(matId);
            twoMats.add(mat);
        }
        // 第二层为空则移除
        if (matLvlList.get(1).isEmpty()) {
            matLvlList.remove(1);
        }
    }

    /**
     * Reads the material of completed "sca" allocations for the current period that are flagged as
     * return items, which are exactly the rows that buildMatAllocDataSet excludes.
     */
    private static Set<Long> getReWorkMatAllocData(DiffCalcDataArgs args) {
        QFilter reWorkMaterialAllocQF = new QFilter("org", "=", args.getOrgId());
        reWorkMaterialAllocQF.and("costaccount", "=", args.getCostaccountId());
        reWorkMaterialAllocQF.and("period", "=", args.getPeriodId());
        reWorkMaterialAllocQF.and("appnum", "=", "sca");
        reWorkMaterialAllocQF.and("allocstatus", "=", "2");
        reWorkMaterialAllocQF.and("isreturnitem", "=", true);
        DataSet ds = QueryServiceHelper.queryDataSet("", "sca_matalloc", "material", new QFilter[]{reWorkMaterialAllocQF}, null);

        Set<Long> matIds = Sets.newHashSet();
        for (Row row : ds) {
            matIds.add(row.getLong("material"));
        }
        return matIds;
    }

    /**
     * Reads the material behind the becostobject field of purchase-difference allocations with
     * biztype "01" in the previous period for the same org and cost account.
     */
    private static Set<Long> getDiffAllocData(DiffCalcDataArgs args) {
        QFilter reWorkMaterialAllocQF = new QFilter("org", "=", args.getOrgId());
        reWorkMaterialAllocQF.and("costaccount", "=", args.getCostaccountId());
        reWorkMaterialAllocQF.and("period", "=", args.getPrePeriodId());
        reWorkMaterialAllocQF.and("biztype", "=", "01");
        DataSet ds = QueryServiceHelper.queryDataSet("", "sca_purchdiffalloc", "becostobject.material material",
                new QFilter[]{reWorkMaterialAllocQF}, null);

        Set<Long> matIds = Sets.newHashSet();
        for (Row row : ds) {
            matIds.add(row.getLong("material"));
        }
        return matIds;
    }

    /**
     * Returns the cost object materials of actual-output bills in status "C" for the org whose
     * bizdate lies within the period's start and end dates inclusive; unlike the other lookups, it
     * has no cost account filter.
     */
    public static Set<Long> getCurrFactMaterials(DiffCalcDataArgs args) {
        String algoKey = "kd.macc.sca.algox.utils.RestoreCalcHelper.addNoRequestMatProduct";
        // 单据归属组织
        QFilter orgIdFilter = new QFilter("org", "=", args.getOrgId());
        // 单据审核状态
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        // 产出单开始日期
        QFilter beginDateFilter = new QFilter("bizdate", ">=", args.getStartDate());
        // 产出单结束日期
        QFilter endDateFilter = new QFilter("bizdate", "<=", args.getEndDate());
        String selectcoField = "entryentity.costobject.material material";
        QFilter[] filters = new QFilter[]{orgIdFilter, beginDateFilter, endDateFilter, statusFilter};
        DataSet resultDs = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill", selectcoField, filters, null);

        Set<Long> matIds = Sets.newHashSet();
        for (Row row : resultDs) {
            matIds.add(row.getLong("material"));
        }
        return matIds;
    }


    /**
     * Flattens all levels into the set of material ids they contain.
     */
    private Set<Long> getMatLvlMaterials(List<List<CalcMaterial>> matLvls) {
        Set<Long> materialIds = Sets.newHashSet();
        for (List<CalcMaterial> matList : matLvls) {
            for (CalcMaterial mat : matList) {
                materialIds.add(mat.getMaterialId());
            }
        }

        return materialIds;
    }

    /**
     * 获取材料分配
     */
    private DataSet buildMatAllocDataSet(DiffCalcDataArgs args) {
        Long orgId = args.getOrgId();
        Long currPeriodId = args.getPeriodId();
        Long costAccountId = args.getCostaccountId();

        QFilter filter = new QFilter("allocstatus", "=", "2");
        filter.and("appnum", "=", "sca");
        filter.and("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("period", "=", currPeriodId);
        filter.and("isreturnitem", "=", false);

        StringBuilder selectFields = new StringBuilder();
        selectFields.append("costcenter");
        // 子件
        selectFields.append(",material.id AS submaterial,material.number AS submaterialnumber");
        selectFields.append(",auxpty AS subauxpty");
        selectFields.append(",matversion AS submatversion");
        // 追溯到的成本对象
        selectFields.append(",entryentity.costobejctentry AS costobject");
        selectFields.append(",entryentity.costobejctentry.material AS material");
        selectFields.append(",entryentity.costobejctentry.material.number AS materialnumber");
        selectFields.append(",entryentity.costobejctentry.auxpty AS auxpty");
        selectFields.append(",entryentity.costobejctentry.bomversion AS matversion");
        selectFields.append(",entryentity.costobejctentry.productgroup AS productgroup");
        selectFields.append(",entryentity.costobejctentry.srcbillnumber AS srcbillnumber");

        // 主产品占位字段
        selectFields.append(",0L AS mainmaterial");
        selectFields.append(",' ' AS mainmaterialnumber");

        DataSet tmpDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_PRE + "matalloc", "sca_matalloc",
                selectFields.toString(), filter.toArray(), null);
        // 排除材料领用自身的数据
        tmpDataSet = tmpDataSet.distinct().filter("material!=submaterial");
        return tmpDataSet;
    }

    /**
     * 补充主产品或联产品对应的数据，用于后续计算低阶码时进行归并数据
     */
    private DataSet dealMainJoinDataSet(DataSet mainMatAlloc, DiffCalcDataArgs args, DebugInfoMsgHandler msgHander) {
        // Only rows whose cost object belongs to a product group (productgroup > 0) take part;
        // without any, the input is returned unchanged.
        DataSet joinMatAlloc = mainMatAlloc.copy().filter("productgroup > 0");
        if (joinMatAlloc.isEmpty()) {
            return mainMatAlloc;
        }

        // 获取领料分配成本对象id
        DataSet probillIdDs = joinMatAlloc.copy().select("costobject").distinct();
        Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(16);
        for (Row row : probillIdDs) {
            costobjectIds.add(row.getLong("costobject"));
        }

        if (!CollectionUtils.isEmpty(costobjectIds)) {
            // 获取同产品组的关联成本对象
            DataSet relaCostobjectDs =
                    getMainJoinSideCostobjDsFromMainId(args.getOrgId(), costobjectIds, new String[]{"A"});
            //得到的成本对象带有产品组和单号
            joinMatAlloc = joinMatAlloc.join(relaCostobjectDs).on("costobject", "mainCostObjectId")
                    .select(new String[]{"costcenter", "submaterial", "submaterialnumber", "subauxpty", "submatversion",
                            "material as mainmaterial", "materialnumber mainmaterialnumber", "auxpty as mainAuxpty",
                            "matversion as mainMatversion"},
                            new String[]{"costObjectId costobject", "material", "materialnumber", "auxpty", "matversion", "productgroup",
                                    "srcbillnumber"})
                    .finish();

            // Builds the distinct mapping from each related material to its main material,
            // skipping pairs where both are the same.
            DataSet joinMatAllocMain = joinMatAlloc.copy()
                    .select(new String[]{"material", "materialnumber", "auxpty", "matversion", "mainMaterial",
                            "mainmaterialnumber", "mainAuxpty", "mainMatversion"})
                    .filter("material!=mainMaterial")
                    .distinct();

            if (StringUtils.isNotEmpty(args.getDebugColName())) {
                DataSetXLogUtil.logDataSet(joinMatAllocMain.copy(),
                        ResManager.loadKDString("联产品对应的主产品列表", "DiffMaterialLvlCalcAction_6", "macc-sca-algox"), msgHander);
            }

            // Adds the copied rows. The main auxpty and version columns are removed first so the
            // rows keep the shape of the allocation rows.
            mainMatAlloc = DataSetHelper.union(mainMatAlloc,
                    joinMatAlloc.removeFields(new String[]{"mainAuxpty", "mainMatversion"}));
            // 领用联产品的数据归并到主产品
            DataSet joinToMainDs = mainMatAlloc.copy().join(joinMatAllocMain).on("submaterial", "material")
                    .select(new String[]{"costcenter", "costobject", "material", "materialnumber", "auxpty", "matversion", "productgroup", "srcbillnumber"},
                            new String[]{"mainMaterial as submaterial", "mainmaterialnumber as submaterialnumber",
                                    "mainAuxpty as subauxpty", "mainMatversion as submatversion", "material as mainmaterial",
                                    "materialnumber as mainmaterialnumber"})
                    .finish();
            if (!joinToMainDs.isEmpty()) {
                mainMatAlloc = DataSetHelper.union(mainMatAlloc, joinToMainDs);
            }
        }
        if (StringUtils.isNotEmpty(args.getDebugColValue())) {
            DataSetXLogUtil.logDataSet(mainMatAlloc, args.getDebugColName(), args.getDebugColValue(),
                    String.format(ResManager.loadKDString("%s【低阶码-领料数据】",
                            "DiffMaterialLvlCalcAction_7", "macc-sca-algox"), args.getLogUniqueKey()), msgHander);
        }
        return mainMatAlloc;
    }

    // 按主产品的产品组和单号，获取同组的关联成本对象
    public DataSet getMainJoinSideCostobjDsFromMainId(Long orgId, Set<Long> mainCostobjectIds, String[] productTypes) {
        // 根据主产品id获取产品组id，单据单号等字段
        QFilter filter = new QFilter("id", "in", mainCostobjectIds);
        DataSet mainCostobjectDs =
                QueryServiceHelper.queryDataSet("CalCadCostobject", "cad_costobject",
                        "costcenter,costcenter mainCostCenterId,id mainCostObjectId" + ",id costObjectId" + ",billno"
                                + ",srcbillnumber,productgroup,producttype" + ",material,material.number AS materialnumber"
                                + ",material.baseunit.precision as matunitprecision"
                                + ",bomversion AS matversion,auxpty,weight,probill,isoutsource",
                        filter.toArray(), null);
        DataSet mainJoinSideDs = null;
        // With type "C" requested, filtering a copy keeps mainCostobjectDs available for the union
        // at the end.
        if (Arrays.asList(productTypes).contains("C")) {
            // 包含主产品时保留主产品数据供后续合并
            mainJoinSideDs = mainCostobjectDs.copy().filter("productgroup>0");
        } else {
            mainJoinSideDs = mainCostobjectDs.filter("productgroup>0");
        }
        // 获取产品组id，单据单号
        Set<Long> productgroupIds = Sets.newHashSetWithExpectedSize(16);
        Set<String> poNos = Sets.newHashSetWithExpectedSize(16);
        // Iterating a copy keeps mainJoinSideDs available for the joins below.
        for (Row row : mainJoinSideDs.copy()) {
            productgroupIds.add(row.getLong("productgroup"));
            poNos.add(row.getString("srcbillnumber"));
        }

        // 获取关联的成本对象
        DataSet relaCostobjectDs = null;
        // When no main cost object has a product group, the empty product-group rows are returned
        // as they are.
        if (productgroupIds.isEmpty() && poNos.isEmpty()) {
            relaCostobjectDs = mainJoinSideDs;
        } else {
            List<String> productTypeList = new ArrayList<>();
            productTypeList.addAll(Arrays.asList(productTypes));
            // "C" is removed from the type filter because those rows come from mainCostobjectDs at
            // the end instead.
            productTypeList.remove("C");
            QFilter relaFilter = new QFilter("org", "=", orgId);
            relaFilter.and("productgroup", "in", productgroupIds);
            relaFilter.and("srcbillnumber", "in", poNos);
            relaFilter.and("producttype", "in", productTypeList);
            relaCostobjectDs = QueryServiceHelper.queryDataSet("Calcresult", "cad_costobject",
                    "costcenter,id costObjectId,billno" + ",srcbillnumber,productgroup,producttype"
                            + ",material,material.number AS materialnumber"
                            + ",material.baseunit.precision as matunitprecision"
                            + ",bomversion AS matversion,auxpty" + ",weight,probill,isoutsource,mainproobj",
                    relaFilter.toArray(), null);

            // 未绑定主产品的关联成本对象按产品组和单号关联
            DataSet notHasRelaMainDs = relaCostobjectDs.copy().filter("mainproobj=0");
            if (!notHasRelaMainDs.isEmpty()) {
                // Requires both product group and source bill number to match, so a related cost
                // object from another bill in the same group is not attached.
                notHasRelaMainDs = mainJoinSideDs.copy().join(notHasRelaMainDs).on("productgroup", "productgroup")
                        .on("srcbillnumber", "srcbillnumber").select(new String[]{"mainCostCenterId", "mainCostObjectId"},
                                new String[]{"costcenter", "costObjectId", "billno", "srcbillnumber", "productgroup",
                                        "producttype", "material", "materialnumber", "matunitprecision", "matversion",
                                        "auxpty", "weight", "probill", "isoutsource"})
                        .finish();
            } else {
                notHasRelaMainDs = null;
            }

            // Related cost objects bound to a main cost object are matched on that binding alone.
            relaCostobjectDs = mainJoinSideDs.join(relaCostobjectDs).on("mainCostObjectId", "mainproobj")
                    .select(new String[]{"mainCostCenterId", "mainCostObjectId"},
                            new String[]{"costcenter", "costObjectId", "billno", "srcbillnumber", "productgroup",
                                    "producttype", "material", "materialnumber", "matunitprecision", "matversion",
                                    "auxpty", "weight", "probill", "isoutsource"})
                    .finish();

            if (notHasRelaMainDs != null) {
                relaCostobjectDs = relaCostobjectDs.union(notHasRelaMainDs);
            }
        }

        // 主产品
        if (Arrays.asList(productTypes).contains("C")) {
            // Adds the main cost object rows when type "C" was requested.
            relaCostobjectDs = DataSetHelper.union(relaCostobjectDs, mainCostobjectDs);
        }

        return relaCostobjectDs;
    }


    /**
     * Turns group records of the period into parent/child pairs. Within one group record, each
     * source-side material (type "0") is paired with each different target-side material. Each
     * pair becomes an allocation-shaped row with the source as submaterial and the target as
     * material. Returns null when no pair arises.
     */
    private static DataSet addCalMatGroup(DiffCalcDataArgs args) {
        Set<String> matGroupSet = Sets.newHashSet();
        QFilter acctGrpRecordFilter = new QFilter("entryentity.costaccount.id", "=", args.getCostaccountId());
        acctGrpRecordFilter.and("entryentity.period", "=", args.getPeriodId());
        DataSet acctGrpRecordData = QueryServiceHelper.queryDataSet("DiffMatLvl-CalMatGroup", "cal_account_grouprecord",
                "entryentity.type as type,bizgrouprecordid,entryentity.costrecordentryid as billentryid,entryentity.material.id as materialid,entryentity.material.number as materialnum",
                new QFilter[] {acctGrpRecordFilter}, null);
        QFilter filter1 = new QFilter("period.id", "=", args.getPeriodId());// 期间
        filter1.and("costaccount.id", "=", args.getCostaccountId());// 成本账簿
        filter1.and("isinitbill", "=", Boolean.FALSE);// 是否期初单据
        filter1.and("issplitcreate", "=", Boolean.FALSE);// 是否拆分生成的单据 分割的单据排除掉
        // Cost record entries qualify when their account type is "D" or when they come from one of
        // the listed bill types.
        QFilter exFilter = new QFilter("entry.accounttype", "=", "D");
        Set<String> billtypes = new HashSet<String>(16);
        billtypes.add("im_mdc_ominbill");
        billtypes.add("im_mdc_omproorder");
        billtypes.add("im_mdc_omreturnorder");
        billtypes.add("im_mdc_omfeedorder");
        exFilter.or("bizentityobject", "in", billtypes);
        DataSet billData = QueryServiceHelper.queryDataSet("DiffMatLvl-costrecord", "cal_costrecord_subentity",
                "entry.id as costrecordentryid", new QFilter[] {filter1, exFilter}, null);
        JoinDataSet joinDiffDataSet = acctGrpRecordData.leftJoin(billData).on("billentryid", "costrecordentryid");  
        // The left join followed by the not-null filter keeps only group entries whose cost record
        // entry passed both filters. Sorting by group record id and type lets the loop handle one
        // record at a time.
        DataSet data = joinDiffDataSet.select(new String[] {"bizgrouprecordid", "type", "materialid", "materialnum"},
                new String[] {"costrecordentryid"}).finish().filter(" costrecordentryid is not null").orderBy(
                        new String[] {"bizgrouprecordid","type"});
        
        // An id of 0 means no record has been seen yet, so the first row adopts its own id and
        // does not trigger a flush.
        Long lastBizgrouprecordid = 0L;
        Set<Long> srcBillMatIDs = new HashSet<Long>(16);
        Set<Long> targBillMatIDs = new HashSet<Long>(16);
        
        for (Row row : data) {
            Long currBizgrouprecordid = row.getLong("bizgrouprecordid"); 
            if(lastBizgrouprecordid == 0){
                lastBizgrouprecordid = currBizgrouprecordid;
            }
            // A change of group record id flushes the pairs of the previous record and clears both
            // sets, so materials are never paired across records.
            if(lastBizgrouprecordid.compareTo(currBizgrouprecordid)!=0) {
                //跨记录数据不去关联
                for (Long srcMatId : srcBillMatIDs) {
                    for (Long tarMatId : targBillMatIDs) {
                         //不允许相同材料形成数据
                         if(srcMatId.compareTo(tarMatId)!=0) {
                             matGroupSet.add(String.format("%s@%s", srcMatId,tarMatId));
                         }
                     }   
                }
                srcBillMatIDs.clear();
                targBillMatIDs.clear();
            }
            
            // Type "0" marks the source side; any other type is treated as the target side.
            if("0".equals(row.getString("type"))) {
                //源头单据
                srcBillMatIDs.add(row.getLong("materialid"));
            }else {
                //目标单据
                targBillMatIDs.add(row.getLong("materialid"));
            }
            lastBizgrouprecordid = currBizgrouprecordid;
        }
        //最后一批数据处理
        if(!targBillMatIDs.isEmpty() && !srcBillMatIDs.isEmpty()) {
            for (Long srcMatId : srcBillMatIDs) {
                for (Long tarMatId : targBillMatIDs) {
                    //不允许相同材料形成数据
                    if(srcMatId.compareTo(tarMatId)!=0) {
                        matGroupSet.add(String.format("%s@%s", srcMatId,tarMatId));
                    }
                }
            }
        }
        
        

        // Each "src@tar" key becomes one row. For example, "101@202" gives submaterial 101 and
        // material 202, with 0 for every other id and " " for every number.
        if (!matGroupSet.isEmpty()) {
            List<Object[]> matGroupList = Lists.newArrayList();
            RowMeta targetRowMeta = new RowMeta(
                    new Field[] {new Field("costcenter", DataType.LongType), new Field("submaterial", DataType.LongType),
                            new Field("submaterialnumber", DataType.StringType), new Field("subauxpty", DataType.LongType),
                            new Field("submatversion", DataType.LongType), new Field("costobject", DataType.LongType),
                            new Field("material", DataType.LongType), new Field("materialnumber", DataType.StringType),
                            new Field("auxpty", DataType.LongType), new Field("matversion", DataType.LongType),
                            new Field("productgroup", DataType.LongType), new Field("srcbillnumber", DataType.StringType),
                            new Field("mainmaterial", DataType.LongType), new Field("mainmaterialnumber", DataType.StringType),});
            for (String matGroupStr : matGroupSet) {
                String[] arr = matGroupStr.split("@");
                if(arr.length>1) {
                    matGroupList.add(new Object[] {0L, Long.valueOf(arr[0]),
                            " ", 0L, 0L, 0L,
                            Long.valueOf(arr[1]), 
                            " ", 0L, 0L, 0L,
                            " ", 0L, " "});
                }
            }

            // The field order of the row meta matches the value order in each Object[] above.
            return Algo.create("dataset").createDataSet(matGroupList.iterator(), targetRowMeta);
        }
        return null;
    }

}
