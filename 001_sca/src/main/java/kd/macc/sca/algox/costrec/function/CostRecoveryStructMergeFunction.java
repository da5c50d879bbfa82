/*
 * Builds extra copies of cost-recovery structure rows for organizations that receive the material,
 * so that each receiving organization ends up with its own structure. For each group, reduce
 * buffers every row and indexes it by organization, tree path, sub-element and isUnAbsorbd.
 * copyLoop then looks up the receiving organizations for each indexed row and clones the row for
 * every one that has no row under the same key. The clones feed the next round, so copying follows
 * chains of organizations until a round adds nothing. All original rows are emitted first,
 * followed by the copies in the order they were made.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 还原按还原的组织复制汇总一份结构（如果存在还原涉及的组织在原结构不存在时）
 */
public class CostRecoveryStructMergeFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -7270465439410173021L;
    /**
     * Row layout used for every field lookup; it is also the result layout, because clones keep
     * the input shape.
     */
    private RowMeta srcMeta;

    private boolean isPurIns;

    public RowMeta getSrcMeta() {
        return srcMeta;
    }

    public void setSrcMeta(RowMeta srcMeta) {
        this.srcMeta = srcMeta;
    }

    /**
     * The output schema is the input schema unchanged, because rows are only copied and edited in
     * place, never widened.
     */
    public RowMeta getResultRowMeta(){
        return srcMeta;
    }
	
	// 出库组织@物料ID@物料版本@物料辅助属性->入库组织集合
    private Map<String, Set<Long>> keyOutCalOrgIdValInCalOrgMap;

    /**
     * The map is only read here. copyLoop builds its keys from an organization id plus the
     * material fields of the group's first row.
     */
    public CostRecoveryStructMergeFunction(RowMeta rowMeta, Map<String, Set<Long>> keyOutCalOrgIdValInCalOrgMap, boolean isPurIns){
        this.srcMeta = rowMeta;
        this.keyOutCalOrgIdValInCalOrgMap = keyOutCalOrgIdValInCalOrgMap;
        this.isPurIns = isPurIns;
    }
	
	@Override
	public void reduce(Iterable<RowX> iterable, Collector coll) {
	    // isPurIns selects which organization column acts as the organization for both the keys
	    // and the value written into copies.
	    String orgKey = isPurIns?"calOrgId":"invOrgId";

		List<RowX> saveList=Lists.newArrayList();
		// 组织@树路径@子件ID@isUnAbsorbd->行映射
		Map<String,RowX> keyOrgIdAndTreepathMap=Maps.newHashMapWithExpectedSize(16);
		// Holds, per organization, the proActQty and proActAmt of the first original row seen for
		// it. Copies aimed at that organization reuse these values.
		Map<Long, BigDecimal[]> keyOrgIdValProQtyAmtMap=Maps.newHashMapWithExpectedSize(16);
		Long materialId=0L;
		Long materialVerId=0L;
		Long materialAuxPropId=0L;
		
		int index=0;
        Set<String> addedSet = Sets.newHashSetWithExpectedSize(160);

		for(RowX row:iterable){
			saveList.add(row);
			
			// The material fields are read from the first row only and are used in the lookup for
			// every row of the group.
			if(index==0) {
                materialId = row.getLong(srcMeta.getFieldIndex("materialId"));
				materialVerId=row.getLong(srcMeta.getFieldIndex("materialVerId"));
				materialAuxPropId=row.getLong(srcMeta.getFieldIndex("materialAuxPropId"));
			}
			
			Long calOrgId = row.getLong(srcMeta.getFieldIndex(orgKey));
            String treePath = row.getString(srcMeta.getFieldIndex("treepath"));
            Long subElementId = row.getLong(srcMeta.getFieldIndex("subElementId"));
            String isUnAbsorbd = row.getString(srcMeta.getFieldIndex("isUnAbsorbd"));

            // The identity of a structure node within one organization. A clone is made only when
            // this key is missing for the target organization.
            String key = calOrgId + "@" + treePath + "@" + subElementId + "@" + isUnAbsorbd;
			keyOrgIdAndTreepathMap.put(key, row);
            // Unlike the per-round maps, addedSet keeps every key ever produced, originals and
            // copies. This stops the rounds from recreating a row and lets them end even when
            // organizations point back at each other.
            addedSet.add(key);
			
			// Only the first row per organization counts. A null quantity or amount is stored as
			// zero.
			if(keyOrgIdValProQtyAmtMap.get(calOrgId)==null) {
			    BigDecimal[] bgs = new BigDecimal[2];
				bgs[0]=BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proActQty")));
				bgs[1]=BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proActAmt")));
				keyOrgIdValProQtyAmtMap.put(calOrgId, bgs);
			}
			index++;
		}
		
		// Collects the rows created in a round; these become the only rows the next round scans.
		Map<String,RowX> newKeyOrgIdAndTreepathMap=Maps.newHashMapWithExpectedSize(16);
		//逐个复制
		copyLoop(orgKey, saveList, keyOrgIdAndTreepathMap, keyOrgIdValProQtyAmtMap, materialId,
				materialVerId, materialAuxPropId, addedSet, newKeyOrgIdAndTreepathMap);

		// The frontier is copied into a fresh map and the shared map is cleared before copyLoop
		// runs. copyLoop adds new rows to the map it is given as output, so this avoids writing to
		// the map being iterated. Example: org 1 sends to 2 and org 2 sends to 3. Round one clones
		// for 2, round two clones from that copy for 3, and round three adds nothing.
		while(newKeyOrgIdAndTreepathMap.size()>0) {
			 Map<String, RowX> newMap = Maps.newLinkedHashMapWithExpectedSize(16);
			 newMap.putAll(newKeyOrgIdAndTreepathMap);
			 newKeyOrgIdAndTreepathMap.clear();
			 copyLoop(orgKey, saveList, newMap, keyOrgIdValProQtyAmtMap, materialId,
						materialVerId, materialAuxPropId, addedSet, newKeyOrgIdAndTreepathMap);
		}

		// saveList holds the originals followed by every clone, so each input row is passed
		// through once.
		for(RowX rowX:saveList) {
			coll.collect(rowX);
		}
	}

	/**
	 * Scans one round of rows. For each row it fetches the receiving organizations and appends a
	 * clone to saveList, addedSet and the next-round map for each organization whose node key is
	 * still unseen.
	 */
	private void copyLoop(String orgKey, List<RowX> saveList, Map<String, RowX> keyOrgIdAndTreepathMap,
						  Map<Long, BigDecimal[]> keyOrgIdValProQtyAmtMap, Long materialId, Long materialVerId,
						  Long materialAuxPropId, Set<String> addedSet, Map<String, RowX> newKeyOrgIdAndTreepathMap) {
		for(Map.Entry<String, RowX> entry:keyOrgIdAndTreepathMap.entrySet()) {
			RowX row = entry.getValue();
			Long calOrgId = row.getLong(srcMeta.getFieldIndex(orgKey));
			// When no entry exists for this organization and material, the row produces no copies.
			String key = calOrgId+"@"+materialId+"@"+materialVerId+"@"+materialAuxPropId;
            String treepath = row.getString(srcMeta.getFieldIndex("treepath"));
            Long subElementId = row.getLong(srcMeta.getFieldIndex("subElementId"));
            String isUnAbsorbd = row.getString(srcMeta.getFieldIndex("isUnAbsorbd"));

            if(keyOutCalOrgIdValInCalOrgMap.get(key)!=null) {
                Set<Long> inCalOrgList = keyOutCalOrgIdValInCalOrgMap.get(key);
                for(Long inCalOrgId:inCalOrgList) {
                    String tmpKey = inCalOrgId + "@" + treepath + "@" + subElementId + "@" + isUnAbsorbd;
                    // Checking the round map and addedSet together skips nodes that exist in
                    // either the original data or an earlier round.
                    if(keyOrgIdAndTreepathMap.get(tmpKey) == null && !addedSet.contains(tmpKey)) {
                        RowX newRow=row.copy();
                        newRow.set(srcMeta.getFieldIndex(orgKey), inCalOrgId);
                        // A copy carries the structure only. All quantity and amount columns start
                        // at zero, so the sending organization's figures are not counted twice.
                        newRow.set(srcMeta.getFieldIndex("preQty"), BigDecimal.ZERO);
                        newRow.set(srcMeta.getFieldIndex("preAmount"), BigDecimal.ZERO);
                        newRow.set(srcMeta.getFieldIndex("finQty"), BigDecimal.ZERO);
                        newRow.set(srcMeta.getFieldIndex("finAmount"), BigDecimal.ZERO);
                        newRow.set(srcMeta.getFieldIndex("transInQty"), BigDecimal.ZERO);
                        newRow.set(srcMeta.getFieldIndex("transInAmt"), BigDecimal.ZERO);
                        newRow.set(srcMeta.getFieldIndex("actQtyForFinish"), BigDecimal.ZERO);
                        newRow.set(srcMeta.getFieldIndex("actAmountForFinish"), BigDecimal.ZERO);
                        newRow.set(srcMeta.getFieldIndex("actQtyForTrans"), BigDecimal.ZERO);
                        newRow.set(srcMeta.getFieldIndex("actAmountForTrans"), BigDecimal.ZERO);
                        newRow.set(srcMeta.getFieldIndex("actQtyForPurs"), BigDecimal.ZERO);
                        newRow.set(srcMeta.getFieldIndex("actAmountForPurs"), BigDecimal.ZERO);
                        newRow.set(srcMeta.getFieldIndex("preProQty"), BigDecimal.ZERO);
                        newRow.set(srcMeta.getFieldIndex("proQty"), BigDecimal.ZERO);
                        // The proTransIn columns are cleared only in the purchase-inbound mode.
                        if(isPurIns) {
                            newRow.set(srcMeta.getFieldIndex("proTransInQty"), BigDecimal.ZERO);
                            newRow.set(srcMeta.getFieldIndex("proTransInAmt"), BigDecimal.ZERO);
                        }
                        newRow.set(srcMeta.getFieldIndex("addPreQty"), BigDecimal.ZERO);
                        newRow.set(srcMeta.getFieldIndex("proActQty"), BigDecimal.ZERO);
                        newRow.set(srcMeta.getFieldIndex("proActAmt"), BigDecimal.ZERO);

                        // If the target organization had original rows, the copy takes that
                        // organization's first proActQty and proActAmt; otherwise these stay zero.
                        BigDecimal[] bgs = keyOrgIdValProQtyAmtMap.get(inCalOrgId);
                        if(bgs!=null){
                            newRow.set(srcMeta.getFieldIndex("proActQty"), bgs[0]);
                            newRow.set(srcMeta.getFieldIndex("proActAmt"), bgs[1]);
                        }

                        newKeyOrgIdAndTreepathMap.put(tmpKey, newRow);
                        saveList.add(newRow);
                        addedSet.add(tmpKey);
                    }
				}
			}
		}
	}
}
