/*
 * Reduces one group of finished-product rows. After re-sorting by material, level, tree path and
 * sub-material, each row's finish amount and quantity are built as prior plus current values. Rows
 * where both are zero are dropped, and the level-1 amounts are summed into a group total.
 * CostRecoveryDiffCalculateHelper then spreads any gap between each parent's amount and its
 * children's sum over the children. A final pass writes the base quantity, the group total,
 * per-unit quantity and amount, and each row's share of the total, then emits the kept rows.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CurrencyHelper;
import kd.macc.sca.algox.utils.DataSetXHelper;

/** 完工产品公式设置 汇总算法
 * */
public class CostRecoveryCalculateFunction extends GroupReduceFunction {
	private static final long serialVersionUID = -1956456673757226285L;

	private RowMeta srcMeta;
	private CostRecoveryParams crParams;

	/**
	 * srcMeta must contain every field that reduce reads or writes by name, such as preAmount,
	 * finAmount, actAmountForFinish, proActAmt, unitAmt and amountCoeff.
	 */
	public CostRecoveryCalculateFunction(RowMeta srcMeta, CostRecoveryParams crParams) {
		this.srcMeta = srcMeta;
		this.crParams = crParams;
	}

	public RowMeta getSrcMeta() {
		return srcMeta;
	}

	/**
	 * Replacing srcMeta also replaces the result row meta and every field index used by reduce.
	 */
	public void setSrcMeta(RowMeta srcMeta) {
		this.srcMeta = srcMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.srcMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// 数据排序
		DataSet dataset = DataSetXHelper.getDsFromAlgoxRows(iterable,
				new String[] { "materialId", "level", "treepath", "subMaterialId" }, srcMeta);
		List<RowX> rowxs = new ArrayList(64);
		while (dataset.hasNext()) {
			Row row = dataset.next();
			RowX rowx = new RowX(this.srcMeta.getFieldCount());
			for (int i = 0; i < this.srcMeta.getFieldCount(); ++i) {
				rowx.set(i, row.get(i));
			}
			rowxs.add(rowx);
		}
		Iterator<RowX> it = rowxs.iterator();

		Long currencyId = CurrencyHelper.getCurrencyByCostAccountId(crParams.getCostAccountId());
		BigDecimal totalAmount = BigDecimal.ZERO;
		int amtScale = CurrencyHelper.getAmtSacleByCurrencyId(currencyId);
		BigDecimal preProQty = BigDecimal.ZERO;
		BigDecimal proQty = BigDecimal.ZERO;
		List<RowX> allRowX = Lists.newArrayListWithExpectedSize(64);
		while (it.hasNext()) {
			RowX row = it.next();
			// Both parts are rounded to the amount scale before and after adding, using mode 4
			// (ROUND_HALF_UP), so actAmountForFinish always carries that scale. Example with scale
			// 2: 10.005 plus 3.1 becomes 10.01 + 3.10 = 13.11.
			BigDecimal preAmount = BigDecimalUtils
					.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("preAmount"))).setScale(amtScale, 4);
			BigDecimal finAmount = BigDecimalUtils
					.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finAmount"))).setScale(amtScale, 4);
			BigDecimal actAmount = preAmount.add(finAmount).setScale(amtScale, 4);
			// The sums are stored on the row before the zero check because the balancing helper
			// and the second pass read them back from the row, not from locals.
			row.set(srcMeta.getFieldIndex("actAmountForFinish"), actAmount);

			BigDecimal preQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("preQty")));
			BigDecimal finQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finQty")));
			BigDecimal actQty = preQty.add(finQty);
			row.set(srcMeta.getFieldIndex("actQtyForFinish"), actQty);
			if (BigDecimal.ZERO.compareTo(actQty) == 0 && BigDecimal.ZERO.compareTo(actAmount) == 0) {
				continue;
			}
			// totalAmount is summed from the unbalanced amounts, before the helper runs.
			int level = row.getInteger(srcMeta.getFieldIndex("level"));
			if (level == 1) {
				totalAmount = totalAmount.add(actAmount);
			}
			allRowX.add(row);
		}

		/** 平差重新计算 */
		CostRecoveryDiffCalculateHelper.diffCalculate(allRowX, amtScale, srcMeta, CostRecoveryDiffCalculateHelper.FINISH_TYPE);

		// allRowX now holds amounts and quantities changed in place by the helper, so the ratios
		// below use the balanced values.
		List<RowX> saveRowX = Lists.newArrayListWithExpectedSize(64);
		int index = 0;
		for (RowX row : allRowX) {
			// index grows only for kept rows, so preProQty and proQty are re-read until one row is
			// kept. They then stay fixed for the rest of the group.
			if (index == 0) {
				preProQty = (row.getBigDecimal(srcMeta.getFieldIndex("preProQty")) == null ? BigDecimal.ZERO
						: row.getBigDecimal(srcMeta.getFieldIndex("preProQty")));
				proQty = (row.getBigDecimal(srcMeta.getFieldIndex("proQty")) == null ? BigDecimal.ZERO
						: row.getBigDecimal(srcMeta.getFieldIndex("proQty")));
			}
			// Quantities are set to 10 decimal places. The amount is rounded to the currency scale
			// again after the helper's changes, including any residue it added.
			BigDecimal actQty = BigDecimalUtils
					.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actQtyForFinish"))).setScale(10, 4);
			BigDecimal actAmount = BigDecimalUtils
					.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForFinish")))
					.setScale(amtScale, 4);
			// Rows whose values became zero through balancing or rounding are dropped here as well
			// and never emitted.
			if (BigDecimal.ZERO.compareTo(actQty) == 0 && BigDecimal.ZERO.compareTo(actAmount) == 0) {
				continue;
			}
			// Example: preProQty 8 and proQty 2 give 10. actQty 3 and actAmount 45.00 give unitQty
			// 0.3000000000 and unitAmt 4.5 at the price scale. With a group total of 90.00,
			// amountCoeff is 0.5000000000.
			BigDecimal preTotalQty = preProQty.add(proQty);
			BigDecimal unitQty = BigDecimal.ZERO;
			BigDecimal unitAmt = BigDecimal.ZERO;
			if (preTotalQty.compareTo(BigDecimal.ZERO) != 0) {
				unitQty = actQty.divide(preTotalQty, 10, RoundingMode.HALF_UP);
				unitAmt = actAmount.divide(preTotalQty, 10, RoundingMode.HALF_UP).setScale(crParams.getPriceScale(),
						RoundingMode.HALF_UP);
			}
			row.set(srcMeta.getFieldIndex("proActQty"), preTotalQty);
			row.set(srcMeta.getFieldIndex("proActAmt"), totalAmount);
			row.set(srcMeta.getFieldIndex("unitQty"), unitQty);
			row.set(srcMeta.getFieldIndex("unitAmt"), unitAmt);
			BigDecimal amountCoeff = BigDecimal.ZERO;
			if (totalAmount.compareTo(BigDecimal.ZERO) != 0) {
				amountCoeff = actAmount.divide(totalAmount, 10, RoundingMode.HALF_UP);
			}
			row.set(srcMeta.getFieldIndex("amountCoeff"), amountCoeff);
			row.set(srcMeta.getFieldIndex("actQtyForFinish"), actQty);
			row.set(srcMeta.getFieldIndex("actAmountForFinish"), actAmount);
			index++;
			saveRowX.add(row);

		}
		for (RowX rowX : saveRowX) {
			collector.collect(rowX);
		}
	}
}
