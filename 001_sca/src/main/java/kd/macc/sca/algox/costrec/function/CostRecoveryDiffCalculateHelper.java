/*
 * Balances amounts between each parent row and its direct children, for the finish, transfer or
 * purchase fields chosen by calType. Rows are grouped under their parent path, which is the row's
 * own tree path cut at its last '@'. A row whose own path is a group key has children. When the
 * children's amounts don't sum to the parent's, the gap is split across them by share and their
 * quantities are scaled by the same factor. Any rounding residue goes to one child. Rows are
 * changed in place, in list order.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

public class CostRecoveryDiffCalculateHelper {

	/**
	 * Selects the finish, transfer or purchase field pair. Any other calType falls back to the
	 * finish fields.
	 */
	public static final int FINISH_TYPE = 1;
	public static final int TRANSIN_TYPE = 2;
	public static final int PURSIN_TYPE = 3;

	public static void diffCalculate(List<RowX> allRowX, int amtScale, RowMeta srcMeta,
			int calType) {
		// 求平差,按treepath
		Map<String, List<RowX>> subRoxMap = Maps.newHashMapWithExpectedSize(16);
		String actAmountKey = "actAmountForFinish";
		String actQtyKey = "actQtyForFinish";
		if (calType == FINISH_TYPE) {
			actAmountKey = "actAmountForFinish";
			actQtyKey = "actQtyForFinish";
		} else if (calType == 2) {
			actAmountKey = "actAmountForTrans";
			actQtyKey = "actQtyForTrans";
		} else if (calType == 3) {
			actAmountKey = "actAmountForPurs";
			actQtyKey = "actQtyForPurs";
		}
		// Every treePath must contain '@'; otherwise lastIndexOf returns -1 and substring throws.
		for (RowX row : allRowX) {
			String treePath = row.getString(srcMeta.getFieldIndex("treePath"));
			String tmpTree = treePath.substring(0, treePath.lastIndexOf("@"));
			List<RowX> subList = subRoxMap.get(tmpTree);
			if (subRoxMap.get(tmpTree) == null) {
				subList = Lists.newArrayList();
				subRoxMap.put(tmpTree, subList);
			}
			subList.add(row);
		}
		// A child adjusted here is read with its new amount when its own children are balanced
		// later in this loop, so list order decides what propagates down. The amount and quantity
		// fields must be non-null.
		for (RowX row : allRowX) {
			String treePath = row.getString(srcMeta.getFieldIndex("treePath"));
			// 父级金额
			BigDecimal parentAmt = row.getBigDecimal(srcMeta.getFieldIndex(actAmountKey));
			List<RowX> subList = subRoxMap.get(treePath);
			if (subList == null) {
				// 没有下级,不需要平差
				continue;
			}
			BigDecimal subTotalAmt = BigDecimal.ZERO;
			for (RowX subRow : subList) {
				BigDecimal subAmount = subRow.getBigDecimal(srcMeta.getFieldIndex(actAmountKey));
				subTotalAmt = subTotalAmt.add(subAmount);
			}
			// 下级加总的金额为0,不需要平差
			if (subTotalAmt.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			if (parentAmt.compareTo(subTotalAmt) == 0) {
				continue;
			}
			// 需要平差
			RowX tmpRowX = null;
			BigDecimal tmpCompare = BigDecimal.ZERO;
			// Example with scale 2: a parent of 31.00 with three children of 10.00 gives a gap of
			// 1.00. Each ratio is 0.3333333333 and each share 0.33, leaving 0.01. That goes to the
			// first child, because later equal shares are not strictly larger, so the children
			// become 10.34, 10.33 and 10.33.
			BigDecimal calPraAmt = parentAmt.subtract(subTotalAmt);
			BigDecimal diffAmt = calPraAmt;
			for (RowX subRow : subList) {
				// 1.计算 这行金额 占这层子级的的 总金额 比例
				BigDecimal subAmount = subRow.getBigDecimal(srcMeta.getFieldIndex(actAmountKey));
				BigDecimal radio = subAmount.divide(subTotalAmt, 10, RoundingMode.HALF_UP);
				// 2。计算本行 需要平差的金额
				BigDecimal subDiffAmt = calPraAmt.multiply(radio).setScale(amtScale, RoundingMode.HALF_UP);
				BigDecimal newSubAmount = subAmount.add(subDiffAmt);
				
				// A zero-amount child keeps its quantity, since there is no scaling factor.
				// Otherwise quantity is multiplied by new over old amount; for example, 5 units at
				// 10.00 moved to 10.33 become 5.1650000000.
				if(subAmount.compareTo(BigDecimal.ZERO)!=0) {
					BigDecimal subActQty =subRow.getBigDecimal(srcMeta.getFieldIndex(actQtyKey));
					subActQty = subActQty.multiply(newSubAmount.divide(subAmount, 10, RoundingMode.HALF_UP)).setScale(10, RoundingMode.HALF_UP);
					subRow.set(srcMeta.getFieldIndex(actQtyKey), subActQty);
				}
				subRow.set(srcMeta.getFieldIndex(actAmountKey), newSubAmount);
				if (tmpRowX == null || subDiffAmt.abs().compareTo(tmpCompare.abs()) > 0) {
					tmpCompare = subDiffAmt;
					tmpRowX = subRow;
				}
				diffAmt = diffAmt.subtract(subDiffAmt);
			}
			// The residue changes the amount only; that child's quantity is not rescaled for it.
			if (diffAmt.compareTo(BigDecimal.ZERO) != 0 && tmpRowX != null) {
				tmpRowX.set(srcMeta.getFieldIndex(actAmountKey),
						tmpRowX.getBigDecimal(srcMeta.getFieldIndex(actAmountKey)).add(diffAmt));
			}
		}
	}
}
