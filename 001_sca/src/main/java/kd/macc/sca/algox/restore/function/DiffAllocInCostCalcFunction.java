/*
 * Works out, for each cost row of a cost object, how the opening plus current adjustment amount
 * splits into a completed part (comadjustamt) and an end-of-period work-in-process part
 * (endadjustamt), and writes both back into the same row. map looks up the cost object's group of
 * related cost object info in the map given to the constructor. It then tries each case in turn
 * and stops at the first that applies: settled status, nothing completed, everything completed,
 * and finally the configured allocation standard. When a lookup fails, the error is recorded
 * through DiffCalcHelper and the row is returned with its amounts unchanged.
 */
package kd.macc.sca.algox.restore.function;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.helper.ProAllocStdHelper;

/**  
 * 差异分摊在产品计算算子 
 */
public class DiffAllocInCostCalcFunction extends MapFunction{
	private static final long serialVersionUID = 1L;
	private DiffCalcDataArgs calcDataArgs;
	/**
	 * Keyed by cost object id; each inner map holds info for that cost object and its related cost
	 * objects, and map requires it to contain an entry for the key cost object itself.
	 */
	private Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap;
	/**
	 * Allocation standards, read through ProAllocStdHelper with the cost account, cost center and
	 * subelement.
	 */
	private Map<String, String> diffProAllocStdMap;
	/**
	 * Equivalent coefficients, read by ScaCalcHelper.getCostobjectEquivalent, and only for
	 * standard "2".
	 */
	private Map<String, BigDecimal> equivalentMap;
	/**
	 * Receives the debug text, and only for cost objects flagged for debugging.
	 */
	private DebugInfoMsgHandler msgHander = null;
	
	@Override
	public RowMeta getResultRowMeta() {
		// The output keeps the input layout; only the comadjustamt and endadjustamt values change.
		return sourceRowMeta;
	}

	public DiffAllocInCostCalcFunction(DiffCalcDataArgs args, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap,
			Map<String, String> diffProAllocStdMap,  Map<String, BigDecimal> equivalentMap,DebugInfoMsgHandler msgHander) {
		this.calcDataArgs = args;
		this.mainJoinSideCostObjectInfoMap = mainJoinSideCostObjectInfoMap;
		this.diffProAllocStdMap = diffProAllocStdMap;
		this.equivalentMap = equivalentMap;
		this.msgHander = msgHander;
	}
	
	@Override
	public RowX map(RowX rowX) {
		boolean isCostobjectDebug = false;
		StringBuilder debugMsg = null;
		Long costobjectId = rowX.getLong(sourceRowMeta.getFieldIndex("costobject"));
		Long costcenterId = rowX.getLong(sourceRowMeta.getFieldIndex("costcenter"));
		Long subelementId = rowX.getLong(sourceRowMeta.getFieldIndex("subelement"));
		// A row without a subelement falls back to the default one, so the allocation-standard and
		// coefficient lookups still have a key.
		if (CadEmptyUtils.isEmpty(subelementId)) {
			subelementId = calcDataArgs.getDefSubElementId();
		}
		// Debug text is built only for cost objects selected by DiffCalcHelper.isCostobjectDebug.
		isCostobjectDebug = DiffCalcHelper.isCostobjectDebug(calcDataArgs, costobjectId);
		if (isCostobjectDebug) {
			debugMsg = new StringBuilder();
			debugMsg.append(ResManager.loadKDString("在产品计算：", "DiffAllocInCostCalcFunction_0", 
					"macc-sca-algox", new Object[0]));
			debugMsg.append(ResManager.loadKDString("物料=", "DiffAllocInCostCalcFunction_1", 
					"macc-sca-algox", new Object[0]));//在产品计算：物料=
			debugMsg.append(rowX.getLong(sourceRowMeta.getFieldIndex("material")));
			debugMsg.append(ResManager.loadKDString("，子要素=", "DiffAllocInCostCalcFunction_2", 
					"macc-sca-algox", new Object[0]));//，子要素=
			debugMsg.append(subelementId).append("\n");
		}
		// If the info is missing, an error is recorded against the task entry and the row passes
		// through with its amounts untouched.
		if (!this.mainJoinSideCostObjectInfoMap.containsKey(costobjectId)) {
			// 未获取到值
			DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), 
					costcenterId,
					ResManager.loadKDString("未获取对应的成本对象实体。",
							"DiffAllocInCostCalcFunction_3", "macc-sca-algox", new Object[0]));
			return rowX;
		}
		Map<Long, CalcResultObjectInfo> costOjbectInfoMap = this.mainJoinSideCostObjectInfoMap.get(costobjectId);
		// The inner map must hold an entry for this cost object itself, not just for its related
		// ones; otherwise the same error is logged.
		CalcResultObjectInfo costObjectInfo = costOjbectInfoMap.get(costobjectId);
		if (costObjectInfo == null) {
			DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), 
					costcenterId,
					ResManager.loadKDString("未获取对应的成本对象实体。",
							"DiffAllocInCostCalcFunction_3", "macc-sca-algox", new Object[0]));
			return rowX;
		}
		BigDecimal comadjustamt = BigDecimal.ZERO;
		BigDecimal endadjustamt = BigDecimal.ZERO;
		BigDecimal startadjustamt = BigDecimalUtils
				.getBigDecimalOrZero(rowX.getBigDecimal(sourceRowMeta.getFieldIndex("startadjustamt")));
		BigDecimal curadjustamt = BigDecimalUtils
				.getBigDecimalOrZero(rowX.getBigDecimal(sourceRowMeta.getFieldIndex("curadjustamt")));
		// This is the amount to split, and null inputs count as zero; for example 100 opening plus
		// 50 current gives 150.
		BigDecimal curCalcAmt = startadjustamt.add(curadjustamt);
		// 2.成本对象状态为已结算
		if ("B".equals(costObjectInfo.getBizStatus())) {
			if (isCostobjectDebug && debugMsg != null) {
				debugMsg.append(ResManager.loadKDString("成本核算对象状态为已结算，完工=期初+投入=",
						"DiffAllocInCostCalcFunction_4", "macc-sca-algox", new Object[0]));
				debugMsg.append(curCalcAmt).append("\n");
			}
			comadjustamt = curCalcAmt;
			return setAllocAmt(rowX, comadjustamt, endadjustamt);
		}
		// 3.不存在完工行，期末=期初+投入
		if (!ScaCalcHelper.isHasMainJoinFacted(costOjbectInfoMap)) {
			endadjustamt = curCalcAmt;
			if (isCostobjectDebug && debugMsg != null) {
				debugMsg.append(ResManager.loadKDString("不存在完工，期末=期初+投入=",
						"DiffAllocInCostCalcFunction_5", "macc-sca-algox", new Object[0]));
				debugMsg.append(curCalcAmt).append("\n");
			}
			return setAllocAmt(rowX, comadjustamt, endadjustamt);
		}
		// 4.主联都完工，完工=期初+投入
		if (ScaCalcHelper.isMainJoinAllFacted(costOjbectInfoMap)) {
			comadjustamt = curCalcAmt;
			if (isCostobjectDebug && debugMsg != null) {
				debugMsg.append(ResManager.loadKDString("主联全部完工，完工=期初+投入=",
						"DiffAllocInCostCalcFunction_6", "macc-sca-algox", new Object[0]));
				debugMsg.append(curCalcAmt).append("\n");
			}
			return setAllocAmt(rowX, comadjustamt, endadjustamt);
		}
		//差异分摊标准
		String allocStd = ProAllocStdHelper.getProAllocStd(diffProAllocStdMap, calcDataArgs.getCostaccountId(), 
				costcenterId, subelementId);
		// If no standard is configured for this cost account, cost center and subelement, the
		// error is logged and the row is left unchanged.
		if (StringUtils.isEmpty(allocStd)) {
			//差异分摊标准为空
			DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), 
					costcenterId,
					ResManager.loadKDString("未获取差异分摊分配标准。",
							"DiffAllocInCostCalcFunction_7", "macc-sca-algox", new Object[0]));
			return rowX;
		}
		if (isCostobjectDebug && debugMsg != null) {
			debugMsg.append(ResManager.loadKDString("差异分摊分配标准：",
					"DiffAllocInCostCalcFunction_8", "macc-sca-algox", new Object[0]));//差异分摊分配标准：
			debugMsg.append(allocStd).append("\n");
		}
		// 5.0全部完工
		if ("0".equals(allocStd)) {
			comadjustamt = curCalcAmt;
		} 
		// 5.5完工为0，全部留在期末
		else if("5".equals(allocStd)) {
			comadjustamt = BigDecimal.ZERO;
		}
		else  if ("2".equals(allocStd) || "1".equals(allocStd)) {
			// 取约当系数
			BigDecimal equivalent = BigDecimal.ONE;
			// Standard "1" keeps the coefficient at one, which weights end work in process the
			// same as finished quantity. Standard "2" looks the coefficient up by cost center,
			// cost object and subelement.
			if ("2".equals(allocStd)) {
				// 完工成本 = 完工数量/(期末在产品数量*约当系数+完工数量)*（期初+投入）
				equivalent = ScaCalcHelper.getCostobjectEquivalent(equivalentMap, costcenterId, costobjectId,subelementId);
				if (isCostobjectDebug && debugMsg != null) {
					debugMsg.append(ResManager.loadKDString("差异分摊约当系数：",
							"DiffAllocInCostCalcFunction_9", "macc-sca-algox", new Object[0]));//约当系数：
					debugMsg.append(equivalent).append("\n");
				}
				// If no coefficient is found, the error names the cost object (empty if it is not
				// cached) and the row is returned unchanged.
				if (equivalent == null) {
					DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(costobjectId, 
							"cad_costobject", "costcenter,name");
					DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), 
							costcenterId,
							String.format(ResManager.loadKDString("未获取到成本对象【%s】对应的约当系数。",
									"DiffAllocInCostCalcFunction_10", "macc-sca-algox", new Object[0]),
									costObjectDyo == null ? "":costObjectDyo.getString("name")));
					return rowX;
				}
			}
			//	完工产品数量
			BigDecimal proFinQty = ScaCalcHelper.getMainAndJoinProFinQty(costOjbectInfoMap);
			BigDecimal proIntrQty = ScaCalcHelper.getMainAndJoinProEndQty(costOjbectInfoMap);
			if (ScaCalcHelper.isContainsJoinProduct(costOjbectInfoMap)) {
				//主联产品按完工入库数量*权重、期末数量*权重合计
				proFinQty = BigDecimal.ZERO;
				proIntrQty = BigDecimal.ZERO;
				// Products of type "B" are left out; for example, finished 80 with weight 1 plus
				// finished 20 with weight 0.5 gives 90.
				for (Map.Entry<Long,CalcResultObjectInfo> entry : costOjbectInfoMap.entrySet()) {
					if ("B".equals(entry.getValue().getProductType())) {
						continue;
					}
					CalcResultObjectInfo costobjectInfo = entry.getValue();
					proFinQty = proFinQty.add(costobjectInfo.getFinishQty().multiply(costobjectInfo.getWeight()));
					proIntrQty = proIntrQty.add(costobjectInfo.getEndQty().multiply(costobjectInfo.getWeight()));
				}
				if (isCostobjectDebug && debugMsg != null) {
					debugMsg.append(ResManager.loadKDString("主联完工数量：",
							"DiffAllocInCostCalcFunction_11", "macc-sca-algox", new Object[0]));
					debugMsg.append(proFinQty).append("\n");
					debugMsg.append(ResManager.loadKDString("主联期末在产数量：",
							"DiffAllocInCostCalcFunction_12", "macc-sca-algox", new Object[0]));
					debugMsg.append(proIntrQty).append("\n");
				}
			}
			//	期末在产品数量*约当系数+完工数量
			BigDecimal tmpA = proIntrQty.multiply(equivalent).add(proFinQty);
			// 分母，即期末在产品*系数+完工产品数量为0，则不向下计算
			if (tmpA.compareTo(BigDecimal.ZERO) == 0) {
				// A zero denominator would make the BigDecimal divide throw. Instead, an error
				// naming the cost object and subelement is recorded and the row is kept as is.
				DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(costobjectId, 
						"cad_costobject", "costcenter,name");
				DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(subelementId, 
						"cad_subelement", "name");
				DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), 
						costcenterId,
						String.format(ResManager.loadKDString(" 成本核算对象 ：【%1$s】， 子要素：【%2$s】，期末在产品数量*约当系数+完工入库数量=0。",
								"DiffAllocInCostCalcFunction_13", "macc-sca-algox", new Object[0]),
						costObjectDyo == null ? "":costObjectDyo.getString("name"),
						subElementDyo == null ? "":subElementDyo.getString("name")));
				return rowX;
			}
			//	完工产品数量/(期末在产品数量*约当系数+完工产品数量)
			BigDecimal ratio = proFinQty.divide(tmpA, 10, BigDecimal.ROUND_HALF_UP);
			if (isCostobjectDebug && debugMsg != null) {
				debugMsg.append(ResManager.loadKDString("完工比例：", "DiffAllocInCostCalcFunction_14", "macc-sca-algox", new Object[0]));
				debugMsg.append(ratio).append("\n");
			}
			// 完工金额 = (期初+投入)*完工比例
			comadjustamt = curCalcAmt.multiply(ratio).setScale(calcDataArgs.getAmtPrecision(), BigDecimal.ROUND_HALF_UP);
			if (isCostobjectDebug && debugMsg != null) {
				debugMsg.append(ResManager.loadKDString("完工金额：", "DiffAllocInCostCalcFunction_15", "macc-sca-algox", new Object[0]));
				debugMsg.append(comadjustamt).append("\n");
			}
		}
		
		// End takes the remainder, so completed plus end always equals opening plus current and
		// absorbs any rounding; here 150 − 120 = 30.
		endadjustamt = curCalcAmt.subtract(comadjustamt);
		if (isCostobjectDebug && debugMsg != null) {
			// Only this path hands the collected debug text to the handler; the earlier returns
			// build it without sending it.
			msgHander.dealInfoMsg(debugMsg.toString());
		}
		return setAllocAmt(rowX, comadjustamt, endadjustamt);
	}

	/**
	 * Writes both results by field name into the given row and returns that same row.
	 */
	private RowX setAllocAmt(RowX rowx, BigDecimal comadjustamt, BigDecimal endadjustamt) {
		rowx.set(sourceRowMeta.getFieldIndex("comadjustamt"), comadjustamt);
		rowx.set(sourceRowMeta.getFieldIndex("endadjustamt"), endadjustamt);
		return rowx;
	}
}
