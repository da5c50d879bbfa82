/*
 * Runs the finished-product cost settlement for the cost objects named in a JSON parameter. It
 * runs the pre-calculation check and moves earlier results out of the way. It then computes costs
 * batch by batch through three strategy processors, and applies absorbed-cost adjustments, totals,
 * cost-update differences and confirmation bills over the full set. A shared task record reports
 * progress: each step detail is set to "2" when it starts and "4" when it ends, and the overall
 * record gets "3" on failure. The finally block always releases the calculation mutex and sends a
 * completion message.
 */
package kd.macc.sca.algox.finish;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.macc.sca.algox.utils.CostAccountHelper;
import kd.macc.sca.algox.constants.CalcEnum;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.enums.ScaCheckerWayEnum;
import kd.macc.sca.algox.utils.CadListUtils;
import kd.macc.sca.algox.utils.CalcReportHelper;
import kd.macc.sca.algox.utils.CalcResultHelper;
import kd.macc.sca.algox.utils.CheckHelper;
import kd.macc.sca.algox.utils.CommonUtils;
import kd.macc.sca.algox.utils.CostAbsorbAdjustHelper;
import kd.macc.sca.algox.utils.CostConfirmBillHelper;
import kd.macc.sca.algox.utils.FinishCalcHelper;
import kd.macc.sca.algox.utils.LogHelper;
import kd.macc.sca.algox.utils.MessageHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.wip.CalcHelper;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.algox.wip.CalcStrategyProcessor;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.algox.wip.output.CalcResult;

import net.sf.json.JSONObject;

public class FinisCalcProcessor {
	private static final Log logger = LogFactory.getLog(FinisCalcProcessor.class);
	
	/**
	 * 完工计算处理入口
	 */
	public CalcResult calculate(String param) {
		// Returns null on success and on failure alike. Callers learn the outcome from the task
		// record, and the results are persisted by the helpers.
		logger.info("完工产品结算开始执行");
		//完工计算
		Long excutorId = Long.valueOf(RequestContext.get().getUserId());
		// The same JSON text is parsed here into args and later passed to the checker, so both see
		// the same cost account, period and cost objects.
		CalcDataArgs args = FinishCalcHelper.getCalcDataArgs(param);
		logger.info("计算参数args");
		try {
			//检查环节开始
			TaskHelper.upateTaskRecordDetail(FinshCalcCheck.CALCTASKID, FinshCalcCheck.CALCTASKCHECK, "2", excutorId);
			// The returned check result id is reused twice: for the check report entry and, in
			// afterCalc, for counting failed checks.
			Long checkResultId = CheckHelper.doCheck(param);
			//写入检查报告
			writeCalcRptByCheck(param, excutorId, checkResultId);
			TaskHelper.upateTaskRecord(FinshCalcCheck.CALCTASKID,10 ,"2", excutorId);
			//检查环节结束，总体任务进度
			TaskHelper.upateTaskRecordDetail(FinshCalcCheck.CALCTASKID, FinshCalcCheck.CALCTASKCHECK, "4", excutorId);
			//清空计算结果环节开始
			TaskHelper.upateTaskRecordDetail(FinshCalcCheck.CALCTASKID, FinshCalcCheck.CALCTASKCLEARCALCRES, "2", excutorId);
			//执行计算如果有异常，任务记录详情会记录错误详情
			clearCalcResult(args);
			//清空计算结果环节结束，总体任务进度
			TaskHelper.upateTaskRecord(FinshCalcCheck.CALCTASKID,10 ,"2", excutorId);
			// Previous results for these cost objects are only re-tagged at this point. The
			// matching rows are deleted in the background once the whole run succeeds.
			TaskHelper.upateTaskRecordDetail(FinshCalcCheck.CALCTASKID, FinshCalcCheck.CALCTASKCLEARCALCRES, "4", excutorId);
			//开始分批执行
			Set<Object> costObjects = args.getCostObjects();
			LogHelper.writeLog(ResManager.loadKDString("分批前成本核算对象个数：","FinisCalcProcessor_0","macc-sca-algox"), costObjects.size());
			// Batch size comes from a database parameter and falls back to 4000.
			int costObjectSize = getCostObjectBatSize();
			// The number of resulting lists becomes the group size passed to every batch, and
			// calculates divides its progress shares by it.
			List<List<Object>> splitLists = CadListUtils.splitLists(new ArrayList<>(costObjects), costObjectSize);
			// Once set, islast is never reset, so it is true only for the final call to
			// calculates.
			boolean islast = false;
			for(int i=0;i<splitLists.size();i++) {
				LogHelper.writeLog(ResManager.loadKDString("分批执行次数","FinisCalcProcessor_1","macc-sca-algox"), i);
				//分批处理
				Set<Object> curCostObjects = new HashSet<>(splitLists.get(i));
				LogHelper.writeLog(ResManager.loadKDString("当前批次成本计算个数","FinisCalcProcessor_2","macc-sca-algox"), curCostObjects.size());
				args.setCostObjects(curCostObjects);
				if(i == splitLists.size() - 1) {
					islast = true;
				}
				//开始计算
				calculates(args, excutorId, splitLists.size(), islast);
			}
			LogHelper.writeLog(ResManager.loadKDString("分批计算完成","FinisCalcProcessor_3","macc-sca-algox"), costObjects.size());
			args.setCostObjects(costObjects);
			//吸收成本调整单处理
			Map<Object, List<Row>> absorbCostAdjustMap = CostAbsorbAdjustHelper.getAbsorbAdjustMap(costObjects.toArray(), args);
			Map<Object, DynamicObject> cacheSaveItemMap = CalcHelper.loadCalResultDynamicObject(costObjects.toArray(),
					args) ;
			for(int i=0;i<splitLists.size();i++) {
				LogHelper.writeLog(ResManager.loadKDString("期末成计算处理吸收成本调整单分批执行次数","FinisCalcProcessor_4","macc-sca-algox"), i);
				Set<Object> curCostObjects = new HashSet<>(splitLists.get(i));
				CostAbsorbAdjustHelper.handleAbsorbAdjust(cacheSaveItemMap,curCostObjects, absorbCostAdjustMap, args);
				LogHelper.writeLog(ResManager.loadKDString("期末成计算处理吸收成本调整单当前批次成本计算个数","FinisCalcProcessor_5","macc-sca-algox"), curCostObjects.size());
			}
			//生成总额计算结果环节开始，总体任务进度
			TaskHelper.upateTaskRecordDetail(FinshCalcCheck.CALCTASKID, FinshCalcCheck.CALCTASKTOTALCALCRESULT, "2", excutorId);
			// Totals are generated only after the absorbed-cost adjustments, so the totals include
			// them.
			CalcResultHelper.genCalcTotalResult(args);
			//生成总额计算结果环节结束，总体任务进度
			TaskHelper.upateTaskRecord(FinshCalcCheck.CALCTASKID,10 ,"2", excutorId);
			TaskHelper.upateTaskRecordDetail(FinshCalcCheck.CALCTASKID, FinshCalcCheck.CALCTASKTOTALCALCRESULT, "4", excutorId);
			// Cost-update differences are written per batch, which keeps each cost object filter
			// bounded by the batch size.
			for(int i=0;i<splitLists.size();i++) {
				LogHelper.writeLog(ResManager.loadKDString("期末成计算处理更新差异分批执行次数","FinisCalcProcessor_6","macc-sca-algox"), i);
				Set<Object> curCostObjects = new HashSet<>(splitLists.get(i));
				LogHelper.writeLog(ResManager.loadKDString("期末成计算处理更新差异当前批次成本计算个数","FinisCalcProcessor_7","macc-sca-algox"), curCostObjects.size());
				LogHelper.writeLog(ResManager.loadKDString("期末成计算处理更新差异当前批次成本核算对象","FinisCalcProcessor_8","macc-sca-algox"), curCostObjects);
				//写入更新差异
				addUpdateDiffToResult(args, curCostObjects);
			}
			//成本确认单处理开始，总体任务进度
			TaskHelper.upateTaskRecordDetail(FinshCalcCheck.CALCTASKID, FinshCalcCheck.CALCTASKGENCOSTCONFIRM, "2", excutorId);
			// Confirmation bills are generated from the restored full argument set, after totals
			// and differences have been written.
			CostConfirmBillHelper.genBillData(args);
			//成本确认单处理结束，总体任务进度
			TaskHelper.upateTaskRecord(FinshCalcCheck.CALCTASKID,10 ,"2", excutorId);
			TaskHelper.upateTaskRecordDetail(FinshCalcCheck.CALCTASKID, FinshCalcCheck.CALCTASKGENCOSTCONFIRM, "4", excutorId);
			//交互环节开始，总体任务进度
			TaskHelper.upateTaskRecordDetail(FinshCalcCheck.CALCTASKID, FinshCalcCheck.CALCTASKDEALCALCRESULT, "2", excutorId);
			//进入交互前设置参数
			Long taskRecordId = afterCalc(args, checkResultId);
			//总体任务完成
			TaskHelper.upateTaskRecord(FinshCalcCheck.CALCTASKID,10 ,"4", excutorId);
			// afterCalc has already serialized args into the task, so any change to args after
			// this point is not carried to the result page.
			TaskHelper.upateTaskRecordDetail(FinshCalcCheck.CALCTASKID, FinshCalcCheck.CALCTASKDEALCALCRESULT, "4", excutorId);
			//回写成本计算报表，进入结果界面
			CalcReportHelper.updateCalcRreport(Long.valueOf(args.getCalcReportId()),BusinessDataServiceHelper.loadSingle(taskRecordId,"sca_taskrecord"),0L,0L,0L);
			//删除临时计算结果
			ThreadPools.executeOnce("", new Runnable() {
				@Override
				public void run() {
					// The cleanup runs on another thread in a new transaction. It deletes every
					// sca_calcresult row that deleteCalcRs re-tagged with org 999999 for any of
					// the cost objects in the full set.
					try (TXHandle handle = TX.requiresNew()) {
						QFilter filter = new QFilter("org", "=", 999999L);
						filter.and("costObject", "in", costObjects);
						DeleteServiceHelper.delete("sca_calcresult", filter.toArray());
					}
				}
			});
		} catch (Exception e) {
			// On failure the error is written to the task detail and the overall record is set to
			// 100 with status "3". The finally block still runs before null is returned.
			logger.error("计算参数出错", e);
			TaskHelper.writeErroToDetailTask(FinshCalcCheck.CALCTASKID, e, excutorId);
			TaskHelper.upateTaskRecord(FinshCalcCheck.CALCTASKID,100 ,"3", excutorId);
			return null;
		} finally {
			// The mutex key joins the cost account id and the manufacturing org id as text. For
			// example, account 100 and org 7 give "1007", and a null org gives "100". It must
			// match the key used when the lock was taken.
			Object manuOrgId = args.getManuOrgId();
			String manuOrg = manuOrgId != null ? String.valueOf(manuOrgId) : "";
			boolean enableMulFactory = CostAccountHelper.isEnableMulFactory((Long) args.getCostAcctId());
			CalcMutexHelper.releaseMuteInFinally("finish", enableMulFactory, (Long) args.getCostAcctId(), args.getCostAcctId() + manuOrg);
			// The message is sent on both the success path and the failure path, with the same
			// completed text.
			MessageInfo msgInfo = MessageHelper.getMessageInfo(excutorId, ResManager.loadKDString("完工产品结算","FinisCalcProcessor_9","macc-sca-algox"));
			msgInfo.setContent(ResManager.loadKDString("完工产品结算已完成","FinisCalcProcessor_10","macc-sca-algox"));
			MessageCenterServiceHelper.sendMessage(msgInfo);
		}
		return null;
	}
	
	/**
	 * Runs one batch through the MATERIAL, MFGFEE and MATFINAL processors in that order. Group
	 * size and the last flag are stored in args first so the processors can read them. Progress
	 * shares use integer division: with 3 batches, each batch reports 5, 5 and 6.
	 */
	public void calculates(CalcDataArgs args, Long excutorId,int size,boolean islast) {
		args.setGroupSize(size);
		args.setlast(islast);
		//领用材料处理开始
		TaskHelper.upateTaskRecordDetail(FinshCalcCheck.CALCTASKID, FinshCalcCheck.CALCTASKABSORBEDFEE, "2", excutorId);
		CalcStrategyProcessor matProcessor = new CalcStrategyProcessor(CalcEnum.MATERIAL, args);
		matProcessor.calculate();
		//领用材料处理结束，总体任务进度
		TaskHelper.upateTaskRecord(FinshCalcCheck.CALCTASKID,15/size ,"2", excutorId);
		TaskHelper.upateTaskRecordDetail(FinshCalcCheck.CALCTASKID, FinshCalcCheck.CALCTASKABSORBEDFEE, "4", excutorId);
		//获取分摊的费用处理开始
		TaskHelper.upateTaskRecordDetail(FinshCalcCheck.CALCTASKID, FinshCalcCheck.CALCTASKGETBEGINFEE, "2", excutorId);
		CalcStrategyProcessor mfgProcessor = new CalcStrategyProcessor(CalcEnum.MFGFEE, args);
		mfgProcessor.calculate();
		//获取分摊的费用处理结束，总体任务进度
		TaskHelper.upateTaskRecord(FinshCalcCheck.CALCTASKID,15/size ,"2", excutorId);
		TaskHelper.upateTaskRecordDetail(FinshCalcCheck.CALCTASKID, FinshCalcCheck.CALCTASKGETBEGINFEE, "4", excutorId);
		//最终结转期末成本
		TaskHelper.upateTaskRecordDetail(FinshCalcCheck.CALCTASKID, FinshCalcCheck.CALCTASKTOTALFINISHFEE, "2", excutorId);
		CalcStrategyProcessor matFinalProcessor = new CalcStrategyProcessor(CalcEnum.MATFINAL, args);
		matFinalProcessor.calculate();
		//最终结转期末成本结束，总体任务进度
		TaskHelper.upateTaskRecord(FinshCalcCheck.CALCTASKID,20/size ,"2", excutorId);
		TaskHelper.upateTaskRecordDetail(FinshCalcCheck.CALCTASKID, FinshCalcCheck.CALCTASKTOTALFINISHFEE, "4", excutorId);
	}
	
	/**
	 * 计算完设置
	 */
	private Long afterCalc(CalcDataArgs args, Long checkResultId) {
		// Reads the latest task record for this user to get its time and id, and adds the check
		// failure count. It then fixes calcType to 1 and sets the page title. args is serialized
		// to JSON and stored as the task's next-page parameter, and the id returned here lets
		// calculate load the sca_taskrecord for the report update.
		Long excutorId = Long.valueOf(RequestContext.get().getUserId());
		DynamicObject taskRecord = TaskHelper.getLastTaskRecord(FinshCalcCheck.CALCTASKID, excutorId);
		Long time = taskRecord.getLong("time");
		int failCount = CheckHelper.getCheckFailCount(checkResultId);
		args.setTime(time);
		args.setCheckfailCount(failCount);
		args.setCheckResultId(checkResultId);
		args.setCalcType(1);
		args.setFinishPageTitle(ResManager.loadKDString("完工计算结果", "FinisCalcProcessor_11", "macc-sca-algox"));
		args.clearNotRequestData();
		String calcParam = SerializationUtils.toJsonString(args);
		TaskHelper.updateNextPagePara(FinshCalcCheck.CALCTASKID, excutorId, calcParam);
		return taskRecord.getLong("id");
	}
	
	/**
	 * 执行计算前，清空计算结果
	 */
	private void clearCalcResult(CalcDataArgs args) {
		// Clearing consists only of re-tagging, so results of the current period and cost account
		// survive until the asynchronous delete at the end of calculate.
		deleteCalcRs(args);
	}

	/**
	 * 将当前计算范围内的计算结果标记为临时组织，供计算完成后删除
	 */
	private void deleteCalcRs(CalcDataArgs args) {
		// Builds the id list with a leading comma that substring(1) removes; for example, {11, 12}
		// gives ",11,12" and then "11,12". An empty set makes substring(1) throw
		// StringIndexOutOfBoundsException.
		Set<Object> costObjects = args.getCostObjects();
		StringBuilder costObjectIds = new StringBuilder();
		for(Object costObject : costObjects) {
			costObjectIds.append(",").append(costObject);
		}
		// Rows are moved to org 999999 rather than deleted. Only rows of this period and cost
		// account are affected.
		String deleteSql = "update t_sca_calcresult set forgid = 999999 where fcostobjectid in (" + costObjectIds.substring(1) + ") and Fperiodid = " + args.getPeriodId() + " and FCostaccountid = " + args.getCostAcctId();
		DB.execute(CommonUtils.getCalDBRouteKey(), deleteSql);
	}
	
	/**
	 * 生成检查报告
	 */
	private void writeCalcRptByCheck(String param, Long excutorId, Long checkResultId) {
		//如果计算前检查，写入检查结果
		JSONObject checkparam = JSONObject.fromObject(param);
		// The report entry is written only when the check mode equals the before-calculation
		// value. The check result id is stored as a string in the check detail's next-page
		// parameter.
		if (ScaCheckerWayEnum.CHECKERWAY_BEFORECALC.getValue().equals(checkparam.getString("checkway"))) {
			String detail = ResManager.loadKDString("检查报告", "FinisCalcProcessor_12", "macc-sca-algox");
			JSONObject nextPagePara = new JSONObject();
			nextPagePara.accumulate("checkResultId", checkResultId.toString());
			TaskHelper.upateTaskRecordDetailPara(FinshCalcCheck.CALCTASKID, FinshCalcCheck.CALCTASKCHECK, detail,
					nextPagePara.toString(), excutorId);
		}
	}
	
	private int getCostObjectBatSize() {
		int defaultSize = 4000;
		// Only the costobjsize key under this fixed FID is read, and only its first row is used. A
		// non-numeric FVALUE makes parseInt throw NumberFormatException.
		String strSql = "SELECT FVALUE FROM T_IM_INVDBPARAM WHERE FID = 987516786381424641 AND FKEY = 'costobjsize'";
		DataSet batSizeData = DB.queryDataSet("kd.macc.sca.algox.finish.FinisCalcProcessor.getCostObjectBatSize",
				CommonUtils.getScmDBRouteKey(), strSql);
		Iterator<Row> it = batSizeData.iterator();
		if (batSizeData != null && it.hasNext()) {
			defaultSize = Integer.parseInt(it.next().get("FVALUE").toString());
		}
		return defaultSize;
	}
	
	/**
	 * Collects non-zero cost-update differences for the given cost objects and adds each one as
	 * new entries on the matching sca_calcresult rows. It then recomputes the totals entry and
	 * saves all of the loaded results.
	 */
	protected static void addUpdateDiffToResult(CalcDataArgs args, Set<Object> costObjects) {

		Map<String, Map<String, BigDecimal>> prodCostDiffInfoMap = new HashMap<>();

		// 01 得到差异
		List<QFilter> costupdateeQF = new ArrayList<QFilter>();
		costupdateeQF.add(new QFilter("productentry.org", "=", args.getOrgId()));
		costupdateeQF.add(new QFilter("productentry.period", "=", args.getPeriodId()));
		costupdateeQF.add(new QFilter("productentry.costaccountbook", "=", args.getCostAcctId()));
		// Cost centers narrow the difference query only when given. The result query below has no
		// cost center filter, so results match differences only through the cost center part of
		// the key.
		if(args.getCostCenterIds() != null) {
			costupdateeQF.add(new QFilter("productentry.costcenter", "in", args.getCostCenterIds()));
		}
		costupdateeQF.add(new QFilter("productentry.costobject", "in", costObjects));
		String selectFields = "productentry.org org,productentry.costaccountbook costaccountbook,productentry.costcenter costcenter,productentry.costobject costobject,productentry.calcbasis calcbasis,"
				+ "productentry.procelement.masterid procelement,"
				+ "productentry.procsubelement.masterid procsubelement,"
				+ "productentry.prosubmaterial.masterid prosubmaterial,"
				+ "productentry.promatversion.id promatversion," 
				+ "productentry.proauxpty.id proauxpty," 
				+ "productentry.resource resource," 
				+ "productentry.updatediff updatediff";
		DataSet rows = QueryServiceHelper.queryDataSet("CalcHelper",
				"cad_costupdateestablished",
				selectFields, costupdateeQF.toArray(new QFilter[0]),
				null);
		for(Row row : rows) {
			StringBuilder key = new StringBuilder();
			List<String> keyFields = Arrays.asList("org","costaccountbook","costcenter","costobject");
			keyFields.forEach(keyField -> {
				key.append(row.getString(keyField)).append("@");
			});
			String calcBasis = "".equals(row.getString("calcbasis")) ? "0" : row.getString("calcbasis");
			// Each difference is stored under two inner keys that differ only in the leading data
			// type, "2" and "1". As a result, every difference later produces two entries.
			String diffInfoKey = "2" +"@"+ row.getString("procelement")+"@"+row.getString("procsubelement")+"@"+row.getString("prosubmaterial")+"@"+row.getString("promatversion")+"@"+row.getString("proauxpty")+"@"+row.get("resource")+"@"+calcBasis;
			String diffInfoKey1 = "1" +"@"+ row.getString("procelement")+"@"+row.getString("procsubelement")+"@"+row.getString("prosubmaterial")+"@"+row.getString("promatversion")+"@"+row.getString("proauxpty")+"@"+row.get("resource")+"@"+calcBasis;
			BigDecimal diffcost = row.getBigDecimal("updatediff");
			if(BigDecimal.ZERO.compareTo(diffcost) == 0) {
				continue;
			}
			// Rows with the same dimensions accumulate. For example, differences of 5 and then -2
			// leave 3 under both the "2" key and the "1" key.
			if(!prodCostDiffInfoMap.containsKey(key.toString())) {
				Map<String,BigDecimal> diffInfos = new HashMap<>();
				diffInfos.put(diffInfoKey, diffcost);
				diffInfos.put(diffInfoKey1, diffcost);
				prodCostDiffInfoMap.put(key.toString(), diffInfos);
			} else if(!prodCostDiffInfoMap.get(key.toString()).containsKey(diffInfoKey)) {
				prodCostDiffInfoMap.get(key.toString()).put(diffInfoKey, diffcost);
				prodCostDiffInfoMap.get(key.toString()).put(diffInfoKey1, diffcost);
			} else {
				BigDecimal newDiffcost = prodCostDiffInfoMap.get(key.toString()).get(diffInfoKey).add(diffcost);
				prodCostDiffInfoMap.get(key.toString()).put(diffInfoKey, newDiffcost) ;
				prodCostDiffInfoMap.get(key.toString()).put(diffInfoKey1, newDiffcost) ;
			}
			
		}
		costupdateeQF.clear();
		// The result lookup uses the same org, period, cost account and cost objects as the
		// difference query.
		costupdateeQF.add(new QFilter("org", "=", args.getOrgId()));
		costupdateeQF.add(new QFilter("period", "=", args.getPeriodId()));
		costupdateeQF.add(new QFilter("costaccount", "=", args.getCostAcctId()));
		costupdateeQF.add(new QFilter("costobject", "in", costObjects));
		
		// 02 得到结果单据
		String selectedFields1 = "org,costaccount.id,period.id,costcenter.id,costobject.id,entryentity.element,entryentity.subelement,entryentity.pdstartamount,entryentity.pdendamount,entryentity.datatype"
				+ ",entryentity.caltype,entryentity.difftype,entryentity.material,entryentity.auxpty,entryentity.matversion,entryentity.resource,entryentity.calcbasis,entryentity.pdcurramount,entryentity.pdendamount,entryentity.costupdatediffamt";
		DynamicObject[] wipCalcResults = BusinessDataServiceHelper.load("sca_calcresult", selectedFields1,
				costupdateeQF.toArray(new QFilter[0]));
		// 03 写入差异金额
		for(DynamicObject wipCalcResult : wipCalcResults) {
			DynamicObjectCollection wipCalcResultEntrys = wipCalcResult.getDynamicObjectCollection("entryentity");
			StringBuilder key = new StringBuilder();
			List<String> keyFields = Arrays.asList("org.id","costaccount.id","costcenter.id","costobject.id");
			keyFields.forEach(keyField -> {
				key.append(wipCalcResult.getString(keyField)).append("@");
			});
			// 如果有差异信息
			if(prodCostDiffInfoMap.containsKey(key.toString())) {
				Map<String, BigDecimal> diffInfos = prodCostDiffInfoMap.get(key.toString());
				if(diffInfos == null || diffInfos.size() == 0) {
					continue;
				}
				// 遍历差异信息
				for(Map.Entry<String, BigDecimal> entrySet : diffInfos.entrySet()) {
					// Segment positions after the split: 0 data type, 1 element, 2 subelement, 3
					// material, 4 material version, 5 auxiliary property, 6 resource, 7
					// calculation basis.
					String[] diffInfosStrs = entrySet.getKey().split("@");
					BigDecimal diffcost = entrySet.getValue();
					if(diffcost != null && BigDecimal.ZERO.compareTo(diffcost) != 0) {
						// 1. 有变化的添加一行
						DynamicObject entry = wipCalcResultEntrys.addNew();
						// New rows are marked with caltype 3 and difftype 3. The totals loop below
						// recognizes the difference rows by difftype 3.
						entry.set("caltype", 3);
						entry.set("datatype", diffInfosStrs[0]);
						entry.set("difftype", "3");
						entry.set("element", diffInfosStrs[1]);
						entry.set("subelement", diffInfosStrs[2]);
						entry.set("material", diffInfosStrs[3] == null ? 0L:diffInfosStrs[3]);
						entry.set("matversion", diffInfosStrs[4] == null ? 0L:diffInfosStrs[4]);
						entry.set("auxpty", diffInfosStrs[5] == null ? 0L:diffInfosStrs[5]);
						entry.set("resource", diffInfosStrs[6] == null ? 0L:diffInfosStrs[6]);
						// Turns the "0" placeholder back into the empty calculation basis that was
						// read from the source row.
						entry.set("calcbasis", "0".equals(diffInfosStrs[7]) ? "" : diffInfosStrs[7]);
						entry.set("pdcurramount", diffcost);
						entry.set("pdendamount", diffcost);
						entry.set("costupdatediffamt", diffcost);
					}
				}
				// 2. 如果有新添加的行，把合计行的数据重新计算。
				BigDecimal totalDiff = BigDecimal.ZERO;
				BigDecimal pdendTotalDiff = BigDecimal.ZERO;
				BigDecimal pdCurrTotalDiff = BigDecimal.ZERO;
				DynamicObject totalEntry = null;
				for(DynamicObject wipCalcResultEntry : wipCalcResultEntrys) {
					if("3".equals(wipCalcResultEntry.getString("difftype")) && "2".equals(wipCalcResultEntry.getString("datatype"))) {
						totalDiff = totalDiff.add(wipCalcResultEntry.getBigDecimal("costupdatediffamt"));
					}
					if("2".equals(wipCalcResultEntry.getString("datatype"))) {
						pdendTotalDiff = pdendTotalDiff.add(wipCalcResultEntry.getBigDecimal("pdendamount"));
						pdCurrTotalDiff = pdCurrTotalDiff.add(wipCalcResultEntry.getBigDecimal("pdcurramount"));
					}
					// If several entries have caltype 5, the last one in iteration order becomes
					// the totals entry.
					if("5".equals(wipCalcResultEntry.getString("caltype"))) {
						totalEntry = wipCalcResultEntry;
					}
				}
				// Totals are rewritten only when a caltype 5 entry exists; otherwise the new rows
				// are saved without any totals.
				if(totalEntry != null) {
					totalEntry.set("costupdatediffamt", totalDiff);
					totalEntry.set("pdendamount", pdendTotalDiff);
					totalEntry.set("pdcurramount", pdCurrTotalDiff);
				}
			
			}
		}
		// Every loaded result is saved, including those that had no matching differences.
		SaveServiceHelper.save(wipCalcResults);
	}
}
