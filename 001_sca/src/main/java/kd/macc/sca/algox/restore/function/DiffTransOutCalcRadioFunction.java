/*
 * Spreads a group's amount over its rows in proportion to their quantity, writes each share to
 * factAmt, and then emits every row of the group. A group of one row takes its amount directly.
 * Larger groups go through factAmtCalc, which rounds a unit cost, rounds each row's share, and
 * gives the rounding remainder to the row with the largest absolute quantity.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 按数量比例分摊金额，尾差补到数量最大的行
 */
public class DiffTransOutCalcRadioFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	/**
	 * Supplies the price and amount precisions used for rounding.
	 */
	private DiffCalcDataArgs args = null;
	
	public DiffTransOutCalcRadioFunction(DiffCalcDataArgs args) {
		this.args = args;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iteraRows, Collector cols) {
		List<RowX> listRows = Lists.newArrayList();
		for (RowX row : iteraRows) {
			listRows.add(row);
		}
		if (listRows.size() == 1) {// 只有1行时实际金额直接取金额
			// A null amount is copied as null here, whereas the multi-row path reads null amounts
			// as zero.
			listRows.get(0).set(this.sourceRowMeta.getFieldIndex("factAmt"),
					listRows.get(0).getBigDecimal(this.sourceRowMeta.getFieldIndex("amount")));
		} else {
			factAmtCalc(listRows);
		}
		for (RowX lRow : listRows) {
			cols.collect(lRow);
		}
	}

	
	/**
	 * 实际发生额计算
	 */
	private void factAmtCalc(List<RowX> listRows) {
		BigDecimal totalQty = BigDecimal.ZERO;
		BigDecimal tmpQty = BigDecimal.ZERO;
		RowX fillDiffRow = null;
		BigDecimal amount = BigDecimal.ZERO;
		int i = 0;
		for (RowX row : listRows) {
			BigDecimal proFinQty = BigDecimalUtils
					.getBigDecimalOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("qty")));
			// The strict comparison keeps the earliest row among rows with equal absolute
			// quantities; if every quantity is zero, no row is chosen.
			if (proFinQty.abs().compareTo(tmpQty.abs()) > 0) {
				tmpQty = proFinQty;
				fillDiffRow = row;
			}
			// Only the first row's amount is used as the total to spread.
			if (i == 0) {
				amount = BigDecimalUtils
						.getBigDecimalOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("amount")));
			}
			i++;
			totalQty = totalQty.add(proFinQty);// 累计产出用量
		}
		// Quantities that cancel out, such as 2 and -2, also stop here and leave factAmt
		// untouched.
		if (BigDecimal.ZERO.compareTo(totalQty) == 0) {// 产出用量为0，不再计算
			return;
		}
		// For example, amount 100 with quantities 1, 1, 1, price precision 4 and amount precision
		// 2 gives a unit cost of 33.3333 and shares of 33.33 each; the remainder of 0.01 goes to
		// the first row, making it 33.34.
		BigDecimal unitCost = amount.divide(totalQty, this.args.getPricePrecision(), RoundingMode.HALF_UP);// 成本单价
		BigDecimal diffAmt = amount;
		for (RowX row : listRows) {
			BigDecimal proFinQty = BigDecimalUtils
					.getBigDecimalOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("qty")));
			BigDecimal cost = proFinQty.multiply(unitCost).setScale(this.args.getAmtPrecision(), RoundingMode.HALF_UP);
			row.set(this.sourceRowMeta.getFieldIndex("factAmt"), cost);
			diffAmt = diffAmt.subtract(cost);
		}

		if (diffAmt.compareTo(BigDecimal.ZERO) != 0 && null != fillDiffRow) {
			BigDecimal cost = fillDiffRow.getBigDecimal(this.sourceRowMeta.getFieldIndex("factAmt"));
			cost = cost.add(diffAmt);
			fillDiffRow.set(this.sourceRowMeta.getFieldIndex("factAmt"), cost);
		}
	}
}
