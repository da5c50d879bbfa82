/*
 * Mutable holder passed between difference calculation steps, gathering the input arguments,
 * material level lists, counters, task configuration and cached data. Most collection and cache
 * fields start null and stay so until their setter runs, so readers need a null check. The map
 * from cost object to result id is the exception. It starts empty and has no setter, so steps fill
 * it through its getter and all of them share one map.
 */
package kd.macc.sca.algox.restore.common;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.sca.algox.calc.input.CalcMaterial;
import kd.macc.sca.algox.restore.DiffCalcTaskType;

/**
 * 差异核算上下文，聚合所有输入、结果数据集
 */
public class DiffCalcContext {

    /**
     * Default total digits for amount columns; with a scale of 10 this leaves 13 digits before the
     * decimal point.
     */
    public static final int DEFAULT_AMT_PRECISION = 23;
    public static final int DEFAULT_AMT_SCALE = 10;

    /**
     * 核算入参
     */
    private DiffCalcDataArgs inputArgs;
    /**
     * Levels of materials, each an inner list; null until setMatLvlList runs.
     */
    private List<List<CalcMaterial>> matLvlList = null;
    // 返去工料
    private Set<Long> reworkMaterials = null;

    /**
     * This counter and the three below start at zero and change only through their setters, since
     * nothing here increments them.
     */
    private int checkNoPassCount;

    private int checkRemaindCount;

    private int totalCcCount;

    private int failCcCount;

    private boolean calc = true;

    private DiffCalcTaskType taskType = DiffCalcTaskType.DiffCalc;

    /**
     * 任务配置ID
     */
    private Long taskConfigId;

    private DynamicObject taskConfig;

    private DataSet cacheMaterialDs = null;

    private Map<String, String> diffProAllocStdMap = null;

    /**
     * Guava sizes the map so 16 entries fit without rehashing; the live map returned by the getter
     * is the only way to change it.
     */
    private Map<Long, Long> costobjectDiffCalcResultIdMap = Maps.newHashMapWithExpectedSize(16);

    // List<List<MaterialID>>, 嵌套的存货层次
    private List<List<Long>> nestMatGroups;

    /**
     * Membership depends on the equals and hashCode of CalcMaterial, since the materials are kept
     * in a Set.
     */
    private Set<CalcMaterial> legalCheckLvlMats = null;


    public DiffCalcDataArgs getInputArgs() {
        return inputArgs;
    }

    public void setInputArgs(DiffCalcDataArgs inputArgs) {
        this.inputArgs = inputArgs;
    }

    public DiffCalcTaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(DiffCalcTaskType taskType) {
        this.taskType = taskType;
    }

	public int getCheckNoPassCount() {
		return checkNoPassCount;
	}

	public void setCheckNoPassCount(int checkNoPassCount) {
		this.checkNoPassCount = checkNoPassCount;
	}

	public int getCheckRemaindCount() {
		return checkRemaindCount;
	}

	public void setCheckRemaindCount(int checkRemaindCount) {
		this.checkRemaindCount = checkRemaindCount;
	}

	public Long getTaskConfigId() {
		return taskConfigId;
	}

	public void setTaskConfigId(Long taskConfigId) {
		this.taskConfigId = taskConfigId;
	}

	public DynamicObject getTaskConfig() {
		return taskConfig;
	}

	public void setTaskConfig(DynamicObject taskConfig) {
		this.taskConfig = taskConfig;
	}

	public int getTotalCcCount() {
		return totalCcCount;
	}

	public void setTotalCcCount(int totalCcCount) {
		this.totalCcCount = totalCcCount;
	}

	public int getFailCcCount() {
		return failCcCount;
	}

	public void setFailCcCount(int failCcCount) {
		this.failCcCount = failCcCount;
	}

	public boolean isCalc() {
		return calc;
	}

	public void setCalc(boolean calc) {
		this.calc = calc;
	}

	public List<List<CalcMaterial>> getMatLvlList() {
		return matLvlList;
	}
	public void setMatLvlList(List<List<CalcMaterial>> matLvlList) {
		this.matLvlList = matLvlList;
	}
	public Set<Long> getReworkMaterials() {
		return reworkMaterials;
	}
	public void setReworkMaterials(Set<Long> reworkMaterials) {
		this.reworkMaterials = reworkMaterials;
	}
	public DataSet getCacheMaterialDs() {
		return cacheMaterialDs;
	}
	public void setCacheMaterialDs(DataSet cacheMaterialDs) {
		// Only the reference is kept, and the data set is not read or closed here, so whoever
		// creates it decides when it is released.
		this.cacheMaterialDs = cacheMaterialDs;
	}

	public Map<String, String> getDiffProAllocStdMap() {
		return diffProAllocStdMap;
	}

	public void setDiffProAllocStdMap(Map<String, String> diffProAllocStdMap) {
		this.diffProAllocStdMap = diffProAllocStdMap;
	}

	public Map<Long, Long> getCostobjectDiffCalcResultIdMap() {
		return this.costobjectDiffCalcResultIdMap;
	}

	public List<List<Long>> getNestMatGroups() {
		return nestMatGroups;
	}

	public void setNestMatGroups(List<List<Long>> nestMatGroups) {
		this.nestMatGroups = nestMatGroups;
	}

	public Set<CalcMaterial> getLegalCheckLvlMats() {
		return legalCheckLvlMats;
	}

	public void setLegalCheckLvlMats(Set<CalcMaterial> legalCheckLvlMats) {
		this.legalCheckLvlMats = legalCheckLvlMats;
	}
}
