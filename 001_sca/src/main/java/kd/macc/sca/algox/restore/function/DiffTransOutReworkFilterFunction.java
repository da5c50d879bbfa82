/*
 * Keeps or drops a whole group of rework cost-destination rows based on its first row. The group
 * passes when product equals material, or when some list in nestMatGroups contains both ids. Kept
 * groups are emitted unchanged, and dropped groups produce no output.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * 差异调整处理:返工回算费用去向过滤操作
 *
 */
public class DiffTransOutReworkFilterFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	/**
	 * Lists of material ids checked together with the product; when this is empty, only the
	 * equality test applies.
	 */
	private List<List<Long>> nestMatGroups;

	public DiffTransOutReworkFilterFunction(List<List<Long>> nestMatGroups) {
		this.nestMatGroups = nestMatGroups;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iteraRows, Collector cols) {
		List<RowX> listRows = Lists.newArrayList();
		for (RowX row : iteraRows) {
			listRows.add(row);
		}
		boolean isCollect = false;// 过滤标识

        // Only the first row is inspected, so the decision applies to every row in the group.
        Long productId = listRows.get(0).getLong(sourceRowMeta.getFieldIndex("product"));
        Long materialId = listRows.get(0).getLong(sourceRowMeta.getFieldIndex("material"));
        if (productId.equals(materialId)) {
            isCollect = true;
        } else if (!CadEmptyUtils.isEmpty(nestMatGroups)) {
            for (List<Long> nestMatGroup : nestMatGroups) {
                if (nestMatGroup.contains(productId) && nestMatGroup.contains(materialId)) {
                    isCollect = true;
                    break;
                }
            }
        }
		if (isCollect) {
			for (RowX row : listRows) {
				cols.collect(row);
			}
		}
	}
}
