/*
 * Merges a group of completed-cost rows into the group's first row and emits only that row.
 * Quantities and amounts of the later rows are added into it. Each row's end amount and diff value
 * are added to the end and comp fields chosen by that row's difference type.
 */
package kd.macc.sca.algox.restore.function;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 
 * 已完工成本调整当期完工差异与上期差异id共有
 */
public class DiffCalcResultCompDealFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		Iterator<RowX> iterator = iterable.iterator();
		RowX baseRow = null;
		int i = 0;
		while (iterator.hasNext()) {
			RowX curRow = iterator.next();
			if (baseRow == null) {
				baseRow = curRow;
			}
			// The first row is the accumulator, so its own quantities and amounts are not added a
			// second time.
			if (i != 0) {
				addBigDecimal(baseRow, curRow, "startqty");
				addBigDecimal(baseRow, curRow, "startamt");
				addBigDecimal(baseRow, curRow, "currqty");
				addBigDecimal(baseRow, curRow, "curramt");
				addBigDecimal(baseRow, curRow, "compqty");
				addBigDecimal(baseRow, curRow, "compamt");
				addBigDecimal(baseRow, curRow, "endqty");
				addBigDecimal(baseRow, curRow, "endamt");
				addBigDecimal(baseRow, curRow, "totalqty");
				addBigDecimal(baseRow, curRow, "totalamt");
			}
			String difftype = curRow.getString(sourceRowMeta.getFieldIndex("difftype"));
			BigDecimal endAmt = BigDecimalUtils
					.getBigDecimalOrZero(curRow.getBigDecimal(sourceRowMeta.getFieldIndex("endamt")));
			BigDecimal comAmt = BigDecimalUtils
					.getBigDecimalOrZero(curRow.getBigDecimal(sourceRowMeta.getFieldIndex("diff")));

			// This runs for the first row as well, adding its own diff and end amount onto its own
			// comp and end fields.
			setAmt(baseRow, difftype, endAmt, comAmt);
			i += 1;
		}
		// An empty group emits nothing.
		if (baseRow != null) {
			collector.collect(baseRow);
		}

	}

	private void setAmt(RowX rowx, String difftype, BigDecimal endAmt, BigDecimal comAmt) {
		String field = null;
		// difftype must not be null, since switching on a null String throws NullPointerException;
		// types other than Q, S and P leave the row unchanged.
		switch (difftype) {
		case "Q":
			field = "madediff";
			break;
		case "S":
			field = "madeupamt";
			break;
		case "P":
			field = "diffqty";
			break;
		}
		if (!StringUtils.isEmpty(field)) {
			BigDecimal comPreAmt = BigDecimalUtils.getBigDecimalOrZero(rowx.getBigDecimal(sourceRowMeta.getFieldIndex("comp" + field)));
			// Example: a Q row with diff 3 and end amount 10 adds 3 to compmadediff and 10 to
			// endmadediff.
			rowx.set(sourceRowMeta.getFieldIndex("comp" + field), comAmt.add(comPreAmt));
			BigDecimal endPreAmt = BigDecimalUtils.getBigDecimalOrZero(rowx.getBigDecimal(sourceRowMeta.getFieldIndex("end" + field)));
			rowx.set(sourceRowMeta.getFieldIndex("end" + field), endAmt.add(endPreAmt));

		}
	}

	private void addBigDecimal(RowX baseRow, RowX curRow, String field) {
		BigDecimal val = BigDecimalUtils
				.getBigDecimalOrZero(baseRow.getBigDecimal(sourceRowMeta.getFieldIndex(field)));
		BigDecimal curVal = BigDecimalUtils.getBigDecimalOrZero(curRow.getBigDecimal(sourceRowMeta.getFieldIndex(field)));
		baseRow.set(sourceRowMeta.getFieldIndex(field), val.add(curVal));
	}

}
