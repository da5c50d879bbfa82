/*
 * Maps each row of the output cost report, covering only the current-period and completed
 * sections. For summary rows, or for every row when detail combination is off, it copies the
 * summed current and completed quantities into the display columns and relabels the row. It then
 * writes each section's difference total and unit prices inline, using the same quantity fallback
 * and half-up rounding as the five-section variant in this package. Cost center, period and total
 * summary rows have their current and completed prices reset to zero at the end.
 */
package kd.macc.sca.algox.report.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.report.args.OutlayCostsCompNewQueryArgs;

/**
 * 
 * Description: 算法计算单位成本和计算金额差异合计 
 *
 */
public class OutlayCostsCalcUnitCostFunction extends MapFunction {

	private static final long serialVersionUID = 7067739166749300592L;
	private final static Log logger = LogFactory.getLog(OutlayCostsCalcUnitCostFunction.class);
	/**
	 * Serves as the layout of both the input and output rows; every column is found by name on
	 * each access.
	 */
	private RowMeta srcMeta;
	/**
	 * Supplies the price scale and the no-details flag.
	 */
	private OutlayCostsCompNewQueryArgs args;

	public OutlayCostsCalcUnitCostFunction(RowMeta rowMeta, OutlayCostsCompNewQueryArgs args) {
		this.srcMeta = rowMeta;
		this.args = args;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return srcMeta;// 原行数据
	}

	@Override
	public RowX map(RowX row) {
		// Each flag is unboxed into int, so these columns must hold a value in every row or the
		// read throws.
		int issumrow = row.getInteger( srcMeta.getFieldIndex("issumrow"));
		int periodsumrow = row.getInteger( srcMeta.getFieldIndex("periodsumrow"));
		int ccsumrow = row.getInteger( srcMeta.getFieldIndex("ccsumrow"));
		int totalsumrow = row.getInteger( srcMeta.getFieldIndex("totalsumrow"));
		// With no-details on, ordinary rows also take their quantities from the summed columns,
		// while their material fields stay as they were.
		if (args.isNoDetails() || issumrow == 1 || ccsumrow == 1 || periodsumrow == 1 || totalsumrow == 1) {
			// 补全产品汇总、成本中心汇总等合计行的数量及物料信息
			row.set(srcMeta.getFieldIndex("currqty"), row.getBigDecimal(srcMeta.getFieldIndex("currqtys")));
			row.set(srcMeta.getFieldIndex("compqty"), row.getBigDecimal(srcMeta.getFieldIndex("compqtys")));
			// The product summary flag wins over the other flags because it is tested first in
			// this chain.
			if (issumrow == 1) {
				row.set(srcMeta.getFieldIndex("materialname"), row.get(srcMeta.getFieldIndex("proMatName")));
				row.set(srcMeta.getFieldIndex("materialnumber"), row.get(srcMeta.getFieldIndex("proNumber")));
				row.set(srcMeta.getFieldIndex("baseunit"), row.get(srcMeta.getFieldIndex("proMatUnitId")));
				row.set(srcMeta.getFieldIndex("matversion"), row.get(srcMeta.getFieldIndex("proMatVerId")));
				row.set(srcMeta.getFieldIndex("auxpty"), row.get(srcMeta.getFieldIndex("proMatAuxId")));
			} else if (ccsumrow == 1) {
				// Rows with no single material get a localized caption and zero ids for unit,
				// version and auxiliary property.
				row.set(srcMeta.getFieldIndex("materialname"), ResManager.loadKDString("成本中心合计",
						"OutlayCostsCalcUnitCostFunction_0", "macc-sca-algox", new Object[0]));
				row.set(srcMeta.getFieldIndex("baseunit"), 0L);
				row.set(srcMeta.getFieldIndex("matversion"), 0L);
				row.set(srcMeta.getFieldIndex("auxpty"), 0L);
			} else if (periodsumrow == 1) {
				row.set(srcMeta.getFieldIndex("materialname"), ResManager.loadKDString("期间合计",
						"OutlayCostsCalcUnitCostFunction_1", "macc-sca-algox", new Object[0]));
				row.set(srcMeta.getFieldIndex("baseunit"), 0L);
				row.set(srcMeta.getFieldIndex("matversion"), 0L);
				row.set(srcMeta.getFieldIndex("auxpty"), 0L);
			} else if (totalsumrow == 1) {
				row.set(srcMeta.getFieldIndex("materialname"), ResManager.loadKDString("总合计",
						"OutlayCostsCalcUnitCostFunction_2", "macc-sca-algox", new Object[0]));
				row.set(srcMeta.getFieldIndex("baseunit"), 0L);
				row.set(srcMeta.getFieldIndex("matversion"), 0L);
				row.set(srcMeta.getFieldIndex("auxpty"), 0L);
			}
		}
		// '本期差异金额合计'
		BigDecimal currdiffsum = getOrZero(row.get( srcMeta.getFieldIndex("currdiffqty")))
				.add(getOrZero(row.get( srcMeta.getFieldIndex("currmadediff"))))
				.add(getOrZero(row.get( srcMeta.getFieldIndex("currmadeupamt"))))
				.add(getOrZero(row.get( srcMeta.getFieldIndex("currunjoindiffamt"))))
				.add(getOrZero(row.get( srcMeta.getFieldIndex("currstdcostupamt"))))
				.add(getOrZero(row.get( srcMeta.getFieldIndex("currorddiff"))))
				.add(getOrZero(row.get( srcMeta.getFieldIndex("currinvoicediff"))))
				.add(getOrZero(row.get( srcMeta.getFieldIndex("currfeediff"))))
				.add(getOrZero(row.get( srcMeta.getFieldIndex("currfalldiff"))))
				.add(getOrZero(row.get( srcMeta.getFieldIndex("currotherdiff"))));
		// currdiffsum sums the ten current-period difference columns, with any null or
		// non-BigDecimal value counted as zero. For example, currdiffqty 4 and currfeediff 1.5
		// with the rest null give 5.5.
		row.set( srcMeta.getFieldIndex("currdiffsum"), currdiffsum);
		// '完工差异金额合计'
		BigDecimal compdiffsum = getOrZero(row.get( srcMeta.getFieldIndex("compdiffqty")))
				.add(getOrZero(row.get( srcMeta.getFieldIndex("compmadediff"))))
				.add(getOrZero(row.get( srcMeta.getFieldIndex("compmadeupamt"))))
				.add(getOrZero(row.get( srcMeta.getFieldIndex("compunjoindiffamt"))))
				.add(getOrZero(row.get( srcMeta.getFieldIndex("compstdcostupamt"))))
				.add(getOrZero(row.get( srcMeta.getFieldIndex("comporddiff"))))
				.add(getOrZero(row.get( srcMeta.getFieldIndex("compinvoicediff"))))
				.add(getOrZero(row.get( srcMeta.getFieldIndex("compfeediff"))))
				.add(getOrZero(row.get( srcMeta.getFieldIndex("compfalldiff"))))
				.add(getOrZero(row.get( srcMeta.getFieldIndex("compotherdiff"))));
		// compdiffsum is built the same way from the ten completed-section difference columns.
		row.set( srcMeta.getFieldIndex("compdiffsum"), compdiffsum);

		// 计算本期单位成本
		BigDecimal curramt = getOrZero(row.getBigDecimal( srcMeta.getFieldIndex("curramt")));
		// The tmp quantity is tried first; when it is zero or absent the plain summed quantity is
		// used, which may be null, hence the null check before dividing.
		BigDecimal currqtys = getOrZero(row.getBigDecimal( srcMeta.getFieldIndex("tmpcurrqtys")));
		if (currqtys.compareTo(BigDecimal.ZERO) == 0) {
			currqtys = row.getBigDecimal( srcMeta.getFieldIndex("currqtys"));// 重新赋值
		}
		BigDecimal curractcostupamt = getOrZero(row.getBigDecimal( srcMeta.getFieldIndex("curractcostupamt")));
		// Prices are set only for a positive quantity, so zero or negative totals keep whatever
		// price the row already had and division by zero cannot occur.
		if (currqtys!=null && currqtys.compareTo(BigDecimal.ZERO) > 0) {
			if (currqtys != null) {
				// curramt 100 over currqtys 3 at the default price scale 6 gives 33.333333 with
				// half-up rounding.
				BigDecimal currprice = curramt.divide(currqtys, args.getPriceSacle(),RoundingMode.HALF_UP);
				row.set( srcMeta.getFieldIndex("currprice"), currprice);
			}
			if (curractcostupamt != null) {
				BigDecimal curractcostupprice = curractcostupamt.divide(currqtys, args.getPriceSacle(),RoundingMode.HALF_UP);
				row.set(srcMeta.getFieldIndex("curractcostupprice"), curractcostupprice);
			}
		}

		// 计算完工单位成本
		BigDecimal compamt = getOrZero(row.getBigDecimal( srcMeta.getFieldIndex("compamt")));
		// The completed section uses the same fallback from tmpcompqtys to compqtys.
		BigDecimal compqtys = getOrZero(row.getBigDecimal( srcMeta.getFieldIndex("tmpcompqtys")));
		if (compqtys.compareTo(BigDecimal.ZERO) == 0) {
			compqtys = row.getBigDecimal(srcMeta.getFieldIndex("compqtys"));// 重新赋值
		}
		BigDecimal compactcostupamt = getOrZero(row.getBigDecimal( srcMeta.getFieldIndex("compactcostupamt")));
		if (compqtys!=null && compqtys.compareTo(BigDecimal.ZERO) > 0) {
			if (compamt != null ) {
				// compamt 50 over compqtys 4 at scale 6 gives 12.500000.
				BigDecimal compprice = compamt.divide(compqtys, args.getPriceSacle(), RoundingMode.HALF_UP);
				row.set( srcMeta.getFieldIndex("compprice"), compprice);
			}
			if (compactcostupamt != null) {
				BigDecimal compactcostupprice = compactcostupamt.divide(compqtys, args.getPriceSacle(),
						RoundingMode.HALF_UP);
				row.set( srcMeta.getFieldIndex("compactcostupprice"), compactcostupprice);
			}
		}
		//最后调整合计行数据
		if (ccsumrow == 1 || periodsumrow == 1 || totalsumrow == 1) {
			// 合计行单位成本清零
			row.set( srcMeta.getFieldIndex("currprice"), BigDecimal.ZERO);
			// These writes come after the price steps so that they override them; product summary
			// rows keep their computed prices.
			row.set( srcMeta.getFieldIndex("curractcostupprice"), BigDecimal.ZERO);
			row.set( srcMeta.getFieldIndex("compprice"), BigDecimal.ZERO);
			row.set( srcMeta.getFieldIndex("compactcostupprice"), BigDecimal.ZERO);
		}
		return row;
	}

	/**
	 * Returns the value only when it is a BigDecimal; null or any other type becomes zero.
	 */
	private BigDecimal getOrZero(Object object) {
		if (object != null && object instanceof BigDecimal) {
			return (BigDecimal) object;
		}
		return BigDecimal.ZERO;
	}

}
