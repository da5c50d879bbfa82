/*
 * Connects the standard-cost calculation to the inventory accounting microservices. It packs
 * calculated materials, quantity-split sub-element costs and standard cost difference bills into
 * parameter maps and sends them to remote "fi" services. putCostInfoToCalSystem groups complete
 * products by completion bill and by cost object, splits amounts by quantity share, sends the rows
 * and fills the caller's result map. deleteCalDiffBills clears difference-sourced adjustment bills
 * before a recalculation, then rebuilds balances unless the accounting service reports a newly
 * opened period balance. Difference transfer-out either calls the bill service directly or, in
 * parallel mode, dispatches background jobs per material batch and polls the scheduler until they
 * finish.
 */
package kd.macc.sca.algox.task;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.sca.algox.calc.input.CalcDataArgs;
import kd.macc.sca.algox.calc.input.CalcMaterial;
import kd.macc.sca.algox.calc.input.CompleteProduct;
import kd.macc.sca.algox.calc.input.CostObject;
import kd.macc.sca.algox.calc.input.SubElement;
import kd.macc.sca.algox.calc.output.InventoryAccountCostResult;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CommonUtils;
import kd.macc.sca.algox.utils.DiffAllocHelper;

/**
 * 存货核算微服务取数帮助类
 */
public class ServiceHelper {

	private static final Log logger = LogFactory.getLog(ServiceHelper.class);

	public static final int RUN_TASK_NUM = 15;

	public final static int BATCH_SIZE = 200;

	/**
	 * Scheduler task statuses that the polling loop in transOutBillByTask counts as finished; a
	 * task in any of these five has stopped, and only FAILED is checked afterwards to raise an
	 * error.
	 */
	@SuppressWarnings("serial")
	private static final Set<String> completedTaskStatus = new HashSet<String>(16) {
		{
			add("COMPLETED");
			add("FAILED");
			add("TIMEOUT");
			add("ABORTED");
			add("SKIP");
		}
	};

	/**
	 * 按需求，把计算出来的物料信息，传给存货核算系统，进行差异分摊。 由存货核算微服务，负责计算在产品完工成本结转，维护 cal_balance的完工成本验证。
	 * 
	 * @param args
	 *            计算参数
	 * 
	 */
	public static void putCurrMatAllocToCal(CalcDataArgs args) {
		// 需要进行差异分摊的物料
		Set<CalcMaterial> curCalcMats = args.getCurCalcMat();

		// 通用参数
		Map<String, Object> commonParam = new HashMap<>();
		commonParam.put("allocmodel", "A");// 分摊模式-按业务业务类型
		commonParam.put("carryrule", "A");// 取整方式-四舍五入
		commonParam.put("iswriterpt", true);// 生成差异分摊报表
		commonParam.put("iswriteerrrpt", false);// 生成错误数据报表
		commonParam.put("matconditiontype", "A");// 分摊物料类型-指定物料
		commonParam.put("runjob", false);
		// Differs from putAllMatAllocToCal, which sends isFirstStep true and matconditiontype B;
		// the other common keys are the same in both methods.
		commonParam.put("isFirstStep", false);
		// The branch only copies args.getParallel() into the map, so the service sees the same
		// boolean the caller set.
		if (args.getParallel()) {
			commonParam.put("isParallel", true); // 并行任务
		} else {
			commonParam.put("isParallel", false); // 串行任务
		}
		// 传参区分在产品结转差异分摊和补充处理的最终结转差异分摊
		commonParam.put("isLastLevel", args.isIslastLevel());

		logger.info(ResManager.loadKDString("++++++++++++ServiceHelper传递的isLastLevel：", "ServiceHelper_0", "macc-sca-algox",
				new Object[0]) + args.isIslastLevel());

		// The service receives a list holding a single business map: one cost account plus the set
		// of material ids. The HashSet collapses several CalcMaterials with the same material id
		// into one id.
		List<Map<String, Object>> bizParamList = new ArrayList<>();
		Map<String, Object> bizParam = new HashMap<>();
		bizParam.put("costaccount", args.getCostAccount());// 成本核算体系
		Set<Long> materialids = new HashSet<>(16);// 关联分类物料
		for (CalcMaterial curCalcMat : curCalcMats) {
			materialids.add(curCalcMat.getMaterialId());
		}
		bizParam.put("materials", materialids);
		bizParamList.add(bizParam);
		// 调用方式同步
		try {
			// With no current materials no remote call is made and the method returns quietly. Any
			// dispatch exception is logged with its cause and rethrown as a KDBizException that
			// carries only the localized message.
			if (!CadEmptyUtils.isEmpty(materialids)) {
				DispatchServiceHelper.invokeBizService("fi", "calx", "DiffAllocService", "diffAlloc",
						new Object[] { commonParam, bizParamList });
			}
		} catch (Exception e) {
			logger.error(ResManager.loadKDString("调用存货核算微服务DiffAllocService的diffAlloc方法失败。", "ServiceHelper_1", "macc-sca-algox", new Object[0]), e);
			throw new KDBizException(ResManager.loadKDString("调用存货核算微服务DiffAllocService的diffAlloc方法失败。", "ServiceHelper_1", "macc-sca-algox", new Object[0]));
		}
	}

	/**
	 * 按需求，把计算出来的物料信息，传给存货核算系统，进行差异分摊。 由存货核算微服务，负责计算在产品完工成本结转，维护 cal_balance的完工成本验证。
	 * 
	 * @param args
	 *            计算参数
	 * @param allCalcMats
	 *            待进行分摊的物料
	 * 
	 */
	public static void putAllMatAllocToCal(CalcDataArgs args, Set<CalcMaterial> allCalcMats) {
		// A null set sends nothing; an empty set also sends nothing because of the isEmpty check
		// before the call.
		if (allCalcMats != null) {
			// 通用参数
			Map<String, Object> commonParam = new HashMap<>();
			commonParam.put("allocmodel", "A");// 分摊模式：按业务类型
			commonParam.put("carryrule", "A");// 取整方式-四舍五入
			commonParam.put("iswriterpt", true);// 生成差异分摊报表
			commonParam.put("iswriteerrrpt", false);// 生成错误数据报表
			commonParam.put("matconditiontype", "B");
			commonParam.put("runjob", false);
			commonParam.put("isFirstStep", true);
			if (args.getParallel()) {
				commonParam.put("isParallel", true);// 并行
			} else {
				commonParam.put("isParallel", false);// 串行
			}
			// 传参区分在产品结转差异分摊和补充处理的最终结转差异分摊
			commonParam.put("isLastLevel", args.isIslastLevel());
			List<Map<String, Object>> bizParamList = new ArrayList<>(16);
			Map<String, Object> bizParam = new HashMap<>();
			bizParam.put("costaccount", args.getCostAccount());// 成本核算体系
			// Sizes the set so the default 0.75 load factor needs no resize. For example, 300
			// materials give 300 / 0.75 + 1 = 401 buckets.
			double size = ((double) allCalcMats.size() / 0.75) + 1d;
			Set<Long> materialids = new HashSet<>((int) size);// 关联分类物料
			for (CalcMaterial allCalcMat : allCalcMats) {
				materialids.add(allCalcMat.getMaterialId());
			}
			bizParam.put("materials", materialids);
			bizParamList.add(bizParam);
			try {
				if (!CadEmptyUtils.isEmpty(materialids)) {
					DispatchServiceHelper.invokeBizService("fi", "calx", "DiffAllocService", "diffAlloc",
							new Object[] { commonParam, bizParamList });
					// The success log, with the common parameters appended, is written only when
					// the call actually ran.
					logger.info(ResManager.loadKDString("调用存货核算微服务DiffAllocService的diffAlloc方法成功。", "ServiceHelper_2", "macc-sca-algox",
							new Object[0]) + commonParam.toString());
				}
			} catch (Exception e) {
				logger.error(ResManager.loadKDString("调用存货核算微服务DiffAllocService的diffAlloc方法失败。", "ServiceHelper_1", "macc-sca-algox",
						new Object[0]), e);
				throw new KDBizException(ResManager.loadKDString("调用存货核算微服务DiffAllocService的diffAlloc方法失败。", "ServiceHelper_1", "macc-sca-algox",
						new Object[0]));
			}

		}
	}

	/**
	 * 根据子成本要素分类的总成本，调用存货核算微服务，更新到存货核算系统。 由存货核算微服务，负责更新到核算表与科目余额表
	 * 
	 * @param mats
	 *            参与计算的物料
	 * @param args
	 *            计算参数
	 * @param inventoryAccountCostResultMap
	 *            按成本对象收集的存货核算成本结果
	 */
	public static void putCostInfoToCalSystem(Set<CalcMaterial> mats, CalcDataArgs args,
			Map<Long, List<InventoryAccountCostResult>> inventoryAccountCostResultMap) {
		// 按单据聚合完工产品信息
		Map<Long, List<CompleteProduct>> resultMap = aggregateByBillId(mats);

		// 按成本对象ID聚合完工产品信息
		Map<Long, List<CompleteProduct>> costObjIdAndCompleteProductMap = aggregateByCostObjId(resultMap);

		// 计算每个成本对象完工产品的总数量
		Map<Long, BigDecimal> costObjIdAndTotalQtyMap = new HashMap<>(16);
		// Sums the quantity of every complete product of a cost object across all completion
		// bills, giving the denominator of the share. For example, products of 30 and 70 give 100,
		// so their shares are 0.3 and 0.7.
		for (Entry<Long, List<CompleteProduct>> entrySet : costObjIdAndCompleteProductMap.entrySet()) {
			BigDecimal totalQty = BigDecimal.ZERO;
			List<CompleteProduct> completeProducts = entrySet.getValue();
			for (CompleteProduct completeProduct : completeProducts) {
				totalQty = totalQty.add(completeProduct.getQty());
			}
			costObjIdAndTotalQtyMap.put(entrySet.getKey(), totalQty);
		}

		List<Map<String, Object>> resultCostInfoList = new ArrayList<>(10);

		// Walks the products bill by bill and builds one result row per complete product, keyed by
		// its source bill entry id.
		for (Entry<Long, List<CompleteProduct>> entry : resultMap.entrySet()) {

			List<CompleteProduct> completeProducts = entry.getValue();
			if (completeProducts.size() > 0) {
				for (CompleteProduct completeProduct : completeProducts) {
					Map<String, Object> resultCostInfoMap = new HashMap<>(16);

					Long sourceBillEntryId = completeProduct.getSourceBillEntryId();
					resultCostInfoMap.put("bizbillentryid", sourceBillEntryId);
					resultCostInfoMap.put("costaccount", args.getCostAccount());
					// 当前成本对象上的完工产品汇总的总数量
					// 计算按数量的比例
					BigDecimal qty = completeProduct.getQty();
					BigDecimal totalQty = costObjIdAndTotalQtyMap.get(completeProduct.getCostObjectId());
					// Share of the cost object's total, kept to 10 decimals with half-up rounding;
					// for example, 1 of 3 gives 0.3333333333. A total of zero throws
					// ArithmeticException here, outside the try block, so it reaches the caller.
					BigDecimal scale = qty.divide(totalQty, 10, BigDecimal.ROUND_HALF_UP);

					List<Map<Object, Object>> costInfoList = new ArrayList<>(10);
					for (SubElement subElement : completeProduct.getSubElements()) {
						Map<Object, Object> costInfoMap = new HashMap<>(16);
						Long subElementId = subElement.getId();
						costInfoMap.put("costsubelement", subElementId);

						// 按数量比例分配金额和数量
						BigDecimal finishedProductAmount = subElement.getFinishedProductAmount();
						// Amount and quantity are scaled by the share with no further rounding.
						// For example, 900 × 0.3000000000 = 270.0000000000. Only the amount is
						// sent as "cost"; the scaled quantity goes only into the
						// InventoryAccountCostResult.
						finishedProductAmount = finishedProductAmount.multiply(scale);
						BigDecimal finishedQty = subElement.getFinishedProductQty();
						finishedQty = finishedQty.multiply(scale);

						costInfoMap.put("cost", finishedProductAmount);

						costInfoList.add(costInfoMap);

						// 按成本对象记录存货核算成本结果
						Long costObjectId = completeProduct.getCostObjectId();
						// Mutates the caller's map, so it must not be null. A list is created the
						// first time a cost object appears, and one result is appended per product
						// per sub-element.
						List<InventoryAccountCostResult> inventoryAccountCostResults = inventoryAccountCostResultMap
								.get(costObjectId);
						if (inventoryAccountCostResults == null) {
							inventoryAccountCostResults = new ArrayList<>(10);
							inventoryAccountCostResultMap.put(costObjectId, inventoryAccountCostResults);
						}
						InventoryAccountCostResult inventoryAccountCostResult = new InventoryAccountCostResult();
						inventoryAccountCostResult.setAssociatedSourceBillId(completeProduct.getSourceBillId());
						inventoryAccountCostResult.setAssociatedSourceBillEntryId(sourceBillEntryId);
						inventoryAccountCostResult.setAmount(finishedProductAmount);
						inventoryAccountCostResult.setQty(finishedQty);
						inventoryAccountCostResult.setSubElementId(subElementId);
						inventoryAccountCostResults.add(inventoryAccountCostResult);
					}
					resultCostInfoMap.put("costinfo", costInfoList);

					resultCostInfoList.add(resultCostInfoMap);
				}
			}
		}

		// 调用存货核算微服务方法
		try {
			// The remote call runs only when rows exist. A non-empty returned map is treated as
			// failure details and only logged. Exceptions here are also logged and swallowed,
			// unlike the diffAlloc methods, so the caller's result map stays filled either way.
			if (!CadEmptyUtils.isEmpty(resultCostInfoList)) {
				// The return value is cast to HashMap. Any other type raises ClassCastException,
				// which the catch below logs.
				@SuppressWarnings("unchecked")
				Map<String, String> result = (HashMap<String, String>) DispatchServiceHelper.invokeBizService("fi",
						"cal", "CostRecordCostUpdateService", "updateCostByCostSubElement",
						new Object[] { resultCostInfoList });
				if (result != null && result.size() > 0) {
					logger.error(
							ResManager.loadKDString("存货核算微服务返回失败结果。", "ServiceHelper_3", "macc-sca-algox", new Object[0]),
							new KDBizException(result.toString()));
				}
			}
		} catch (Exception e) {
			logger.error(
					ResManager.loadKDString("调用存货核算微服务updateCostByCostSubElement失败。", "ServiceHelper_4", "macc-sca-algox", new Object[0]),
					e);
		}
	}

	/**
	 * 按成本对象ID聚合完工产品
	 */
	private static Map<Long, List<CompleteProduct>> aggregateByCostObjId(Map<Long, List<CompleteProduct>> resultMap) {
		// Regroups the bill-grouped products by cost object id. Products end up in each list in
		// the iteration order of the source HashMap.
		Map<Long, List<CompleteProduct>> costObjIdAndCompleteProductMap = new HashMap<>(16);
		for (Entry<Long, List<CompleteProduct>> entry : resultMap.entrySet()) {
			List<CompleteProduct> completeProducts = entry.getValue();
			for (CompleteProduct completeProduct : completeProducts) {
				Long costObjectId = completeProduct.getCostObjectId();
				List<CompleteProduct> completeProductList = costObjIdAndCompleteProductMap.get(costObjectId);
				if (completeProductList == null) {
					completeProductList = new ArrayList<>(10);
					completeProductList.add(completeProduct);
					costObjIdAndCompleteProductMap.put(costObjectId, completeProductList);
				} else {
					completeProductList.add(completeProduct);
				}
			}
		}
		return costObjIdAndCompleteProductMap;
	}

	/**
	 * 按完工单据ID聚合完工产品
	 */
	private static Map<Long, List<CompleteProduct>> aggregateByBillId(Set<CalcMaterial> mats) {
		Map<Long, List<CompleteProduct>> resultMap = new HashMap<>(16);
		// Materials without a cost object for calculation are skipped. A product reachable from
		// two materials is added twice, and its quantity then counts twice in the cost object
		// total.
		for (CalcMaterial mat : mats) {
			CostObject costObjForCalculate = mat.getCostObjForCalculate();
			if (costObjForCalculate == null) {
				continue;
			}
			List<CompleteProduct> completeProducts = costObjForCalculate.getCompleteProducts();
			for (CompleteProduct completeProduct : completeProducts) {

				Long completeBillId = completeProduct.getCompleteBillId();
				List<CompleteProduct> completeProductList = resultMap.get(completeBillId);
				if (completeProductList == null) {
					completeProductList = new ArrayList<>(10);
					completeProductList.add(completeProduct);
					resultMap.put(completeBillId, completeProductList);
				} else {
					completeProductList.add(completeProduct);
				}
			}
		}
		return resultMap;
	}

	/**
	 * 差异转出：并行时通过后台任务，否则直接调用存货核算微服务生成标准成本差异单
	 * 
	 * @param args
	 *            计算参数
	 * @param stdCostDiffBillSet
	 *            标准成本差异单数据
	 */
	public static void transOutCostDiffInfoToCalSystem(CalcDataArgs args, Set<Map<String, Object>> stdCostDiffBillSet) {
		// The parallel flag picks the path. The direct path throws when the remote call fails; the
		// task path throws when any dispatched job ends FAILED.
		if (args.getParallel()) {
			transOutBillByTask(stdCostDiffBillSet);
		} else {
			transOutBill(stdCostDiffBillSet);
		}

	}

	/**
	 * 重算前，删除存货核算已存在的差异单据
	 * 
	 * @param args
	 * @param allCalcMat
	 */
	public static void deleteCalDiffBills(CalcDataArgs args, Set<CalcMaterial> allCalcMat) {

		Long periodId = args.getPeriod();
		Long costAccountId = args.getCostAccount();
		Set<Long> materialids = new HashSet<>(16);
		// The 0L placeholder keeps the id set non-empty for the "in" filters used by the
		// recalculation helpers below.
		materialids.add(0L);// 防止空集合

		for (CalcMaterial mat : allCalcMat) {
			materialids.add(mat.getMaterialId());
		}

		// Selects bills of this period and cost account with billsrctype D and isvoucher 0.
		QFilter filter = new QFilter("period.id", "=", periodId);
		filter.and("costaccount.id", "=", costAccountId);
		filter.and("billsrctype", "=", "D");
		filter.and("isvoucher", "=", "0");

		// 查询删除后，需重算 store_balance的单据
		DataSet bills = QueryServiceHelper.queryDataSet("", "cal_costadjustbill",
				"id,entryentity.material.id as materialid,entryentity.accounttype as accounttype",
				new QFilter[] { filter }, null);

		List<Long> billids = new ArrayList<>(16);
		List<Long> actCostBillIds = new ArrayList<>(16);
		// Rows come per entry, so a bill with several entries can add its id more than once. Bills
		// whose accounttype is D go to the SQL or new-balance deletion and add their materials to
		// the recalculation set. All others go to deleteActAdjustBill and add no materials.
		for (Row bill : bills) {
			if ("D".equals(bill.getString("accounttype"))) {
				billids.add(bill.getLong("id"));
				materialids.add(bill.getLong("materialid"));
			} else {

				actCostBillIds.add(bill.getLong("id"));
			}
		}

		// Bills with accounttype other than D are removed first, whichever branch follows.
		deleteActAdjustBill(actCostBillIds);
		// 重新开账后的删除逻辑
		Boolean isNewPeriodBal = (Boolean) DispatchServiceHelper.invokeBizService("fi", "cal", "CalBalanceService",
				"isNewPeriodBal", null);
		// On a new period balance the D bills are unaudited and deleted through operations, and no
		// recalculation runs. Otherwise they are hard-deleted by SQL, then purchase differences
		// and balances are recalculated for the passed and collected materials.
		if (isNewPeriodBal) {
			deleteNewBalaActAdjustBill(billids);
		} else {
			deleteAdjBillBySql(billids);

			// Here purchase differences are recalculated before balances; recalCalcBalance runs
			// the two in the opposite order.
			DiffAllocHelper.recalPurDiffBatch(costAccountId, periodId, materialids);
			DiffAllocHelper.recalCalcBalanceBatch(costAccountId, periodId, materialids, args.getParallel());
		}

	}

	/**
	 * 按本期差异单涉及的物料重算核算余额和期初差异
	 * 
	 * @param args
	 */
	public static void recalCalcBalance(CalcDataArgs args) {
		Long periodId = args.getPeriod();
		Long costAccountId = args.getCostAccount();
		// Same filter as deleteCalDiffBills without the isvoucher condition, so bills in any
		// voucher state contribute materials.
		QFilter filter = new QFilter("period.id", "=", periodId);
		filter.and("costaccount.id", "=", costAccountId);
		filter.and("billsrctype", "=", "D");

		// 查询差异单据，计算重算物料
		DataSet bills = QueryServiceHelper.queryDataSet(ServiceHelper.class.getName(), "cal_costadjustbill",
				"id,entryentity.material.id as materialid", new QFilter[] { filter }, null);

		Set<Long> materialids = new HashSet<>(16);
		materialids.add(0L);// 防止空集合
		for (Row bill : bills) {
			materialids.add(bill.getLong("materialid"));
		}

		// Balances are rebuilt before the opening-difference recalculation on the same material
		// set, including the 0L placeholder.
		DiffAllocHelper.recalCalcBalanceBatch(costAccountId, periodId, materialids, args.getParallel());

		// 期初差异重算
		DiffAllocHelper.recalPurDiffBatch(costAccountId, periodId, materialids);
	}

	/**
	 * 使用sql语句分批直接删除调整单及其分录、明细
	 * 
	 * @param adjBillIds
	 */
	public static void deleteAdjBillBySql(List<Long> adjBillIds) {

		logger.info("--------------ServiceHelper.deleteAdjBillBySql >delete all adjBillsList size:" + adjBillIds.size());
		StringBuilder billIds = new StringBuilder();
		// Works in chunks of 5000 ids. An empty list yields no chunks and runs no statement. In
		// each chunk, details are deleted first because they are found through a subquery on the
		// entry table; deleting entries first would leave those details unmatched.
		Lists.partition(adjBillIds, 5000).forEach(list -> {

			long beginTime = System.currentTimeMillis();
			// The shared builder is cleared for each chunk; every id is prefixed with a comma, and
			// substring(1) drops the leading one.
			billIds.setLength(0);
			for (Long billId : list) {
				billIds.append(",").append(billId);
			}
			String deleBillDetailSql = "delete from t_cal_costadjust_detail where fentryid in ( "
                    +"select fentryid from t_cal_costadjustbillentry where fid in ( " + billIds.substring(1) + "))";
			String deleBillEntrySql = " delete from t_cal_costadjustbillentry where fid in (" + billIds.substring(1)
					+ ")";
			String deleBillSql = "delete from t_cal_costadjustbill where fid in (" + billIds.substring(1) + ")";
			// The three statements run as separate executes on the accounting database route key,
			// in detail, entry, header order.
			DB.execute(CommonUtils.getCalDBRouteKey(), deleBillDetailSql);
			DB.execute(CommonUtils.getCalDBRouteKey(), deleBillEntrySql);
			DB.execute(CommonUtils.getCalDBRouteKey(), deleBillSql);
			long endTime = System.currentTimeMillis();
			logger.info(
					"--------------ServiceHelper.deleteAdjBillBySql ->delete lot adjBillList size:" + list.size());
			logger.info(
					"--------------ServiceHelper.deleteAdjBillBySql ->delete lot adjBillList time:" + (endTime - beginTime));

		});

	}


	/**
	 * 使用批量操作，删除实际核算差异单：已审核的先反审核再删除，未审核的直接删除
	 *
	 * @param auditBillIds
	 */
	private static void deleteActAdjustBill(List<Long> auditBillIds) {

		// 删除已执行的，需使用反审核接口
		QFilter filter = new QFilter("id", "in", auditBillIds);
		filter.and("billstatus", "=", "C");// C代表审核通过
		// Finds which of the given bills are currently approved; only these go through unaudit
		// before deletion.
		DataSet bills = QueryServiceHelper.queryDataSet("", "cal_costadjustbill", "id", new QFilter[] { filter },
				null);

		List<Long> auditBills = new ArrayList<>(16);
		for (Row bill : bills) {
			auditBills.add(bill.getLong("id"));
		}

		// The same three option variables are passed to every unaudit batch below.
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");// 参数用于校验“已核算业务系统”
		option.setVariableValue("diffAlloc", "true");// 标识是否为差异分摊创建的单据
		option.setVariableValue("ignoreValidation", "true");// 是否忽略业务校验，不忽略会校验引用单据下游期初单
		// 分批反审核并删除
		Lists.partition(auditBills, 2000).forEach(list -> {
			long beginTime = System.currentTimeMillis();
			OperationResult operResult = OperationServiceHelper.executeOperate("unaudit", "cal_costadjust_subentity",
					list.toArray(), option);
			List<Object> idList = operResult.getSuccessPkIds();

			// Only when the whole batch succeeds are its successful ids deleted. Otherwise the
			// error messages are collected and logged, and this loop deletes nothing from that
			// batch.
			if (operResult.isSuccess()) {
				QFilter deleFilter = new QFilter("id", "in", idList);
				DeleteServiceHelper.delete("cal_costadjust_subentity", deleFilter.toArray());
			} else if (operResult.getAllErrorOrValidateInfo() != null && operResult.getAllErrorOrValidateInfo().size() > 0) {
				List<String> errors = new ArrayList<>(operResult.getAllErrorOrValidateInfo().size());
				// 记录异常存货
				for (IOperateInfo operatorInfo : operResult.getAllErrorOrValidateInfo()) {
					errors.add(operatorInfo.getMessage());
				}
				logger.error("----------ServiceHelper.deleteActAdjustBill->delete fail:" + errors.toString());
			}
			long endTime = System.currentTimeMillis();
			logger.info("--------------ServiceHelper.deleteActAdjustBill->delete lot adjBillList size:" + list.size());
			logger.info(
					"--------------ServiceHelper.deleteActAdjustBill->delete lot adjBillList time:" + (endTime - beginTime));

		});

		// 删除未执行的
		QFilter filter11 = new QFilter("id", "in", auditBillIds);
		filter11.and("billstatus", "!=", "C");// 非审核通过

		DataSet deleteBills = QueryServiceHelper.queryDataSet("", "cal_costadjustbill", "id", new QFilter[] { filter11 },
				null);
		List<Long> deleteBillIds = new ArrayList<>(16);
		for (Row deletebill : deleteBills) {
			deleteBillIds.add(deletebill.getLong("id"));
		}
		QFilter deleFilter = new QFilter("id", "in", deleteBillIds);
		DeleteServiceHelper.delete("cal_costadjust_subentity", deleFilter.toArray());

	}

	/**
	 * 使用批量操作，删除实际核算差异单,本月新开账的，不需考虑 未开账的情况
	 *
	 * @param billids
	 */
	private static void deleteNewBalaActAdjustBill(List<Long> billids) {

		// 删除已执行的，需使用反审核接口
		QFilter filter = new QFilter("id", "in", billids);
		filter.and("billstatus", "=", "C");// C代表审核通过

		DataSet bills = QueryServiceHelper.queryDataSet("", "cal_costadjustbill", "id", new QFilter[] { filter },
				null);

		List<Long> auditBills = new ArrayList<>(16);
		for (Row bill : bills) {
			auditBills.add(bill.getLong("id"));
		}

		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");// 参数用于校验“已核算业务系统”
		option.setVariableValue("diffAlloc", "true");// 标识是否为差异分摊创建的单据
		option.setVariableValue("ignoreValidation", "true");// 是否忽略业务校验，不忽略会校验引用单据下游期初单
		// Unlike deleteActAdjustBill, this loop only unaudits; failures are logged and no delete
		// is issued inside the batch loop.
		Lists.partition(auditBills, 2000).forEach(list -> {

			OperationResult operResult = OperationServiceHelper.executeOperate("unaudit", "cal_costadjust_subentity",
					list.toArray(), option);
			operResult.getSuccessPkIds();
			if (!operResult.isSuccess() && operResult.getAllErrorOrValidateInfo() != null
					&& operResult.getAllErrorOrValidateInfo().size() > 0) {
				List<String> errors = new ArrayList<>(operResult.getAllErrorOrValidateInfo().size());
				// 记录异常存货
				for (IOperateInfo operatorInfo : operResult.getAllErrorOrValidateInfo()) {
					errors.add(operatorInfo.getMessage());
				}
				logger.error("----------ServiceHelper.deleteActAdjustBill->delete fail:" + errors.toString());
			}

		});

		// 删除未执行的
		QFilter filter11 = new QFilter("id", "in", billids);
		filter11.and("billstatus", "!=", "C");// 非审核通过

		DataSet deleteBills = QueryServiceHelper.queryDataSet("", "cal_costadjustbill", "id", new QFilter[] { filter11 },
				null);
		List<Long> deleteBillIds = new ArrayList<>(16);
		for (Row deletebill : deleteBills) {
			deleteBillIds.add(deletebill.getLong("id"));
		}
		QFilter deleFilter = new QFilter("id", "in", deleteBillIds);
		DeleteServiceHelper.delete("cal_costadjust_subentity", deleFilter.toArray());

	}


	/**
	 * 调用存货微服务创建差异单，存货进行相应处理
	 * 
	 * @param stdCostDiffBillSet
	 */
	private static void transOutBill(Set<Map<String, Object>> stdCostDiffBillSet) {
		try {
			// An empty set skips the remote call but still logs success. A null set throws inside
			// the try and is rethrown as KDBizException.
			if (!stdCostDiffBillSet.isEmpty()) {
				DispatchServiceHelper.invokeBizService("fi", "cal", "CalStandardCostDiffBillService", "buildDiffBill",
						new Object[] { stdCostDiffBillSet });
			}
			logger.info(ResManager.loadKDString("差异转出调用存货标准成本差异单生成接口成功", "ServiceHelper_5", "macc-sca-algox", new Object[0]));
		} catch (Exception e) {
			logger.error(ResManager.loadKDString("调用存货核算微服务标准成本差异单生成接口CalStandardCostDiffBillService.buildDiffBill失败。",
					"ServiceHelper_6", "macc-sca-algox", new Object[0]), e);
			throw new KDBizException(
					ResManager.loadKDString("调用存货核算微服务标准成本差异单生成接口CalStandardCostDiffBillService.buildDiffBill失败。",
							"ServiceHelper_6", "macc-sca-algox", new Object[0]));
		}
	}

	private static void transOutBillByTask(Set<Map<String, Object>> stdCostDiffBillSet) {

		// Nothing is dispatched or awaited for a null or empty set.
		if (stdCostDiffBillSet == null || stdCostDiffBillSet.isEmpty()) {
			return;
		}

		List<Set<Map<String, Object>>> batchList = spritBatch(stdCostDiffBillSet);
		logger.info("ServiceHelper_transOutBillByTask_batchList.size:" + batchList.size());

		int batchIndex = 1;
		// 只能查询一小时内的任务情况
		Set<String> taskIds = new HashSet<>(16);
		taskIds.add("12321412");
		Calendar calendar = Calendar.getInstance();
		// Calendar is lenient by default, so at hour 0 this becomes -1 and rolls back to 23:00 of
		// the previous day, which still means one hour ago.
		calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);
		QFilter taskFilter = new QFilter("id", "in", taskIds);
		taskFilter.and("status", "=", "BEGIN");
		taskFilter.and("runtime", ">=", calendar.getTime());

		for (Set<Map<String, Object>> currBatchDm : batchList) {

			DynamicObjectCollection runningTasks = QueryServiceHelper.query("sch_task", "id", taskFilter.toArray());

			// Each batch becomes one scheduler job. Its returned id joins the set, and batches are
			// numbered from 1 for the job name.
			taskIds.add(sendTask(currBatchDm, batchList.size(), batchIndex++));
		}
		logger.info("ServiceHelper_transOutBillByTask_taskIds.size:" + taskIds.size());

		// 等待所有任务结束
		while (true) {
			QFilter completedFilter = new QFilter("id", "in", taskIds);
			completedFilter.and("status", "in", completedTaskStatus);

			DynamicObjectCollection runningTasks = QueryServiceHelper.query("sch_task", "id",
					completedFilter.toArray());

			if (runningTasks.size() == batchList.size()) {
				break;
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				logger.error(e);
			}
		}

		// Only FAILED tasks raise the exception; tasks that ended TIMEOUT, ABORTED or SKIP let the
		// method return normally.
		QFilter failTtaskFilter = new QFilter("id", "in", taskIds);
		failTtaskFilter.and("status", "=", "FAILED");
		DynamicObjectCollection failTasks = QueryServiceHelper.query("sch_task", "id", failTtaskFilter.toArray());
		if (failTasks != null && failTasks.size() > 0) {

			throw new KDBizException(
					ResManager.loadKDString("通过后台任务调用存货核算微服务标准成本差异单生成接口ServiceHelper.transOutBillByTask失败。",
							"ServiceHelper_7", "macc-sca-algox", new Object[0]));
		}

	}

	/**
	 * 将大批量的数据，根据物料进行拆分成多个批，避免一个批次数据量过大
	 * 
	 * @param partialDms
	 * @return
	 */
	private static List<Set<Map<String, Object>>> spritBatch(Set<Map<String, Object>> partialDms) {
		List<Set<Map<String, Object>>> batchList = new ArrayList<>(16);
		if (partialDms == null) {
			return batchList;
		}
		// 按物料区分批次
		Map<Long, Set<Map<String, Object>>> matparams = new HashMap<>(16);
		for (Map<String, Object> partialDm : partialDms) {
			// Every map must carry a "material" value whose string form is a number. A missing key
			// throws NullPointerException, and non-numeric text throws NumberFormatException.
			Long matId = Long.valueOf(partialDm.get("material").toString());
			if (matparams.containsKey(matId)) {
				Set<Map<String, Object>> currSet = matparams.get(matId);
				currSet.add(partialDm);
			} else {
				Set<Map<String, Object>> currSet = new HashSet<>();
				matparams.put(matId, currSet);
				currSet.add(partialDm);
			}
		}

		// The threshold is derived from the material count but compared with the number of bills
		// in the current batch. Each material's bills are always added together, so one material
		// never spans two batches. For example, 25 materials with one bill each give a threshold
		// of 3 and batches of 3,3,3,3,3,3,3,3,1, which is nine batches.
		int batch_size = matparams.size() / 10 + 1;
		Set<Map<String, Object>> currBatchDms = null;
		for (Entry<Long, Set<Map<String, Object>>> partialDm : matparams.entrySet()) {
			if (currBatchDms == null || currBatchDms.size() >= batch_size) {
				currBatchDms = new HashSet<>(16);
				batchList.add(currBatchDms);
			}
			currBatchDms.addAll(partialDm.getValue());
		}

		return batchList;
	}

	/**
	 * 创建任务
	 * 
	 * @param currBatchDms
	 * @param totalBatch
	 * @param currbatch
	 * @return
	 */
	private static String sendTask(Set<Map<String, Object>> currBatchDms, int totalBatch, int currbatch) {

		// The job carries the batch serialized as JSON plus a "current/total" label such as "2/9".
		Map<String, Object> jobParams = new HashMap<>();
		jobParams.put("currBatchDms", SerializationUtils.toJsonString(currBatchDms));
		jobParams.put("batchInfo", currbatch + "/" + totalBatch);

		// job信息
		String appId = "sca";
		// The scheduler instantiates this class by name to build the difference bills for the
		// batch.
		String taskClass = "kd.macc.sca.algox.task.CalStandardCostDiffBillTask";

		long timestamp = System.currentTimeMillis();

		final JobInfo job = new JobInfo();
		String OpName = ResManager.loadKDString("生成转出单【{0}】，第【{1}】批，开始执行操作人:{2}", "ServiceHelper_8", "macc-sca-algox",
				new Object[0]);
		// Fills the three placeholders with the request trace id and timestamp, the batch label
		// and the current user name.
		OpName = MessageFormat.format(OpName, "TraceId:" + RequestContext.get().getTraceId() + "/timestamp:" + timestamp,
				currbatch + "/" + totalBatch, RequestContext.get().getUserName());
		job.setName(OpName);
		job.setJobType(JobType.BIZ);
		job.setParams(jobParams);
		job.setAppId(appId);
		job.setTaskClassname(taskClass);
		job.setRunByUserId(RequestContext.get().getCurrUserId());
		// The returned job id is what transOutBillByTask polls in sch_task.
		return JobClient.dispatch(job);
	}

}
