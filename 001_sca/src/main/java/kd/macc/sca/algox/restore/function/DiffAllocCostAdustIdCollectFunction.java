/*
 * Collapses each group into one row that carries the first row's dimensions plus a comma-joined
 * list of the group's distinct cost adjustment ids, the string DiffAllocBillSaveFunction later
 * splits into source entries.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.CadEmptyUtils;

public class DiffAllocCostAdustIdCollectFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	/**
	 * Output layout; costadjustids replaces the per-row costadjustid of the input.
	 */
	private RowMeta rowMeta = new RowMeta(new Field[] { 
			new Field("material", DataType.LongType),  // 物料
			new Field("mversion", DataType.LongType),  // 物料版本
			new Field("auxpty", DataType.LongType), // 辅助属性
			new Field("keycol", DataType.StringType),
			new Field("keycolid", DataType.LongType), // 核心维度ID
			new Field("costobject", DataType.LongType), // 成本对象
			new Field("difftype", DataType.StringType), // 差异类型
			new Field("costadjustids", DataType.StringType),// 调差id集合
			});

	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	/**
	 * 汇总分组内的调差单id，其余字段取首行的值
	 */
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		RowX colRow = new RowX(rowMeta.getFieldCount());
		
		Iterator<RowX> iterator = iterable.iterator();
		int i = 0;
		// The set drops duplicate ids, and values CadEmptyUtils.isEmpty rejects are never added.
		Set<Long> adjustIds = Sets.newHashSetWithExpectedSize(10);
		while (iterator.hasNext()) {
			RowX curRow = iterator.next();
			Long costadjustid = curRow.getLong(sourceRowMeta.getFieldIndex("costadjustid"));
			if (!CadEmptyUtils.isEmpty(costadjustid)) {
				adjustIds.add(costadjustid);
			}
			// Only the first row fills the dimension fields; later rows contribute only their
			// adjustment id.
			if (i == 0) {
				// 设置其它字段的值
				colRow.set(rowMeta.getFieldIndex("material"), curRow.getLong(sourceRowMeta.getFieldIndex("material")));
				colRow.set(rowMeta.getFieldIndex("mversion"), curRow.getLong(sourceRowMeta.getFieldIndex("mversion")));
				colRow.set(rowMeta.getFieldIndex("auxpty"), curRow.getLong(sourceRowMeta.getFieldIndex("auxpty")));
				colRow.set(rowMeta.getFieldIndex("keycol"), curRow.getString(sourceRowMeta.getFieldIndex("keycol")));
				Long keycolid = curRow.getLong(sourceRowMeta.getFieldIndex("keycolid"));
				keycolid = (keycolid == null) ? 0L: keycolid;
				colRow.set(rowMeta.getFieldIndex("keycolid"), keycolid);
				colRow.set(rowMeta.getFieldIndex("costobject"), curRow.getLong(sourceRowMeta.getFieldIndex("costobject")));
				colRow.set(rowMeta.getFieldIndex("difftype"), curRow.getString(sourceRowMeta.getFieldIndex("difftype")));
			}
			i++;
		}
		// With no ids collected this is an empty string, which createBill skips.
		colRow.set(rowMeta.getFieldIndex("costadjustids"), getCostadjustIdsStr(adjustIds));
		collector.collect(colRow);
	}
	
	/**
	 * Appends a comma after each id, so {11, 12} gives "11,12,", in the set's iteration order,
	 * which a HashSet does not fix.
	 */
	private String getCostadjustIdsStr(Set<Long> adjustIds) {
		StringBuilder sb = new StringBuilder();
		for (Long id : adjustIds) {
			sb.append(id).append(",");
		}
		return sb.toString();
	}
	
}
