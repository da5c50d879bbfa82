/*
 * Reduces one group of transfer material rows in three steps. First, the rows are re-sorted by
 * material, level, tree path and sub-material and copied into mutable rows. Next,
 * actAmountForTrans is summed over the level-1 rows into a group total. Last, rows whose transfer
 * quantity and amount are both zero are dropped. Each kept row gets the base quantity, the group
 * total, a per-unit quantity and its share of the total. Only the kept rows are emitted, with the
 * input row meta.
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

/**
 * 委外材料汇总公式设置算法
 */
public class CostRecoveryCalculateForTransSumFunction extends GroupReduceFunction {
	private RowMeta srcMeta;
	private CostRecoveryParams crParams;

	private static final long serialVersionUID = 1L;

	/**
	 * rowMeta describes both the incoming and the emitted rows, since getResultRowMeta returns it
	 * unchanged. crParams supplies the cost account, which gives the amount scale, and it also
	 * supplies the price scale.
	 */
	public CostRecoveryCalculateForTransSumFunction(RowMeta rowMeta, CostRecoveryParams crParams) {
		srcMeta = rowMeta;
		this.crParams = crParams;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return srcMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// 数据排序
		DataSet dataset = DataSetXHelper.getDsFromAlgoxRows(iterable,
				new String[] { "materialId", "level", "treepath", "subMaterialId" }, srcMeta);
		// 将dataset的值存储到list中
		List<RowX> rowxs = new ArrayList(64);
		// Each sorted Row is copied field by field into a RowX so values can be overwritten in
		// place below. This relies on the dataset keeping the field order of srcMeta.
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
		BigDecimal proTransInQty = BigDecimal.ZERO;
		List<RowX> allRowX = Lists.newArrayListWithExpectedSize(64);

		// 统计level为1的行的金额合计
		while (it.hasNext()) {
			RowX row = it.next();
			BigDecimal actAmountForTrans = BigDecimalUtils
					.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForTrans")));
			int level = row.getInteger(srcMeta.getFieldIndex("level"));
			// Only level-1 amounts enter totalAmount, so amountCoeff below is a row's amount
			// measured against the top-level total.
			if (level == 1) {
				totalAmount = totalAmount.add(actAmountForTrans);
			}
			allRowX.add(row);
		}
		List<RowX> saveRowX = Lists.newArrayListWithExpectedSize(64);
		int index = 0;
		for (RowX row : allRowX) {
			// index grows only for kept rows, so the base quantities are re-read until a row is
			// kept. Every later row reuses the first kept row's quantities.
			if (index == 0) {
				preProQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("preProQty")));
				proQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proQty")));
				proTransInQty = BigDecimalUtils
						.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proTransInQty")));
			}
			BigDecimal actQty = BigDecimalUtils
					.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actQtyForTrans")));
			// Amounts are rounded to the currency's amount scale with mode 4, which is
			// BigDecimal.ROUND_HALF_UP.
			BigDecimal actAmount = BigDecimalUtils
					.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForTrans")))
					.setScale(amtScale, 4);
			if (BigDecimal.ZERO.compareTo(actQty) == 0 && BigDecimal.ZERO.compareTo(actAmount) == 0) {
				continue;
			}
			// Example: preProQty 10, proQty 5 and proTransInQty 5 give 20. A row with actQty 4
			// gets unitQty 0.2000000000, and actAmount 50 against a total of 200 gives amountCoeff
			// 0.2500000000. A zero base or zero total leaves the ratio at 0 instead of dividing.
			BigDecimal preTotalQty = preProQty.add(proQty).add(proTransInQty);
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
			BigDecimal amountCoeff = BigDecimal.ZERO;
			if (totalAmount.compareTo(BigDecimal.ZERO) != 0) {
				amountCoeff = actAmount.divide(totalAmount, 10, RoundingMode.HALF_UP);
			}
			row.set(srcMeta.getFieldIndex("amountCoeff"), amountCoeff);
			row.set(srcMeta.getFieldIndex("actQtyForTrans"), actQty);
			row.set(srcMeta.getFieldIndex("actAmountForTrans"), actAmount);
			index++;
			saveRowX.add(row);

		}
		for (RowX rowX : saveRowX) {
			collector.collect(rowX);
		}
	}
}
