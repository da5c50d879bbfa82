/*
 * Builds the set of parent–child material links that a cost calculation processes in level order,
 * and parses the JSON calculation parameters. getCalcMaterial is the entry point. It collects
 * links from planned output bills, material allocations, cost objects, half-product structures,
 * previous-period calculation results and inventory group records. It then assigns levels by
 * recursing down from the level-0 entries, clears the leaf flag on every parent, and moves each
 * leaf to the deepest level. Level assignment and leaf marking both match a child to its parent by
 * id, auxiliary property and version, so those three fields must be set consistently.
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
import kd.macc.sca.algox.calc.input.CalcDataArgsByCostRecovery;
import kd.macc.sca.algox.calc.input.CalcMaterial;

import net.sf.json.JSONObject;

/**
 * 描述：<核算参数助手,通过成本回收生成物料>
 */
public class RestoreCalcByCostRecoveryHelper {

    private static final Log logger = LogFactory.getLog(RestoreCalcByCostRecoveryHelper.class);

    /**
     * @param calcParam 核算参数JSON
     */
    public static CalcDataArgs getCalcDataArgs(String calcParam){
        // replaceAll rewrites every occurrence of the substring anywhere in the JSON text, inside
        // other keys and values too. The key "org" becomes "orgId" and "period" becomes
        // "periodId", which is why the period is read back below as "periodId".
        calcParam =calcParam.replaceAll("org","orgId");
        calcParam =calcParam.replaceAll("period","periodId");
        JSONObject calcParamJs = JSONObject.fromObject(calcParam);
        // The object is deserialized from the rewritten text first. The setters below then
        // overwrite selected fields with values read directly from the JSON. The json-lib getLong
        // and getBoolean calls throw if a key is absent.
        CalcDataArgs args=(CalcDataArgs) SerializationUtils.fromJsonString(calcParam, CalcDataArgs.class);
        args.setCostAccount(calcParamJs.getLong("costaccount"));
        // The flag is the negation of whether the cost type of this cost account uses material
        // versions.
        args.setNotUseVersion(!CostTypeHelper.isUseMatVer(calcParamJs.getLong("costaccount")));
        args.setCurrency(CurrencyHelper.getCurrency(calcParamJs.getLong("currencyId")));
        args.setPeriod(calcParamJs.getLong("periodId"));
        args.setValiditycheck(calcParamJs.getBoolean("validitycheck"));
        args.setDomatcoll(calcParamJs.getBoolean("domatcoll"));
        args.setParallel(calcParamJs.getBoolean("parallel"));
        return args;
    }

    /**
     * The order of steps matters. Levels and leaf flags are set on the collected entries before
     * the leaves are taken out. The maximum level is measured before leaves are moved. For
     * example, with levels 0, 1 and 2 and a leaf at level 1, the max is 2 and that leaf becomes
     * level 2. The leaf objects are the same instances held in data, so the returned set carries
     * the new levels.
     */
    public static Set<CalcMaterial> getCalcMaterial(CalcDataArgsByCostRecovery args){
        Set<CalcMaterial> data = getCalcMatByCostRecovery(args);
        dealLevel(data);
        dealLeaf(data);
        Set<CalcMaterial> leafMats = data.stream().filter(CalcMaterial::getIsleaf).collect(Collectors.toSet());
        int maxMatLevel = GetMaxLevel(data);
        args.setMaxMatLevel(maxMatLevel);
        downLeafLevel(leafMats,maxMatLevel);
        return data;
    }

    /**
     * 获取指定级次的物料
     * @param level 级次
     * @param data 物料集合
     * @return 该级次的物料
     */
    public static Set<CalcMaterial> getCurLevelMat(int level,Set<CalcMaterial> data){
        // A linear scan over the whole set, so the cost grows with its size on every call.
        Set<CalcMaterial> curCalcMat = data.stream().filter(cm->cm.getLevel()==level).collect(Collectors.toSet());
        return curCalcMat;
    }

    /**
     * 将叶子物料的级次统一设为最大级次
     * @param data 叶子物料
     * @param maxLevel 最大级次
     */
    public static void downLeafLevel(Set<CalcMaterial> data,int maxLevel){
        for(CalcMaterial mat:data){
            mat.setLevel(maxLevel);
        }
    }

    /**
     * 获取所有级次物料的最大级次
     * @param data 物料集合
     * @return 最大级次
     */
    public static int GetMaxLevel(Set<CalcMaterial> data){
        // Starts at 0, so an empty set, or one holding only roots, yields 0.
        int maxLevel=0;
        for(CalcMaterial calcMat:data){
            if(calcMat.getLevel()>maxLevel){
                maxLevel=calcMat.getLevel();
            }
        }
        return maxLevel;
    }

    /**
     * Every entry whose level is 0 is treated as a root. The map holds the deepest level reached
     * so far for each material. It is shared across all roots, so a later root never lowers a
     * level set through an earlier one.
     */
    private static void dealLevel(Set<CalcMaterial> data) {
        // 处理物料层级
        Set<CalcMaterial> topMat = data.stream().filter(cm->cm.getLevel()==0).collect(Collectors.toSet());
        Map<CalcMaterial,Integer> matsLevels = new HashMap<>();
        // 设置下级物料的level
        for (CalcMaterial mat : topMat) {
            if(!matsLevels.containsKey(mat)){
                matsLevels.put(mat,0);
            }
            setLevel(mat, data,matsLevels);
        }
    }

    /**
     * A variant that keeps a level-0 entry as a root only when its id, version and aux-property
     * string does not also appear on a child entry. It then rebuilds data in place from those
     * roots plus all child entries, so level-0 duplicates of children are removed from the
     * caller's set.
     */
    private static void dealLevel_new(Set<CalcMaterial> data) {
        // 处理物料层级
        //优化计算顶层物料逻辑，从级次结构取顶层物料根节点
        Set<CalcMaterial> topMat = new HashSet<>(32);
        Set<CalcMaterial> farMat = new HashSet<>(256);//顶层和子孙件都包含在farMat
        Set<CalcMaterial> sonMat = new HashSet<>(256);
        Set<String> sonMatValue = new HashSet<>(256);
        for (CalcMaterial mat : data) {
            if(mat.getLevel() == 0){
                farMat.add(mat);
                continue;
            }
            sonMat.add(mat);
            String value = "" + mat.getMaterialId() + mat.getMaterialVer() + mat.getMaterialAuxPropId();
            sonMatValue.add(value);
        }
        for (CalcMaterial mat : farMat) {
            String value = "" + mat.getMaterialId() + mat.getMaterialVer() + mat.getMaterialAuxPropId();
            if (!sonMatValue.contains(value)) {
                topMat.add(mat);
            }
        }
        // Clearing and refilling the caller's set means every level-0 entry that was also
        // somebody's child is dropped before levels are assigned.
        data.clear();
        data.addAll(topMat);
        data.addAll(sonMat);
        Map<CalcMaterial,Integer> matsLevels = new HashMap<>();
        // 设置下级物料的level
        for (CalcMaterial mat : topMat) {
            if(!matsLevels.containsKey(mat)){
                matsLevels.put(mat,0);
            }
            setLevel(mat, data,matsLevels);
        }
    }

    /**
     * Walks the tree depth first. A child keeps its recorded level when that level is already at
     * least the parent's level plus one; otherwise it gets parent level plus one. Either way the
     * walk recurses into the child. For example, if C got level 2 through A→B→C and is later
     * reached from D at level 3, then C becomes 4 and its subtree is walked again.
     */
    private static void setLevel(CalcMaterial mat, Set<CalcMaterial> mats,Map<CalcMaterial,Integer> matsLevels) {
        List<CalcMaterial> subMats = getSubMaterial(mat, mats);
        for(CalcMaterial calcMat:subMats){
            // 级次超过30时停止递归
            if(matsLevels.containsKey(calcMat) && matsLevels.get(calcMat)>=mat.getLevel()+1){
                calcMat.setLevel(matsLevels.get(calcMat));
                // Returning here abandons the remaining siblings too, not just this branch.
                if(matsLevels.get(calcMat)>30) return;
            }else{
                calcMat.setLevel(mat.getLevel()+1);
                matsLevels.remove(calcMat);
                matsLevels.put(calcMat,mat.getLevel()+1);
                // The child has already been given parent level plus one before this return, so a
                // parent at level 31 still leaves a child at level 32.
                if(mat.getLevel()>30) return;
            }
            setLevel(calcMat, mats,matsLevels);
        }
    }

    /**
     * 获取集合当前物料的下级物料
     * @param curMat 当前物料
     * @param mats 物料集合
     * @return 下级物料
     */
    public static List<CalcMaterial> getSubMaterial(CalcMaterial curMat,Set<CalcMaterial> mats){
        // Matches a child on three pairs: its parent id, parent aux property and parent version
        // against the current material's id, aux property and version. A child stored with a
        // different parent version is not found.
        List<CalcMaterial> subMats = new ArrayList<>(16);
        for(CalcMaterial mat:mats){
            if(curMat.getMaterialId()==mat.getParentId()
                    && curMat.getMaterialAuxPropId()==mat.getPmaterialAuxPropId()
                    && curMat.getMaterialVer()==mat.getPmaterialVer()
            ){
                subMats.add(mat);
            }
        }
        return subMats;
    }

    /**
     * Compares each entry with every entry in the set, so the work grows with the square of the
     * set size.
     */
    private static void dealLeaf(Set<CalcMaterial> data) {
        for (CalcMaterial mat : data) {
            setLeaf(mat, data);
        }
    }
    private static void setLeaf(CalcMaterial curMat, Set<CalcMaterial> mats) {
        // 设置物料是否为叶子物料(不包含成品)
        for(CalcMaterial mat:mats) {
            if (curMat.getMaterialId()==mat.getParentId()
                    && curMat.getMaterialAuxPropId()==mat.getPmaterialAuxPropId()
                    && curMat.getMaterialVer()==mat.getPmaterialVer()
            ) {
                // The first matching child clears the flag and stops the scan. This method never
                // sets the flag to true, so an entry with no children keeps whatever value it
                // already had.
                curMat.setIsleaf(false);
                return;
            }
        }
    }

    /**
     * 加载核算参数初始化需要的核算物料
     */
    private static Set<CalcMaterial> getCalcMatByCostRecovery(CalcDataArgsByCostRecovery args){
        // 物料在耗用计划下达单中(没有重复物料)
        Set<CalcMaterial> materials = new HashSet<>(16);
        //查询条件
        QFilter qfStartDate = new QFilter("bizdate", ">=", args.getStartDate());
        QFilter qfEndDate = new QFilter("bizdate", "<=", args.getEndDate());
        // Status codes are passed as string literals exactly as the queried entities expect them.
        QFilter qfBillStatus = new QFilter("billstatus","=","C");
        QFilter allocstatus = new QFilter("allocstatus","=","2");
        QFilter qfAppNum = new QFilter("appnum","=","sca");
        QFilter qfOrg = new QFilter("org", "in", args.getCalOrgIds());
        QFilter accountorg = new QFilter("accountorg", "in", args.getCalOrgIds());
        QFilter qfCostAcount = new QFilter("costaccount", "in", args.getCostAccounts());
        QFilter qfPeriod = new QFilter("period", "=", args.getPeriod());

        // Each query uses this key plus a suffix as its algorithm name. The "4" suffix is used for
        // two different queries below.
        String algoKey = "kd.macc.sca.algox.utils.RestoreCalcHelper.getCalcMat" ;
        StringBuilder selectFields = new StringBuilder();
        //(1)耗用计划下达单
        selectFields.append("costobject");
        // Only the cost object ids of the planned output bills are read. Those ids decide both the
        // allocation branch and the exclusion applied to ordinary cost objects later.
        DataSet planned = QueryServiceHelper.queryDataSet(algoKey + "1", "cad_plannedoutputbill", selectFields.toString() , new QFilter[]{accountorg,qfStartDate,qfEndDate,qfBillStatus,qfAppNum}, null);
        Set<Long> planCostObjectIds = new HashSet<>(256);
        //非标准成本
        for (Row row : planned) {
            planCostObjectIds.add(row.getLong("costobject"));
        }
        Set<Long> costObjectIds = new HashSet<>(16);
        Set<Long> costCenterIds = new HashSet<>(16);
        // 处理分摊的情况
        if (planCostObjectIds.size() > 0) {
            //查询分摊材料,成本对象
            QFilter qfCostObject = new QFilter("entryentity.costobejctentry","in", planCostObjectIds);
            QFilter qfMaterialEntry = new QFilter("entryentity.id",">",0L);
            selectFields.setLength(0);
            selectFields.append("costcenter,material.masterid AS submaterial,material.number AS submaterialnumber")
                    .append(",0L AS subauxpty,0L AS submatversion");
            selectFields.append(",entryentity.costobejctentry AS costobject");// 成品-子件-分摊
            // Each allocation row supplies a cost center, the allocated child material's master id
            // and the cost object it belongs to. Aux property and version are fixed at 0.
            DataSet matAllocData = QueryServiceHelper.queryDataSet(algoKey + "2", "sca_matalloc", selectFields.toString() , new QFilter[]{qfCostObject, qfOrg,qfCostAcount,qfPeriod,allocstatus,qfAppNum,qfMaterialEntry}, null);
            // 处理分摊对象
            QFilter qfCostObjectId = new QFilter("id","in", planCostObjectIds);
            selectFields.setLength(0);
            selectFields.append("id,material.masterid AS material,material.number AS materialnumber,0L AS auxpty,0L AS matversion");
            // Maps each planned cost object id to its finished material, which becomes the parent
            // in each link.
            DataSet costObjectData = QueryServiceHelper.queryDataSet(algoKey + "3", "cad_costobject", selectFields.toString() , new QFilter[]{qfCostObjectId}, null);

            selectFields.setLength(0);
            selectFields.append("costcenter,submaterial,submaterialnumber,subauxpty,costobject,submatversion");
            // Field lists for the join select: the left-side names come from the allocation rows
            // and the right-side names from the cost object rows.
            String[] matAllocFields = selectFields.toString().split(",");

            selectFields.setLength(0);
            selectFields.append("material,materialnumber,auxpty,matversion");
            String[] costObjectFields = selectFields.toString().split(",");

            // 左联获取分摊关系
            DataSet data = matAllocData.leftJoin(costObjectData).on("costobject", "id").select(matAllocFields,costObjectFields).finish();

            // 获取半成品对应的子件，如果有一级半成品，其下面的子件才是半成品
            QFilter prdStructureFilter = new QFilter("org", "in", args.getCalOrgIds());
            prdStructureFilter.and("costaccount", "in", args.getCostAccounts());
            prdStructureFilter.and("period", "=", args.getPeriod());
            prdStructureFilter.and("billstatus","=","C");
            // The half-product structure selects the same column names as the joined data, with
            // zeros for version, aux property, cost center and cost object, so its rows can be
            // unioned with the allocation links.
            DataSet prdStructure = QueryServiceHelper.queryDataSet(algoKey + "4", "sca_halfprdstructure", "material.id as material,material.number as materialnumber,0L as matversion,0L as auxpty,0L as costcenter,entryentity.submaterial.id as submaterial,entryentity.submaterial.number as submaterialnumber,0L as submatversion,0L as subauxpty,0L as costobject", prdStructureFilter.toArray(), null);
            // Drops rows with a missing material and self-links. A material listed as its own
            // child would otherwise keep pushing its own level up in setLevel until the depth cap.
            prdStructure=prdStructure.filter("material>0L and submaterial>0L and material<>submaterial");
            data = data.filter("material<>submaterial");
            data = DataSetHelper.union(data,prdStructure);
            // dealCurMat turns every remaining row into a level-0 parent entry and, when the child
            // id is nonzero, a level-1 child entry.
            dealCurMat(data, materials);
        }

        // 普通成本物料
        qfPeriod=new QFilter("period", "=", PeriodHelper.getPrePeriodId(args.getPeriod()));
        QFilter qfbizstatus=new QFilter("costobject.bizstatus", "=", "A");
        QFilter[] filters ;
        // The "not in" filter is added only when planned cost objects exist, so those cost objects
        // are not counted a second time as ordinary ones.
        if(planCostObjectIds.size()==0){
            filters =new QFilter[]{qfOrg,qfCostAcount,qfPeriod,qfbizstatus};
        }else{
            QFilter qfCostObject = new QFilter("costobject","not in", planCostObjectIds);
            filters =new QFilter[]{qfOrg,qfCostAcount,qfCostObject,qfPeriod,qfbizstatus};
        }
        selectFields.setLength(0);
        selectFields.append("costobject");
        DataSet costObj = QueryServiceHelper.queryDataSet(algoKey + "4", "sca_calcresult", selectFields.toString() , filters, null);
        if(!costObj.isEmpty()){
            selectFields.setLength(0);
            // Submaterial is fixed at 0 here, so dealCurMat adds only parent entries for these
            // rows and no links.
            selectFields.append("costcenter, 0 AS submaterial,0 AS submaterialnumber")
                    .append(",0 AS subauxpty,0 AS submatversion");
            selectFields.append(",costobject")
                    .append(",entryentity.material AS material")
                    .append(",entryentity.material.number AS materialnumber")
                    .append(",0L AS auxpty,0L AS matversion");
            DataSet calcResult = QueryServiceHelper.queryDataSet(algoKey, "sca_calcresult", selectFields.toString(), filters, null);
            // With submaterial always 0, this filter removes only rows whose material is also 0.
            calcResult = calcResult.filter("material<>submaterial");
            dealCurMat(calcResult, materials);
        }
        args.setTotalCoCount(costObjectIds.size());
        args.setTotalCcCount(costCenterIds.size());
        addCalMatGroup(args, materials);
        // Logs every parent->child pair at error level, in chunks flushed after about 9000
        // characters and numbered by index.
        StringBuilder sb = new StringBuilder();
        int index=1;
        for(CalcMaterial material:materials){
            sb.append(material.getParentId()).append("->").append(material.getMaterialId()).append("\n");
            if(sb.length()>9000){
                logger.error("领用关系{}:{}",index, sb.toString());
                index++;
                sb.setLength(0);
            }
        }
        if(sb.length()>0){
            logger.error("领用关系{}:{}",index, sb.toString());
            sb.setLength(0);
        }
        return materials;
    }


    /**
     * Adds links from inventory group records of the cost account. Only records joined to a cost
     * record entry of the period, cost accounts, non-initial, non-split bills and account type D
     * are kept. Within one group, type "0" materials are sources and all other types are targets.
     * Each distinct source–target pair adds the target as a root and the source as its child.
     */
    private static void  addCalMatGroup(CalcDataArgsByCostRecovery args, Set<CalcMaterial> materials) {
        // 1.从当前核算方案对应的存货结构中查询数据，并按照存货结构对应的组批记录id排序
        QFilter acctGrpRecordFilter=new QFilter("entryentity.costaccount.id", "=", args.getCostAccount());
        DataSet acctGrpRecordData=QueryServiceHelper.queryDataSet("","cal_account_grouprecord","entryentity.type as type,bizgrouprecordid,entryentity.costrecordentryid as billentryid,entryentity.material.id as materialid",new QFilter[]{acctGrpRecordFilter},null);
        // 2.查询当前未完工单据及其子表的其他信息
        QFilter filter = new QFilter("period.id", "=", args.getPeriod());
        filter.and("costaccount.id", "in", args.getCostAccounts());
        filter.and("isinitbill", "=", Boolean.FALSE);
        filter.and("issplitcreate", "=", Boolean.FALSE);
        filter.and("entry.accounttype", "=", "D");
        final DataSet billData = QueryServiceHelper.queryDataSet("", "cal_costrecord_subentity", "entry.id as costrecordentryid", new QFilter[] {filter}, null);
        final JoinDataSet joinDiffDataSet = acctGrpRecordData.leftJoin(billData).on("billentryid","costrecordentryid");
        // The not-null filter keeps only group rows that found a matching bill entry. Ordering by
        // group id makes each group's rows contiguous, so a change of id marks the end of a group.
        final DataSet data = joinDiffDataSet.select(new String[] {"bizgrouprecordid","type","materialid"}, new String[] {"costrecordentryid"}).finish().filter(" costrecordentryid is not null").orderBy(new String[] {"bizgrouprecordid", "type"});
        Long lastBizgrouprecordid = 0L;
        Set<Long> srcBillMatIDs = new HashSet<>(16);
        Set<Long> targBillMatIDs = new HashSet<>(16);
        StringBuilder groupMatIds = new StringBuilder();
        for (final Row row : data) {
            Long currBizgrouprecordid =  row.getLong("bizgrouprecordid");
            // A last id of 0 means no row has been read yet. On a change of id, the previous
            // group's pairs are written out. The current row then starts the new group's source or
            // target set.
            if(lastBizgrouprecordid.compareTo(0L)!=0 && lastBizgrouprecordid.compareTo(currBizgrouprecordid)!=0){

                for(Long srcMatId :srcBillMatIDs){
                    for (Long tarMatId :targBillMatIDs){
                        if(srcMatId.compareTo(tarMatId)==0) continue;
                        addMaterial(materials, tarMatId, srcMatId,groupMatIds);
                    }
                }
                srcBillMatIDs.clear();
                targBillMatIDs.clear();
                if("0".equals(row.getString("type"))){
                    srcBillMatIDs.add(row.getLong("materialid"));
                }else{
                    targBillMatIDs.add(row.getLong("materialid"));
                }
            }else{
                if("0".equals(row.getString("type"))){
                    srcBillMatIDs.add(row.getLong("materialid"));
                }else{
                    targBillMatIDs.add(row.getLong("materialid"));
                }
            }
            lastBizgrouprecordid = currBizgrouprecordid;
        }
        // The final group has no following row to trigger its flush, so it is written out here
        // once both sets are non-empty.
        if(!targBillMatIDs.isEmpty() && !srcBillMatIDs.isEmpty()){
            for(Long srcMatId :srcBillMatIDs){
                for (Long tarMatId :targBillMatIDs){
                    if(srcMatId.compareTo(tarMatId)==0) continue;
                    addMaterial(materials, tarMatId, srcMatId,groupMatIds);
                }
            }
        }
        // Logs each added link as source@target, followed by an arrow.
        logger.error("########从存货增加领用关系物料如下："+groupMatIds);
    }

    /**
     * 存货结构增加领用关系
     * @param materials 物料集合
     * @param tarMatId 目标物料id
     * @param srcMatId 源头物料id
     * @param groupMatIds 一个组批内的物料级次列表
     */
    private static void addMaterial(Set<CalcMaterial> materials, Long tarMatId, Long srcMatId,StringBuilder groupMatIds) {
        // The target becomes a level-0 root with parent id 0. Its aux property and version are
        // left unset.
        CalcMaterial material = new CalcMaterial();
        material.setMaterialId(tarMatId);
        material.setParentId(0L);
        material.setLevel(0);
        if (!isSameMaterialAndVer(material, materials)) {
            materials.add(material);
        }
        // 子件 本次耗用
        CalcMaterial submaterial = new CalcMaterial();
        submaterial.setMaterialId(srcMatId);
        submaterial.setParentId(tarMatId);
        submaterial.setLevel(1);
        if (!isSameMaterialAndVer(submaterial, materials)) {
            materials.add(submaterial);
            // Only links that are actually new are recorded in the log text.
            groupMatIds.append(srcMatId).append("@");
            groupMatIds.append(tarMatId).append("—>");
        }
    }

    /**
     * Each row yields a parent entry and a child entry. The child carries the parent's aux
     * property and version, because getSubMaterial and setLeaf need those values to find it.
     * Duplicates are detected by field comparison in isSameMaterialAndVer, not by the set's own
     * equality.
     */
    private static void dealCurMat(DataSet data, Set<CalcMaterial> materials) {// 获取成品物料
        for (final Row row : data) {
            //成本中心+子件确定唯一，因为一个成本中心不允许同一个子件对应多分摊或者自行生产。
            Long curMatId = row.getLong("material");
            Long subMatId = row.getLong("submaterial");
            // Rows with a zero parent material are ignored; a zero child material adds only the parent.
            if(curMatId == 0L){
                continue;
            }
            // 成品
            CalcMaterial material = new CalcMaterial();
            material.setMaterialId(curMatId);
            material.setMaterialNumber(row.getString("materialnumber"));
            material.setLevel(0);
            material.setMaterialAuxPropId(row.getLong("auxpty"));
            material.setMaterialVer(row.getLong("matversion"));
            material.setIsleaf(false); //此时成品物料不一定不是叶子结点，后面会重新计算判断
            if (!isSameMaterialAndVer(material, materials)) {
                materials.add(material);
            }

            // 子件 本次耗用
            CalcMaterial subMaterial = new CalcMaterial();
            subMaterial.setParentId(curMatId);
            subMaterial.setPmaterialAuxPropId(row.getLong("auxpty"));
            subMaterial.setPmaterialVer(row.getLong("matversion"));
            subMaterial.setMaterialId(row.getLong("submaterial"));
            subMaterial.setMaterialNumber(row.getString("submaterialnumber"));
            subMaterial.setMaterialAuxPropId(row.getLong("subauxpty"));
            subMaterial.setMaterialVer(row.getLong("submatversion"));
            subMaterial.setLevel(1);
            if (subMatId != 0L && !isSameMaterialAndVer(subMaterial, materials)) {
                materials.add(subMaterial);
            }
        }
    }

    /**
     * Returns the first entry with the same id, aux property and version that has a positive
     * parent id, or null if none exists. That entry is the material's occurrence as a child.
     */
    private static CalcMaterial getParentMaterialWithVer(CalcMaterial material, Set<CalcMaterial> mats) {
        // 查找物料的父物料(包含版本)
        for(CalcMaterial mat:mats) {
            if(material.getMaterialId()==mat.getMaterialId()
                    && material.getMaterialAuxPropId()==mat.getMaterialAuxPropId()
                    && material.getMaterialVer()==mat.getMaterialVer()
                    && mat.getParentId()>0) {
                return mat;
            }
        }
        return null;
    }

    /**
     * Parent aux property and parent version are not compared. The same child under the same
     * parent id with a different parent version therefore counts as a duplicate. The check is a
     * linear scan, so adding n entries costs about n squared comparisons.
     */
    private static boolean isSameMaterialAndVer(CalcMaterial material, Set<CalcMaterial> materials) {
        //物料id、辅助属性、版本和父物料id都一样，才算同一个记录
        for(CalcMaterial mat:materials) {
            if(material.getMaterialId()==mat.getMaterialId()
                    && material.getMaterialAuxPropId()==mat.getMaterialAuxPropId()
                    && material.getMaterialVer()==mat.getMaterialVer()
                    && material.getParentId()==mat.getParentId()) {
                return true;
            }
        }
        return false;
    }

    public static Set<CalcMaterial> filterDuplicatedMaterial(Set<CalcMaterial> mats) {
        // 过滤重复的物料
        Set<CalcMaterial> matsForCalculate = new TreeSet<>(Comparator.comparing(material -> String.valueOf(material.getMaterialId())));
        matsForCalculate.addAll(mats);
        return matsForCalculate;

    }
    /**
     * 针对无领用关系，但是有产成品生产入库的物料，将其添加到单个组批的物料领用集合中
     *
     * @param mats 当前组批的物料
     * @param args 核算参数对象
     * @return 包含无领用关系，但是有产成品生产入库的物料的组批集合
     */
    public static Set<CalcMaterial> addNoRequestMatProduct(Set<CalcMaterial> mats, CalcDataArgs args) {
        // Queries the finished material of each cost object on approved actual output bills for
        // the org and date range. It adds as level-0 entries those materials not already present,
        // and returns the same set it was given, now changed.
        final String algoKey = "kd.macc.sca.algox.utils.RestoreCalcHelper.addNoRequestMatProduct";
        QFilter orgIdFilter = new QFilter("org", "=", args.getOrgId());
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        QFilter beginDateFilter = new QFilter("bizdate", ">=", args.getStartDate());
        QFilter endDateFilter = new QFilter("bizdate", "<=", args.getEndDate());

        String selectcoField = "entryentity.costobject.material material";
        QFilter[] filters = new QFilter[]{orgIdFilter, beginDateFilter, endDateFilter, statusFilter};
        DataSet resultDs = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill", selectcoField, filters, null);
        // With no output bills, the set is returned unchanged.
        if (resultDs.isEmpty()) {
            return mats;
        }
        Set<Long> finshProducts = new HashSet<>();
        for (Row row : resultDs) {
            finshProducts.add(row.getLong("material"));
        }
        for (CalcMaterial mat : mats) {
            // Presence is checked by material id only; version and aux property are ignored.
            finshProducts.remove(mat.getMaterialId());
        }
        if (finshProducts.isEmpty()) {
            return mats;
        } else {
            for (Long productId : finshProducts) {
                // New entries carry only the material id and level 0. They have no parent link, so
                // they stand alone as roots.
                CalcMaterial calcMaterial = new CalcMaterial();
                calcMaterial.setMaterialId(productId);
                calcMaterial.setLevel(0);
                mats.add(calcMaterial);
            }
        }
        return mats;
    }


}
