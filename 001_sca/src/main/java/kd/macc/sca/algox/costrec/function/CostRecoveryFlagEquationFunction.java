/*
 * Sets isLeaf and isFlagEquation on one group of rows after sorting by material, level, tree path
 * and sub-material. Rows are grouped under their parent path, which is the tree path cut at its
 * last '@'. A row whose own path is a group key has children and so is not a leaf. Each row's flag
 * is first set to 1. When the row's proActAmt is positive, its sibling group is flagged 0 if every
 * sibling amount is zero or null, and 1 otherwise. Every row is emitted.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;

/**
 * 循环的每层加标记算法
 */
public class CostRecoveryFlagEquationFunction extends GroupReduceFunction {
	private RowMeta srcMeta;
	private boolean isPurIns;
	private static final long serialVersionUID = 1L;

	public RowMeta getSrcMeta() {
		return srcMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return srcMeta;
	}

	/**
	 * isPurIns picks the amount used in the sibling check: actAmountForTrans when true,
	 * actAmountForFinish when false.
	 */
	public CostRecoveryFlagEquationFunction(RowMeta srcMeta, boolean isPurIns) {
		this.srcMeta = srcMeta;
		this.isPurIns = isPurIns;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collect) {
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
		// 取出平差下级,并标记
		List<RowX> saveList = Lists.newArrayListWithExpectedSize(64);
		// 按treepath分组
		Map<String, List<RowX>> parentSetMap = Maps.newHashMapWithExpectedSize(16);
		while (it.hasNext()) {
			RowX row = it.next();
			String treePath = row.getString(srcMeta.getFieldIndex("treepath"));
			String tmpTree = treePath.substring(0, treePath.lastIndexOf("@"));
			List<RowX> list = parentSetMap.computeIfAbsent(tmpTree, p -> Lists.newArrayList());
			list.add(row);
			saveList.add(row);
		}
		String actKey = isPurIns ? "actAmountForTrans" : "actAmountForFinish";
		// Flags are written in list order. A 0 set on a sibling by an earlier row is reset to 1
		// when that sibling is reached, and becomes 0 again only if the sibling's own positive
		// proActAmt re-checks the group.
		for (RowX row : saveList) {
			String treepath = row.getString(srcMeta.getFieldIndex("treepath"));
			row.set(srcMeta.getFieldIndex("isFlagEquation"), 1);
			if (parentSetMap.containsKey(treepath)) {
				row.set(srcMeta.getFieldIndex("isLeaf"), 0);
			} else {
				row.set(srcMeta.getFieldIndex("isLeaf"), 1);
			}
			// proActAmt must be non-null on every row, as compareTo is called on it directly.
			if (row.getBigDecimal(srcMeta.getFieldIndex("proActAmt")).compareTo(BigDecimal.ZERO) > 0) {
				extractedProcess(parentSetMap, actKey, treepath);
			}
		}
		for (RowX row : saveList) {
			collect.collect(row);
		}
	}

	/**
	 * The group always exists and includes the row itself, since every row was added under its own
	 * parent path. Example: sibling amounts 0 and null count as all zero and get flag 0, while 0
	 * and 5 get flag 1.
	 */
	private void extractedProcess(Map<String, List<RowX>> parentSetMap, String actKey, String treepath) {
		String tmpTree = treepath.substring(0, treepath.lastIndexOf("@"));
		if (parentSetMap.get(tmpTree) != null) {
			List<RowX> subRowList = parentSetMap.get(tmpTree);

			boolean isAllZero = true;
			for (RowX subRow : subRowList) {
				BigDecimal tmpBig = BigDecimalUtils
						.getBigDecimalOrZero(subRow.getBigDecimal(srcMeta.getFieldIndex(actKey)));
				if (tmpBig.compareTo(BigDecimal.ZERO) != 0) {
					isAllZero = false;
				}
			}

			if (isAllZero) {
				for (RowX subRow : subRowList) {
					subRow.set(srcMeta.getFieldIndex("isFlagEquation"), 0);
				}
			} else {
				for (RowX subRow : subRowList) {
					subRow.set(srcMeta.getFieldIndex("isFlagEquation"), 1);
				}
			}
		}
	}
}
