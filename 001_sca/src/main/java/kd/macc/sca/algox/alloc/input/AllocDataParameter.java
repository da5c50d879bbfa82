/*
 * Holds the shared working state of one allocation run. It keeps lookup maps keyed by row, cost
 * center and accounting-dimension ids, the driver and unit settings, cost-object records, the
 * per-cost-center results, and the run's status and executor id. It is a plain mutable bean: each
 * getter returns the field itself, so callers fill and read the same maps in place. Four maps
 * start as null and must be set before use, while the rest start as empty HashMaps that can be
 * filled straight away through their getters.
 */
package kd.macc.sca.algox.alloc.input;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Serializable, so any map placed here through a setter must itself be serializable for the object
 * to be written out.
 */
public class AllocDataParameter implements Serializable {
    private static final long serialVersionUID = 7415985582689550562L;

    /**
     * This map and the three after it start as null, so their getters return null until the
     * matching setter runs; every map from allocStdValueMap onward starts empty instead.
     */
    private Map<Long, Map<Long,Set<String>>> collDataMap = null; // <收集Id,<成本中心,<核算维度值>>>

    private Map<Long,Set<String>> collSocpeMap = null; // 分配参与的核算维度组合
    private Map<String, Map<String, BigDecimal>> allocStdValueColls = null; // 分配动因 <成本中心，<核算维度值，数量>>

    /**
     * Each inner list is positional, so readers index it in the order listed in the trailing
     * comment; inserting or reordering entries shifts every value read after it.
     */
    private Map<String, Map<String, List<BigDecimal>>> matCostDataMap = null; // 直接材料的当前期初、当期发生、本期完工 {材料结转成本数据ID,{成本中心ID#核算维度ID，[直接材料，下阶半成品，本期发生，成本合计]}}

    private Map<Long, Map<Long, BigDecimal>> allocStdValueMap = new HashMap<>(16); //分配动因 行id，<成本中心，数量>
    /**
     * The inner key is a composite string of cost center and dimension ids joined by '#', so a
     * lookup must build the key the same way to find a match.
     */
    private Map<Long, Map<String, Long>> allocElementMap = new HashMap<>(16); //分配要素 行id，成本中心#核算维度  要素分录id
    private Map<Long, Long> costDriverMap = new HashMap<>(16); //动因设置
    private Map<Long, Long> costDriverUnitMap = new HashMap<>(16); //动因单位
    private Map<Long,Long> costCenterMap = new HashMap<>(16); //成本中心
    /**
     * Despite the List name this is a Set, so adding the same dimension id twice keeps a single
     * entry.
     */
    private Set<Long> emptyProductList = new HashSet<>(16); // 去除产品定额数为空情况 <核算维度id>
    private Map<Long,DynamicObject> allocCostObjectMap = new HashMap<>(16); // 核算维度数据
    /**
     * There is no setter for this map, so it can only be filled by mutating the map returned from
     * getAllocTargetCostObject.
     */
    private Map<Long, List<Long>> allocTargetCostObject = new HashMap<>(16);// 处理成本中心分配目标对象
    /**
     * Callers either write results into the map returned by getAllocResult or replace it wholesale
     * through setAllocResult.
     */
    private Map<String,String> allocResult = new HashMap<>(16); //成本中心和分配结果

    /**
     * Null until setProcessingAllocEntity is called; no default entity name is set here.
     */
    private String processingAllocEntity = null;

    /**
     * Defaults to 1 when no executor is given through setAllocor.
     */
    private Long allocor = 1L;

    /**
     * Kept as a string, so comparisons must use the string codes rather than numbers.
     */
    private String allocStatus = "1"; // 1 -保存  2 -提交

    public Map<Long, DynamicObject> getAllocCostObjectMap() {
        return allocCostObjectMap;
    }

    public void setAllocCostObjectMap(Map<Long, DynamicObject> allocCostObjectMap) {
        this.allocCostObjectMap = allocCostObjectMap;
    }

    public Set<Long> getEmptyProductList() {
        return emptyProductList;
    }

    public void setEmptyProductList(Set<Long> emptyProductList) {
        this.emptyProductList = emptyProductList;
    }

    public Map<Long, Long> getCostDriverUnitMap() {
        return costDriverUnitMap;
    }

    public void setCostDriverUnitMap(Map<Long, Long> costDriverUnitMap) {
        this.costDriverUnitMap = costDriverUnitMap;
    }

    public Map<Long, Map<Long, BigDecimal>> getAllocStdValueMap() {
        return allocStdValueMap;
    }

    public void setAllocStdValueMap(Map<Long, Map<Long, BigDecimal>> allocStdValueMap) {
        this.allocStdValueMap = allocStdValueMap;
    }

    public Map<Long, Map<String, Long>> getAllocElementMap() {
        return allocElementMap;
    }

    public void setAllocElementMap(Map<Long, Map<String, Long>> allocElementMap) {
        this.allocElementMap = allocElementMap;
    }

    public Map<Long, Long> getCostDriverMap() {
        return costDriverMap;
    }

    public void setCostDriverMap(Map<Long, Long> costDriverMap) {
        this.costDriverMap = costDriverMap;
    }

    public Map<Long, Map<Long,Set<String>>> getCollDataMap() {
        return collDataMap;
    }

    public void setCollDataMap(Map<Long, Map<Long,Set<String>>> collDataMap) {
        this.collDataMap = collDataMap;
    }

    public Map<Long,Set<String>> getCollSocpeMap() {
        return collSocpeMap;
    }

    public void setCollSocpeMap(Map<Long,Set<String>> collSocpeMap) {
        this.collSocpeMap = collSocpeMap;
    }

    public Map<String, Map<String, BigDecimal>> getAllocStdValueColls() {
        return allocStdValueColls;
    }

    public void setAllocStdValueColls(Map<String, Map<String, BigDecimal>> allocStdValueColls) {
        this.allocStdValueColls = allocStdValueColls;
    }

    public String getProcessingAllocEntity() {
        return processingAllocEntity;
    }

    public void setProcessingAllocEntity(String processingAllocEntity) {
        this.processingAllocEntity = processingAllocEntity;
    }

    public Long getAllocor() {
        return allocor;
    }

    public void setAllocor(Long allocor) {
        this.allocor = allocor;
    }

    public Map<String, Map<String, List<BigDecimal>>> getMatCostDataMap() {
        return matCostDataMap;
    }

    public void setMatCostDataMap(Map<String, Map<String, List<BigDecimal>>> matCostDataMap) {
        this.matCostDataMap = matCostDataMap;
    }

    public String getAllocStatus() {
        return allocStatus;
    }

    public void setAllocStatus(String allocStatus) {
        this.allocStatus = allocStatus;
    }

    public Map<Long, Long> getCostCenterMap() {
        return costCenterMap;
    }

    public void setCostCenterMap(Map<Long, Long> costCenterMap) {
        this.costCenterMap = costCenterMap;
    }

    public Map<Long, List<Long>> getAllocTargetCostObject() {
        return allocTargetCostObject;
    }

    public Map<String, String> getAllocResult() {
        return allocResult;
    }

    public void setAllocResult(Map<String, String> allocResult) {
        this.allocResult = allocResult;
    }
}
