/*
 * Runs a cost recovery calculation for one task and records each stage in a task record. The
 * calculation first checks the task, clears earlier results, optionally rebuilds the reduction
 * parameters and loads the material levels. For each level, each cost account gets its own AlgoX
 * job that merges finish data, pre-constructed structure data and balance data into a per-product
 * result. The results of all accounts for that level are then unioned and passed through a second
 * job that applies the not-recover settings and runs the save step. Whatever happens, the entry
 * method ends by closing the task record and releasing the calculation mutexes.
 */
package kd.macc.sca.algox.costrec;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.utils.AcaMutexHelper;
import kd.macc.sca.algox.constants.FactCostReductCalcCheck;
import kd.macc.sca.algox.costrec.function.CostRecoveryCalculateFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryNotRecFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryPreConstrBillSaveFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryProMatAmtProcessFunction;
import kd.macc.sca.algox.costrec.function.CostRecoverySubMatAmtProcessFunction;
import kd.macc.sca.algox.costrec.input.AcaCostRecDataInputService;
import kd.macc.sca.algox.costrec.input.CostRecBaseDataInputService;
import kd.macc.sca.algox.costrec.input.CostRecDataInputService;
import kd.macc.sca.algox.enums.FactCostReductItemEnum;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CostRecoveryHelper;
import kd.macc.sca.algox.utils.DataSetHelper;
import kd.macc.sca.algox.utils.DataSetXLogUtil;
import kd.macc.sca.algox.utils.FactCostReductTaskHelper;
import kd.macc.sca.algox.utils.IInfoMsgHandler;
import kd.macc.sca.algox.utils.ReductCheckHelper;
import kd.macc.sca.algox.utils.ScaDebugHelper;
import kd.macc.sca.algox.wip.CalcMutexHelper;

public class CostRecoveryV2Service {
	/**
	 * Prefix for AlgoX session names; the per-account jobs extend it with "Lvl-", the account id
	 * and the level index.
	 */
	private static final String ALGOKEY_PRE = "CostRec-";
	private static final Log logger = LogFactory.getLog(CostRecoveryV2Service.class);
	/**
	 * Common column list for the three branches (finish, product pre-constructed, sub-material) in
	 * costRecAccountCalc, so each is projected to the same columns before they are unioned.
	 */
	private static final String[] unionSelect = { "invOrgId", "level", "treepath", "materialId", "materialVerId",
			"materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId", "subElementId",
			"isUnAbsorbd", "preQty", "preAmount", "finQty", "finAmount", "preProQty", "proQty", "amountCoeff" };
	/**
	 * Columns kept from the first account's result in costRecPurAndSave; the other accounts'
	 * results are unioned onto that projection.
	 */
	private static final String[] calOrgUnionFields = { "calOrgId", "invOrgId", "periodId", "level", "treepath",
			"materialId", "materialVerId", "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId",
			"elementId", "subElementId", "isUnAbsorbd", "preQty", "preAmount", "finQty", "finAmount", "transInQty",
			"transInAmt", "actQtyForFinish", "actAmountForFinish", "actQtyForTrans", "actAmountForTrans",
			"actQtyForPurs", "actAmountForPurs", "preProQty", "proQty", "proTransInQty", "proTransInAmt", "subEntryType",
			"transOutOrgId" };

	/**
	 * Entry point. An exception from init or the calculation is logged and written to the task
	 * record entry, not rethrown. The finally block always runs afterCalc, sets the task record to
	 * progress 100 with status "3" on failure or "4" otherwise, and releases the mutexes, even
	 * when the check fails or no levels are found.
	 */
	public void costRecovery(CostRecoveryParams crParams) {
		boolean isFail = false;
		try {
			init(crParams);
			costRecoveryCalc(crParams);
		} catch (Exception e) {
			logger.error(crParams.getCalcReportId() + ":成本还原出现错误", e);
			isFail = true;
			FactCostReductTaskHelper.writeErroToTaskRecordEntry(crParams.getTaskRecordId(), e);
		} finally {
			CostRecoveryHelper.afterCalc(isFail, crParams, crParams.getCheckResultId());
			FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), 100, isFail ? "3" : "4");
			long costAccountId = crParams.getCostAccountId();
			long manuOrgId = crParams.getManuOrgId();
			// lock key is the cost account, extended by the manufacturing org when one is set
			String lockStr = String.valueOf(costAccountId);
			if (manuOrgId > 0L) {
				lockStr = lockStr + manuOrgId;
			}

			// The key is the hash of the concatenated decimal strings. For example, account 12
			// with manufacturing org 5 gives "125".hashCode(); with no org it is "12".hashCode().
			CalcMutexHelper.releaseXMutex("reductcalc", lockStr.hashCode());
			AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_COSTREDC, costAccountId);
			String periodIsCurrent = crParams.getPeriodIsCurrent();
			// Only when the period is flagged "Y" is a second reductcalc mutex released, keyed by
			// the plain account id rather than by a string hash.
			if (!CadEmptyUtils.isEmpty(periodIsCurrent) && "Y".equals(periodIsCurrent)) {
				CalcMutexHelper.releaseXMutex("reductcalc", costAccountId);
			}
		}

	}

	/**
	 * Stops silently when the check fails or no material levels remain. The caller's finally block
	 * still closes the task in both cases.
	 */
	private void costRecoveryCalc(CostRecoveryParams crParams) {
		boolean checkFlag = this.costRecCheck(crParams);
		if (!checkFlag) {
			return;
		} else {
			CostRecDataInputService dataInputService = this.getDataInputService(crParams);
			CostRecoveryHelper.setDefaultElementId(crParams);
			DynamicObject[] costaccountColl = CostRecoveryHelper.setCommonAttribute(crParams);
			// Old results are deleted before the structure rebuild and the level calculation, so
			// this run's rows are not removed afterwards.
			this.clearData(crParams);
			this.reCalcReductParam(crParams);
			List<Set<Long>> matList = this.getMatLvlList(crParams, dataInputService);
			if (CollectionUtils.isEmpty(matList)) {
				return;
			} else {
				this.costRecCalc(crParams, dataInputService, matList, costaccountColl);
			}
		}
	}

	/**
	 * Walks the material levels in list order. For each level it computes one dataset per cost
	 * account, then unions and saves them before moving to the next level.
	 */
	private void costRecCalc(CostRecoveryParams crParams, CostRecDataInputService dataInputService,
			List<Set<Long>> matList, DynamicObject[] costaccountColl) {
		// Progress step per level. With three levels it is floor(57 / 4) = 14, so the first two
		// levels report 14 and the last reports 24.
		int progess = (int) Math.floor(57.0 / (double) (matList.size() + 1));
		// Maps calculation org to cost account for the save step. If two accounts share a
		// calculation org, the later one in the array wins.
		Map<Long, Long> keyCalOrgIdValCostAccountIdMap = Maps.newHashMapWithExpectedSize(16);

		for (DynamicObject costaccountDyo : costaccountColl) {
			keyCalOrgIdValCostAccountIdMap.put(costaccountDyo.getLong("calorg.id"), costaccountDyo.getLong("id"));
		}

		// Both maps are filled once by buildMatNotRecMap and reused by every level.
		Map<String, Set<Long>> unRecoveryMaterialIdMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, Set<String>> unRecoverySubMaterialIdParternMap = Maps.newHashMapWithExpectedSize(16);
		this.buildMatNotRecMap(crParams, costaccountColl, unRecoveryMaterialIdMap,
				unRecoverySubMaterialIdParternMap);
		String LVL_MAT_MSG = ResManager.loadKDString("第%s层物料", "CostRecoveryV2Service_0", "macc-sca-algox",
				new Object[0]);

		for (int i = 0; i < matList.size(); ++i) {
			Set<Long> materialIdSet = matList.get(i);
			Set<String> curCalMatNumbers = this.getMaterialNumberSetByMaterialIdSet(materialIdSet);
			StringBuilder bigText = (new StringBuilder(ResManager.loadKDString("本层计算物料编码范围：",
					"CostRecoveryV2Service_1", "macc-sca-algox", new Object[0])))
					.append(curCalMatNumbers.toString());
			// The level label is 1-based, so index 0 is reported as level 1.
			String curItem = String.format(LVL_MAT_MSG, new Object[] { Integer.valueOf(i + 1) })
					+ FactCostReductItemEnum.getName(FactCostReductItemEnum.COSTREDUCT.getValue());
			// The returned sequence identifies this level's task entry. The same sequence is used
			// when the entry is closed at the end of the iteration.
			int seq = FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(),
					FactCostReductCalcCheck.COSTREDUCT, curItem, "2", bigText.toString());
			IInfoMsgHandler inMsgHandler = new DebugInfoMsgHandler(crParams.getTaskRecordId(), seq);
			int productCount = materialIdSet.size();
			logger.info("{}:****setup {},productCount {}****",
					new Object[] { crParams.getCalcReportId(), Integer.valueOf(i), Integer.valueOf(productCount) });
			CostRecoveryHelper.logInfoIdSet(logger,
					String.format("%s:materialRange %s", new Object[] { crParams.getCalcReportId(), Integer.valueOf(i) }),
					materialIdSet);
			List<DataSet> dataSetList = Lists.newArrayList();

			for (DynamicObject costaccountDyo : costaccountColl) {
				// Accounts that yield null or an empty dataset are left out, so the union below
				// only sees accounts with rows.
				DataSet ds = this.costRecAccountCalc(dataInputService, crParams, costaccountDyo, materialIdSet, i,
						inMsgHandler);
				if (ds != null && !ds.isEmpty()) {
					dataSetList.add(ds);
				}
			}

			this.costRecPurAndSave(crParams, unRecoveryMaterialIdMap, unRecoverySubMaterialIdParternMap,
					keyCalOrgIdValCostAccountIdMap, materialIdSet, dataSetList, inMsgHandler);
			// Only the last level adds 10 to the reported progress.
			if (i == matList.size() - 1) {
				progess += 10;
			}

			FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), progess, "2");
			FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(),
					FactCostReductCalcCheck.COSTREDUCT, seq, "4");
		}

	}

	/**
	 * Unions the per-account results for one level. When the union has rows, it runs one AlgoX
	 * job: zero-filled purchase-in and sales columns are added, the not-recover filter is applied,
	 * and the save function is run per calculation org and product. If every account was empty, no
	 * job runs for the level.
	 */
	private void costRecPurAndSave(CostRecoveryParams crParams,
			Map<String, Set<Long>> unRecoveryMaterialIdMap, Map<String, Set<String>> unRecoverySubMaterialIdParternMap,
			Map<Long, Long> keyCalOrgIdValCostAccountIdMap, Set<Long> materialIdSet, List<DataSet> dataSetList,
			IInfoMsgHandler inMsgHandler) {
		DataSet rsDataSet = null;

		DataSetX rsDataSetX;
		// The first dataset is projected to calOrgUnionFields and each later one is unioned onto
		// it in list order.
		for (int j = 0; j < dataSetList.size(); ++j) {
			if (j == 0) {
				rsDataSet = dataSetList.get(j).select(calOrgUnionFields);
			} else {
				rsDataSet = DataSetHelper.union(rsDataSet, dataSetList.get(j));
			}
		}

		if (rsDataSet != null && !rsDataSet.isEmpty()) {
			JobSession session = AlgoX.createSession("CostRec-purAndSave");
			rsDataSetX = session.fromInput(new DataSetInput(rsDataSet));
			// The purchase-in columns and salesCalOrgId start at zero for every row.
			rsDataSetX = rsDataSetX.addFields(new Field[]{new Field("pursInQty", DataType.BigDecimalType), new Field("pursInAmt", DataType.BigDecimalType), new Field("proPursInQty", DataType.BigDecimalType), new Field("proPursInAmt", DataType.BigDecimalType), new Field("salesCalOrgId", DataType.LongType)}, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, Long.valueOf(0L)});
			Map<Long, Set<Long>> userModifyMaterialIdSetMap = CostRecoveryHelper.getModifyMaterialIdSet(crParams,
					materialIdSet);
			// The not-recover reduce runs only when at least one material or sub-material setting
			// exists. Otherwise rows go straight to the save step.
			if (!unRecoveryMaterialIdMap.isEmpty() || !unRecoverySubMaterialIdParternMap.isEmpty()) {
				rsDataSetX = rsDataSetX.groupBy(new String[]{"calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId"}).reduceGroup(new CostRecoveryNotRecFunction(unRecoveryMaterialIdMap, unRecoverySubMaterialIdParternMap));
				rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(), "CostRecoveryNotRec-after:", inMsgHandler);
			}

			rsDataSetX = rsDataSetX.addFields(new Field[]{new Field("addPreQty", DataType.BigDecimalType), new Field("actQty", DataType.BigDecimalType), new Field("actAmount", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
			// The row meta is taken after the fields are added at 201, so the save function sees
			// addPreQty, actQty and actAmount.
			rsDataSetX = rsDataSetX.groupBy(new String[]{"calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId"}).reduceGroup(new CostRecoveryPreConstrBillSaveFunction(rsDataSetX.getRowMeta(), crParams, userModifyMaterialIdSetMap, keyCalOrgIdValCostAccountIdMap));
			// No rows are read back from this job. The output only gives the pipeline a sink so
			// that the commit executes it, with a one-hour wait.
			rsDataSetX.output(new IgnoreOutput());
			session.commit(1L, TimeUnit.HOURS);
		}

	}

	/**
	 * Builds the recovery rows for one cost account and one material level in its own AlgoX
	 * session. The session has three inputs: finish rows, sub-material pre-constructed rows joined
	 * to their parent's finish totals, and the level's own pre-constructed rows joined to opening
	 * balances. After the union, rows are summed per tree line, get the product quantities joined
	 * back, and pass through the calculate function. The committed output is read back as a plain
	 * DataSet.
	 */
	private DataSet costRecAccountCalc(CostRecDataInputService dataInputService, CostRecoveryParams crParams,
			DynamicObject costaccountDyo, Set<Long> materialIdSet, int i, IInfoMsgHandler inMsgHandler) {
		Long costaccountId = Long.valueOf(costaccountDyo.getLong("id"));
		Long calOrgId = Long.valueOf(costaccountDyo.getLong("calorg.id"));
		DataSet finishDataSet = dataInputService.buildFinishDataSet(calOrgId.longValue(), costaccountId.longValue(),
				materialIdSet, inMsgHandler);
		DataSetXLogUtil.logDataSet(finishDataSet, crParams.getDebugColName(), crParams.getDebugColValue(),
				ResManager.loadKDString("完工取数：", "CostRecoveryV2Service_2", "macc-sca-algox", new Object[0]),
				inMsgHandler);
		// Drops rows whose finish quantity and finish amount are both zero. A row with only one of
		// them nonzero is kept.
		finishDataSet = finishDataSet.filter("!(finishQty=0 and finishAmount=0)");
		// Distinct parent/sub-material pairs from rows with isUnAbsorbd 'A' and subElementType
		// '001'. These pairs decide which pre-constructed data is loaded for sub-materials.
		DataSet subMaterialDataSet = finishDataSet.copy()
				.filter("isUnAbsorbd='A' and subElementType ='001'")
				.select("materialId,subMaterialId,subMertialVerId,subMerialAuxPropId").distinct();
		DataSetXLogUtil.logDataSet(subMaterialDataSet, crParams.getDebugColName(), crParams.getDebugColValue(),
				ResManager.loadKDString("完工子项物料：", "CostRecoveryV2Service_3", "macc-sca-algox", new Object[0]),
				inMsgHandler);
		Set<Long> reWorkSubMaterialIdSet = Sets.newHashSet();
		Set<Long> subMaterialIdSet = Sets.newHashSet();

		// a sub material equal to its parent material is rework
		for (Row row : subMaterialDataSet) {
			Long materialId = row.getLong("materialId");
			Long subMaterialId = row.getLong("subMaterialId");
			if (subMaterialId.equals(materialId)) {
				reWorkSubMaterialIdSet.add(subMaterialId);
			} else {
				subMaterialIdSet.add(subMaterialId);
			}
		}

		// Finish totals per parent and sub-material under the same filter. Quantity and amount are
		// summed, and productQty takes the largest value in each group.
		DataSet tmpFinishDataSet = finishDataSet.copy().filter("isUnAbsorbd='A' and subElementType ='001'").groupBy(
				new String[]{"invOrgId", "materialId", "materialVerId", "materialAuxPropId", "subMaterialId",
						"subMertialVerId", "subMerialAuxPropId", "isUnAbsorbd"}).sum("finishQty").sum("finishAmount")
				.max("productQty").finish();
		// Rework sub-materials are read for the current period, while the other sub-materials at
		// 245 are read for the next period. Both results are then unioned.
		DataSet reWorkPreConstrDataSet = dataInputService.buildPreConstrDataSet(calOrgId.longValue(),
				costaccountId.longValue(), crParams.getPeriodId(), reWorkSubMaterialIdSet);
		DataSet preConstrDataSet = dataInputService.buildPreConstrDataSet(calOrgId.longValue(),
				costaccountId.longValue(), crParams.getNextPeriodId(), subMaterialIdSet);
		preConstrDataSet = preConstrDataSet.union(reWorkPreConstrDataSet);
		// Each pre-constructed sub-material row is matched to the finish totals where its material
		// is the sub-material. The tmp columns carry the parent product and its totals; rows with
		// no match keep those columns empty.
		DataSet subPreConstrDataSet = preConstrDataSet.leftJoin(tmpFinishDataSet).on("invOrgId", "invOrgId")
				.on("materialId", "subMaterialId").on("materialVerId", "subMertialVerId")
				.on("materialAuxPropId", "subMerialAuxPropId")
				.select(preConstrDataSet.getRowMeta().getFieldNames(), new String[]{"finishQty as tmpQty",
						"finishAmount as tmpAmount", "materialId as tmpMaterialId",
						"materialVerId as tmpMaterialVerId", "materialAuxPropId as tmpMaterialAuxPropId",
						"productQty as tmpProductQty"}).finish();
		// Reshapes finish rows into level-1 tree lines with zero pre-constructed values. For
		// example, material 100 with sub-material 200 and type '001' gets treepath "100@200", and
		// any other type gets "100@0".
		finishDataSet = finishDataSet.select(
				"invOrgId,1 as level,case when subElementType ='001' then concat(cast(materialId as String),'@',cast(subMaterialId as String)) else concat(cast(materialId as String),'@0') end as treepath,materialId,materialVerId,materialAuxPropId,subMaterialId,subMertialVerId,subMerialAuxPropId,elementId,subElementId,isUnAbsorbd,0.00 as preQty,0.00 as preAmount,0.00 as amountCoeff,finishQty as finQty,finishAmount as finAmount,0.00 as preProQty,productQty as proQty");
		DataSet balDataSet = dataInputService.buildBalanceDataSet(calOrgId.longValue(), costaccountId.longValue(),
				materialIdSet);
		DataSetXLogUtil.logDataSet(balDataSet, crParams.getDebugColName(), crParams.getDebugColValue(),
				ResManager.loadKDString("期初数据：", "CostRecoveryV2Service_4", "macc-sca-algox", new Object[0]),
				inMsgHandler);
		DataSet productPreConstrDataSet = dataInputService.buildPreConstrDataSet(calOrgId.longValue(),
				costaccountId.longValue(), crParams.getPeriodId(), materialIdSet);
		// Attaches each product's opening balance quantity as preProQty and balance amount as
		// balanceAmount. The fieldKey map below refers to these names.
		productPreConstrDataSet = productPreConstrDataSet.leftJoin(balDataSet)
				.on("invOrgId", "invOrgId").on("materialId", "materialId")
				.on("materialVerId", "materialVerId").on("materialAuxPropId", "materialAuxPropId")
				.select(productPreConstrDataSet.getRowMeta().getFieldNames(),
						new String[]{"qty as preProQty", "amount as balanceAmount"}).finish();
		// For example, account 7 at level index 0 gets the session "CostRec-Lvl-7-0", so each
		// account and level has its own session.
		JobSession subSession = AlgoX
				.createSession(ALGOKEY_PRE + "Lvl-" + costaccountId + "-" + i);
		DataSetX subMatFinishDataSetX = subSession.fromInput(new DataSetInput(subPreConstrDataSet));
		subMatFinishDataSetX = subMatFinishDataSetX.addFields(new Field[]{new Field("finQty", DataType.BigDecimalType),
				new Field("finAmount", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});
		subMatFinishDataSetX = DataSetXLogUtil.logDataSetX(subMatFinishDataSetX, crParams.getDebugColName(),
				crParams.getDebugColValue(), "subMatFinishDataSetX-before:", inMsgHandler);
		// Groups the sub-material rows by parent product and sub-material, so the function sees
		// one pair at a time and can fill finQty and finAmount from the tmp totals.
		subMatFinishDataSetX = subMatFinishDataSetX.groupBy(
				new String[]{"invOrgId", "tmpMaterialId", "tmpMaterialVerId", "tmpMaterialAuxPropId", "materialId",
						"materialVerId", "materialAuxPropId"})
				.reduceGroup(new CostRecoverySubMatAmtProcessFunction(subMatFinishDataSetX.getRowMeta(), crParams));
		subMatFinishDataSetX = DataSetXLogUtil.logDataSetX(subMatFinishDataSetX, crParams.getDebugColName(),
				crParams.getDebugColValue(), "subMatFinishDataSetX-after:", inMsgHandler);
		// The tmp columns and qty are only needed inside the function and are dropped so the
		// branch can be projected to unionSelect.
		subMatFinishDataSetX = subMatFinishDataSetX.removeFields(new String[]{"tmpQty", "tmpAmount", "tmpMaterialId",
				"tmpMaterialVerId", "tmpMaterialAuxPropId", "qty", "tmpProductQty"});
		DataSetX proMatDataSetX = subSession.fromInput(new DataSetInput(productPreConstrDataSet));
		proMatDataSetX = proMatDataSetX.addFields(new Field[]{new Field("preQty", DataType.BigDecimalType),
				new Field("preAmount", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});
		// Tells the product function which column to read for each role (product quantity, product
		// amount, unit quantity, amount coefficient) and which columns receive the results
		// (preQty, preAmount).
		Map<String, String> fieldKey = Maps.newHashMapWithExpectedSize(16);
		fieldKey.put("proQtyKey", "preProQty");
		fieldKey.put("proAmtKey", "balanceAmount");
		fieldKey.put("unitQtyKey", "qty");
		fieldKey.put("unitAmountCoeffKey", "amountCoeff");
		fieldKey.put("saveQtyKey", "preQty");
		fieldKey.put("saveAmtKey", "preAmount");
		proMatDataSetX = DataSetXLogUtil.logDataSetX(proMatDataSetX, crParams.getDebugColName(),
				crParams.getDebugColValue(), "proMatDataSetX-before", inMsgHandler);
		proMatDataSetX = proMatDataSetX.groupBy(
				new String[]{"invOrgId", "materialId", "materialVerId", "materialAuxPropId"}).reduceGroup(
				new CostRecoveryProMatAmtProcessFunction(proMatDataSetX.getRowMeta(), crParams, fieldKey));
		proMatDataSetX = DataSetXLogUtil.logDataSetX(proMatDataSetX, crParams.getDebugColName(),
				crParams.getDebugColValue(), "proMatDataSetX-after", inMsgHandler);
		proMatDataSetX = proMatDataSetX.removeFields(new String[]{"qty"});
		DataSetX finishDataSetX = subSession.fromInput(new DataSetInput(finishDataSet));
		// The zero-filled columns here and at 306 give each branch every column in unionSelect
		// before the projection at 311 to 313.
		proMatDataSetX = proMatDataSetX.addFields(new Field[]{new Field("finQty", DataType.BigDecimalType),
				new Field("finAmount", DataType.BigDecimalType), new Field("proQty", DataType.BigDecimalType)},
				new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
		subMatFinishDataSetX = subMatFinishDataSetX.addFields(
				new Field[]{new Field("preQty", DataType.BigDecimalType), new Field("preAmount", DataType.BigDecimalType),
						new Field("preProQty", DataType.BigDecimalType), new Field("proQty", DataType.BigDecimalType)},
				new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
		proMatDataSetX = proMatDataSetX.removeFields(new String[]{"balanceAmount"});
		finishDataSetX = finishDataSetX.select(unionSelect);
		proMatDataSetX = proMatDataSetX.select(unionSelect);
		subMatFinishDataSetX = subMatFinishDataSetX.select(unionSelect);
		DataSetX rsDataSetX = finishDataSetX.union(proMatDataSetX).union(subMatFinishDataSetX);
		rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(),
				"rsDataSetX-befer:", inMsgHandler);
		// One preProQty and proQty per product, taken as the maximum over all branch rows, because
		// the padding rows carry zero. For example, a finish row with proQty 50 and padded rows
		// with 0 give 50. The columns are removed before the sum at 321 so they are not added up,
		// then joined back at 327.
		DataSetX groupByDataSetXForQty = rsDataSetX
				.groupBy(new String[]{"invOrgId", "materialId", "materialVerId", "materialAuxPropId"}).max("preProQty")
				.max("proQty");
		rsDataSetX = rsDataSetX.removeFields(new String[]{"preProQty", "proQty"});
		// Merges rows of the three branches that describe the same tree line. Quantities and
		// amounts are summed, and amountCoeff keeps its maximum.
		rsDataSetX = rsDataSetX.groupBy(new String[]{"invOrgId", "level", "treepath", "materialId", "materialVerId",
				"materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId",
				"subElementId", "isUnAbsorbd"}).sum("preQty").sum("preAmount").max("amountCoeff").sum("finQty")
				.sum("finAmount");
		rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(),
				"rsDataSetX-after:", inMsgHandler);
		rsDataSetX = rsDataSetX.leftJoin(groupByDataSetXForQty).on("invOrgId", "invOrgId")
				.on("materialId", "materialId").on("materialVerId", "materialVerId")
				.on("materialAuxPropId", "materialAuxPropId")
				.select(rsDataSetX.getRowMeta().getFieldNames(), new String[]{"preProQty", "proQty"});
		// Orders rows by product, level, tree path and sub-material before the per-product
		// calculate step.
		rsDataSetX = rsDataSetX
				.orderBy(new String[]{"invOrgId", "materialId", "level", "treepath", "subMaterialId"});
		// These zero-filled columns are the slots the calculate function fills. They must exist
		// before its row meta is read at 346.
		rsDataSetX = rsDataSetX.addFields(new Field[]{new Field("unitQty", DataType.BigDecimalType),
				new Field("unitAmt", DataType.BigDecimalType), new Field("actQtyForFinish", DataType.BigDecimalType),
				new Field("actAmountForFinish", DataType.BigDecimalType),
				new Field("actQtyForTrans", DataType.BigDecimalType),
				new Field("actAmountForTrans", DataType.BigDecimalType),
				new Field("actQtyForPurs", DataType.BigDecimalType),
				new Field("actAmountForPurs", DataType.BigDecimalType),
				new Field("transInQty", DataType.BigDecimalType), new Field("transInAmt", DataType.BigDecimalType),
				new Field("proActAmt", DataType.BigDecimalType), new Field("proActQty", DataType.BigDecimalType)},
				new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, BigDecimal.ZERO});
		rsDataSetX = rsDataSetX.groupBy(new String[]{"invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
				.reduceGroup(new CostRecoveryCalculateFunction(rsDataSetX.getRowMeta(), crParams));
		rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(),
				"CostRecoveryCalculate-after:", inMsgHandler);
		// The constant columns added here and at 351 and 358 give the result every column in
		// calOrgUnionFields, which costRecPurAndSave projects onto.
		rsDataSetX = rsDataSetX.addFields(new Field[]{new Field("periodId", DataType.LongType)},
				new Object[]{crParams.getPeriodId()});
		rsDataSetX = rsDataSetX
				.addFields(
						new Field[]{new Field("subEntryType", DataType.IntegerType),
								new Field("transOutOrgId", DataType.LongType),
								new Field("proTransInQty", DataType.BigDecimalType),
								new Field("proTransInAmt", DataType.BigDecimalType)},
						new Object[]{Integer.valueOf(0), Long.valueOf(0L), BigDecimal.ZERO, BigDecimal.ZERO});
		rsDataSetX = rsDataSetX.addFields(new Field[]{new Field("calOrgId", DataType.LongType)},
				new Object[]{calOrgId});
		// The output id is captured before the job runs. The data can be read with readDataSet
		// only after the commit at 363 has completed.
		DataSetOutput resultSet = new DataSetOutput(rsDataSetX.getRowMeta());
		String resultId = resultSet.getId();
		rsDataSetX.output(resultSet);
		subSession.commit(1L, TimeUnit.HOURS);
		DataSet result = subSession.readDataSet(resultId);
		return result;
	}

	private void buildMatNotRecMap(CostRecoveryParams crParams, DynamicObject[] costaccountColl,
			Map<String, Set<Long>> unRecoveryMaterialIdMap,
			Map<String, Set<String>> unRecoverySubMaterialIdParternMap) {
		Map<String, Set<Long>> unRecoverySubMaterialIdMap = Maps.newHashMapWithExpectedSize(16);
		CostRecoveryHelper.setUnRecoveryOrgMaterialIdSetting(logger, crParams, crParams.getCalcReportId(),
				costaccountColl, unRecoveryMaterialIdMap, unRecoverySubMaterialIdMap);

		// sub material ids become "@id@" patterns for matching against tree paths
		for (Map.Entry<String, Set<Long>> entry : unRecoverySubMaterialIdMap.entrySet()) {
			Set<String> unReducSubMaterialStrs = new HashSet<>(entry.getValue().size());

			for (Long materialId : entry.getValue()) {
				unReducSubMaterialStrs.add(String.format("@%s@", new Object[]{materialId}));
			}

			unRecoverySubMaterialIdParternMap.put(entry.getKey(), unReducSubMaterialStrs);
		}
	}

	/**
	 * Loads the material level list and removes empty sets. A null list stays null. The task entry
	 * is closed with status "3" and a message when no level remains, and with "4" otherwise; the
	 * caller then stops on an empty list.
	 */
	private List<Set<Long>> getMatLvlList(CostRecoveryParams crParams, CostRecDataInputService dataInputService) {
		String curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.GETMATLOWLEVEL.getValue());
		int seq = FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(),
				FactCostReductCalcCheck.GETMATLOWLEVEL, curItem, "2", (String) null);
		List<Set<Long>> matList = dataInputService.getMatLvlList();
		if (matList != null) {
			List<Set<Long>> removeList = Lists.newArrayList();

			for (Set<Long> set : matList) {
				if (set.isEmpty()) {
					removeList.add(set);
				}
			}

			// All empty sets are equal, so removeAll drops every empty level, not just the first
			// one.
			matList.removeAll(removeList);
		}

		FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), 10, "2");
		if (CollectionUtils.isEmpty(matList)) {
			String errorMsg = ResManager.loadKDString("未获取到低阶码层级数据。", "CostRecoveryV2Service_5",
					"macc-sca-algox", new Object[0]);
			FactCostReductTaskHelper.upateTaskRecordEntryWithMsg(crParams.getTaskRecordId(),
					FactCostReductCalcCheck.GETMATLOWLEVEL, seq, errorMsg, 0L, "3");
		} else {
			FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(),
					FactCostReductCalcCheck.GETMATLOWLEVEL, seq, "4");
		}

		return matList;
	}

	/**
	 * Does nothing unless pre-constructed data is used. Otherwise it regenerates the half-product
	 * structure through the engine and records the step.
	 */
	private void reCalcReductParam(CostRecoveryParams crParams) {
		if (!crParams.isUsePreConstr()) {
			return;
		} else {
			String curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.RECALCREDUCTPARAM.getValue());
			int seq = FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(),
					FactCostReductItemEnum.RECALCREDUCTPARAM.getValue(), curItem, "2", (String) null);
			BopHalfprdStructureEngineV2 bopHalfprdStructureEngine = new BopHalfprdStructureEngineV2();
			bopHalfprdStructureEngine.genBopHalfprdStructure(crParams);
			FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), 1, "2");
			FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(),
					FactCostReductItemEnum.RECALCREDUCTPARAM.getValue(), seq, "4");
		}
	}

	/**
	 * Deletes earlier output in two steps. The next period's sca_halfprdhide rows and unmodified
	 * sca_halfprdstructure rows are filtered by prdorg. The current period's sca_costrecovry rows
	 * are filtered by manuorg. A manufacturing org of 0 removes the org condition, so every org of
	 * the related accounts is cleared.
	 */
	private void clearData(CostRecoveryParams crParams) {
		String curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.CLEARPREDATA.getValue());
		int seq = FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(),
				FactCostReductCalcCheck.CLEARPREDATA, curItem, "2", (String) null);
		QFilter clearFilter = new QFilter("org.id", "in", crParams.getRelationCalOrgIds());
		clearFilter.and("costaccount.id", "in", crParams.getRelationCostAccountIds());
		if (crParams.getManuOrgId() != 0L) {
			clearFilter.and("prdorg.id", "=", Long.valueOf(crParams.getManuOrgId()));
		}

		clearFilter.and("period.id", "=", Long.valueOf(crParams.getNextPeriodId()));
		DeleteServiceHelper.delete("sca_halfprdhide", new QFilter[]{clearFilter});
		// Both filters must match, so structure rows flagged as modified are kept.
		QFilter modifyFilter = new QFilter("ismodify", "=", Boolean.valueOf(false));
		DeleteServiceHelper.delete("sca_halfprdstructure", new QFilter[]{clearFilter, modifyFilter});
		FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), 10, "2");
		FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(),
				FactCostReductCalcCheck.CLEARPREDATA, seq, "4");
		curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.CLEARCURRDATA.getValue());
		seq = FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(),
				FactCostReductCalcCheck.CLEARCURRDATA, curItem, "2", (String) null);
		// The filter is rebuilt instead of reused because the org field and the period differ for
		// the current-period table.
		clearFilter = new QFilter("org.id", "in", crParams.getRelationCalOrgIds());
		clearFilter.and("costaccount.id", "in", crParams.getRelationCostAccountIds());
		if (crParams.getManuOrgId() != 0L) {
			clearFilter.and("manuorg.id", "=", Long.valueOf(crParams.getManuOrgId()));
		}

		clearFilter.and("period.id", "=", Long.valueOf(crParams.getPeriodId()));
		DeleteServiceHelper.delete("sca_costrecovry", new QFilter[]{clearFilter});
		FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), 10, "2");
		FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(),
				FactCostReductCalcCheck.CLEARCURRDATA, seq, "4");
	}

	/**
	 * Serializes the parameters to JSON, adjusts them with changeSomeValue, and runs the check,
	 * which leaves its failure count on crParams. Returns true only when that count is zero. On
	 * failure, the task entry gets the stored not-pass message and the check result id.
	 */
	private boolean costRecCheck(CostRecoveryParams crParams) {
		String curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.CALCTASKCHECK.getValue());
		int seq = FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(),
				FactCostReductCalcCheck.CALCTASKCHECK, curItem, "2", (String) null);
		String param = SerializationUtils.toJsonString(crParams);
		param = CostRecoveryHelper.changeSomeValue(param);
		ReductCheckHelper.doCheck(param, crParams);
		int failCount = crParams.getCheckNoPassCount();
		FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), 10, "2", false);
		if (failCount == 0) {
			FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(),
					FactCostReductCalcCheck.CALCTASKCHECK, seq, "4");
		} else {
			Map<String, String> failMap = ReductCheckHelper
					.getCostReductCalcReportEntryFailInfo(crParams.getCheckResultId());
			// If the map has no notPassMsg entry, String.valueOf yields the text "null".
			String notPassMsg = String.valueOf(failMap.get("notPassMsg"));
			FactCostReductTaskHelper.upateTaskRecordEntryWithMsg(crParams.getTaskRecordId(),
					FactCostReductCalcCheck.CALCTASKCHECK, seq, notPassMsg, crParams.getCheckResultId(), "3");
		}

		return failCount == 0;
	}

	/**
	 * Sets the debug column and value used by every logDataSet call. For example, "a=b" sets
	 * column a and value b, "a=b=c" keeps only b, and a keyword without '=' leaves both unset.
	 */
	private void init(CostRecoveryParams crParams) {
		// debug keyword has the form column=value
		String debugString = ScaDebugHelper.getDebugKeyword("sca_costrecovery");
		if (StringUtils.isNotEmpty(debugString)) {
			String[] ss = debugString.split("=");
			if (ss.length > 1) {
				crParams.setDebugColName(ss[0]);
				crParams.setDebugColValue(ss[1]);
			}
		}

	}

	/**
	 * Returns "number/name" strings for the given material ids, shown in each level's task entry
	 * text. If reading fails, the original error is rethrown and a failure while closing the
	 * dataset is attached to it as suppressed.
	 */
	private Set<String> getMaterialNumberSetByMaterialIdSet(Set<Long> allMaterialIdSet) {
		Set<String> result = Sets.newHashSetWithExpectedSize(16);
		DataSet matDs = QueryServiceHelper.queryDataSet("CostRec-", "bd_material", "number,name",
				new QFilter[]{new QFilter("id", "in", allMaterialIdSet)}, (String) null);
		Throwable e = null;

		try {
			for (Row row : matDs) {
				result.add(row.getString("number") + "/" + row.getString("name"));
			}
		} catch (Throwable e1) {
			e = e1;
			throw e1;
		} finally {
			if (matDs != null) {
				if (e != null) {
					try {
						matDs.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				} else {
					matDs.close();
				}
			}

		}

		return result;
	}

	/**
	 * Always uses the Aca input service, with the run's parameters set before it is returned.
	 */
	private CostRecDataInputService getDataInputService(CostRecoveryParams crParams) {
		CostRecBaseDataInputService service = new AcaCostRecDataInputService();
		service.setCrParams(crParams);
		return service;
	}
}
