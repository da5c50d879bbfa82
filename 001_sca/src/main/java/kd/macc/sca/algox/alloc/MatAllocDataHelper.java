/*
 * Static query helpers for material cost allocation, plus one instance method that deletes
 * purchase difference allocation rows. They read calculation ranges, cost records, cost
 * sub-element mappings, consumption collection entries, allocation standards and effective
 * standard cost results. They return maps or collections keyed to suit their callers.
 * getMatAllocStdMap builds the string-keyed map that getMatAllocStdCostDriver later probes with
 * the same key format. getHomemadeRange gathers the materials of completed work orders and passes
 * them to a remote difference allocation service.
 */
package kd.macc.sca.algox.alloc;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.sca.algox.calc.input.CalcDataArgs;
import kd.macc.sca.algox.constants.EntityConstants;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CostTypeHelper;
import kd.macc.sca.algox.utils.ElementHelper;

public class MatAllocDataHelper {

	/**
	 * Resolves the account type in two levels. It takes the first calculation range for the cost
	 * account and org, then the first material-specific entry under that range. If no entry
	 * matches, the range's own type is used; if no range matches, the result is an empty string.
	 */
	public static String getAccountType(Long costAccountId, Long orgId, Long matId) {
		List<QFilter> calRangeQfList = new ArrayList<>();
		calRangeQfList.add(new QFilter("costaccount", QCP.equals, costAccountId));
		calRangeQfList.add(new QFilter("headcalorg", QCP.equals, orgId));
		DynamicObjectCollection calRanges = QueryServiceHelper.query("cal_bd_calrange", "id, costaccount, accounttype",
				calRangeQfList.toArray(new QFilter[0]));
		if (calRanges.isEmpty()) {
			return "";
		}
		DynamicObject calRange = calRanges.get(0);
		List<QFilter> accountTypeQfList = new ArrayList<>();
		accountTypeQfList.add(new QFilter("calrange", QCP.equals, calRange.getLong("id")));
		accountTypeQfList.add(new QFilter("entry.material", QCP.equals, matId));
		DynamicObjectCollection accountTypes = QueryServiceHelper.query("cal_bd_accounttype",
				"calrange.costaccount AS costaccount, entry.material AS material, entry.accounttype AS accounttype",
				accountTypeQfList.toArray(new QFilter[0]));
		if (accountTypes.isEmpty()) {
			return calRange.getString("accounttype");
		}
		return accountTypes.get(0).getString("accounttype");
	}

	/**
	 * 获取核算成本录
	 * 
	 * @param costAccountId
	 * @param sourceBillEntryIds
	 * @return bizbillid:bizbillentryid
	 */
	public static Map<Long, Map<Long, List<DynamicObject>>> getCalCostRecord(Long costAccountId,
			List<Long> sourceBillEntryIds) {
		DynamicObjectCollection costRecords = getCalCostRecordData(costAccountId, sourceBillEntryIds);
		Map<Long, Map<Long, List<DynamicObject>>> resultMap = new HashMap<>();
		// Each row is one cost element sub-entry, so one bill entry can collect several rows in
		// its list.
		costRecords.forEach((e) -> {
			Long bizbillid = e.getLong("bizbillid");
			long bizbillentryid = e.getLong("bizbillentryid");
			Map<Long, List<DynamicObject>> calCostRecEntryMap = resultMap.get(bizbillid);
			if (calCostRecEntryMap == null) {
				calCostRecEntryMap = new HashMap<>();
				resultMap.put(bizbillid, calCostRecEntryMap);
			}
			calCostRecEntryMap.computeIfAbsent(bizbillentryid, s -> new ArrayList<DynamicObject>()).add(e);
		});
		return resultMap;
	}

	private static DynamicObjectCollection getCalCostRecordData(Long costAccountId, List<Long> sourceBillEntryIds) {
		// Flattening entry and sub-entry fields yields one row per cost element sub-entry of each
		// matching entry.
		String fields = "bizbillid,"
				+ "entry.bizbillentryid AS bizbillentryid," + "entry.actualcost AS actualcost," 
				+ "entry.material AS material,"
				+ "entry.mversion.id AS matversion," + "entry.assist.id AS auxpty,"
				+ "entry.subentrycostelement.sub_actualcost AS subactualcost,"
				+ "entry.subentrycostelement.sub_unitactualcost AS subunitactualcost,"
				+ "entry.subentrycostelement.costelement AS element,"
				+ "entry.subentrycostelement.costsubelement AS subelement";
		DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costrecord_subentity", fields,
				new QFilter[] { new QFilter("entry.bizbillentryid", QCP.in, sourceBillEntryIds),
						new QFilter("costaccount", QCP.equals, costAccountId) });
		return costRecords;
	}

	/**
	 * 获取物料成本要素子要素关系
	 * 
	 * @param materials
	 * @param costtypeId
	 */
	public static Map<Long, Long> getMatSubEleRelate(List<Long> materials, Long costtypeId) {
		Map<Long, Long> resultMap = new HashMap<>();
		// 成本类型
		QFilter costtypeFilter = new QFilter("costtype", QCP.equals, costtypeId);
		DynamicObjectCollection matEles = QueryServiceHelper.query("cad_subelement_material", "material,subelement",
				new QFilter[] { costtypeFilter });
		// Collectors.toMap needs each material to occur at most once for the cost type; a repeated
		// material makes it throw IllegalStateException.
		Map<Long, Long> allMap = matEles.stream()
				.collect(Collectors.toMap(e -> e.getLong("material"), e -> e.getLong("subelement")));
		Long matDefSubEle = ElementHelper.getMatDefSubEle();
		// Every requested material gets a value. For example, a material with no row for this cost
		// type maps to the default material sub-element.
		for (Long material : materials) {
			if (allMap.get(material) != null) {
				resultMap.put(material, allMap.get(material));
				continue;
			}
			resultMap.put(material, matDefSubEle);
		}
		return resultMap;
	}
	
	/**
	 * 材料耗用分配引入数据：核算组织当前期间内已审核的材料耗用归集分录；已在该成本账簿下引入过的分录不再引入
	 *
	 * @param costAccountMap org、costaccountId、currentperiodId
	 * @param appnum 应用
	 * @return 每个归集分录一行，期间不存在时返回null
	 */
	public static DynamicObjectCollection getImportData(Map<String, Object> costAccountMap, String appnum) {
		Long orgId = (Long) costAccountMap.get("org");
		DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
				new QFilter("id", QCP.equals, costAccountMap.get("currentperiodId")).toArray());
		// A period id with no bd_period row yields null rather than an empty collection, so
		// callers must check for null.
		if (period == null) {
			return null;
		}
		QFilter filter = new QFilter("org", QCP.equals, orgId);
		filter.and("appnum", QCP.equals, appnum);
		filter.and("billstatus", QCP.equals, "C");
		// Both bounds are inclusive, so entries booked on the period's first and last day are
		// included.
		filter.and("bookdate", ">=", period.getDate("begindate"));
		filter.and("bookdate", "<=", period.getDate("enddate"));
		// Aliasing entry fields flattens the result to one row per collection entry; entryid is
		// what the dedup below compares.
		String fields = "id,billno,entryentity.seq seq,entryentity.id entryid,org,manuorg,costcenter,biztype,srcbiztype,bizdate,"
				+ "auditdate,srcauditdate,appnum,sourcebillid,entryentity.sourcebillentryid sourcebillentryid,"
				+ "entryentity.material material,entryentity.material.group materialgroup,entryentity.matversion matversion,"
				+ "entryentity.auxpty auxpty,entryentity.qty qty,entryentity.warehouse warehouse,entryentity.location location,"
				+ "entryentity.lotcoderule lotcoderule,entryentity.unit unit,entryentity.baseunit baseunit,"
				+ "entryentity.costobject costobject,entryentity.isrework isrework";
		DynamicObjectCollection rows = QueryServiceHelper.query(EntityConstants.ENTITY_SCA_MATUSECOLLECT, fields, filter.toArray());
		// 已引入的归集分录
		QFilter importedFilter = new QFilter("costaccount", QCP.equals, costAccountMap.get("costaccountId"));
		importedFilter.and("org", QCP.equals, orgId);
		Set<Long> importedEntryIds = new HashSet<>(16);
		QueryServiceHelper.query(EntityConstants.ENTITY_SCA_MATALLOC, "matcollect", importedFilter.toArray())
				.forEach(e -> importedEntryIds.add(e.getLong("matcollect")));
		// For example, if entry 101 already appears as a matcollect in an allocation row, its row
		// is dropped here.
		rows.removeIf(row -> importedEntryIds.contains(row.getLong("entryid")));
		return rows;
	}

	/**
	 * 材料耗用分配标准：已审核的分配标准分录，key 核算组织@成本中心@物料@版本@辅助属性@物料分组，value 成本动因
	 * （成本中心、物料、版本、辅助属性、物料分组为0表示不限）
	 */
	public static Map<String, Long> getMatAllocStdMap(Long orgId, String appnum) {
		QFilter filter = new QFilter("org", QCP.equals, orgId);
		filter.and("appnum", QCP.equals, appnum);
		filter.and("billstatus", QCP.equals, "C");
		DynamicObjectCollection stds = QueryServiceHelper.query(EntityConstants.ENTITY_SCA_MATALLOCSTD,
				"org,costcenter,entryentity.material material,entryentity.matversion matversion,entryentity.auxpty auxpty,"
						+ "entryentity.materialgroup materialgroup,entryentity.costdriver costdriver",
				filter.toArray());
		Map<String, Long> matAllocStdMap = new HashMap<>(16);
		for (DynamicObject std : stds) {
			// Standards with no cost driver are skipped, so a lookup falls through to broader keys
			// instead of returning 0.
			if (std.getLong("costdriver") == 0L) {
				continue;
			}
			// If two entries build the same key, the later one read overwrites the earlier.
			matAllocStdMap.put(getMatAllocStdKey(std.getLong("org"), std.getLong("costcenter"), std.getLong("material"),
					std.getLong("matversion"), std.getLong("auxpty"), std.getLong("materialgroup")), std.getLong("costdriver"));
		}
		return matAllocStdMap;
	}

	/**
	 * 按分配标准取成本动因：先本成本中心后不限成本中心，各自依次匹配物料+版本+辅助属性、物料、物料分组、不限物料；
	 * 都没有时返回0
	 */
	public static Long getMatAllocStdCostDriver(Long orgId, Long manuOrgId, Long costCenterId, Long materialId,
			Long matVersionId, Long auxptyId, Long materialGroupId, Map<String, Long> matAllocStdMap) {
		// The given cost center is tried first, then 0 (any cost center); the first key found
		// wins. For example, with cost center 7 and no exact material entry, the lookup moves to
		// material-only, then material group, then any material under 7 before trying cost center
		// 0.
		for (Long costCenter : new Long[] { costCenterId, 0L }) {
			String[] keys = new String[] {
					getMatAllocStdKey(orgId, costCenter, materialId, matVersionId, auxptyId, 0L),
					getMatAllocStdKey(orgId, costCenter, materialId, 0L, 0L, 0L),
					getMatAllocStdKey(orgId, costCenter, 0L, 0L, 0L, materialGroupId),
					getMatAllocStdKey(orgId, costCenter, 0L, 0L, 0L, 0L) };
			for (String key : keys) {
				Long costDriverId = matAllocStdMap.get(key);
				if (costDriverId != null) {
					return costDriverId;
				}
			}
		}
		return 0L;
	}

	/**
	 * Nulls are written as 0 and each id ends with '@', so (1, 2, null) gives "1@2@0@". A null
	 * field therefore matches the same key as an unrestricted 0.
	 */
	private static String getMatAllocStdKey(Long... ids) {
		StringBuilder key = new StringBuilder();
		for (Long id : ids) {
			key.append(id == null ? 0L : id).append('@');
		}
		return key.toString();
	}

	/**
	 * 批量处理标准成本引入数据：取单据物料的名称、是否启用版本、是否启用辅助属性，放入matMap（物料id：物料信息）
	 */
	public static void dealBatchDataToSca(List<DynamicObject> bills, Map<String, Object> costAccountMap,
			Map<Long, DynamicObject> matMap, Map<String, Long> matAllocStdMap) {
		// An empty bill list returns without querying; otherwise a single query fills matMap for
		// every distinct material.
		Set<Long> materialIds = new HashSet<>(16);
		bills.forEach(bill -> materialIds.add(bill.getLong("material")));
		if (materialIds.isEmpty()) {
			return;
		}
		DynamicObjectCollection mats = QueryServiceHelper.query("bd_material",
				"id,name materialname,isenablematerialversion isusematver,isuseauxpty",
				new QFilter("id", QCP.in, materialIds).toArray());
		mats.forEach(mat -> matMap.put(mat.getLong("id"), mat));
	}

	/**
	 * 批量取物料标准成本：按成本类型取业务日期有效的成本计算结果分录
	 *
	 * @param params [0] 物料成本参数集合（org、invorg、costaccount、material、matversion、auxpty、date），[1] 是否只取最新标准
	 * @return key 核算组织#库存组织#成本账簿#物料#版本#辅助属性#日期#成本类型，value 结果分录（同一计算结果）
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, List<Map<String, Object>>> getMatCost(Object[] params) {
		Set<Map<String, Object>> matInfos = (Set<Map<String, Object>>) params[0];
		// Comparing with Boolean.TRUE treats a null or non-Boolean flag as false.
		boolean onlyMainData = Boolean.TRUE.equals(params[1]);
		Map<String, List<Map<String, Object>>> matCostMap = new HashMap<>(16);
		Map<String, Long> costTypeMap = new HashMap<>(16);
		StringBuilder fields = new StringBuilder("id");
		// Builds "id,entryentity.datatype datatype,..." so the query aliases and the map keys
		// below are the same names.
		for (String field : MAT_COST_FIELDS) {
			fields.append(",entryentity.").append(field).append(' ').append(field);
		}
		for (Map<String, Object> info : matInfos) {
			Long orgId = (Long) info.get("org");
			Long invOrgId = (Long) info.get("invorg");
			Long costAccountId = (Long) info.get("costaccount");
			// Cost types are cached per cost account, org and inventory org, so repeated
			// combinations query only once.
			Long costTypeId = costTypeMap.computeIfAbsent(costAccountId + "@" + orgId + "@" + invOrgId,
					k -> CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccountId, orgId, invOrgId));
			if (CadEmptyUtils.isEmpty(costTypeId)) {
				continue;
			}
			Date date = (Date) info.get("date");
			QFilter filter = new QFilter("costtype", QCP.equals, costTypeId);
			filter.and("material", QCP.equals, info.get("material"));
			filter.and("matvers", QCP.equals, info.get("matversion"));
			filter.and("auxproperty", QCP.equals, info.get("auxpty"));
			// Only results whose effective window contains the date qualify; both bounds are
			// inclusive.
			filter.and("effectdate", "<=", date);
			filter.and("expdate", ">=", date);
			if (onlyMainData) {
				filter.and("ismaindata", QCP.equals, Boolean.TRUE);
			}
			// Rows come back one per result entry, sorted by effective date descending, so the
			// first row belongs to the most recently effective result.
			DynamicObjectCollection rows = QueryServiceHelper.query("cad_calceffectiveresult", fields.toString(),
					filter.toArray(), "effectdate desc");
			if (rows.isEmpty()) {
				continue;
			}
			// 多个有效结果时取生效日期最近的一个
			long resultId = rows.get(0).getLong("id");
			List<Map<String, Object>> costRows = new ArrayList<>(rows.size());
			for (DynamicObject row : rows) {
				// Rows from older results are dropped, leaving all entries of the chosen result
				// only.
				if (row.getLong("id") != resultId) {
					continue;
				}
				Map<String, Object> costRow = new HashMap<>(16);
				costRow.put("id", resultId);
				for (String field : MAT_COST_FIELDS) {
					costRow.put(field, row.get(field));
				}
				costRows.add(costRow);
			}
			// The date is turned into text with String.valueOf, so a caller must build its lookup
			// key from the same Date value to match.
			String key = String.join("#", String.valueOf(orgId), String.valueOf(invOrgId), String.valueOf(costAccountId),
					String.valueOf(info.get("material")), String.valueOf(info.get("matversion")), String.valueOf(info.get("auxpty")),
					String.valueOf(date), String.valueOf(costTypeId));
			matCostMap.put(key, costRows);
		}
		return matCostMap;
	}

	/**
	 * Used both as query aliases and as keys of each returned row map.
	 */
	private static final String[] MAT_COST_FIELDS = new String[] { "datatype", "stdprice", "element", "subelement", "qty",
			"calcbasis", "resource", "submaterial", "submatvers", "subauxproperty" };

	public static void getHomemadeRange(Map<String, Object> commonParam, List<Map<String, Object>> bizParamList,Long accountorgID,Long bdPeriodID) {
		// Any missing argument throws a KDBizException, while a missing period further down
		// returns silently without calling the service.
		if (CadEmptyUtils.isEmpty(commonParam) || CadEmptyUtils.isEmpty(bizParamList) || CadEmptyUtils.isEmpty(accountorgID) || CadEmptyUtils.isEmpty(bdPeriodID)) {
			throw new KDBizException(ResManager.loadKDString("调用服务失败，请检参数是否正确。", "MatAllocDataHelper_0",
					"macc-sca-algox", new Object[0]));
		}
		String algoKey = "kd.macc.sca.algox.utils.FinishCalcHelper.getFinishedCostObject";
		//拿到当前期间所有 已完工入库单的成本对象（取srcbillnumber 字段）
		QFilter plannedoutputFilter = new QFilter("billstatus", QCP.equals, "C");
		plannedoutputFilter.and(new QFilter("accountorg", QCP.equals, accountorgID));
		//查询当前期间
		DynamicObject period = (DynamicObject)BusinessDataServiceHelper.loadSingle(bdPeriodID,"bd_period");
		if (CadEmptyUtils.isEmpty(period))return;
		plannedoutputFilter.and(new QFilter("bizdate", "<=", period.getDate("enddate")));
		plannedoutputFilter.and(new QFilter("bizdate", ">=", period.getDate("begindate")));
		DataSet costObject = QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill", "costobject", new QFilter[]{plannedoutputFilter}, null);
		List<String> mftorderBillnos = new ArrayList<String>();
		// The cost objects' srcbillnumber values serve as the work order numbers searched next.
		Map<Object, DynamicObject> costObjectMap = getCostObjectIds(costObject);
		if(costObject !=null  && costObjectMap.size() > 0 ) {
			Iterator<Entry<Object, DynamicObject>> iterator = costObjectMap.entrySet().iterator();
			while(iterator.hasNext()) {
				Entry<Object, DynamicObject> object = iterator.next();
				mftorderBillnos.add(object.getValue().getString("srcbillnumber"));
			}
		}
		//拿到生产订单的所有物料 拿到 工单编号 为 当前成本对象srcbillnumber，并且工单状态是 已完工
		QFilter filterBillno = new QFilter("billno", QCP.in, mftorderBillnos);
		// Only work orders whose task status is "C" supply materials.
		QFilter filterTaskstatus = new QFilter("taskstatus", QCP.equals, "C");
		DynamicObjectCollection mftorderMaterialCollection = QueryServiceHelper.query("pom_mftorder", "treeentryentity.material.number number", new QFilter[]{filterBillno,filterTaskstatus});
		List<String> materialNumbers = new ArrayList<String>();
		
		for(DynamicObject dynamicObject : mftorderMaterialCollection) {
			materialNumbers.add(dynamicObject.getString("number"));
		}
		//再通过物料的物料编码拿到物料信息维度中的物料属性，不是10030的物料加入差异分摊
		Set<Long> materialIds = new HashSet<Long>();
		for(String materialBillno : materialNumbers) {
			//过滤参数
			DynamicObject material = BusinessDataServiceHelper.loadSingle("bd_materialmftinfo", "material,materialattr", new QFilter("material.number", QCP.equals, materialBillno).toArray());
			if (material == null) {
				continue;
			}
			
			// Materials whose attribute is "10030" are left out of the difference allocation.
			if(!"10030".equals(material.getString("materialattr")) && !materialIds.contains(material.getLong("material.id"))) {
				materialIds.add(material.getLong("material.id"));
			}
		}
		Map<String,Object> bizParam = new HashMap<String,Object>();
		bizParam.put("materials", materialIds);
		// The caller's list is changed: one entry holding the material ids is appended before the
		// whole list is sent.
		bizParamList.add(bizParam);
		// Calls diffAlloc of the DiffAllocService in the "fi" cloud's "calx" app with the common
		// and business parameters.
		DispatchServiceHelper.invokeBizService("fi", "calx", "DiffAllocService", "diffAlloc", new Object[] {commonParam, bizParamList});
	}

	private static Map<Object, DynamicObject> getCostObjectIds(DataSet costObject) {
		// Distinct cost object ids are collected first; an empty set returns an empty map without
		// loading anything.
		Set<Long> costObjectIds = new HashSet(16);
		Iterator it = costObject.iterator();

		while (it.hasNext()) {
			Row row = (Row) it.next();
			costObjectIds.add(row.getLong("costobject"));
		}

		if (costObjectIds.size() == 0) {
			return new HashMap(16);
		} else {
			return BusinessDataServiceHelper.loadFromCache(costObjectIds.toArray(), "cad_costobject");
		}
	}
	
	public static Date getBeginDayOfMonth() {
	    Calendar calendar = Calendar.getInstance();
	    // Calendar months are zero-based, so the one-based month from getNowMonth is reduced by
	    // one.
	    calendar.set(getNowYear(), (getNowMonth() - 1), 1);
	    return getDayStartTime(calendar.getTime());
	}
	
	public static Integer getNowYear() {
	     Date date = new Date();
	     // Uses the default time zone and locale; the cast assumes the default calendar is
	     // Gregorian.
	     GregorianCalendar gc = (GregorianCalendar)Calendar.getInstance();
	     gc.setTime(date);
	     return Integer.valueOf(gc.get(Calendar.YEAR));
	}
	
	public static int getNowMonth() {
	     Date date = new Date();
	     GregorianCalendar gc = (GregorianCalendar)Calendar.getInstance();
	     gc.setTime(date);
	     return gc.get(Calendar.MONTH) + 1;
	}
	
	/**
	 * A null date falls back to the current day; the time is cut to midnight with zero
	 * milliseconds.
	 */
	public static java.sql.Timestamp getDayStartTime(Date d) {
	     Calendar calendar = Calendar.getInstance();
	     if(null != d) calendar.setTime(d);
	     calendar.set(calendar.get(Calendar.YEAR),
	        calendar.get(Calendar.MONTH),
	        calendar.get(Calendar.DAY_OF_MONTH),
	         0, 0, 0);
	     calendar.set(Calendar.MILLISECOND, 0);
	     return new java.sql.Timestamp(calendar.getTimeInMillis());
	  }
	
	public boolean difftDelete(CalcDataArgs args) {
		boolean delStatus = false;
		QFilter filter = new QFilter("org.id", QCP.equals, args.getOrgId());
		filter.and(new QFilter("period.id", QCP.equals, args.getPeriod()));
		filter.and(new QFilter("costaccount.id", QCP.equals, args.getCostAccount()));
		
		// Deletion runs only when a matching row exists, and the return value reports whether it
		// was issued.
		if (QueryServiceHelper.exists("sca_purchdiffalloc", filter.toArray())) {
			DeleteServiceHelper.delete("sca_purchdiffalloc", filter.toArray());// 删除
			delStatus = true;
		}
		
		return delStatus;
	}
}
