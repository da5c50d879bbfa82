/*
 * Ties one cost center id to a map of allocation results keyed by Long. The id is a primitive long
 * that reads as zero until set, and the map starts empty.
 */
package kd.macc.sca.algox.alloc.output;

import java.util.HashMap;
import java.util.Map;

public class CostCenterInteractAllocResult {
    private long costCenterId;
    private Map<Long, CostCenterAllocResult> allocResultMap = new HashMap<>(16);

    public long getCostCenterId() {
        return costCenterId;
    }

    public void setCostCenterId(long costCenterId) {
        this.costCenterId = costCenterId;
    }

    public Map<Long, CostCenterAllocResult> getAllocResultMap() {
        return allocResultMap;
    }

    public void setAllocResultMap(Map<Long, CostCenterAllocResult> allocResultMap) {
        this.allocResultMap = allocResultMap;
    }
}
