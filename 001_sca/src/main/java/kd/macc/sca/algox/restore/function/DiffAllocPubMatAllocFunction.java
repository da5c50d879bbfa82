/*
 * Splits a group's current adjustment amount across the group's rows in proportion to each row's
 * quantity, and writes each share back into that same field. The total amount and total quantity
 * come from the first row. A unit amount is derived at price precision, each share is rounded to
 * amount precision, and any rounding remainder goes to the row with the largest quantity. A group
 * of one row passes through unchanged.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 公共件分摊
 */
public class DiffAllocPubMatAllocFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Supplies the price precision for the unit amount and the amount precision for each share.
	 */
	private DiffCalcDataArgs calcDataArgs = null;

	public DiffAllocPubMatAllocFunction(DiffCalcDataArgs calcDataArgs) {
		this.calcDataArgs = calcDataArgs;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector col) {
		// The rows are buffered because they are walked twice: once to allocate and once to emit.
		List<RowX> listRows = Lists.newArrayList();
		for (RowX row : iterable) {
			listRows.add(row);
		}
		if (listRows.isEmpty()) {
			return;
		}
		if (listRows.size() == 1) {
			col.collect(listRows.get(0));// 只有1行，不用分摊
			return;
		}

		diffAmtAlloc(listRows);

		for (RowX row : listRows) {
			col.collect(row);
		}
	}

	/**
	 * 差异金额按数量分摊，处理分摊产生的尾差
	 * 
	 * @param listRows
	 */
	private void diffAmtAlloc(List<RowX> listRows) {
		int subAdjustAmtIndex = sourceRowMeta.getFieldIndex("curadjustamt");
		BigDecimal totalQty = BigDecimalUtils
				.getBigDecimalOrZero(listRows.get(0).getBigDecimal(sourceRowMeta.getFieldIndex("totalqty")));
		// The total is read from the first row before the loop below overwrites that row's
		// curadjustamt with its own share.
		BigDecimal totalAmt = BigDecimalUtils.getBigDecimalOrZero(listRows.get(0).getBigDecimal(subAdjustAmtIndex));

		BigDecimal unitAmt = BigDecimal.ZERO;
		// With zero total quantity the unit amount stays zero and every share is zero, so the
		// whole total ends up on the largest-quantity row as the remainder.
		if (totalQty.compareTo(BigDecimal.ZERO) != 0) {
			unitAmt = totalAmt.divide(totalQty, calcDataArgs.getPricePrecision(), BigDecimal.ROUND_HALF_UP);
		}

		BigDecimal diffAmt = totalAmt;
		RowX maxRow = null;
		BigDecimal maxQty = BigDecimal.ZERO;
		for (RowX row : listRows) {
			BigDecimal qty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("qty")));
			// The strict comparison keeps the earliest row among rows with equal maximum quantity.
			if (maxRow == null || maxQty.compareTo(qty) < 0) {
				maxQty = qty;
				maxRow = row;
			}
			BigDecimal allocAmt = unitAmt.multiply(qty).setScale(calcDataArgs.getAmtPrecision(),
					BigDecimal.ROUND_HALF_UP);
			row.set(subAdjustAmtIndex, allocAmt); // 分摊调整金额（本次）
			diffAmt = diffAmt.subtract(allocAmt);

		}
		// Example: a total of 10.00 over quantities 1, 1 and 1 at two-decimal precision gives a
		// unit of 3.33 and shares of 3.33 each, so the 0.01 remainder lands on the first row.
		if (diffAmt.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
			// 差异金额不为0，就将尾差金额加在数量最大行上
			maxRow.set(subAdjustAmtIndex, maxRow.getBigDecimal(subAdjustAmtIndex).add(diffAmt));
		}
		
	}

}
