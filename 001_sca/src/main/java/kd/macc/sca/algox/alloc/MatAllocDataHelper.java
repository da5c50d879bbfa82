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
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.ElementHelper;

public class MatAllocDataHelper {

	/**
	 * Returns "" when the cost account and org have no calc range; otherwise the material-level
	 * account type wins over the calc range default, taking the first match in each query.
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
		// Groups the rows by bizbillid and then bizbillentryid; one entry can hold several rows,
		// one per cost sub-element.
		DynamicObjectCollection costRecords = getCalCostRecordData(costAccountId, sourceBillEntryIds);
		Map<Long, Map<Long, List<DynamicObject>>> resultMap = new HashMap<>();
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
		// Collectors.toMap throws IllegalStateException if a material appears twice for this cost
		// type.
		Map<Long, Long> allMap = matEles.stream()
				.collect(Collectors.toMap(e -> e.getLong("material"), e -> e.getLong("subelement")));
		Long matDefSubEle = ElementHelper.getMatDefSubEle();
		// Every requested material gets a value; those without their own mapping fall back to the
		// default material sub-element.
		for (Long material : materials) {
			if (allMap.get(material) != null) {
				resultMap.put(material, allMap.get(material));
				continue;
			}
			resultMap.put(material, matDefSubEle);
		}
		return resultMap;
	}
	
	public static void getHomemadeRange(Map<String, Object> commonParam, List<Map<String, Object>> bizParamList,Long accountorgID,Long bdPeriodID) {
		// Any empty argument is rejected before anything is queried or dispatched.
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
		// If the period cannot be loaded, the method returns quietly and the diff allocation
		// service is not called.
		if (CadEmptyUtils.isEmpty(period))return;
		// Both ends of the period are inclusive, so bills dated on the begin or end date are
		// included.
		plannedoutputFilter.and(new QFilter("bizdate", "<=", period.getDate("enddate")));
		plannedoutputFilter.and(new QFilter("bizdate", ">=", period.getDate("begindate")));
		DataSet costObject = QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill", "costobject", new QFilter[]{plannedoutputFilter}, null);
		List<String> mftorderBillnos = new ArrayList<String>();
		Map<Object, DynamicObject> costObjectMap = getCostObjectIds(costObject);
		// Collects the source bill numbers of the finished cost objects; these are matched against
		// the manufacturing order bill numbers.
		if(costObject !=null  && costObjectMap.size() > 0 ) {
			Iterator<Entry<Object, DynamicObject>> iterator = costObjectMap.entrySet().iterator();
			while(iterator.hasNext()) {
				Entry<Object, DynamicObject> object = iterator.next();
				mftorderBillnos.add(object.getValue().getString("srcbillnumber"));
			}
		}
		//拿到生产订单的所有物料 拿到 工单编号 为 当前成本对象srcbillnumber，并且工单状态是 已完工
		QFilter filterBillno = new QFilter("billno", QCP.in, mftorderBillnos);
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
			
			// Materials whose attribute is "10030" are excluded from the diff allocation; the set
			// removes duplicates.
			if(!"10030".equals(material.getString("materialattr")) && !materialIds.contains(material.getLong("material.id"))) {
				materialIds.add(material.getLong("material.id"));
			}
		}
		Map<String,Object> bizParam = new HashMap<String,Object>();
		bizParam.put("materials", materialIds);
		// Adds to the caller's list, so bizParamList is changed by this call.
		bizParamList.add(bizParam);
		DispatchServiceHelper.invokeBizService("fi", "calx", "DiffAllocService", "diffAlloc", new Object[] {commonParam, bizParamList});
	}

	private static Map<Object, DynamicObject> getCostObjectIds(DataSet costObject) {
		Set<Long> costObjectIds = new HashSet(16);
		Iterator it = costObject.iterator();

		while (it.hasNext()) {
			Row row = (Row) it.next();
			costObjectIds.add(row.getLong("costobject"));
		}

		// Returns an empty map rather than loading from the cache with no ids.
		if (costObjectIds.size() == 0) {
			return new HashMap(16);
		} else {
			return BusinessDataServiceHelper.loadFromCache(costObjectIds.toArray(), "cad_costobject");
		}
	}
	
	public static Date getBeginDayOfMonth() {
	    Calendar calendar = Calendar.getInstance();
	    // Calendar months are zero-based, so the one-based month is reduced by one.
	    calendar.set(getNowYear(), (getNowMonth() - 1), 1);
	    return getDayStartTime(calendar.getTime());
	}
	
	public static Integer getNowYear() {
	     Date date = new Date();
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
	
	public static java.sql.Timestamp getDayStartTime(Date d) {
	     Calendar calendar = Calendar.getInstance();
	     if(null != d) calendar.setTime(d);
	     calendar.set(calendar.get(Calendar.YEAR),
	        calendar.get(Calendar.MONTH),
	        calendar.get(Calendar.DAY_OF_MONTH),
	         0, 0, 0);
	     // Clears the milliseconds too; set(y,m,d,h,m,s) leaves them as they were.
	     calendar.set(Calendar.MILLISECOND, 0);
	     return new java.sql.Timestamp(calendar.getTimeInMillis());
	  }
	
	public boolean difftDelete(CalcDataArgs args) {
		boolean delStatus = false;
		QFilter filter = new QFilter("org.id", QCP.equals, args.getOrgId());
		filter.and(new QFilter("period.id", QCP.equals, args.getPeriod()));
		filter.and(new QFilter("costaccount.id", QCP.equals, args.getCostAccount()));
		
		// Deletes the records of this org, period and cost account only if some exist; the return
		// value tells whether any were removed.
		if (QueryServiceHelper.exists("sca_purchdiffalloc", filter.toArray())) {
			DeleteServiceHelper.delete("sca_purchdiffalloc", filter.toArray());// 删除
			delStatus = true;
		}
		
		return delStatus;
	}
}
