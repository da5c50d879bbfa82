/*
 * Maps each row of the output cost report in three steps. For summary rows, or for every row when
 * detail combination is off, it copies the summed quantities into the display quantity columns and
 * relabels the row. It then writes a difference total and unit prices for each of the start,
 * current, completed, ending and total sections. setDiffSum and setPrice build column names as the
 * section prefix plus a suffix, so every prefixed column must exist in srcMeta. Cost center,
 * period and total summary rows have all their prices cleared at the end, so only detail rows and
 * product summary rows keep computed prices.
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
public class OutlayCostsCalcUnitCost2Function extends MapFunction {

	private static final long serialVersionUID = 7067739166749300592L;
	private final static Log logger = LogFactory.getLog(OutlayCostsCalcUnitCost2Function.class);
	/**
	 * Serves as the layout of both the input and output rows; field indexes are looked up by name
	 * on each access.
	 */
	private RowMeta srcMeta;
	/**
	 * Supplies the price scale and the no-details flag.
	 */
	private OutlayCostsCompNewQueryArgs args;

	public OutlayCostsCalcUnitCost2Function(RowMeta rowMeta, OutlayCostsCompNewQueryArgs args) {
		this.srcMeta = rowMeta;
		this.args = args;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return srcMeta;// 原行数据
	}

	@Override
	public RowX map(RowX row) {
		// The four flags are unboxed into int, so each flag column must be non-null in every row
		// or the read throws.
		int issumrow = row.getInteger(srcMeta.getFieldIndex("issumrow"));
		int periodsumrow = row.getInteger(srcMeta.getFieldIndex("periodsumrow"));
		int ccsumrow = row.getInteger(srcMeta.getFieldIndex("ccsumrow"));
		int totalsumrow = row.getInteger(srcMeta.getFieldIndex("totalsumrow"));
		// With no-details on, even ordinary rows take their display quantities from the summed
		// columns, but they keep their own material fields.
		if (args.isNoDetails()|| issumrow == 1 || ccsumrow == 1 || periodsumrow == 1 || totalsumrow == 1) {
			row.set(srcMeta.getFieldIndex("startqty"), row.getBigDecimal(srcMeta.getFieldIndex("startqtys")));
			row.set(srcMeta.getFieldIndex("currqty"), row.getBigDecimal(srcMeta.getFieldIndex("currqtys")));
			row.set(srcMeta.getFieldIndex("compqty"), row.getBigDecimal(srcMeta.getFieldIndex("compqtys")));
			row.set(srcMeta.getFieldIndex("totalqty"), row.getBigDecimal(srcMeta.getFieldIndex("totalqtys")));
			row.set(srcMeta.getFieldIndex("endqty"), row.getBigDecimal(srcMeta.getFieldIndex("endqtys")));
			// issumrow is tested first, so a row that also carries another summary flag is
			// labelled as a product summary. Its prices are still cleared at the end if it has one
			// of the other flags.
			if (issumrow == 1) {
				row.set(srcMeta.getFieldIndex("materialname"), row.get(srcMeta.getFieldIndex("proMatName")));
				row.set(srcMeta.getFieldIndex("materialnumber"), row.get(srcMeta.getFieldIndex("proNumber")));
				row.set(srcMeta.getFieldIndex("baseunit"), row.get(srcMeta.getFieldIndex("proMatUnitId")));
				row.set(srcMeta.getFieldIndex("matversion"), row.get(srcMeta.getFieldIndex("proMatVerId")));
				row.set(srcMeta.getFieldIndex("auxpty"), row.get(srcMeta.getFieldIndex("proMatAuxId")));
			} else if (ccsumrow == 1) {
				// Cost center, period and total summary rows have no single material, so they get
				// a localized caption and zero unit, version and auxiliary ids.
				row.set(srcMeta.getFieldIndex("materialname"), ResManager.loadKDString("成本中心合计",
						"OutlayCostsCalcUnitCost2Function_0", "macc-sca-algox", new Object[0]));
				row.set(srcMeta.getFieldIndex("baseunit"), 0L);
				row.set(srcMeta.getFieldIndex("matversion"), 0L);
				row.set(srcMeta.getFieldIndex("auxpty"), 0L);
			} else if (periodsumrow == 1) {
				row.set(srcMeta.getFieldIndex("materialname"), ResManager.loadKDString("期间合计",
						"OutlayCostsCalcUnitCost2Function_1", "macc-sca-algox", new Object[0]));
				row.set(srcMeta.getFieldIndex("baseunit"), 0L);
				row.set(srcMeta.getFieldIndex("matversion"), 0L);
				row.set(srcMeta.getFieldIndex("auxpty"), 0L);
			} else if (totalsumrow == 1) {
				row.set(srcMeta.getFieldIndex("materialname"), ResManager.loadKDString("总合计",
						"OutlayCostsCalcUnitCost2Function_2", "macc-sca-algox", new Object[0]));
				row.set(srcMeta.getFieldIndex("baseunit"), 0L);
				row.set(srcMeta.getFieldIndex("matversion"), 0L);
				row.set(srcMeta.getFieldIndex("auxpty"), 0L);
			}
		}
		setDiffSum("start",row);
		setDiffSum("curr",row);
		setDiffSum("comp",row);
		setDiffSum("end",row);
		setDiffSum("total",row);
		// For each section, setPrice divides the amount and the actual cost-up amount by the
		// summed quantity. For example, compamt 100 with tmpcompqtys 3 at price scale 6 gives
		// compprice 33.333333.
		setPrice("start",row);
		setPrice("curr",row);
		setPrice("comp",row);
		setPrice("end",row);
		setPrice("total",row);
		//最后调整合计行数据
		if (ccsumrow == 1 || periodsumrow == 1 || totalsumrow == 1) {
			// 合计行单位成本清零
			row.set(srcMeta.getFieldIndex("currprice"), BigDecimal.ZERO);
			// These zero writes overwrite what setPrice stored above, which is why this block runs
			// last; product summary rows keep their computed prices.
			row.set(srcMeta.getFieldIndex("curractcostupprice"), BigDecimal.ZERO);
			row.set(srcMeta.getFieldIndex("compprice"), BigDecimal.ZERO);
			row.set(srcMeta.getFieldIndex("compactcostupprice"), BigDecimal.ZERO);
			row.set(srcMeta.getFieldIndex("startprice"), BigDecimal.ZERO);
			row.set(srcMeta.getFieldIndex("startactcostupprice"), BigDecimal.ZERO);
			row.set(srcMeta.getFieldIndex("endprice"), BigDecimal.ZERO);
			row.set(srcMeta.getFieldIndex("endactcostupprice"), BigDecimal.ZERO);
			row.set(srcMeta.getFieldIndex("totalprice"), BigDecimal.ZERO);
			row.set(srcMeta.getFieldIndex("totalactcostupprice"), BigDecimal.ZERO);
		}
		return row;
	}

	/**
	 * Treats null or any non-BigDecimal value as zero, so an empty amount column adds nothing
	 * instead of failing.
	 */
	private BigDecimal getOrZero(Object object) {
		if (object != null && object instanceof BigDecimal) {
			return (BigDecimal) object;
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Adds the ten difference amount columns of one section into prefix plus diffsum. For example,
	 * prefix comp with compmadediff 5, comporddiff -2 and the rest null yields compdiffsum 3.
	 */
	private void setDiffSum(String dataPre,RowX row) {
		BigDecimal compdiffsum = getOrZero(row.get(srcMeta.getFieldIndex(dataPre+"diffqty")))
				.add(getOrZero(row.get(srcMeta.getFieldIndex(dataPre+"madediff"))))
				.add(getOrZero(row.get(srcMeta.getFieldIndex(dataPre+"madeupamt"))))
				.add(getOrZero(row.get(srcMeta.getFieldIndex(dataPre+"unjoindiffamt"))))
				.add(getOrZero(row.get(srcMeta.getFieldIndex(dataPre+"stdcostupamt"))))
				.add(getOrZero(row.get(srcMeta.getFieldIndex(dataPre+"orddiff"))))
				.add(getOrZero(row.get(srcMeta.getFieldIndex(dataPre+"invoicediff"))))
				.add(getOrZero(row.get(srcMeta.getFieldIndex(dataPre+"feediff"))))
				.add(getOrZero(row.get(srcMeta.getFieldIndex(dataPre+"falldiff"))))
				.add(getOrZero(row.get(srcMeta.getFieldIndex(dataPre+"otherdiff"))));
		row.set(srcMeta.getFieldIndex(dataPre+"diffsum"), compdiffsum);
	}
	
	/**
	 * The quantity comes from the tmp-prefixed summed column first, and from the plain summed
	 * column when that is zero or absent. Prices are written only when the chosen quantity is
	 * positive, so a zero, negative or null quantity leaves the existing price columns untouched
	 * and never divides by zero.
	 */
	private void setPrice(String dataPre,RowX row) {
		// 计算单位成本
		BigDecimal compamt = getOrZero(row.getBigDecimal(srcMeta.getFieldIndex(dataPre+"amt")));
		BigDecimal compqtys = getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("tmp"+dataPre+"qtys")));
		if (compqtys.compareTo(BigDecimal.ZERO) == 0) {
			compqtys = row.getBigDecimal(srcMeta.getFieldIndex(dataPre+"qtys"));// 重新赋值
		}
		BigDecimal compactcostupamt = getOrZero(row.getBigDecimal(srcMeta.getFieldIndex(dataPre+"actcostupamt")));
		if (compqtys!=null && compqtys.compareTo(BigDecimal.ZERO) > 0) {
			if (compamt != null ) {
				// Uses half-up rounding to the configured price scale; for example, 10 divided by
				// 3 at scale 6 gives 3.333333.
				BigDecimal compprice = compamt.divide(compqtys, args.getPriceSacle(), RoundingMode.HALF_UP);
				row.set(srcMeta.getFieldIndex(dataPre+"price"), compprice);
			}
			if (compactcostupamt != null) {
				BigDecimal compactcostupprice = compactcostupamt.divide(compqtys, args.getPriceSacle(),
						RoundingMode.HALF_UP);
				row.set(srcMeta.getFieldIndex(dataPre+"actcostupprice"), compactcostupprice);
			}
		}
	}
	
}
