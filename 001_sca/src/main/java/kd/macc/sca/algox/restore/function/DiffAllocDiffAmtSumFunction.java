/*
 * Merges difference rows into one row per material, version, auxiliary property, core dimension,
 * cost object, related cost object, cost element and sub-element. Each input row's difference type
 * letter chooses one column suffix. setAmt adds the row's opening, current, carry-over and
 * period-end amounts into the matching start, curr, comp and end columns of the merged row.
 * Columns for types that never occur stay unset, and merged rows are emitted only after the whole
 * group has been read.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.utils.BigDecimalUtils;

public class DiffAllocDiffAmtSumFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	// 按差异类型展开的金额汇总行结构
	private RowMeta rowMeta = new RowMeta(new Field[] { 
			new Field("material", DataType.LongType), // 物料
			new Field("mversion", DataType.LongType), // 物料版本
			new Field("auxpty", DataType.LongType),  // 辅助属性
			new Field("keycol", DataType.StringType),  
			new Field("keycolid", DataType.LongType), // 核心维度ID
			new Field("costobject", DataType.LongType), // 成本对象
	        new Field("relacostobject", DataType.LongType), // 对应成本对象
	        new Field("costelement", DataType.LongType), // 成本要素
			new Field("costsubelement", DataType.LongType), // 成本子要素
			////////////////////////////期初调差
			new Field("startdiffqty2", DataType.BigDecimalType),
			new Field("startmadediff2", DataType.BigDecimalType),
			new Field("startmadeupamt2", DataType.BigDecimalType),
			new Field("startunjoindiffamt2", DataType.BigDecimalType),
			new Field("startstdcostupamt2", DataType.BigDecimalType),
			new Field("startorddiff2", DataType.BigDecimalType),
			new Field("startinvoicediff2", DataType.BigDecimalType),
			new Field("startfeediff2", DataType.BigDecimalType),
			new Field("startotherdiff2", DataType.BigDecimalType),
			new Field("startfalldiff2", DataType.BigDecimalType),
			///////////////////本期
			new Field("currdiffqty2", DataType.BigDecimalType),
			new Field("currmadediff2", DataType.BigDecimalType),
			new Field("currmadeupamt2", DataType.BigDecimalType),
			new Field("currunjoindiffamt2", DataType.BigDecimalType),
			new Field("currstdcostupamt2", DataType.BigDecimalType),
			new Field("currorddiff2", DataType.BigDecimalType),
			new Field("currinvoicediff2", DataType.BigDecimalType),
			new Field("currfeediff2", DataType.BigDecimalType),
			new Field("currotherdiff2", DataType.BigDecimalType),
			new Field("currfalldiff2", DataType.BigDecimalType),
			//////////////////////结转
			new Field("compdiffqty2", DataType.BigDecimalType),
			new Field("compmadediff2", DataType.BigDecimalType),
			new Field("compmadeupamt2", DataType.BigDecimalType),
			new Field("compunjoindiffamt2", DataType.BigDecimalType),
			new Field("compstdcostupamt2", DataType.BigDecimalType),
			new Field("comporddiff2", DataType.BigDecimalType),
			new Field("compinvoicediff2", DataType.BigDecimalType),
			new Field("compfeediff2", DataType.BigDecimalType),
			new Field("compotherdiff2", DataType.BigDecimalType),
			new Field("compfalldiff2", DataType.BigDecimalType),
			/////////////////////////////期末
			new Field("enddiffqty2", DataType.BigDecimalType),
			new Field("endmadediff2", DataType.BigDecimalType),
			new Field("endmadeupamt2", DataType.BigDecimalType),
			new Field("endunjoindiffamt2", DataType.BigDecimalType),
			new Field("endstdcostupamt2", DataType.BigDecimalType),
			new Field("endorddiff2", DataType.BigDecimalType),
			new Field("endinvoicediff2", DataType.BigDecimalType),
			new Field("endfeediff2", DataType.BigDecimalType),
			new Field("endotherdiff2", DataType.BigDecimalType),
			new Field("endfalldiff2", DataType.BigDecimalType),
			/////////////////////////////累计
			new Field("totaldiffqty2", DataType.BigDecimalType),
			new Field("totalmadediff2", DataType.BigDecimalType),
			new Field("totalmadeupamt2", DataType.BigDecimalType),
			new Field("totalunjoindiffamt2", DataType.BigDecimalType),
			new Field("totalstdcostupamt2", DataType.BigDecimalType),
			new Field("totalorddiff2", DataType.BigDecimalType),
			new Field("totalinvoicediff2", DataType.BigDecimalType),
			new Field("totalfeediff2", DataType.BigDecimalType),
			new Field("totalotherdiff2", DataType.BigDecimalType),
			new Field("totalfalldiff2", DataType.BigDecimalType) });

	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	/**
	 * 期初、本期调差单，金额字段合并
	 */
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// Merged rows live for one reduce call, so keys from different groups never combine.
		Map<String, RowX> downEntryRowMap = Maps.newHashMapWithExpectedSize(16);

		Iterator<RowX> iterator = iterable.iterator();
		while (iterator.hasNext()) {
			RowX curRow = iterator.next();
			Long material = curRow.getLong(sourceRowMeta.getFieldIndex("material"));
			Long mversion = curRow.getLong(sourceRowMeta.getFieldIndex("mversion"));
			Long auxpty = curRow.getLong(sourceRowMeta.getFieldIndex("auxpty"));
			String keycol = curRow.getString(sourceRowMeta.getFieldIndex("keycol"));
			Long keycolid = curRow.getLong(sourceRowMeta.getFieldIndex("keycolid"));
			// A null core dimension id is stored as 0; keycolid is not part of the key, which uses
			// keycol.
			keycolid = (keycolid == null) ? 0L : keycolid;
			Long costobject = curRow.getLong(sourceRowMeta.getFieldIndex("costobject"));
			Long relacostobject = curRow.getLong(sourceRowMeta.getFieldIndex("relacostobject"));
			Long costelement = curRow.getLong(sourceRowMeta.getFieldIndex("costelement"));
			Long costsubelement = curRow.getLong(sourceRowMeta.getFieldIndex("costsubelement"));

			// A null part appears as the text null in the key, so rows with null in the same
			// position still merge.
			String key = String.format("%s@%s@%s@%s@%s@%s@%s@%s", 
					material, mversion, auxpty, keycol, costobject, relacostobject, costelement, costsubelement);
			RowX newRow = downEntryRowMap.get(key);
			// The first row of a key sets the dimension columns; amounts are filled only through
			// setAmt.
			if (newRow == null) {
				newRow = new RowX(rowMeta.getFieldCount());
				newRow.set(rowMeta.getFieldIndex("material"), material);
				newRow.set(rowMeta.getFieldIndex("mversion"), mversion);
				newRow.set(rowMeta.getFieldIndex("auxpty"), auxpty);
				newRow.set(rowMeta.getFieldIndex("keycol"), keycol);
				newRow.set(rowMeta.getFieldIndex("keycolid"), keycolid);
				newRow.set(rowMeta.getFieldIndex("costobject"), costobject);
				newRow.set(rowMeta.getFieldIndex("relacostobject"), relacostobject);
				newRow.set(rowMeta.getFieldIndex("costelement"), costelement);
				newRow.set(rowMeta.getFieldIndex("costsubelement"), costsubelement);
				downEntryRowMap.put(key, newRow);
			}
			// difftype is not in the key, so rows differing only in type merge into one row and
			// fill different column suffixes.
			String difftype = curRow.getString(sourceRowMeta.getFieldIndex("difftype"));
			// 期初
			BigDecimal startadjustamt = BigDecimalUtils
					.getBigDecimalOrZero(curRow.getBigDecimal(sourceRowMeta.getFieldIndex("startadjustamt")));
			// 本期
			BigDecimal curadjustamt = BigDecimalUtils
					.getBigDecimalOrZero(curRow.getBigDecimal(sourceRowMeta.getFieldIndex("curadjustamt")));
			// 结转
			BigDecimal comadjustamt = BigDecimalUtils
					.getBigDecimalOrZero(curRow.getBigDecimal(sourceRowMeta.getFieldIndex("comadjustamt")));
			// 期末
			BigDecimal endadjustamt = BigDecimalUtils
					.getBigDecimalOrZero(curRow.getBigDecimal(sourceRowMeta.getFieldIndex("endadjustamt")));
			
			// Example: two rows with the same key, type G and openings 10 and 5 leave
			// startorddiff2 at 15; a third row with type H and opening 4 sets startinvoicediff2 to
			// 4 on that same row.
			setAmt(newRow, difftype, startadjustamt, curadjustamt, comadjustamt, endadjustamt);
		}

		// Rows are collected after the loop because a key's totals are complete only once every
		// row of the group has been seen.
		for (RowX rowx : downEntryRowMap.values()) {
			collector.collect(rowx);
		}

	}

	/**
	 * Maps a type letter to its column suffix and adds each phase amount to the value already held
	 * in that column.
	 */
	private void setAmt(RowX rowx, String difftype, BigDecimal startAmt, BigDecimal curAmt, BigDecimal comAmt, BigDecimal endAmt) {
		String field = null;
		// difftype must not be null, since a switch on a null String throws NullPointerException;
		// a letter outside the ten cases leaves field null, so that row's amounts are dropped
		// while its merged row remains.
		switch (difftype) {
		case "G":field = "orddiff2";break;
		case "H":field = "invoicediff2";break;
		case "K":field = "feediff2";break;
		case "M":field = "stdcostupamt2";break;
		case "P":field = "diffqty2";break;
		case "Q":field = "madediff2";break;
		case "R":field = "unjoindiffamt2";break;
		case "S":field = "madeupamt2";break;
		case "T":field = "otherdiff2";break;
		case "C":field = "falldiff2";break;
		default:break;
		}
		if (!StringUtils.isEmpty(field)) {
			// 期初
			BigDecimal startPreAmt = BigDecimalUtils
					.getBigDecimalOrZero(rowx.getBigDecimal(rowMeta.getFieldIndex("start" + field)));
			// Adding to the existing value lets several rows with one key and type accumulate; the
			// existing value is read through getBigDecimalOrZero before the add.
			rowx.set(rowMeta.getFieldIndex("start" + field), startAmt.add(startPreAmt));
			// 本期
			BigDecimal curPreAmt = BigDecimalUtils
					.getBigDecimalOrZero(rowx.getBigDecimal(rowMeta.getFieldIndex("curr" + field)));
			rowx.set(rowMeta.getFieldIndex("curr" + field), curAmt.add(curPreAmt));
			// 结转
			BigDecimal comPreAmt = BigDecimalUtils
					.getBigDecimalOrZero(rowx.getBigDecimal(rowMeta.getFieldIndex("comp" + field)));
			rowx.set(rowMeta.getFieldIndex("comp" + field), comAmt.add(comPreAmt));
			// 累计
			rowx.set(rowMeta.getFieldIndex("total" + field), comAmt.add(comPreAmt));
			// 期末
			BigDecimal endPreAmt = BigDecimalUtils
					.getBigDecimalOrZero(rowx.getBigDecimal(rowMeta.getFieldIndex("end" + field)));
			rowx.set(rowMeta.getFieldIndex("end" + field), endAmt.add(endPreAmt));
			
		}
	}
}
