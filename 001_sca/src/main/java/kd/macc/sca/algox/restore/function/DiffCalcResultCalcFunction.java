/*
 * Computes derived totals for one group of difference-result rows and adds one summary row per
 * related cost object. Rows of type 5 are held aside as existing summary rows, keyed by
 * relacostobject. Each other row first adds its completed diffs into its total diffs. It then gets
 * an actual amount for each period prefix (start, curr, comp, end, total), equal to its base
 * amount plus all its diffs. Those diffs are accumulated into the matching summary row, which is
 * created from the first detail row when none came in. Finally the summary rows get their own
 * actual amounts, and detail rows are emitted before summary rows.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 计算差异总计
 */
public class DiffCalcResultCalcFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	/**
	 * Type value that marks a summary row, both on input and on rows built by generateSumRow.
	 */
	private static final String TYPE_SUM = "5";

	@Override
	public RowMeta getResultRowMeta() {
		// Summary rows are copies of input rows, so the output layout is the input layout.
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		Map<Long, RowX> sumRowMap = Maps.newHashMapWithExpectedSize(10);// 合计列
		List<RowX> rows = Lists.newArrayList();
		Long costobjectId = null;
		for(RowX row : iterable) {
			if (costobjectId == null) {
				// The cost object is taken from the group's first row, summary or not, and stamped
				// on every generated summary row.
				costobjectId = row.getLong(sourceRowMeta.getFieldIndex("costobject"));
			}
			if (TYPE_SUM.equals(row.getString(sourceRowMeta.getFieldIndex("type")))) {
				// 合计行不参与计算
				Long relacostobject = row.getLong(sourceRowMeta.getFieldIndex("relacostobject"));
				sumRowMap.put(relacostobject, row);
				continue;
			}
			// 非合计行参与计算
			rows.add(row);
		}

		for (RowX row : rows) {
			// 计算自身的期初、本期收入、当期完工转出、期末合计
			for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
				// This runs before the total actual amount and the total accumulation below, so
				// both already include the completed diffs.
				addBigDecimal(row, "total" + field, "comp" + field);
			}
			calcActAmt(row, "start", "startactcostupamt", DiffCalcHelper.DIFF_FIELD_ARR,
					"startamt");
			calcActAmt(row, "curr", "curractcostupamt", DiffCalcHelper.DIFF_FIELD_ARR,
					"curramt");
			calcActAmt(row, "comp", "compactcostupamt", DiffCalcHelper.DIFF_FIELD_ARR,
					"compamt");
			calcActAmt(row, "end", "endactcostupamt", DiffCalcHelper.DIFF_FIELD_ARR,
					"endamt");
			calcActAmt(row, "total", "totalactcostupamt", DiffCalcHelper.DIFF_FIELD_ARR,
					"totalamt");

			Long relacostobject = row.getLong(sourceRowMeta.getFieldIndex("relacostobject"));
			// An incoming summary row is reused as it stands, so the group's diffs are added on
			// top of the values it already holds.
			if(!sumRowMap.containsKey(relacostobject)) {
				// 设置合计列数据
				sumRowMap.put(relacostobject, generateSumRow(rows.get(0), costobjectId, relacostobject));
			}
			
			// 计算合计
			sumDiffAmt(sumRowMap.get(relacostobject), row, "start", DiffCalcHelper.DIFF_FIELD_ARR);
			sumDiffAmt(sumRowMap.get(relacostobject), row, "curr", DiffCalcHelper.DIFF_FIELD_ARR);
			sumDiffAmt(sumRowMap.get(relacostobject), row, "comp", DiffCalcHelper.DIFF_FIELD_ARR);
			sumDiffAmt(sumRowMap.get(relacostobject), row, "end", DiffCalcHelper.DIFF_FIELD_ARR);
			sumDiffAmt(sumRowMap.get(relacostobject), row, "total", DiffCalcHelper.DIFF_FIELD_ARR);
		}
		// 合计列：计算实际分摊成本金额
		for(RowX sumRow : sumRowMap.values()) {
			// Summary actual amounts are computed only after every detail row has been folded in.
			// For a generated row the base amounts are zero, so the result is the sum of the
			// group's diffs for that prefix.
			calcActAmt(sumRow, "start", "startactcostupamt", DiffCalcHelper.DIFF_FIELD_ARR,
					"startamt");
			calcActAmt(sumRow, "curr", "curractcostupamt", DiffCalcHelper.DIFF_FIELD_ARR,
					"curramt");
			calcActAmt(sumRow, "comp", "compactcostupamt", DiffCalcHelper.DIFF_FIELD_ARR,
					"compamt");
			calcActAmt(sumRow, "end", "endactcostupamt", DiffCalcHelper.DIFF_FIELD_ARR,
					"endamt");
			calcActAmt(sumRow, "total", "totalactcostupamt", DiffCalcHelper.DIFF_FIELD_ARR,
					"totalamt");
		}
		
		for(RowX row : rows) {
			collector.collect(row);
		}
		// Summary rows follow the detail rows, in hash-map order.
		for(RowX sumRow : sumRowMap.values()) {
			collector.collect(sumRow);
		}
	}

	/**
	 * Adds srcfield into targetfield on the same row, reading nulls as zero.
	 */
	private void addBigDecimal(RowX row, String targetfield, String srcfield) {
		BigDecimal val = BigDecimalUtils
				.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(targetfield)));
		BigDecimal curVal = BigDecimalUtils
				.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(srcfield)));
		row.set(sourceRowMeta.getFieldIndex(targetfield), val.add(curVal));
	}

	/**
	 * Sets targetfield to stAmtField plus the value of every diff field carrying the given prefix,
	 * with nulls read as zero. Example: a startamt of 100 with start diffs of 5 and -2 gives a
	 * startactcostupamt of 103.
	 */
	private void calcActAmt(RowX row, String pre, String targetfield, String[] diffFieldArr, String stAmtField) {
		BigDecimal stAmt = BigDecimalUtils
				.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(stAmtField)));
		for (String field : diffFieldArr) {
			stAmt = stAmt.add(BigDecimalUtils
					.getBigDecimalOrZero(row.getBigDecimal((sourceRowMeta.getFieldIndex(pre + field)))));
		}
		row.set(sourceRowMeta.getFieldIndex(targetfield), stAmt);
	}

	/**
	 * Adds each prefixed diff of the detail row onto the same field of the summary row, treating
	 * nulls on either side as zero.
	 */
	private void sumDiffAmt(RowX sumRow, RowX curRow, String fieldPre, String[] fieldKeys) {
		for (String field : fieldKeys) {
			String actField = fieldPre + field;
			BigDecimal val = curRow.getBigDecimal(sourceRowMeta.getFieldIndex(actField));
			if (val == null) {
				val = BigDecimal.ZERO;
			}
			sumRow.set(sourceRowMeta.getFieldIndex(actField), val
					.add(BigDecimalUtils.getBigDecimalOrZero(sumRow.getBigDecimal(sourceRowMeta.getFieldIndex(actField)))));
		}
	}

	/**
	 * Builds an empty summary row from a copy of a detail row. It keeps the row's other fields but
	 * zeroes the dimension ids and every quantity, amount, diff and actual amount, so the
	 * accumulation starts from zero.
	 */
	private RowX generateSumRow(RowX row, Long costobject, Long relacostobject) {
		// 设置合计列数据
		RowX newRow = row.copy();
		newRow.set(sourceRowMeta.getFieldIndex("type"), TYPE_SUM);
		newRow.set(sourceRowMeta.getFieldIndex("costobject"), costobject);
		newRow.set(sourceRowMeta.getFieldIndex("relacostobject"), relacostobject);
		newRow.set(sourceRowMeta.getFieldIndex("element"), 0L);
		newRow.set(sourceRowMeta.getFieldIndex("subelement"), 0L);
		newRow.set(sourceRowMeta.getFieldIndex("material"), 0L);
		newRow.set(sourceRowMeta.getFieldIndex("mversion"), 0L);
		newRow.set(sourceRowMeta.getFieldIndex("auxpty"), 0L);
		newRow.set(sourceRowMeta.getFieldIndex("baseunit"), 0L);
		for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
			newRow.set(sourceRowMeta.getFieldIndex("start" + field), BigDecimal.ZERO);
			newRow.set(sourceRowMeta.getFieldIndex("curr" + field), BigDecimal.ZERO);
			newRow.set(sourceRowMeta.getFieldIndex("comp" + field), BigDecimal.ZERO);
			newRow.set(sourceRowMeta.getFieldIndex("end" + field), BigDecimal.ZERO);
			newRow.set(sourceRowMeta.getFieldIndex("total" + field), BigDecimal.ZERO);
		}
		newRow.set(sourceRowMeta.getFieldIndex("startqty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("currqty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("compqty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("endqty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("totalqty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("startamt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("curramt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("compamt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("endamt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("totalamt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("startactcostupamt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("curractcostupamt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("compactcostupamt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("endactcostupamt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("totalactcostupamt"), BigDecimal.ZERO);
		return newRow;
	}

}
