/*
 * Works out the recovered quantity and amount for each node of one material structure tree,
 * balances rounding differences against each parent, and re-roots the tree under another material.
 * reduce groups the rows by level and walks the levels from lowest to highest. A map from tree
 * path to the running quantity and amount is seeded with the top values, and each level adds its
 * own nodes to it for use as parents by the next level. After the walk, each row's material, level
 * and tree path are rewritten and emitted in level order.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 还原成本金额处理
 */
public class CostRecoverySubMatAmtProcessFunction extends GroupReduceFunction {
	private static final Log logger = LogFactory.getLog(CostRecoverySubMatAmtProcessFunction.class);
	private static final long serialVersionUID = 1L;
	private RowMeta srcMeta;
	/**
	 * Provides the amount scale used to round every computed amount.
	 */
	private CostRecoveryParams crParams;
	
	public CostRecoverySubMatAmtProcessFunction(RowMeta srcMeta,CostRecoveryParams crParams) {
		this.srcMeta=srcMeta;
		this.crParams=crParams;
	}

    public RowMeta getResultRowMeta(){
        return srcMeta;
    }

	/**
	 * Mutable totals for one tree path. Both fields start at zero so that repeated adds
	 * accumulate.
	 */
	private static class ParentBigDecimal{
		private BigDecimal qty=BigDecimal.ZERO;
		private BigDecimal amt=BigDecimal.ZERO;
	}
	
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		BigDecimal topQty=BigDecimal.ZERO;
		BigDecimal topAmt=BigDecimal.ZERO;
		
		int index=0;
		Long tmpMaterialId=0L;
		Long tmpMaterialVerId=0L;
		Long tmpMaterialAuxPropId=0L;
		Long topMaterialId=0L;
		// 层级->行映射
		Map<Integer,List<RowX>> levelMap= Maps.newLinkedHashMap();
		// 树路径->数量、金额映射
		Map<String,ParentBigDecimal> parentBigDeciamlMap=Maps.newHashMap();
		// 父树路径->最大还原金额
		Map<String,BigDecimal>difAmtMap=Maps.newHashMap();
		for(RowX row:iterable) {
			// The first row provides the top quantity and amount to spread, the top material id
			// and the material that the output is re-rooted under.
			if(index==0) {
				topMaterialId =row.getLong(srcMeta.getFieldIndex("materialId"));
				tmpMaterialId=row.getLong(srcMeta.getFieldIndex("tmpMaterialId"));
				tmpMaterialVerId=row.getLong(srcMeta.getFieldIndex("tmpMaterialVerId"));
				tmpMaterialAuxPropId=row.getLong(srcMeta.getFieldIndex("tmpMaterialAuxPropId"));
				topAmt=BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("tmpAmount")));
				topQty=BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("tmpQty")));
			}
			
			// The level column must be non-null, because it is unboxed to an int.
			int level = row.getInteger(srcMeta.getFieldIndex("level"));
			if(levelMap.get(level)==null) {
				List<RowX> list = Lists.newArrayList();
				levelMap.put(level, list);
			}
			
			List<RowX> list = levelMap.get(level);
			list.add(row);
			
			index++;
		}
		
		// Natural integer order, so parents are processed before the children that need their
		// totals.
		TreeSet<Integer> sortSet=new TreeSet<>((Integer o1, Integer o2)->
			{
				return o1.compareTo(o2);
			});
		
		sortSet.addAll(levelMap.keySet());
		sortSet.comparator();
		
		Iterator<Integer> it = sortSet.iterator();
		
		ParentBigDecimal topBigDecimal=new ParentBigDecimal();
		topBigDecimal.qty=topQty;
		topBigDecimal.amt=topAmt;
		// The top node is keyed by the bare material id, so a level-one row whose tree path is
		// that id plus one more segment finds it as its parent.
		parentBigDeciamlMap.put(topMaterialId+"", topBigDecimal);
		
		//按层级从小到大遍历
		while(it.hasNext()) {
			List<RowX> list = levelMap.get(it.next());
			
			// 树路径->金额的映射
			Map<String,BigDecimal> currDifAmtMap=Maps.newHashMap();
			Map<String,List<RowX>> currDifAmtForListMap= Maps.newHashMapWithExpectedSize(16);
			// 父树路径 -> 还原金额最大的行
			Map<String,RowX> tmpRowMap=Maps.newHashMap();
			for(RowX row:list) {
				String treepath = row.getString(srcMeta.getFieldIndex("treepath"));
				// The parent path is everything before the last '@'. A tree path without '@' makes
				// substring throw.
				String tmpTree = treepath.substring(0, treepath.lastIndexOf("@"));
				ParentBigDecimal tmpBigDecimal = parentBigDeciamlMap.get(tmpTree);
				// A row with no known parent gets no computed values and takes no part in
				// balancing.
				if (tmpBigDecimal == null) {
					logger.info(String.format("还原异常SubMat：treepath %s, tmpTree：%s", treepath, tmpTree));
					continue;
				}
				// 父节点的金额
				BigDecimal parentAmt = tmpBigDecimal.amt;

				BigDecimal unitQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("qty")));
				BigDecimal amtCoeff = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("amountCoeff")));

				// 数量等于单位用量*顶层数量
				BigDecimal finQty = unitQty.multiply(topBigDecimal.qty).setScale(10, RoundingMode.HALF_UP);
				// 金额等于金额系数*顶层金额
				BigDecimal finAmount = amtCoeff.multiply(topBigDecimal.amt).setScale(crParams.getAmtScale(), RoundingMode.HALF_UP);
				row.set(srcMeta.getFieldIndex("finQty"), finQty);
				row.set(srcMeta.getFieldIndex("finAmount"), finAmount);
				
				BigDecimal compareAmt = difAmtMap.get(tmpTree);
				// Tracks the largest child amount per parent. On a tie the first row stays,
				// because only a strictly larger amount replaces it.
				if(compareAmt==null || finAmount.compareTo(compareAmt)>0) {
					// 父树路径->最大还原金额及对应行
					difAmtMap.put(tmpTree, finAmount);
					tmpRowMap.put(tmpTree, row);
				}

				// 树路径->金额的映射
				if(currDifAmtMap.get(tmpTree)==null) {
					// Each parent's remainder starts at the parent's amount, and every child's
					// amount is subtracted from it below.
					currDifAmtMap.put(tmpTree, parentAmt);
				}
				
				// 以树路径为key，记录所有同根（父材料）的子件数据
				List<RowX> rowList = currDifAmtForListMap.computeIfAbsent(tmpTree, p -> Lists.newArrayList());
				rowList.add(row);
				
				// 从父材料的金额中，减去当前行的还原金额
				BigDecimal tmp = currDifAmtMap.get(tmpTree);
				currDifAmtMap.put(tmpTree, tmp.subtract(finAmount));

			}

			// 遍历同一父树路径下的记录，若还有剩余金额则做调差
            for(Map.Entry<String, BigDecimal> entry:currDifAmtMap.entrySet()) {
                // 是否有尾差
                String parentTreePath = entry.getKey();
                BigDecimal difAmt = entry.getValue();
                // 当前同一树路径下的有剩余金额
                if(BigDecimal.ZERO.compareTo(difAmt)!=0) {
                    // Example: with a parent of 100.00 and three children of 33.33, the remainder
                    // is 0.01, so the first largest child becomes 33.34.
                    if(difAmt.abs().compareTo(new BigDecimal("0.01"))<=0) {
						// 差额不超过0.01，在还原金额最大的行做调差
						RowX row = tmpRowMap.get(parentTreePath);
						BigDecimal bigde = row.getBigDecimal(srcMeta.getFieldIndex("finAmount"));
						bigde = bigde.add(difAmt);
						row.set(srcMeta.getFieldIndex("finAmount"), bigde);
                    } else {
                        // 金额大于0.01日志中标示
                        logger.info(String.format("多级调差：%s parentTreePath：%s", difAmt, parentTreePath));
                        List<RowX> rowList = currDifAmtForListMap.get(parentTreePath);
                        BigDecimal tmpTotalAmt=BigDecimal.ZERO;
                        for(RowX row:rowList) {
                            BigDecimal tmp = row.getBigDecimal(srcMeta.getFieldIndex("finAmount"));
                            tmpTotalAmt=tmpTotalAmt.add(tmp);
                        }
						// 合计分摊成本为0，差额放在还原金额最大的行
						if(tmpTotalAmt.compareTo(BigDecimal.ZERO)==0) {
							RowX row = tmpRowMap.get(parentTreePath);
							if(row!=null) {
								BigDecimal bigde = row.getBigDecimal(srcMeta.getFieldIndex("finAmount"));
								bigde = bigde.add(difAmt);
								row.set(srcMeta.getFieldIndex("finAmount"), bigde);
							}
							continue;
						}

                        RowX tmpRow=null;
                        BigDecimal compareTmp = BigDecimal.ZERO;
                        // calDifAmt keeps the original remainder as the base for each share, while
                        // difAmt counts down what is still unassigned.
                        BigDecimal calDifAmt = difAmt;
                        for (RowX row:rowList) {
							// 都调差完毕
							if(difAmt.compareTo(BigDecimal.ZERO)==0) {
								break;
							}
                            BigDecimal tmp = row.getBigDecimal(srcMeta.getFieldIndex("finAmount"));
                            // Records the row with the largest amount before adjustment among the
                            // rows visited, which receives any leftover.
                            if ((tmpRow==null) || (tmp.compareTo(compareTmp) > 0) ) {
                                compareTmp = tmp;
                                tmpRow = row;
                            }
                            // 单个成本除以总成本占比
                            BigDecimal radio = tmp.divide(tmpTotalAmt, 10, RoundingMode.HALF_UP);
                            // 调差金额
                            BigDecimal tmpDifAmt = calDifAmt.multiply(radio).setScale(crParams.getAmtScale(), RoundingMode.HALF_UP);
                            logger.info(String.format("树路径：%s 原值:%s 二级差异：%s ", row.getString(srcMeta.getFieldIndex("treepath")), tmp, tmpDifAmt));
                            row.set(srcMeta.getFieldIndex("finAmount"), tmp.add(tmpDifAmt));
							// 有剩余的差额
							difAmt=difAmt.subtract(tmpDifAmt);
                        }

                        // Rounding of the shares or an early break can leave a small residue,
                        // which is added to the largest row.
                        if(difAmt.compareTo(BigDecimal.ZERO)!=0) {
                            logger.info(String.format("二次调差后还有的差异：%s ", difAmt));
                            if (tmpRow != null) {
                                BigDecimal tmp = tmpRow.getBigDecimal(srcMeta.getFieldIndex("finAmount"));
								// 剩余差额放在原值最大的行
                                tmpRow.set(srcMeta.getFieldIndex("finAmount"), tmp.add(difAmt));
                            }
                        }
                    }
                }
            }

			// 更新树结构下材料的数量与金额保存到map
			for(RowX row:list) {
				BigDecimal qty = row.getBigDecimal(srcMeta.getFieldIndex("finQty"));
				BigDecimal amt = row.getBigDecimal(srcMeta.getFieldIndex("finAmount"));
				String treepath = row.getString(srcMeta.getFieldIndex("treepath"));
				
				ParentBigDecimal pbd = parentBigDeciamlMap.get(treepath);
				if(pbd==null) {
					pbd=new ParentBigDecimal();
					parentBigDeciamlMap.put(treepath, pbd);
				}
				// Rows that share a tree path are added together rather than overwritten.
				pbd.amt=pbd.amt.add(amt);
				pbd.qty=pbd.qty.add(qty);
			}
		}
		
		// The second pass runs only after every level is balanced, because it rewrites the tree
		// paths that were used as parent keys.
		it = sortSet.iterator();
		while(it.hasNext()) {
			List<RowX> list = levelMap.get(it.next());
			for(RowX row:list) {
				row.set(srcMeta.getFieldIndex("materialId"), tmpMaterialId);
				row.set(srcMeta.getFieldIndex("materialVerId"), tmpMaterialVerId);
				row.set(srcMeta.getFieldIndex("materialAuxPropId"), tmpMaterialAuxPropId);
				int level = row.getInteger(srcMeta.getFieldIndex("level"));
				level++;
				String treepath = row.getString(srcMeta.getFieldIndex("treepath"));
				// Example: with tmpMaterialId 7, the path 5@9 becomes 7@5@9 and level 1 becomes 2,
				// which nests the tree one level under material 7.
				treepath = tmpMaterialId+"@"+treepath;
				row.set(srcMeta.getFieldIndex("level"), level);
				row.set(srcMeta.getFieldIndex("treepath"), treepath);
				collector.collect(row);
			}
		}
		
	}

}
