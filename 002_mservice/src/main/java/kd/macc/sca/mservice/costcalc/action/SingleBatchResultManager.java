/*
 * Gathers what one batch produces: calculation and financial result headers keyed by Long id,
 * headers that still need main/joint product results generated, and id sets for cost
 * confirmations, auto confirmations and results to delete. The getters hand out the live
 * collections, so callers add to them directly. Only the result manager and the list of headers
 * needing generation can be swapped by setters.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;

/**
 * 多批执行算法，一批成本对象核算时的结果管理
 */
class SingleBatchResultManager {

    private CostCalcResultManager resultManager;

    // 结果集
    private Map<Long, CalcResultHeader> calcResults = new HashMap<>();// 计算结果
    private Map<Long, CalcResultHeader> finResults = new HashMap<>(16);// 财务成本（重分类结果）
    private List<CalcResultHeader> needGenCalcResult = new ArrayList<>();// 需要生成主联产品成本结果的

    // 需要生成成本确认记录的
    private Set<Long> costConfirmIds = new HashSet<>();

    // 需要生成自动确认记录的
    private Set<Long> autoConfirmIds = new HashSet<>();

    // 需要删除的结果集
    private Set<Long> expiredCalcResultIds = new HashSet<>();
    /**
     * Kept apart from expiredCalcResultIds so the ids to delete are tracked per kind of record.
     */
    private Set<Long> expiredCostConfirmIds = new HashSet<>();

    /**
     * 结果管理
     */
    public SingleBatchResultManager(CostCalcResultManager resultManager) {
        super();
        this.resultManager = resultManager;
    }

    public CostCalcResultManager getResultManager() {
        return resultManager;
    }

    public void setResultManager(CostCalcResultManager resultManager) {
        this.resultManager = resultManager;
    }

    public Map<Long, CalcResultHeader> getCalcResults() {
        return calcResults;
    }

    public Map<Long, CalcResultHeader> getFinResults() {
        return finResults;
    }

    public Set<Long> getCostConfirmIds() {
        return costConfirmIds;
    }

    public Set<Long> getAutoConfirmIds() {
        return autoConfirmIds;
    }

    public Set<Long> getExpiredCalcResultIds() {
        return expiredCalcResultIds;
    }

    public Set<Long> getExpiredCostConfirmIds() {
        return expiredCostConfirmIds;
    }

	public List<CalcResultHeader> getNeedGenCalcResult() {
		return needGenCalcResult;
	}
	

	/**
	 * Replaces the list reference, so a list obtained earlier from the getter no longer reflects
	 * this manager.
	 */
	public void setNeedGenCalcResult(List<CalcResultHeader> needGenCalcResult) {
		this.needGenCalcResult = needGenCalcResult;
	}

}
