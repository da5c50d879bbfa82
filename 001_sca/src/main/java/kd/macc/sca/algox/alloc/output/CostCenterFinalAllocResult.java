/*
 * Groups the final allocation output: a list of interaction results and a map from Long cost
 * center id to that center's allocation result. Both fields start as empty collections rather than
 * null, and the getters return those live collections, so callers can add to them directly.
 */
package kd.macc.sca.algox.alloc.output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CostCenterFinalAllocResult {
    private List<CostCenterInteractAllocResult> interactAllocResults = new ArrayList<>(10);
    private Map<Long, CostCenterAllocResult> costCenterAllocResultMap = new HashMap<>(16);

    public List<CostCenterInteractAllocResult> getInteractAllocResults() {
        return interactAllocResults;
    }

    public void setInteractAllocResults(List<CostCenterInteractAllocResult> interactAllocResults) {
        this.interactAllocResults = interactAllocResults;
    }

    public Map<Long, CostCenterAllocResult> getCostCenterAllocResultMap() {
        return costCenterAllocResultMap;
    }

    public void setCostCenterAllocResultMap(Map<Long, CostCenterAllocResult> costCenterAllocResultMap) {
        this.costCenterAllocResultMap = costCenterAllocResultMap;
    }
}
