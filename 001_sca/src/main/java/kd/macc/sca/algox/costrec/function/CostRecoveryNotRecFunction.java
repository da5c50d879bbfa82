/*
 * Filters one group of rows against two exclusion maps keyed by "calOrgId@invOrgId". The first row
 * decides for the whole group: if its material is in the excluded set for its key, nothing is
 * emitted. Otherwise the pattern set for that key is fetched once. Each row is then dropped when
 * its treepath contains a pattern other than its own "@materialId@".
 */
package kd.macc.sca.algox.costrec.function;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class CostRecoveryNotRecFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 1L;
	private Map<String, Set<Long>> unRecoveryMaterialIdMap;
	private Map<String, Set<String>> unRecoverySubMaterialIdParternMap;
	
	public CostRecoveryNotRecFunction(Map<String, Set<Long>> unRecoveryMaterialIdMap, 
			Map<String, Set<String>> unRecoverySubMaterialIdParternMap) {
		this.unRecoveryMaterialIdMap = unRecoveryMaterialIdMap;
		this.unRecoverySubMaterialIdParternMap = unRecoverySubMaterialIdParternMap;
	}
	
	/**
	 * Rows are emitted unchanged, so the output layout equals the input layout.
	 */
	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}
	@Override
	public void reduce(Iterable<RowX> rowxs, Collector cols) {
		Iterator<RowX> its = rowxs.iterator();
		int i = 0 ;
		Set<String> unRecoverySubMaterialIdParternSet = null;
		while(its.hasNext()) {
			RowX row = its.next();
			// 核算组织+库存组织+物料是否在不需要计算的范围内，是排除
			if(i==0) {
				Long orgId = row.getLong(sourceRowMeta.getFieldIndex("calOrgId"));
				Long storgId = row.getLong(sourceRowMeta.getFieldIndex("invOrgId"));
				Long materialId = row.getLong(sourceRowMeta.getFieldIndex("materialId"));
				String key = String.format("%s@%s", orgId, storgId);
				// break leaves the loop before any collect call, so the whole group is dropped,
				// not just this row.
				if(unRecoveryMaterialIdMap.containsKey(key) && unRecoveryMaterialIdMap.get(key).contains(materialId)) {
					break;
				}
				
				// A null or empty pattern set means every remaining row is kept.
				unRecoverySubMaterialIdParternSet = unRecoverySubMaterialIdParternMap.get(key);
				i++;
			}
			
			// 是下级材料是否在不需要计算的范围内，是排除（不包括当前物料）
			String treepath = row.getString(sourceRowMeta.getFieldIndex("treepath"));
			boolean flag = false;
			if(unRecoverySubMaterialIdParternSet!=null && unRecoverySubMaterialIdParternSet.size()>0) {
				for(String str:unRecoverySubMaterialIdParternSet) {
					// Example: treepath "@100@200@" with pattern "@200@" and materialId 100 is
					// dropped. With pattern "@100@" the row is kept, since that pattern is its own
					// material.
					if(treepath.contains(str)) {
						// 判断是子级物料
						Long materialId = row.getLong(sourceRowMeta.getFieldIndex("materialId"));
						String matStr = String.format("@%s@", materialId);
						if(!str.equals(matStr)) {
							flag = true;
							break;
						}
					}
				}
			}
			
			if(!flag) {
				cols.collect(row);
			}
		}
	}

}
