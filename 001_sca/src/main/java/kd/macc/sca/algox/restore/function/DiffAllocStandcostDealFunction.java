/*
 * Condenses a group of source rows into one standard-cost row per cost subelement, using a fixed
 * twelve-field output layout. Header fields come from the group's first row. The quantity is
 * summed over distinct material-allocation entries, and each subelement's standard amount is the
 * sum of its rows' amounts. After the scan, each subelement row's standard cost is recomputed as
 * amount divided by total quantity at price precision, and the rows are emitted in hash-map order.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 计算标准成本
 */
public class DiffAllocStandcostDealFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	/**
	 * Output layout. The qty, costelement and costsubelement fields are left unset on the shared
	 * header row and are filled per subelement.
	 */
	private RowMeta rowMeta = new RowMeta(
			new Field[] { new Field("material", DataType.LongType), new Field("mversion", DataType.LongType),
					new Field("auxpty", DataType.LongType), new Field("keycol", DataType.StringType),
					new Field("keycolid", DataType.LongType), new Field("costobject", DataType.LongType),
					new Field("relacostobject", DataType.LongType), new Field("costelement", DataType.LongType),
					new Field("costsubelement", DataType.LongType), new Field("qty", DataType.BigDecimalType),
					new Field("standardcost", DataType.BigDecimalType),
					new Field("standardamt", DataType.BigDecimalType) });
	/**
	 * Supplies the price precision used when dividing amount by quantity.
	 */
	private DiffCalcDataArgs calcDataArgs = null;

	public DiffAllocStandcostDealFunction(DiffCalcDataArgs args) {
		this.calcDataArgs = args;
	}

	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		Iterator<RowX> iterator = iterable.iterator();
		RowX baseRow = new RowX(rowMeta.getFieldCount());
		Set<Long> hasSumMatAllocEntryIds = Sets.newHashSetWithExpectedSize(10);
		Map<Long,RowX> subelementStdRow = Maps.newHashMapWithExpectedSize(10);
		int i = 0;
		BigDecimal sumQty = BigDecimal.ZERO;
		BigDecimal standardcost = BigDecimal.ZERO; 
		while (iterator.hasNext()) {
			RowX curRow = iterator.next();
			// The header row is filled on the first iteration, before any copy is taken from it
			// further down in the same pass.
			if (i == 0) {
				baseRow.set(rowMeta.getFieldIndex("material"), curRow.getLong(sourceRowMeta.getFieldIndex("material")));
				baseRow.set(rowMeta.getFieldIndex("mversion"),
						curRow.getLong(sourceRowMeta.getFieldIndex("mversion")));
				baseRow.set(rowMeta.getFieldIndex("auxpty"), curRow.getLong(sourceRowMeta.getFieldIndex("auxpty")));
				baseRow.set(rowMeta.getFieldIndex("keycol"), curRow.getString(sourceRowMeta.getFieldIndex("keycol")));
				Long keycolid = curRow.getLong(sourceRowMeta.getFieldIndex("keycolid"));
				// A missing keycolid is stored as 0 rather than null.
				if(keycolid == null) {
					keycolid = 0L;
				}
				baseRow.set(rowMeta.getFieldIndex("keycolid"), keycolid );
				baseRow.set(rowMeta.getFieldIndex("costobject"),
						curRow.getLong(sourceRowMeta.getFieldIndex("costobject")));
				// relacostobject is filled from the source costobject, so both output fields hold
				// the same id.
				baseRow.set(rowMeta.getFieldIndex("relacostobject"),
						curRow.getLong(sourceRowMeta.getFieldIndex("costobject")));
				baseRow.set(rowMeta.getFieldIndex("standardcost"), BigDecimal.ZERO);
				baseRow.set(rowMeta.getFieldIndex("standardamt"), BigDecimal.ZERO);
			}
			Long matallocentryid = curRow.getLong(sourceRowMeta.getFieldIndex("matallocentryid"));
			// An entry that appears on several subelement rows adds its quantity only once; a null
			// id also counts only once, like any other value.
			if(hasSumMatAllocEntryIds.add(matallocentryid)) {
				sumQty = sumQty.add(BigDecimalUtils.getBigDecimalOrZero(curRow.getBigDecimal(sourceRowMeta.getFieldIndex("qty"))));
			}
			Long costelement = curRow.getLong(sourceRowMeta.getFieldIndex("entryelement"));
			Long costsubelement = curRow.getLong(sourceRowMeta.getFieldIndex("entrysubelement"));
			RowX rowx = subelementStdRow.get(costsubelement);
			// The per-row standard cost overwrites the previous one, so it keeps the last value
			// seen; that value survives only when the total quantity is zero.
			standardcost = BigDecimalUtils.getBigDecimalOrZero(curRow.getBigDecimal(sourceRowMeta.getFieldIndex("substandardcost")));
			BigDecimal standardamt = BigDecimalUtils.getBigDecimalOrZero(curRow.getBigDecimal(sourceRowMeta.getFieldIndex("substandardamt")));
			if(rowx == null) {
				rowx = baseRow.copy();
				subelementStdRow.put(costsubelement, rowx);
				rowx.set(rowMeta.getFieldIndex("costelement"), costelement);
				rowx.set(rowMeta.getFieldIndex("costsubelement"), costsubelement);
				
			}
			rowx.set(rowMeta.getFieldIndex("standardcost"), standardcost);
			// Amounts accumulate per subelement, starting from the zero copied from the header
			// row.
			rowx.set(rowMeta.getFieldIndex("standardamt"), rowx.getBigDecimal(rowMeta.getFieldIndex("standardamt")).add(standardamt));
			i++;
		}
		for (RowX row : subelementStdRow.values()) {
			row.set(rowMeta.getFieldIndex("qty"), sumQty);
			// Example: entries with quantities 2 and 3 give a total of 5, and a subelement whose
			// amounts are 10 and 15 gets 25 / 5 = 5 as its standard cost.
			if(BigDecimal.ZERO.compareTo(sumQty) != 0) {
				BigDecimal standardamt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(rowMeta.getFieldIndex("standardamt")));
				row.set(rowMeta.getFieldIndex("standardcost"), standardamt.divide(sumQty, calcDataArgs.getPricePrecision(), BigDecimal.ROUND_HALF_UP));
			}
			collector.collect(row);
		}
		
	}

}
