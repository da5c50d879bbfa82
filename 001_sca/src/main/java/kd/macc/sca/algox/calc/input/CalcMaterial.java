/*
 * Describes one node of a multi-level material structure used during calculation. The node holds
 * its own material id, version and auxiliary property id, the same three values for its parent,
 * its level, two paths, the leaf and expanded flags, and a CostObject attached while calculating.
 * getCommonKey identifies the material alone, and getUniqueKey identifies it under a specific
 * parent. equals and hashCode are not overridden, so sets of these objects keep separate instances
 * even when their keys are equal.
 */
package kd.macc.sca.algox.calc.input;

import java.io.Serializable;

public class CalcMaterial implements Serializable {

	/**
	 * Serialized CalcMaterial data can be read back only by a class declaring this same value; a
	 * mismatch throws InvalidClassException.
	 */
	private static final long serialVersionUID = 200_000_000L;
	/**
	 * Ids default to 0 and strings to empty, except materialNumber, which starts null. A node
	 * whose ids were never set therefore gives the common key 0@0@0.
	 */
	private long parentId = 0l;
    private long pmaterialVer = 0l;
    private long pmaterialAuxPropId = 0l;
    private String pmaterialNumber = "";
    private long materialId = 0l;
    private String materialNumber;
    private int level = 0;
    private String path = ""; //snowflakeid-AprtRel
    private String numberPath = ""; //number-AprtRel
    private boolean isExpanded = false;

    // 是否租成品，成品的父ID都等于0，加该参数判断
    private boolean isleaf=true;

    private long materialVer = 0l;
    private long materialAuxPropId = 0l;
    private boolean isuseauxpty = false;
    private boolean isenablematerialversion = false;
    private boolean isreturnitem = false;
    
    //该物料所对应的成本对象，该对象只用于计算过程中
    private CostObject costObjForCalculate;
    
	public long getPmaterialVer() {
		return pmaterialVer;
	}

	public void setPmaterialVer(long pmaterialVer) {
		this.pmaterialVer = pmaterialVer;
	}

	public long getPmaterialAuxPropId() {
		return pmaterialAuxPropId;
	}

	public void setPmaterialAuxPropId(long pmaterialAuxPropId) {
		this.pmaterialAuxPropId = pmaterialAuxPropId;
	}

	public boolean isIsreturnitem() {
        return isreturnitem;
    }

    public void setIsreturnitem(boolean isreturnitem) {
        this.isreturnitem = isreturnitem;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public String getMaterialNumber() {
        return materialNumber;
    }

    public void setMaterialNumber(String materialNumber) {
        this.materialNumber = materialNumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    public String getNumberPath() {
        return numberPath;
    }

    public void setNumberPath(String numberPath) {
        this.numberPath = numberPath;
    }

    public void setIsExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }

    public boolean getIsExpanded() {
        return this.isExpanded;
    }

    public long getMaterialVer() {
        return materialVer;
    }

    public void setMaterialVer(long materialVer) {
        this.materialVer = materialVer;
    }

    public long getMaterialAuxPropId() {
        return materialAuxPropId;
    }

    public void setMaterialAuxPropId(long materialAuxPropId) {
        this.materialAuxPropId = materialAuxPropId;
    }

    public boolean isIsuseauxpty() {
        return isuseauxpty;
    }

    public void setIsuseauxpty(boolean isuseauxpty) {
        this.isuseauxpty = isuseauxpty;
    }


    public boolean isIsenablematerialversion() {
        return isenablematerialversion;
    }

    public void setIsenablematerialversion(boolean isenablematerialversion) {
        this.isenablematerialversion = isenablematerialversion;
    }

    @Override
    public String toString() {
        // For example, parent 0, material 1001, level 1 and leaf true give 0@1001@1@true.
        return getParentId() + "@" + getMaterialId() + "@" + getLevel() + "@" + getIsleaf();
    }

    public boolean getIsleaf(){
	    return this.isleaf;
    }

    public void setIsleaf(boolean isleaf){
	    this.isleaf=isleaf;
    }

    public CostObject getCostObjForCalculate() {
		return costObjForCalculate;
	}

	public void setCostObjForCalculate(CostObject costObjForCalculate) {
		this.costObjForCalculate = costObjForCalculate;
	}
	
	/**
	 * Material 1001 with version 0 and aux property 0 gives 1001@0@0. The same material under two
	 * different parents shares this key.
	 */
	public String getCommonKey() {
		return this.materialId + "@" + this.materialVer + "@" + this.materialAuxPropId;
	}
	
	/**
	 * Appends the parent's id, version and aux property. Material 1001@0@0 under parent 500 gives
	 * 1001@0@0@500@0@0, and under parent 600 it gives a different key, so each place the material
	 * occurs in the structure stays distinct.
	 */
	public String getUniqueKey(){
		return this.materialId + "@" + this.materialVer + "@" + this.materialAuxPropId + "@" + this.parentId + "@" + this.pmaterialVer + "@" + this.pmaterialAuxPropId;
	}

	public String getPmaterialNumber() {
		return pmaterialNumber;
	}

	public void setPmaterialNumber(String pmaterialNumber) {
		this.pmaterialNumber = pmaterialNumber;
	}
	
}
