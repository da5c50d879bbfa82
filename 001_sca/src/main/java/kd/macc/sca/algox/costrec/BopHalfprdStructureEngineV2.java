/*
 * Builds multi-level cost breakdown records (sca_halfprdhide) for semi-finished products from
 * their one-level split records (sca_halfprdstructure), for each combination of calculation org,
 * manufacturing org and storage org. The CostRecoveryParams entry point fans out into one
 * HalfprdStructureParams run per org combination. Each run finds the products to recompute and
 * deletes their old records. It copies one-level entries into new records, then walks the
 * structure up to 30 levels from the top products down. At each level it replaces an entry with
 * the material's own split, allocating the parent amount by coefficient. Two tree-path sets shared
 * across the levels stop entries being expanded twice or deleted after they are generated.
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
import java.util.Iterator;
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
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CostRecoveryHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state; every run passes its org, account and period through
 * HalfprdStructureParams and the sets created in genBopHalfprdStructure.
 */
public class BopHalfprdStructureEngineV2 {
	
	private static final Log LOG = LogFactory.getLog(BopHalfprdStructureEngineV2.class);
	
	/**
	 * Algorithm key passed to QueryServiceHelper.queryDataSet; all queries here use it except the
	 * level-by-level read in updateHalfprdStrctHideNew, which passes the class name.
	 */
	private static final String ALGOKEY = "BopHalfprdStructureEngine.";
	
	/**
	 * Chooses the org combinations to process; each branch builds a HalfprdStructureParams and
	 * calls the per-combination overload once per storage org it finds.
	 */
	public void genBopHalfprdStructure(CostRecoveryParams crParams) {
		//还原维度为组织维度时，不区分生产组织和库存组织
		if(SysParamEnum.RESTOREDIMENSION_ORG.getValue().equals(crParams.getCalDimension())) {
			// For the org dimension a single run uses manufacturing and storage org 0, so
			// getBaseFilter restricts to storageorgunit = 0.
			HalfprdStructureParams hrParam= new HalfprdStructureParams();
			hrParam.setCalOrgId(crParams.getCalOrgId());
			hrParam.setCostAccountId(crParams.getCostAccountId());
			hrParam.setManuOrgId(0L);
			hrParam.setStOrgId(0L);
			hrParam.setPeriodId(crParams.getPeriodId());
			hrParam.setPriceScale(crParams.getPriceScale());
			genBopHalfprdStructure(hrParam);
		}else {
			if(crParams.getManuOrgId()>0) {
				// One params object is reused and only its storage org changes per call; this
				// works because each call runs to completion before the next setStOrgId.
				HalfprdStructureParams hrParam= new HalfprdStructureParams();
				hrParam.setCalOrgId(crParams.getCalOrgId());
				hrParam.setCostAccountId(crParams.getCostAccountId());
				hrParam.setManuOrgId(crParams.getManuOrgId());
				hrParam.setPeriodId(crParams.getPeriodId());
				hrParam.setPriceScale(crParams.getPriceScale());
				// If no storage org is found for the manufacturing org, nothing is generated in
				// this branch.
				List<Long> stOrgs = OrgUnitServiceHelper.getAllToOrg("04", "05",crParams.getManuOrgId() , true);
				for(Long storg: stOrgs) {
					hrParam.setStOrgId(storg);
					genBopHalfprdStructure(hrParam);
				}
			}else {
				// Without a manufacturing org, each calculation org from the map is paired with
				// its own cost account and processed twice: once with manufacturing org 0, then
				// under each of its manufacturing orgs.
				for(Map.Entry<Long, Long> entry:crParams.getRelaOrgCostAccountMap().entrySet()) {
					HalfprdStructureParams hrParam= new HalfprdStructureParams();
					hrParam.setCalOrgId(entry.getKey());
					hrParam.setCostAccountId(entry.getValue());
					hrParam.setPeriodId(crParams.getPeriodId());
					hrParam.setPriceScale(crParams.getPriceScale());
					hrParam.setManuOrgId(0L);
					// First pass: manufacturing org 0 with each storage org linked directly to the
					// calculation org.
					List<Long> orgToStOrgs = CostRecoveryHelper.getOrgToStOrg(entry.getKey());
					for(Long stOrg: orgToStOrgs) {
						hrParam.setStOrgId(stOrg);
						genBopHalfprdStructure(hrParam);
					}

					// Second pass: every manufacturing org under the calculation org, combined
					// with every storage org under that manufacturing org; the same params object
					// is mutated in place.
					List<Long> manuOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04",hrParam.getCalOrgId() , true);
					for(Long manuOrg:manuOrgs) {
						hrParam.setManuOrgId(manuOrg);
						List<Long> stOrgs = OrgUnitServiceHelper.getAllToOrg("04", "05",manuOrg , true);
						for(Long storg:stOrgs) {
							hrParam.setStOrgId(storg);
							genBopHalfprdStructure(hrParam);
						}
					}
				}
			}
		}

	}
	
	/**
	 * 根据参数生成半成品多级拆并信息
	 */
	public void genBopHalfprdStructure(HalfprdStructureParams hrParam) {
		// 查询不参与还原的物料集合
		Set<Long> unRecoveryMaterialIdSet = new HashSet<>();
		// Both sets are filled by buildUnRecoveryMaterial: the first holds products excluded from
		// copying and expansion, the second holds submaterials that are never expanded.
		Set<Long> unRecoverySubMaterialIdSet = new HashSet<>();
		CostRecoveryHelper.buildUnRecoveryMaterial(hrParam.getCalOrgId(), hrParam.getCostAccountId(), hrParam.getManuOrgId(), unRecoveryMaterialIdSet, unRecoverySubMaterialIdSet);
		// 子成本要素为材料，以及是否暗扣条件
		QFilter eleTypeFilter = getMatElementFilter();
		// 基础条件（成本账簿、核算组织、期间、生产组织、库存组织）
		QFilter baseFilter = getBaseFilter(hrParam);
        // 查询顶层材料ID
		Set<Long> matIds = getTopMatIds(baseFilter, eleTypeFilter);
        
		// 根据标记获取本次涉及到的物料信息
		Set<Long> reCalcMatIds = getRecalcMatIds(baseFilter);
		
		// 删除标记带出来的产品
		QFilter matFilter = new QFilter("material", "in", reCalcMatIds);
		// Old records of the products to recompute must go first, because
		// createHalfprdstructureInfos skips any product that still has a record and would
		// otherwise never rebuild them.
		DeleteServiceHelper.delete("sca_halfprdhide", new QFilter[] { baseFilter, matFilter });

		// 修改子物料的产品需要重新计算
		DataSet changedProducts = QueryServiceHelper.queryDataSet(ALGOKEY, "sca_halfprdhide", "material as materialId", new QFilter[] { baseFilter, new QFilter("entryentity.submaterial", "in", reCalcMatIds) }, null);
		for (Row row : changedProducts) {
			reCalcMatIds.add(row.getLong("materialId"));
		}
		CostRecoveryHelper.logInfoIdSet(LOG, "reCalcMatIds", reCalcMatIds);
		// 需要重新计算的物料重新拆并（源数据是否有修改）
		createHalfprdstructureInfos(hrParam, baseFilter, Sets.newHashSet(reCalcMatIds), unRecoveryMaterialIdSet);

		// 重新计算产品的子物料也需要展开
		Set<Long> needExpendMatSet = Sets.newHashSet();
		// Submaterials of affected products that are not affected themselves still have to be
		// expanded again under the rebuilt parents; e.g. if S1 is flagged and P contains S1 while
		// S1 contains S2, reCalcMatIds becomes {S1, P} and needExpendMatSet becomes {S2}.
		DataSet changedProductsForMuilt = QueryServiceHelper.queryDataSet(ALGOKEY, "sca_halfprdstructure", "entryentity.submaterial as submaterialId", new QFilter[] { baseFilter, new QFilter("material", "in", reCalcMatIds) }, null);
		for (Row row : changedProductsForMuilt) {
			needExpendMatSet.add(row.getLong("submaterialId"));
		}
		needExpendMatSet.removeAll(reCalcMatIds);
		CostRecoveryHelper.logInfoIdSet(LOG, "needExpendMatSet", needExpendMatSet);
		
		
		Set<Long> allRecalMatIds = Sets.newHashSet();
		allRecalMatIds.addAll(reCalcMatIds);
		allRecalMatIds.addAll(needExpendMatSet);
		
		// Tree paths already expanded during this run; checked before each expansion so one entry
		// is never expanded twice across levels.
		Set<String> existsTreepath = Sets.newHashSet();
		// Tree paths of entries generated during this run; the removal step in later levels leaves
		// these in place.
		Set<String> notDeleted = Sets.newHashSet();
		
		
		Set<Long> nextLevelMatIds = null;
		// One iteration per structure level, capped at 30; starting from the top products, only
		// affected materials are kept, so unaffected branches are never touched, and the loop ends
		// early when a level has none left.
		for (int index = 0; index < 30; index++) {
			matIds.retainAll(allRecalMatIds);
			if (matIds.isEmpty()) {
				break;
			}
			
			// item1 holds the type-001 submaterials that become the next level; item2 holds each
			// current product's one-level split grouped by material@version@auxprop.
			Tuple<HashSet<Long>, HashMap<String, Set<HalfprdStructureInfo>>> result = getHalfprdstructureInfos(baseFilter,matIds);
			nextLevelMatIds = result.item1;
			Map<String, Set<HalfprdStructureInfo>> parentAndSubInfosMap = result.item2;

			// The failure is logged and rethrown, so the remaining levels are not processed and
			// the caller receives the exception.
			try {
				updateHalfprdStrctHideNew(hrParam, baseFilter, eleTypeFilter, matIds, unRecoverySubMaterialIdSet,unRecoveryMaterialIdSet, parentAndSubInfosMap, reCalcMatIds, needExpendMatSet, allRecalMatIds, existsTreepath,notDeleted);
				matIds = nextLevelMatIds;
			} catch (Exception ex) {
				LOG.error(ResManager.loadKDString("实际成本还原-生成多级失败", "BopHalfprdStructureEngineV2_0", "macc-sca-algox", new Object[0]), ex);
				throw ex;
			}
		}
	}

	/**
	 * Builds the filter every query here shares: cost account, calculation org, period,
	 * manufacturing org and bill status C, plus a storage-org condition.
	 */
	private QFilter getBaseFilter(HalfprdStructureParams hrParam) {
		QFilter baseFilter = new QFilter("costaccount", "=", hrParam.getCostAccountId());
		baseFilter.and("org", "=", hrParam.getCalOrgId());
		baseFilter.and("period", "=", hrParam.getPeriodId());
		baseFilter.and("prdorg", "=", hrParam.getManuOrgId());
		baseFilter.and("billstatus", "=", "C");
		//第一层仓存为0
		QFilter stOrgFilter = new QFilter("storageorgunit", "=", 0L);
		if(hrParam.getStOrgId()!=0) {
			// Without a manufacturing org only the given storage org matches; with one, both the
			// storage org and 0 match, e.g. manufacturing 100 and storage 200 give storageorgunit
			// in (200, 0).
			if(hrParam.getManuOrgId()==0) {
				stOrgFilter = new QFilter("storageorgunit", "=", hrParam.getStOrgId());
			}else {
				stOrgFilter = new QFilter("storageorgunit", "in", new Long[] {hrParam.getStOrgId(),0L});
			}
			baseFilter.and(stOrgFilter);
		}else {
			baseFilter.and(stOrgFilter);
		}

		return baseFilter;
	}


	
	/**
	 * Entry-level condition restricting to sub-element type 001 with isunabsorb A, used when
	 * looking for top products and when loading records to expand.
	 */
	private QFilter getMatElementFilter() {
		QFilter eleTypeFilter = new QFilter("entryentity.subelement.type", "in", new String[] { "001" });
		eleTypeFilter.and("entryentity.isunabsorb", "=", "A");
		return eleTypeFilter;
	}


	/**
     * 获取拆并表顶层节点物料Ids
     */
	public Set<Long> getTopMatIds(QFilter baseFilter, QFilter eleTypeFilter) {

		// Reduces the top structure nodes to bare material ids; version and auxprop only matter
		// inside getTopMatStructs.
		Set<HalfprdStructureInfo> hightMatInfos =  getTopMatStructs(baseFilter, eleTypeFilter);
		Set<Long> matIds = new HashSet<Long>(5);
		for (HalfprdStructureInfo hightMatInfo : hightMatInfos) {
			matIds.add(hightMatInfo.getMaterialId());
		}
		
		return matIds;
	}


	/**
	 * A product is treated as top level when no type-001 entry anywhere uses the same material,
	 * version and auxprop as a submaterial; the removal relies on HalfprdStructureInfo equality.
	 */
	private Set<HalfprdStructureInfo> getTopMatStructs(QFilter baseFilter, QFilter eleTypeFilter) {
		DataSet halfprdStructureData = QueryServiceHelper.queryDataSet(ALGOKEY, "sca_halfprdstructure",
				"material as materialId,materialversion matverId,auxprop.id as auxpropId," + "entryentity.submaterial as submaterialId,entryentity.submaterialversion as submatverId,"
						+ "entryentity.submaterialauxprop as subauxpropId",
				new QFilter[] { baseFilter, eleTypeFilter }, null);

		Set<HalfprdStructureInfo> hightMatInfos = new HashSet<>();
		Set<HalfprdStructureInfo> subMatInfos = new HashSet<>();

		for (Row row : halfprdStructureData) {
			HalfprdStructureInfo parentMatInfo = new HalfprdStructureInfo();
			parentMatInfo.setMaterialId(row.getLong("materialId"));
			parentMatInfo.setMatverId(row.getLong("matverId"));
			parentMatInfo.setAuxpropId(row.getLong("auxpropId"));
			hightMatInfos.add(parentMatInfo);

			// Submaterial columns are stored in the parent-style fields so that they compare equal
			// to parent infos in the removal loop below.
			HalfprdStructureInfo subMatInfo = new HalfprdStructureInfo();
			subMatInfo.setMaterialId(row.getLong("submaterialId"));
			subMatInfo.setMatverId(row.getLong("submatverId"));
			subMatInfo.setAuxpropId(row.getLong("subauxpropId"));
			subMatInfos.add(subMatInfo);
		}

		for (HalfprdStructureInfo subMatInfo : subMatInfos) {
			hightMatInfos.remove(subMatInfo);
		}
		return hightMatInfos;
	}
	

	/**
	 * Loads the one-level split of the current level's products and groups it by parent key; an
	 * empty result returns empty collections, which ends the level loop on its next check.
	 */
	private Tuple<HashSet<Long>, HashMap<String, Set<HalfprdStructureInfo>>> getHalfprdstructureInfos(QFilter baseFilter, Set<Long> matIds) { 
		// 根据子节点层逐层向下查找物料相关拆并信息
		HashMap<String, Set<HalfprdStructureInfo>> parentAndSubInfosMap = new HashMap<>();

		QFilter parentMatFilter = new QFilter("material", "in", matIds);
		DataSet parentHalfprdStructureData = QueryServiceHelper.queryDataSet(ALGOKEY, "sca_halfprdstructure", getHalfprdstructurefields(),
				new QFilter[] { baseFilter, parentMatFilter }, null);
		if (parentHalfprdStructureData.isEmpty()) {
			return new Tuple<>(new HashSet<Long>(16), new HashMap<>(16));
		}
		HashSet<Long> nextLevelMats = new HashSet<>(16);

		for (Row row : parentHalfprdStructureData) {
			// Key format material@version@auxprop, matching the key built from hide entries in
			// updateHalfprdStrctHideNew.
			String key = row.getString("materialId") + "@" + row.getString("matverId") + "@" + row.getString("auxpropId");
			HalfprdStructureInfo subMatInfo = buildHalfprdStructureInfo(row);
			if ("001".equals(row.getString("subelementType"))) {
				// A product that lists itself as a submaterial is not queued, which prevents it
				// from becoming its own next level.
				if (!row.getLong("materialId").equals(row.getLong("submaterialId"))) {
					nextLevelMats.add(row.getLong("submaterialId"));
				}
			}
			if (parentAndSubInfosMap.containsKey(key)) {
				Set<HalfprdStructureInfo> submatInfos = parentAndSubInfosMap.get(key);
				// Entries equal under HalfprdStructureInfo equality are merged by summing amount,
				// quantity and coefficient into the instance already stored; the set has no lookup
				// method, so it is scanned.
				if (submatInfos.contains(subMatInfo)) {
					for (HalfprdStructureInfo oldSubMatInfo : submatInfos) {
						if (oldSubMatInfo.equals(subMatInfo)) {
							BigDecimal newSubmatAmt = BigDecimalUtils.getBigDecimalOrZero(subMatInfo.getSubmatAmt());
							BigDecimal oldeSubmatAmt = BigDecimalUtils.getBigDecimalOrZero(oldSubMatInfo.getSubmatAmt());

							BigDecimal newSubmatQty = BigDecimalUtils.getBigDecimalOrZero(subMatInfo.getSubmatQty());
							BigDecimal oldSubmatQty = BigDecimalUtils.getBigDecimalOrZero(oldSubMatInfo.getSubmatQty());

							BigDecimal newSubmatAmtCoef = BigDecimalUtils.getBigDecimalOrZero(subMatInfo.getSubmatAmtCoef());
							BigDecimal oldSubmatAmtCoef = BigDecimalUtils.getBigDecimalOrZero(oldSubMatInfo.getSubmatAmtCoef());

							oldSubMatInfo.setSubmatAmt(newSubmatAmt.add(oldeSubmatAmt));
							oldSubMatInfo.setSubmatQty(newSubmatQty.add(oldSubmatQty));
							oldSubMatInfo.setSubmatAmtCoef(newSubmatAmtCoef.add(oldSubmatAmtCoef));
							break;
						}
					}
				}
				// For a merged duplicate this add leaves the set unchanged, so the summed instance
				// stays.
				submatInfos.add(subMatInfo);
			} else {
				Set<HalfprdStructureInfo> submatInfos = new HashSet<>();
				submatInfos.add(subMatInfo);
				parentAndSubInfosMap.put(key, submatInfos);
			}

		}

		return new Tuple<HashSet<Long>, HashMap<String, Set<HalfprdStructureInfo>>>(nextLevelMats, parentAndSubInfosMap);
	}
	
	/**
	 * Maps one query row to a HalfprdStructureInfo; both field lists used with it supply the same
	 * aliases, so it works for structure rows and hide rows alike.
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
		subMatInfo.setSubmatAmt(row.getBigDecimal("subAmt"));
		subMatInfo.setSubmatAmtCoef(row.getBigDecimal("subAmtCoef"));
		subMatInfo.setIsunabsorb(row.getString("isunabsorb"));
		subMatInfo.setLevel(row.getInteger("level"));
		subMatInfo.setTreepath(row.getString("treepath"));
		return subMatInfo;
	}

	/**
	 * Updates the stored breakdowns of affected products that contain a current-level material:
	 * clears stale branches, regrows them from the sub product's split, recomputes totals and
	 * coefficients, and saves in batches.
	 */
	private void updateHalfprdStrctHideNew(HalfprdStructureParams hrParam, QFilter baseFilter, QFilter eleTypeFilter, Set<Long> matIds, Set<Long> unRecoverySubMaterialIdSet,
			 Set<Long> unRecoveryMaterialIdSet, Map<String, Set<HalfprdStructureInfo>> parentAndSubInfosMap, Set<Long> reCalcMatIds,  Set<Long> needExpendMatSet,Set<Long> allRecalMatIds, Set<String> existsTreepath,Set<String> notDeletedSet) {
		
		// sca_halfprdhide保存各层的展开到基材的记录
		QFilter subMatFilter = new QFilter("entryentity.submaterial", "in", matIds);
		// Only records of products in allRecalMatIds are loaded, so breakdowns of unaffected
		// products are never rewritten.
		subMatFilter = subMatFilter.and("material", "in", allRecalMatIds);

		DynamicObject[] subHalfprdStructures = BusinessDataServiceHelper.load("sca_halfprdhide",
				getHalfprdStcHideFiledsByObj() + ",level",
				new QFilter[] { baseFilter, subMatFilter, eleTypeFilter });
		
		// No matching record means nothing to update at this level; the level loop still moves on
		// to the next level.
		if(subHalfprdStructures==null || subHalfprdStructures.length==0) {
			return;
		}
		
		List<DynamicObject> saveList = new ArrayList<>(16);
		String userId = RequestContext.get().getUserId();
		Date date = TimeServiceHelper.now();
		for (DynamicObject subHalfprdStructure : subHalfprdStructures) {
			BigDecimal totalAmt = subHalfprdStructure.getBigDecimal("totalamount");
			DynamicObjectCollection entrys = subHalfprdStructure.getDynamicObjectCollection("entryentity");
			LOG.info(ResManager.loadKDString("BopHalfprdStructureEngine——>materialid:{},entrys:{}条","BopHalfprdStructureEngineV2_1", "macc-sca-algox", new Object[0]), subHalfprdStructure.getString("material.id"), entrys.size());
			
			Long materialId = subHalfprdStructure.getLong("material.id");
			
			List<DynamicObject> removeEntrys = new ArrayList<>();
			Set<Long> needGenSubMatSet = Sets.newHashSet();
			// Collects the entries to remove and the materials that may be expanded again in this
			// record.
			for (int i = 0; i < entrys.size(); i++) {
				DynamicObject entry = entrys.get(i);
				String treepath = entry.getString("treepath");
				for(Long matId:matIds) {
					// A material is redone when it was flagged itself, or when it is an
					// expand-only submaterial inside a flagged product.
					if(reCalcMatIds.contains(matId)
							|| (needExpendMatSet.contains(matId) && reCalcMatIds.contains(materialId))) {
						//需要重新计算，删除产品
						if(treepath.indexOf(matId+"@")>0 && !notDeletedSet.contains(treepath)) {
							removeEntrys.add(entry);
						}
						needGenSubMatSet.add(matId);
					}
				}
				
			}
			//需要重新计算的产品，先删除半成品
			for(DynamicObject removeEntry:removeEntrys) {
				entrys.remove(removeEntry);
			}
			
			// Count after removal and before additions; it bounds the expansion loop so entries
			// added by generateSubNode are not expanded in the same pass, and it later detects
			// whether anything was added.
			int entryLenght = entrys.size();
			BigDecimal oneTotalAmt = BigDecimal.ZERO;
			// The total is recomputed as the sum of level-1 entries, which the removal step never
			// deletes, so coefficients are based on the one-level split.
			for (int i = 0; i < entryLenght; i++) {
				if (entrys.get(i).getInt("level") == 1) {
					oneTotalAmt = oneTotalAmt.add(entrys.get(i).getBigDecimal("amount"));
				}
			}
			if (totalAmt.compareTo(oneTotalAmt) != 0) {
				totalAmt = oneTotalAmt;
			}

			boolean needSave = false;
			for (int i = 0; i < entryLenght; i++) {
				DynamicObject entry = entrys.get(i);

				// Skips self-references, excluded materials and submaterials not selected for
				// regrowth at this level.
				if (subHalfprdStructure.getLong("material.id") == entry.getLong("submaterial.id") || unRecoverySubMaterialIdSet.contains(entry.getLong("submaterial.id"))
						|| unRecoveryMaterialIdSet.contains(entry.getLong("submaterial.id"))
						|| !needGenSubMatSet.contains(entry.getLong("submaterial.id"))) {
					continue;
				} else if (!"001".equals(entry.getString("subelement.type")) || entry.getString("isunabsorb").equals("B")) {
					continue;
				}

				String parentTreePath = entry.getString("treepath");
				if (existsTreepath.contains(parentTreePath)) {
					continue;
				}
				// 同时针对根节点和递归节点，需要展开到基材的物料Id
				Long tmpSubMaterialId = entry.getLong("submaterial.id");
				// A submaterial that was not flagged already has a finished breakdown of its own,
				// which is copied level by level; a flagged one is expanded by one level from its
				// fresh split, and deeper levels follow in later iterations.
				boolean isMuilt = !reCalcMatIds.contains(tmpSubMaterialId);
				List<Set<HalfprdStructureInfo>> subMatList = Lists.newArrayList();

				// 组装key
				String matver = getStringIdDefaultZero(entry, "submaterialversion.id");
				String auxprop = getStringIdDefaultZero(entry, "submaterialauxprop.id");
				String key = entry.getString("submaterial.id") + "@" + matver + "@" + auxprop;

				if (isMuilt) {
					if (parentAndSubInfosMap.containsKey(key)) {
						// Rows arrive sorted by level, so each new level appends exactly one set
						// and set index level - 1 collects that level's rows.
						DataSet prdHideDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sca_halfprdhide", getHalfprdStructureFileds(),
								new QFilter[] { baseFilter, new QFilter("material", "=", tmpSubMaterialId) }, "entryentity.level");
						Iterator<Row> iter = prdHideDataSet.iterator();
						while (iter.hasNext()) {
							Row row = iter.next();
							int level = row.getInteger("level");
							if (subMatList.size() < level) {
								subMatList.add(Sets.newHashSet());
							}
							Set<HalfprdStructureInfo> tmpSet = subMatList.get(level - 1);
							HalfprdStructureInfo subMatInfo = buildHalfprdStructureInfo(row);
							tmpSet.add(subMatInfo);
						}
					}
				} else {
					// The parent map holds only current-level products, so a flagged submaterial
					// without one-level data is skipped.
					Set<HalfprdStructureInfo> submatInfos = parentAndSubInfosMap.get(key);
					if (submatInfos != null) {
						subMatList.add(submatInfos);
					}
				}

				if (subMatList == null || subMatList.isEmpty()) {
					continue;
				} else {
					needSave = true;
					// The tree path is marked before generation so no later record or level in
					// this run expands it again.
					existsTreepath.add(parentTreePath);
				}

				// 根据拆并信息按比例生成多级节点物料
				generateSubNode(hrParam, entry, entrys, subMatList, notDeletedSet, isMuilt, totalAmt);
				LOG.info(ResManager.loadKDString("BopHalfprdStructureEngine——>materialid:{},added new entrys:{}条","BopHalfprdStructureEngineV2_2", "macc-sca-algox", new Object[0]), subHalfprdStructure.getString("material.id"), entrys.size());
			}

			if (needSave) {
				// 添加了新的子节点，需要重新设置叶子节点标识
				if (entrys.size() - entryLenght > 0) {
					// Leaf flags are recomputed only when children were actually added.
					reSetLeaf(entrys);
				}
				// 根据重新设置的金额重置金额占比
				setAmountCoeff(entrys, totalAmt);
				subHalfprdStructure.set("modifier", userId);
				subHalfprdStructure.set("modifytime", date);
				subHalfprdStructure.set("auditor", userId);
				subHalfprdStructure.set("auditdate", date);
				saveList.add(subHalfprdStructure);
			}
			// Records are saved every 10 to keep batches small; the remainder is saved after the
			// loop.
			if (saveList.size() >= 10) {
				Long starttime = System.currentTimeMillis();
				LOG.info("BopHalfprdStructureEngine——>saveList.size:{}", saveList.size());
				SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
				// Elapsed time is logged in whole seconds because of integer division.
				LOG.info(ResManager.loadKDString("BopHalfprdStructureEngine保存耗时：{}秒","BopHalfprdStructureEngineV2_3", "macc-sca-algox", new Object[0]),(System.currentTimeMillis()-starttime)/1000);
				saveList.clear();
			}

		}
		if (!saveList.isEmpty()) {
			Long starttime = System.currentTimeMillis();
			SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
			LOG.info(ResManager.loadKDString("BopHalfprdStructureEngine保存耗时：{}秒","BopHalfprdStructureEngineV2_3", "macc-sca-algox", new Object[0]),(System.currentTimeMillis()-starttime)/1000);
		}

	}

	/**
	 * Appends the expanded children of one parent entry, one level at a time. Each child amount is
	 * its coefficient times the parent entry's amount, rounded to the price scale HALF_UP. Each
	 * parent's rounding remainder goes to its largest child. Example: parent 100.00 with three
	 * coefficients of 1/3 gives 33.33 each; the remaining 0.01 goes to the first child, making
	 * 33.34.
	 */
	private void generateSubNode(HalfprdStructureParams hrParam, DynamicObject parentEntry, DynamicObjectCollection entrys, List<Set<HalfprdStructureInfo>> subMatList, Set<String> notDeletedSet, boolean isMuilt, BigDecimal totalamount) {
		
		Long level = parentEntry.getLong("level");
		BigDecimal unitQty = parentEntry.getBigDecimal("qty");
		BigDecimal unitAmt = parentEntry.getBigDecimal("amount");
		String parentTreePath = parentEntry.getString("treepath");
		
		Map<String,BigDecimal> currDifAmtMap = Maps.newHashMapWithExpectedSize(16);
		// Remaining amount still to be allocated, keyed by parent tree path; it starts with the
		// root entry's full amount.
		currDifAmtMap.put(parentTreePath, unitAmt);
		
		for(Set<HalfprdStructureInfo> tmpSubmatInfos : subMatList) {
			Map<String,DynamicObject> tmpRowMap = Maps.newHashMapWithExpectedSize(64);
			Map<String,BigDecimal> difAmtMap = Maps.newHashMapWithExpectedSize(64);
			List<DynamicObject> newEntrys = Lists.newArrayListWithExpectedSize(64);
			for (HalfprdStructureInfo submatInfo : tmpSubmatInfos) {
				// Every level is scaled by the root entry's amount; zero results are skipped and
				// produce no entry.
				BigDecimal currAllocedAmt = submatInfo.getSubmatAmtCoef().multiply(unitAmt).setScale(hrParam.getPriceScale(), RoundingMode.HALF_UP);
				if (BigDecimal.ZERO.compareTo(currAllocedAmt) == 0) {
					continue;
				}
				
				
				DynamicObject newSubmatInfso = entrys.addNew();
				newEntrys.add(newSubmatInfso);
				
				newSubmatInfso.set("level", level + submatInfo.getLevel());
				newSubmatInfso.set("element", submatInfo.getElementId());
				newSubmatInfso.set("subelement", submatInfo.getSubelementId());

				if(isMuilt) {
					newSubmatInfso.set("submaterial", submatInfo.getSubmaterialId());
					// The copied tree path begins with the sub product, so it replaces the parent
					// path's last segment: parent "P@S1" plus copied "S1@S2" gives "P@S1@S2".
					newSubmatInfso.set("treepath", parentTreePath.substring(0, parentTreePath.lastIndexOf("@")) + "@" + submatInfo.getTreepath());
				}else {
					// Types other than 001 and 002 keep the parent's submaterial; type 001 extends
					// the path with the submaterial id, other types with 0, as in
					// createHalfprdstructureInfos.
					if (!"001".equals(submatInfo.getElementtype()) && !"002".equals(submatInfo.getElementtype())) {
						newSubmatInfso.set("submaterial", parentEntry.getString("submaterial.id"));
					}else {
						newSubmatInfso.set("submaterial", submatInfo.getSubmaterialId()); 
					}

					if ("001".equals(submatInfo.getElementtype())) {
						newSubmatInfso.set("treepath", parentTreePath + "@" + submatInfo.getSubmaterialId());
					} else {
						newSubmatInfso.set("treepath", parentTreePath + "@0");
					}
				}
				// Recorded so that later levels' removal step does not delete this new entry.
				notDeletedSet.add(newSubmatInfso.getString("treepath"));
				String treepath = newSubmatInfso.getString("treepath");
				// The parent path of the new entry, used to match it to its parent's remaining
				// amount.
				String tmpTree = treepath.substring(0, treepath.lastIndexOf("@"));
				newSubmatInfso.set("submaterialversion", submatInfo.getSubmatverId());
				newSubmatInfso.set("submaterialauxprop", submatInfo.getSubauxpropId());
				newSubmatInfso.set("isunabsorb", submatInfo.getIsunabsorb());
				// Quantity is the sub quantity multiplied by the root entry's quantity.
				newSubmatInfso.set("qty", submatInfo.getSubmatQty().multiply(unitQty));
				newSubmatInfso.set("amount", currAllocedAmt);
				//处理金额占比
				if (totalamount != null && totalamount.compareTo(BigDecimal.ZERO) != 0) {
					// The coefficient is relative to the owning record's total, using 10 decimals.
					BigDecimal amountcoeff = currAllocedAmt.divide(totalamount, 10, RoundingMode.HALF_UP);
					newSubmatInfso.set("amountcoeff", amountcoeff);
				}

				// 取待分配金额最大值
				BigDecimal compareAmt = difAmtMap.computeIfAbsent(tmpTree, p -> BigDecimal.ZERO);
				if (compareAmt == null || currAllocedAmt.compareTo(compareAmt) > 0) {
					// 相等时第一个为准
					difAmtMap.put(tmpTree, currAllocedAmt);
					tmpRowMap.put(tmpTree, newSubmatInfso);
				}

				// 当前物料的未分摊完的金额，最后取差进大的那一笔加上
				BigDecimal tmp = currDifAmtMap.get(tmpTree);
				currDifAmtMap.put(tmpTree, tmp.subtract(currAllocedAmt));
			}
			
			// 当前分摊尾差加入到拆分最大的产品上
			for (Map.Entry<String, BigDecimal> mapEntry : currDifAmtMap.entrySet()) {
				String tmpParentTreePath = mapEntry.getKey();
				BigDecimal difAmt = mapEntry.getValue();
				if (BigDecimal.ZERO.compareTo(difAmt) != 0) {
					DynamicObject row = tmpRowMap.get(tmpParentTreePath);
					if (row == null) {
						continue;
					}
					BigDecimal bigde = row.getBigDecimal("amount");
					bigde = bigde.add(difAmt);
					row.set("amount", bigde);
					if (totalamount != null && totalamount.compareTo(BigDecimal.ZERO) != 0) {
						row.set("amountcoeff", bigde.divide(totalamount, 10, RoundingMode.HALF_UP));
					}
				}
			}
			
			
			// 记录当前子节点所归属父节点的待分配金额
			currDifAmtMap.clear();
			for(DynamicObject dynamicObject:newEntrys) {
				currDifAmtMap.put(dynamicObject.getString("treepath"), dynamicObject.getBigDecimal("amount"));
			}
		}

	}
	
	//根据重新设置的金额重置金额占比
	private void setAmountCoeff(DynamicObjectCollection entrys, BigDecimal totalamount) {
		if (totalamount != null && totalamount.compareTo(BigDecimal.ZERO) != 0) {
			for (DynamicObject entry : entrys) {
				BigDecimal amountcoeff = entry.getBigDecimal("amountcoeff");
				BigDecimal amountcoeffCr = entry.getBigDecimal("amount").divide(totalamount, 10, RoundingMode.HALF_UP);
				if (amountcoeff.compareTo(amountcoeffCr) != 0) {
					entry.set("amountcoeff", amountcoeffCr);
				}
			}
		}
	}
	
	/**
	 * 重新设置叶子节点标识
	 */
	private void reSetLeaf(DynamicObjectCollection entrys) {
		
		Set<String> parentTreepathSet = new HashSet<>();
		for (DynamicObject newSubmatInfso:entrys) {
			String treepath = newSubmatInfso.getString("treepath");
			parentTreepathSet.add(treepath.substring(0, treepath.lastIndexOf("@")));
		}
		
		for (DynamicObject newSubmatInfso:entrys) {
			String isleaf = newSubmatInfso.getString("isleaf");
			if(parentTreepathSet.contains(newSubmatInfso.getString("treepath"))) {
				// An existing flag is overwritten only when empty or holding the opposite string
				// value, "true" for a parent or "false" for a leaf.
				if(!StringUtils.isEmpty(isleaf) && !"true".equals(isleaf)) {
					continue;
				}
				newSubmatInfso.set("isleaf", "0");
			}else {
				if(!StringUtils.isEmpty(isleaf) && !"false".equals(isleaf)) {
					continue;
				}
				newSubmatInfso.set("isleaf", "1");
			}
		}
		
	}
	
	//获取最顶层和一级材料拆并信息存储到半成品隐藏表中
	private void createHalfprdstructureInfos(HalfprdStructureParams hrParam,QFilter baseFilter, Set<Long> matIds, Set<Long> unRecoveryMaterialIdSet) {

		QFilter parentMatFilter = new QFilter("material", "in", matIds);
		DataSet parHalfprdStructuresDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "sca_halfprdhide", "material as materialId", new QFilter[] { baseFilter, parentMatFilter }, null)
				.distinct();
		for (Row row : parHalfprdStructuresDataSet) {
			matIds.remove(row.getLong("materialId"));
		}
		matIds.removeAll(unRecoveryMaterialIdSet);

		QFilter matFilter = new QFilter("material", "in", matIds);
		DynamicObject[] halfprdStructures = BusinessDataServiceHelper.load("sca_halfprdstructure",
				getHalfprdStcFiledsByObj(),
				new QFilter[] { baseFilter, matFilter });

		List<DynamicObject> halfprdhideInfos = new ArrayList<>(halfprdStructures.length);
		String userId = RequestContext.get().getUserId();
		Date date = TimeServiceHelper.now();
		for (DynamicObject halfprdStructure : halfprdStructures) {

			DynamicObject halfprdhideInfo = BusinessDataServiceHelper.newDynamicObject("sca_halfprdhide");
			// 产品内容
			halfprdhideInfo.set("billno", ID.genStringId());
			halfprdhideInfo.set("org", halfprdStructure.get("org"));
			halfprdhideInfo.set("costaccount", halfprdStructure.get("costaccount"));
			halfprdhideInfo.set("prdorg", halfprdStructure.get("prdorg"));
			// Storage org comes from the params rather than from the source record, so the records
			// match the run's storage-org filter.
			halfprdhideInfo.set("storageorgunit", hrParam.getStOrgId());
			halfprdhideInfo.set("currency", halfprdStructure.get("currency"));
			halfprdhideInfo.set("period", halfprdStructure.get("period"));
			halfprdhideInfo.set("material", halfprdStructure.get("material"));
			halfprdhideInfo.set("materialversion", halfprdStructure.get("materialversion"));
			halfprdhideInfo.set("auxprop", halfprdStructure.get("auxprop"));
			halfprdhideInfo.set("totalamount", halfprdStructure.get("totalamount"));
			halfprdhideInfo.set("billstatus", "C");
			halfprdhideInfo.set("creator", userId);
			halfprdhideInfo.set("createtime", date);
			halfprdhideInfo.set("modifier", userId);
			halfprdhideInfo.set("modifytime", date);
			halfprdhideInfo.set("auditor", userId);
			halfprdhideInfo.set("auditdate", date);

			// 拆并信息内容
			DynamicObjectCollection entrys = halfprdStructure.getDynamicObjectCollection("entryentity");
			DynamicObjectCollection entrysHides = halfprdhideInfo.getDynamicObjectCollection("entryentity");

			// With a zero total no coefficients are set.
			BigDecimal totalamount = BigDecimalUtils.getBigDecimalOrZero(halfprdStructure.getBigDecimal("totalamount"));
			Map<String, Integer> matAndIndexMap = new HashMap<>();

			for (DynamicObject entry : entrys) {
				BigDecimal qty = BigDecimalUtils.getBigDecimalOrZero(entry.getBigDecimal("qty"));
				BigDecimal amt = BigDecimalUtils.getBigDecimalOrZero(entry.getBigDecimal("amount"));

				String matver = getStringIdDefaultZero(entry, "submaterialversion.id");
				String auxprop = getStringIdDefaultZero(entry, "submaterialauxprop.id");
				// 过滤掉数量和金额都为0的
				if (BigDecimal.ZERO.compareTo(qty) == 0 && BigDecimal.ZERO.compareTo(amt) == 0) {
					continue;
				}
				// Entries repeating submaterial, version, auxprop, element and sub-element are
				// merged by summing quantity and amount, then the coefficient is recomputed from
				// the sum.
				String entryKey = entry.getString("submaterial.id") + "@" + matver + "@" + auxprop + "@" + entry.getString("element.id") + "@" + entry.getString("subelement.id");
				// 项目不允许重复的
				if (matAndIndexMap.containsKey(entryKey)) {
					DynamicObject oldEntry = entrysHides.get(matAndIndexMap.get(entryKey));
					oldEntry.set("qty", oldEntry.getBigDecimal("qty").add(qty));
					BigDecimal entryAmount = oldEntry.getBigDecimal("amount").add(amt);
					oldEntry.set("amount", entryAmount);
					if (BigDecimal.ZERO.compareTo(totalamount) != 0) {
						oldEntry.set("amountcoeff", entryAmount.divide(totalamount, 10, RoundingMode.HALF_UP));
					}
				} else {

					DynamicObject entryHide = entrysHides.addNew();
					matAndIndexMap.put(entryKey, entrysHides.size() - 1);

					entryHide.set("element", entry.get("element"));
					entryHide.set("subelement", entry.get("subelement"));

					entryHide.set("level", 1);
					if (!"001".equals(entry.getString("subelement.type")) && !"002".equals(entry.getString("subelement.type"))) {
						// Types other than 001 and 002 use the product itself as submaterial, so
						// updateHalfprdStrctHideNew skips them as self-references.
						entryHide.set("submaterial", halfprdStructure.get("material.id"));
					} else {
						entryHide.set("submaterial", entry.get("submaterial"));
					}

					if ("001".equals(entry.getString("subelement.type"))) {
						// Root tree paths are product@submaterial for type 001 and product@0
						// otherwise; deeper levels extend these.
						entryHide.set("treepath", halfprdhideInfo.get("material.id") + "@" + entry.get("submaterial.id"));
					} else {
						entryHide.set("treepath", halfprdhideInfo.get("material.id") + "@0");
					}
					entryHide.set("isleaf", 1);

					entryHide.set("isunabsorb", entry.getString("isunabsorb"));
					entryHide.set("submaterialversion", entry.get("submaterialversion"));
					entryHide.set("submaterialauxprop", entry.get("submaterialauxprop"));
					entryHide.set("qty", qty);
					entryHide.set("amount", amt);
					entryHide.set("vrtdionno", entry.get("vrtdionno"));
					entryHide.set("issprit", 1);

					if (BigDecimal.ZERO.compareTo(totalamount) != 0) {
						entryHide.set("amountcoeff", entry.getBigDecimal("amount").divide(totalamount, 10, RoundingMode.HALF_UP));
					}
				}

			}

			// Rounded coefficients may not sum to 1; the gap goes to the entry with the largest
			// amount (first on ties), e.g. three of 0.3333333333 leave 0.0000000001 added to one
			// of them.
			BigDecimal sumcoeff = BigDecimal.ZERO;
			int maxAmountIndex = 0;
			for (int i = 0; i < entrysHides.size(); i++) {
				sumcoeff = sumcoeff.add(entrysHides.get(i).getBigDecimal("amountcoeff"));
				if (entrysHides.get(maxAmountIndex).getBigDecimal("amount").compareTo(entrysHides.get(i).getBigDecimal("amount")) < 0) {
					maxAmountIndex = i;
				}
			}
			// 占比尾差加到金额最大的分录上
			if (!entrysHides.isEmpty() && sumcoeff.compareTo(BigDecimal.ONE) != 0) {
				sumcoeff = BigDecimal.ONE.subtract(sumcoeff);
				entrysHides.get(maxAmountIndex).set("amountcoeff", sumcoeff.add(entrysHides.get(maxAmountIndex).getBigDecimal("amountcoeff")));
			}
			halfprdhideInfos.add(halfprdhideInfo);

		}

		// All new records are saved in one call.
		SaveServiceHelper.save(halfprdhideInfos.toArray(new DynamicObject[0]));

	}
	
	/**
	 * Returns products flagged ismodify plus products that still have breakdown records but no
	 * structure record, so their stale records get deleted; e.g. structure {A modified, B} and
	 * records {A, B, C} give {A, C}.
	 */
	private Set<Long> getRecalcMatIds(QFilter baseFilter) {
		Set<Long> reqRecalcMatIds = new HashSet<>();
		Set<Long> prdMatIds = new HashSet<>();
		Set<Long> prdHideMatIds = new HashSet<>();
		DataSet halfprdStructureData = QueryServiceHelper.queryDataSet(ALGOKEY, "sca_halfprdstructure", "material as materialId,ismodify", new QFilter[] { baseFilter }, null).distinct();
		for (Row row : halfprdStructureData) {
			Long materialId = row.getLong("materialId");
			// Comparing against Boolean.TRUE treats a missing flag as not modified.
			if (Boolean.TRUE.equals(row.getBoolean("ismodify"))) {
				reqRecalcMatIds.add(materialId);// 产品需要重新计算的标记
			}
			prdMatIds.add(materialId);
		}
		DataSet halfHidePrd = QueryServiceHelper.queryDataSet(ALGOKEY, "sca_halfprdhide", "material as materialId", new QFilter[] { baseFilter }, null).distinct();
		for (Row row : halfHidePrd) {
			prdHideMatIds.add(row.getLong("materialId"));
		}
		prdHideMatIds.removeAll(prdMatIds);
		reqRecalcMatIds.addAll(prdHideMatIds);
		return reqRecalcMatIds;
	}
	
	
	/**
	 * A missing id becomes "0" so the key always has three segments.
	 */
	private String getStringIdDefaultZero(DynamicObject entry, String key) {
		return entry.getString(key) == null ? "0" : entry.getString(key);
	}


	/**
	 * Fields for one-level structure rows: the coefficient is computed as amount / totalamount,
	 * level is fixed at 1, and the submaterial id serves as tree path, so the rows match the shape
	 * of stored breakdown rows.
	 */
	private String getHalfprdstructurefields() {
		String selectFields = "material as materialId,materialversion matverId,auxprop.id as auxpropId,totalamount,"
				+ "entryentity.submaterial as submaterialId,entryentity.submaterialversion as submatverId,entryentity.submaterialauxprop as subauxpropId,"
				+ "entryentity.element as elementId,entryentity.subelement.id as subelementId,entryentity.qty as subQty,entryentity.subelement.type as subelementType,"
				+ "entryentity.amount as subAmt,entryentity.amount/totalamount as subAmtCoef,"
				+ "entryentity.vrtdionno as vrtdionno,entryentity.isunabsorb as isunabsorb,1 as level,"
				+ "entryentity.submaterial as treepath";
		return selectFields;
	}
	
	/**
	 * Fields for stored breakdown rows, reading the stored coefficient, tree path and level under
	 * the same aliases.
	 */
	private String getHalfprdStructureFileds() {
		return "material as materialId,materialversion matverId,auxprop.id as auxpropId," + "totalamount,"
				+ "entryentity.submaterial as submaterialId,entryentity.submaterialversion as submatverId,entryentity.submaterialauxprop as subauxpropId,"
				+ "entryentity.element as elementId,entryentity.subelement.id as subelementId,entryentity.qty as subQty,entryentity.subelement.type as subelementType,"
				+ "entryentity.amount as subAmt,entryentity.amountcoeff as subAmtCoef,entryentity.treepath as treepath,"
				+ "entryentity.vrtdionno as vrtdionno,entryentity.isunabsorb as isunabsorb,"
				+ "entryentity.level as level";
	}

	/**
	 * Fields loaded for records that are edited and saved again; the caller appends level.
	 */
	private String getHalfprdStcHideFiledsByObj() {
		return "org,costaccount,prdorg,currency,period,material,materialversion,auxprop.id,totalamount,creator,createtime,modifier,modifytime,auditor,auditdate,"
				+ "entryentity.submaterial,entryentity.submaterialversion,entryentity.submaterialauxprop,entryentity.element ,entryentity.subelement,entryentity.subelement.type as subelementType,entryentity.qty,entryentity.amount,entryentity.amountcoeff,"
				+ "entryentity.treepath,entryentity.vrtdionno,entryentity.isunabsorb,entryentity.isleaf,entryentity.issprit,entryentity.isunabsorb";
	}
	
	/**
	 * Fields loaded from structure records that are copied into new breakdown records.
	 */
	private String getHalfprdStcFiledsByObj() {
		return "org,costaccount,prdorg,currency,period,material,materialversion,auxprop.id,totalamount,creator,createtime,modifier,modifytime,auditor,auditdate,"
				+ "entryentity.submaterial,entryentity.submaterialversion,entryentity.submaterialauxprop,entryentity.element ,entryentity.subelement,entryentity.qty,entryentity.amount,entryentity.amountcoeff,"
				+ "entryentity.treepath,entryentity.vrtdionno,entryentity.isunabsorb,entryentity.isleaf";
	}
	
	
}
