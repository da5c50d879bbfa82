/*
 * Holds the state of one batch in a multi-batch cost calculation: the batch position and size, the
 * batch's cost object ids, and lookup maps read through ScaCalcHelper using the org, cost account
 * and period from the CostCalcContext input args. The three cached getters keep their result for
 * later calls, so the batch ids should be set before the first read. The Mfg methods instead query
 * afresh for whatever ids are passed in. A completion map is exposed for callers to fill during
 * the batch and read in post-processing.
 */
package kd.macc.sca.mservice.costcalc.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.groupkey.MatFinalGroupKey;
import kd.macc.sca.mservice.costcalc.CalcTaskType;
import kd.macc.sca.mservice.costcalc.CostCalcContext;

/**
 * 多批执行算法，一批成本对象核算时的上下文
 */
class SingleBatchContext {

    private CostCalcContext context;
    /**
     * Counts from 1, so with batchCount 3 the batches run as 1, 2, 3 and isLastBatch turns true at
     * 3.
     */
    private int currBatchSeq = 1;// 当前是哪一批，1 开始
    private int batchCount;// 共多少批
    /**
     * Only stored and returned here; the default of 100 holds until setBatchSize is called.
     */
    private int batchSize = 100;// 每批多少个
    private final Log logger = LogFactory.getLog(SingleBatchContext.class);

    // 准备本次核算上下文时，记录上下文基础数据值，首次取用后缓存，作为上下文的一部分
    private List<Object> costObjectIds = Lists.newArrayList();// 本次核算上下文里的用
    private Map<String, String> proAllocStdMap = Maps.newHashMapWithExpectedSize(8);// 本次核算上下文里的用
    private Map<String, BigDecimal> equivalentMap = Maps.newHashMapWithExpectedSize(8);// 本次核算上下文里的用
    private Map<Long, Map<Long, CalcResultObjectInfo>> objectInfosMap = Maps.newHashMapWithExpectedSize(64);// 本次核算上下文里的本期主联产品信息
    
    /**
     * Never filled or cleared in this class; callers put rows through the getter, so entries stay
     * for the life of this context.
     */
    private Map<MatFinalGroupKey, CalcResultEntryRow> mainSideCompletionMap  = new HashMap<>(64);// 主产品完工生产成本明细（用于存储本次核算过程中的数据，以备后处理）


    public SingleBatchContext(CostCalcContext context) {
        super();
        this.context = context;
    }

    /**
     * 上下文
     */
    public CostCalcContext getContext() {
        return context;
    }

    public void setContext(CostCalcContext context) {
        this.context = context;
    }

    /**
     * 当前是哪一批，1 开始
     */
    public int getCurrBatchSeq() {
        return currBatchSeq;
    }

    public void setCurrBatchSeq(int currBatchSeq) {
        this.currBatchSeq = currBatchSeq;
    }

    /**
     * 一共多少批
     */
    public int getBatchCount() {
        return batchCount;
    }

    public void setBatchCount(int batchCount) {
        this.batchCount = batchCount;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * 是否为最后一批
     */
    public boolean isLastBatch() {
        // Uses >= rather than ==, so a seq past the count, or a batchCount left at its default 0,
        // also counts as the last batch.
        return currBatchSeq >= batchCount;
    }

    public List<Object> getCostObjectIds() {
        return costObjectIds;
    }

    public void setCostObjectIds(List<Object> costObjectIds) {
        this.costObjectIds = costObjectIds;
    }

    /**
     * 取当期维护的按项目（批）分配(材料|全月一次)或按项目（协作）分配(加工费|全月一次)
     */
    public Map<String, String> getProAllocStdMap() {
        // The cache is filled only when the lookup returns entries, so an empty result is looked
        // up again on each call, while a non-empty one is kept even if the context's inputs change
        // later.
        if (CadEmptyUtils.isEmpty(proAllocStdMap)) {
            CostCalcArgs inputArgs = getContext().getInputArgs();
            // The context's task type is converted to the common task type before the lookup.
            Map<String, String> proAllocMap = ScaCalcHelper.getProAllocStd(inputArgs.getOrgId(), inputArgs.getCostAccountId(),
                    CalcTaskType.toCommonTaskType(getContext().getTaskType()));

            if (!CadEmptyUtils.isEmpty(proAllocMap)) {
                proAllocStdMap.putAll(proAllocMap);
            }
        }

        return proAllocStdMap;
    }

    /**
     * @return the equivalentMap
     */
    public Map<String, BigDecimal> getEquivalentMap() {
        // Same fill-once rule as the alloc standard map; the lookup uses the costObjectIds held at
        // that moment, so ids set later do not refresh a filled map.
        if (CadEmptyUtils.isEmpty(equivalentMap)) {
            CostCalcArgs inputArgs = getContext().getInputArgs();
            Map<String, BigDecimal> equivalentMap = ScaCalcHelper.getEquivalentMap(inputArgs.getOrgId(), inputArgs.getCostAccountId(),
                    inputArgs.getManuOrgIds(), costObjectIds);
            if (!CadEmptyUtils.isEmpty(equivalentMap)) {
                // The local map shadows the field here, so this.equivalentMap is needed to copy
                // into the cache; the return below reads the field.
                this.equivalentMap.putAll(equivalentMap);
            }
        }
        return equivalentMap;
    }

    /**
     * 获取本次核算上下文里的本期主联产品信息
     */
    public Map<Long, Map<Long, CalcResultObjectInfo>> getObjectInfosMap() {
        if(CadEmptyUtils.isEmpty(objectInfosMap)) {
            CostCalcArgs inputArgs = getContext().getInputArgs();
            Set<Long> costObjects = Sets.newHashSetWithExpectedSize(costObjectIds.size());
            for(Object costObjectId : costObjectIds) {
                // Ids are held as Object, so each is turned to text and parsed; an id whose text
                // is not a whole number throws NumberFormatException.
                costObjects.add(Long.parseLong(costObjectId.toString()));
            }
            // Unlike the two maps above, the field is replaced by the returned map rather than
            // merged into, passing both the current period and the one PeriodHelper gives as
            // previous.
            objectInfosMap = ScaCalcHelper.getMainJoinSideCalcResultInfo(inputArgs.getOrgId(), inputArgs.getCostAccountId(), inputArgs.getPeriodId(),
                    PeriodHelper.getPrePeriodId(inputArgs.getPeriodId()), costObjects);
        }
        return objectInfosMap;
    }
    /**
     * 获取主产品完工生产成本明细
     **/
    public Map<MatFinalGroupKey, CalcResultEntryRow> getMainSideCompletionMap() {
        return this.mainSideCompletionMap;
    }

    /**
     * Collects the inner-map keys of every entry of getObjectInfosMap into one list, e.g. outer
     * entries {1: {11, 12}, 2: {21}} give [11, 12, 21]; since it is a list, a key found under two
     * outer entries appears twice, and a null map gives an empty list.
     */
    public List<Object> getMainSideCostObjectIds() {
        Map<Long, Map<Long, CalcResultObjectInfo>> objectInfosMap = this.getObjectInfosMap();
        List<Object> mainJoinCostObjectIds = new ArrayList<Object>();
        if(objectInfosMap != null) {
            for(Entry<Long, Map<Long, CalcResultObjectInfo>> objectInfosEntry : objectInfosMap.entrySet()) {
            	Map<Long, CalcResultObjectInfo> objectInfoMap = objectInfosEntry.getValue();
            	mainJoinCostObjectIds.addAll(objectInfoMap.keySet());
            }
        }
        return mainJoinCostObjectIds;
        
        
    }
    
    /**
     * Queries on each call for the given ids, not the batch's costObjectIds, and caches nothing,
     * so repeated calls repeat the lookup.
     */
    public Map<Long, Map<Long, CalcResultObjectInfo>> getMfgObjectInfosMap(Set<Object> currentObjIds) {
    	CostCalcArgs inputArgs = getContext().getInputArgs();
    	Set<Long> costObjectIds = new HashSet<Long>(currentObjIds.size());
    	for (Object currentObjId : currentObjIds) {
    		costObjectIds.add(Long.parseLong(String.valueOf(currentObjId)));
    	}
    	Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCalcResultInfo = ScaCalcHelper.getMainJoinSideCalcResultInfo(inputArgs.getOrgId(),
    			inputArgs.getCostAccountId(), inputArgs.getPeriodId(), PeriodHelper.getPrePeriodId(inputArgs.getPeriodId()), costObjectIds);
    	
        return mainJoinSideCalcResultInfo;
	}
    
    /**
     * Same lookup as getMfgObjectInfosMap, flattened to the inner keys; the set drops repeats and
     * a null result leaves it empty.
     */
    public Set<Long> getMfgMainSideObjIds(Set<Object> currentObjIds) {
    	Set<Long> mainSideObjIds = new HashSet<Long>(16);
    	CostCalcArgs inputArgs = getContext().getInputArgs();
    	Set<Long> costObjectIds = new HashSet<Long>(currentObjIds.size());
    	for (Object currentObjId : currentObjIds) {
    		costObjectIds.add(Long.parseLong(String.valueOf(currentObjId)));
    	}
    	Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCalcResultInfo = ScaCalcHelper.getMainJoinSideCalcResultInfo(inputArgs.getOrgId(),
    			inputArgs.getCostAccountId(), inputArgs.getPeriodId(), PeriodHelper.getPrePeriodId(inputArgs.getPeriodId()), costObjectIds);
    	
    	if (mainJoinSideCalcResultInfo != null) {
			for (Entry<Long, Map<Long, CalcResultObjectInfo>> objectInfoEntry : mainJoinSideCalcResultInfo.entrySet()) {
				mainSideObjIds.addAll(objectInfoEntry.getValue().keySet());
			}
		}
        return mainSideObjIds;
	}


}
