/*
 * Splits each row's completed adjustment amount across the products of a cost object group,
 * receiving the rows of one group at a time. reduce first tags the incoming rows as the cost
 * object's own rows. When the group has more than one product and some completion, it calls
 * calcMainJoinProductCost, which rewrites the completed amount on the incoming rows and builds one
 * extra row per finished related product through getProductRow. The incoming rows are emitted
 * first, followed by the new rows.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * 主联产品分配算子
 */
public class DiffAllocMainJoinAllocFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 1L;
	/**
	 * Keyed by cost object id; each inner map holds every product info of that cost object's
	 * group.
	 */
	private Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap = null;
	private DiffCalcDataArgs calcDataArgs;

	@Override
	public RowMeta getResultRowMeta() {
		// Output rows, including the new ones, share the input layout.
		return sourceRowMeta;
	}

	public DiffAllocMainJoinAllocFunction(DiffCalcDataArgs args,
			Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap) {
		this.mainJoinSideCostObjectInfoMap = mainJoinSideCostObjectInfoMap;
		this.calcDataArgs = args;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// The rows are buffered because the group is read more than once and the first row
		// supplies the cost object id.
		List<RowX> mainRows = Lists.newArrayList();
		for (RowX row : iterable) {
			mainRows.add(row);
		}
		if (mainRows.isEmpty()) {
			return;
		}
		Long costObjectId = mainRows.get(0).getLong(sourceRowMeta.getFieldIndex("costobject"));
		// A group without info is dropped entirely, and nothing is collected for it.
		if (!this.mainJoinSideCostObjectInfoMap.containsKey(costObjectId)) {// 没有计算对象就不用分配了
			return;
		}
		// Before any split, each incoming row points at its own cost object with type "C".
		for(RowX rowx : mainRows) {
			rowx.set(sourceRowMeta.getFieldIndex("relacostobject"), costObjectId);
			rowx.set(sourceRowMeta.getFieldIndex("relaproducttype"), "C");
		}
		Map<Long, CalcResultObjectInfo> resultVoMaps = this.mainJoinSideCostObjectInfoMap.get(costObjectId);
		// A single-product group, or one with nothing completed, passes through with no new rows.
		if (resultVoMaps.size() == 1 || !ScaCalcHelper.isHasMainJoinFacted(resultVoMaps)) {
			// 1.只有主产品或主联都未完工，直接输出本行
			for (RowX row : mainRows) {
				collector.collect(row);
			}
			return;
		} 
		List<RowX> joinRows = calcMainJoinProductCost(mainRows, resultVoMaps);
		for (RowX row : mainRows) {
			collector.collect(row);
		}
		for (RowX row : joinRows) {
			collector.collect(row);
		}
	}


	// 主联情况计算成本
	private List<RowX> calcMainJoinProductCost(List<RowX> mainRows, Map<Long, CalcResultObjectInfo> resultVoMaps) {
		List<RowX> joinRows = Lists.newArrayList();
		// 有联产品完工时，按完工入库数量*权重占比进行分摊
		// 每个产品分摊的完工金额 = 完工金额*（产品完工数量*权重）/（主联产品完工数量*权重）之和
		if (!ScaCalcHelper.isContainsProductFacted(resultVoMaps, "A")) {
			return joinRows;
		}
		//完工金额
		int comadjustamtIndex = this.sourceRowMeta.getFieldIndex("comadjustamt");
		for (RowX mainRow : mainRows) {
			BigDecimal comadjustamt = BigDecimalUtils.getBigDecimalOrZero(mainRow.getBigDecimal(comadjustamtIndex));
			// A row with a zero completed amount is skipped, so no new rows are produced for it.
			if (BigDecimal.ZERO.compareTo(comadjustamt) == 0) {
				continue;
			}
			BigDecimal totalMuilt = BigDecimal.ZERO;
			// 完工数量*权重的最大绝对值
			BigDecimal maxMuilt = null;
			// 合计主联产品完工数量*权重
			for (Map.Entry<Long, CalcResultObjectInfo> entry : resultVoMaps.entrySet()) {
				//主联才参与分摊
				if ("B".equals(entry.getValue().getProductType())) {
					continue;
				}
				BigDecimal qty = entry.getValue().getFinishQty();
				if (qty.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				BigDecimal weight = entry.getValue().getWeight();
				BigDecimal multi = qty.multiply(weight);
				totalMuilt = totalMuilt.add(multi);
				// 记录最大值
				if (maxMuilt == null || maxMuilt.compareTo(multi.abs()) < 0) {
					maxMuilt = multi.abs();
				}
			}
			// 合计为0时，以最大值作为分母
			if (totalMuilt.compareTo(BigDecimal.ZERO) == 0 && maxMuilt != null) {
				totalMuilt= maxMuilt;
			}
			//主联产品完工数量*权重都为0报错
			if (totalMuilt.compareTo(BigDecimal.ZERO) == 0) {
				String errStr = ResManager.loadKDString("主联产品完工比例分配失败，【∑主产品完工入库数量*权重+∑联产品完工入库数量*权重=0】，工单编号【】，成本对象【】，子要素【】。",
						"DiffAllocMainJoinAllocFunction_0", "macc-sca-algox", new Object[0]);			   
            	throw new KDBizException(errStr);
			}

			BigDecimal mainJoinFinAmt = BigDecimalUtils
					.getBigDecimalOrZero(mainRow.getBigDecimal(comadjustamtIndex));
			BigDecimal diffFinAmt = mainJoinFinAmt;
			RowX allocMaxRow = null;
			boolean isContainMainFact = false;
			boolean isContainJoinFact = false;
			// Each finished non-"B" product gets its ratio times the amount, rounded. The "C"
			// share overwrites the incoming row, and every other type gets a new row.
			for (Map.Entry<Long, CalcResultObjectInfo> entry : resultVoMaps.entrySet()) {
				if ("B".equals(entry.getValue().getProductType())) {
					continue;
				}
				CalcResultObjectInfo costobjectInfo = entry.getValue();
				if (BigDecimal.ZERO.compareTo(costobjectInfo.getFinishQty()) == 0) {
					continue;
				}
				BigDecimal qty = costobjectInfo.getFinishQty();
				BigDecimal weight = costobjectInfo.getWeight();
				BigDecimal multi = qty.multiply(weight);
				BigDecimal radio = BigDecimal.ZERO;
				if (totalMuilt.compareTo(BigDecimal.ZERO) != 0) {
					radio = multi.divide(totalMuilt, 10, RoundingMode.HALF_UP);
				}
				// For three equal shares of 100 at precision 2, each share is 33.33, which leaves
				// 0.01 in diffFinAmt.
				BigDecimal allocAmt = radio.multiply(mainJoinFinAmt)
						.setScale(this.calcDataArgs.getAmtPrecision(), RoundingMode.HALF_UP);
				diffFinAmt = diffFinAmt.subtract(allocAmt);
				if ("C".equals(entry.getValue().getProductType())) {
					mainRow.set(comadjustamtIndex, allocAmt);
					// Tracks the row with the largest share; on a tie, the first such row is kept.
					if (allocMaxRow == null || allocMaxRow.getBigDecimal(comadjustamtIndex).compareTo(allocAmt) < 0) {
						allocMaxRow = mainRow;
					}
					isContainMainFact = true;
					continue;
				}
				RowX joinRow = this.getProductRow(mainRow, costobjectInfo.getCostObjectId());
				joinRow.set(this.sourceRowMeta.getFieldIndex("comadjustamt"), allocAmt);
				if (allocMaxRow == null || allocMaxRow.getBigDecimal(comadjustamtIndex).compareTo(allocAmt) < 0) {
					allocMaxRow = joinRow;
				}
				joinRows.add(joinRow);
				isContainJoinFact = true;
			}
			// The rounding remainder goes to the largest share so the shares add back up to the
			// original amount; in the example, one row becomes 33.34.
			if (diffFinAmt.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null) {
				allocMaxRow.set(this.sourceRowMeta.getFieldIndex("comadjustamt"),
						allocMaxRow.getBigDecimal(comadjustamtIndex).add(diffFinAmt));
			}
			// When only related products finished, the incoming row's completed amount is cleared,
			// because all of it moved to the new rows.
			if (!isContainMainFact && isContainJoinFact) {
				mainRow.set(comadjustamtIndex, BigDecimal.ZERO);
			}
		}
		return joinRows;
	}

	private RowX getProductRow(RowX baseRow, Long costobjectId) {
		// The copy keeps the base row's other fields. Its four amounts start at zero and it points
		// at the related cost object as type "A"; the caller then sets only the completed amount.
		RowX newRow = baseRow.copy();
		//初始化金额数据为0
		newRow.set(this.sourceRowMeta.getFieldIndex("startadjustamt"), BigDecimal.ZERO);
		newRow.set(this.sourceRowMeta.getFieldIndex("curadjustamt"), BigDecimal.ZERO);
		newRow.set(this.sourceRowMeta.getFieldIndex("comadjustamt"), BigDecimal.ZERO);
		newRow.set(this.sourceRowMeta.getFieldIndex("endadjustamt"), BigDecimal.ZERO);
		newRow.set(this.sourceRowMeta.getFieldIndex("relacostobject"), costobjectId);
		newRow.set(this.sourceRowMeta.getFieldIndex("relaproducttype"), "A");
		return newRow;
	}
}
