/*
 * The class annotation names the table and route, and every getter carries the column alias and
 * SQL type, so the ORM reads and writes rows through these accessors alone. Setters pass their
 * argument through the base class helpers, which keeps each property non-null after any call. The
 * add methods add to the current amount and ignore a null addend. The entity type is built once
 * from these annotations and shared.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;
import java.sql.Types;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * 成本计算结果单分录行(sca_calcresult.entryentity)：期初、本期、完工、期末、累计、标准、差异的数量与金额。
 * 空 id 记为 0、空字符串记为 ""，金额数量缺省为 0，与单据的缺省值一致。
 */
@DataEntityTypeAttribute(tableName = "t_sca_calcresultentry", dbRouteKey = "cal")
public class CalcResultEntryRow extends AbstractCalcResultRow {

    /**
     * Resolved once, when the class is first initialized, from the annotations below; changing an
     * alias or type changes this metadata with it.
     */
    private static final IDataEntityType dataEntityType = OrmUtils.getDataEntityType(CalcResultEntryRow.class);

    /** 物料 */
    private Long material = 0L;
    /** 物料版本 */
    private Long matVersion = 0L;
    /** 辅助属性 */
    private Long auxpty = 0L;
    /** 成本要素 */
    private Long element = 0L;
    /** 子要素 */
    private Long subElement = 0L;
    /** 资源 */
    private Long resource = 0L;
    /** 所属成本核算对象(主联副产品) */
    private Long costObject = 0L;
    /** 计算类型：1 期初、2 本期、3 平行结转、4、5 合计 */
    private String calType = "";
    /** 数据类型：1 综合项、2 分项、3 费用、98/99 合计 */
    private String dataType = "";
    /** 差异分类：1 材料、2 费用、3 成本更新 */
    private String diffType = "";
    /** 成本层级 */
    private String costLevel = "";
    /** 计算基础 */
    private String calcbasis = "";
    /** 产品类型：C 主产品、A 联产品、B 副产品 */
    private String productType = "";
    /**
     * All sixteen decimals, eight quantity-and-amount pairs, start at ZERO. Because the setters go
     * through dec they stay non-null, so each add method can call add on the current value without
     * a check.
     */
    private BigDecimal pdStartQty = BigDecimal.ZERO;
    private BigDecimal pdStartAmount = BigDecimal.ZERO;
    private BigDecimal pdCurrQty = BigDecimal.ZERO;
    private BigDecimal pdCurrAmount = BigDecimal.ZERO;
    private BigDecimal pdCompQty = BigDecimal.ZERO;
    private BigDecimal pdCompAmount = BigDecimal.ZERO;
    private BigDecimal pdEndQty = BigDecimal.ZERO;
    private BigDecimal pdEndAmount = BigDecimal.ZERO;
    private BigDecimal totalQty = BigDecimal.ZERO;
    private BigDecimal totalAmount = BigDecimal.ZERO;
    private BigDecimal stdQty = BigDecimal.ZERO;
    private BigDecimal stdAmount = BigDecimal.ZERO;
    private BigDecimal diffQty = BigDecimal.ZERO;
    private BigDecimal diffAmount = BigDecimal.ZERO;
    private BigDecimal costUpdateDiffQty = BigDecimal.ZERO;
    private BigDecimal costUpdateDiffAmount = BigDecimal.ZERO;

    /**
     * Every call returns the same instance.
     */
    public static IDataEntityType getDataEntityType() {
        return dataEntityType;
    }




    /**
     * The alias is the column name in the table, not the property name; BIGINT matches the Long
     * getter.
     */
    @SimplePropertyAttribute(alias = "fmaterialid", dbType = Types.BIGINT)
    public Long getMaterial() {
        return material;
    }

    /**
     * setMaterial(null) stores 0L, so getMaterial() never returns null.
     */
    public void setMaterial(Long material) {
        this.material = id(material);
    }

    @SimplePropertyAttribute(alias = "fmatversionid", dbType = Types.BIGINT)
    public Long getMatVersion() {
        return matVersion;
    }

    public void setMatVersion(Long matVersion) {
        this.matVersion = id(matVersion);
    }

    @SimplePropertyAttribute(alias = "fauxptyid", dbType = Types.BIGINT)
    public Long getAuxpty() {
        return auxpty;
    }

    public void setAuxpty(Long auxpty) {
        this.auxpty = id(auxpty);
    }

    @SimplePropertyAttribute(alias = "felementid", dbType = Types.BIGINT)
    public Long getElement() {
        return element;
    }

    public void setElement(Long element) {
        this.element = id(element);
    }

    @SimplePropertyAttribute(alias = "fsubelementid", dbType = Types.BIGINT)
    public Long getSubElement() {
        return subElement;
    }

    public void setSubElement(Long subElement) {
        this.subElement = id(subElement);
    }

    @SimplePropertyAttribute(alias = "fresourceid", dbType = Types.BIGINT)
    public Long getResource() {
        return resource;
    }

    public void setResource(Long resource) {
        this.resource = id(resource);
    }

    /**
     * The property is costObject but the column is fobjid, so SQL against the table must use the
     * alias.
     */
    @SimplePropertyAttribute(alias = "fobjid", dbType = Types.BIGINT)
    public Long getCostObject() {
        return costObject;
    }

    public void setCostObject(Long costObject) {
        this.costObject = id(costObject);
    }

    /**
     * Codes are VARCHAR columns held as Strings.
     */
    @SimplePropertyAttribute(alias = "fcaltype", dbType = Types.VARCHAR)
    public String getCalType() {
        return calType;
    }

    /**
     * setCalType(null) stores "", so callers can compare with equals without a null check.
     */
    public void setCalType(String calType) {
        this.calType = calType == null ? "" : calType;
    }

    /**
     * The row writes "" rather than null for this code, since the setter replaces null.
     */
    @SimplePropertyAttribute(alias = "fdatatype", dbType = Types.VARCHAR)
    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType == null ? "" : dataType;
    }

    @SimplePropertyAttribute(alias = "fdifftype", dbType = Types.VARCHAR)
    public String getDiffType() {
        return diffType;
    }

    public void setDiffType(String diffType) {
        this.diffType = diffType == null ? "" : diffType;
    }

    @SimplePropertyAttribute(alias = "fcostlevel", dbType = Types.VARCHAR)
    public String getCostLevel() {
        return costLevel;
    }

    public void setCostLevel(String costLevel) {
        this.costLevel = costLevel == null ? "" : costLevel;
    }

    @SimplePropertyAttribute(alias = "fcalcbasis", dbType = Types.VARCHAR)
    public String getCalcbasis() {
        return calcbasis;
    }

    public void setCalcbasis(String calcbasis) {
        this.calcbasis = calcbasis == null ? "" : calcbasis;
    }

    @SimplePropertyAttribute(alias = "fproducttype", dbType = Types.VARCHAR)
    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType == null ? "" : productType;
    }

    /**
     * BigDecimal is immutable, so handing out the stored instance cannot change the row.
     */
    @SimplePropertyAttribute(alias = "fpdstartqty", dbType = Types.DECIMAL)
    public BigDecimal getPdStartQty() {
        return pdStartQty;
    }

    /**
     * dec turns null into ZERO and keeps any other value with its own scale, since no setter
     * rounds.
     */
    public void setPdStartQty(BigDecimal pdStartQty) {
        this.pdStartQty = dec(pdStartQty);
    }

    /**
     * Starting from ZERO, addPdStartQty(3) gives 3, and a further addPdStartQty(null) leaves 3.
     */
    public void addPdStartQty(BigDecimal value) {
        this.pdStartQty = add(this.pdStartQty, value);
    }

    @SimplePropertyAttribute(alias = "fpdstartamount", dbType = Types.DECIMAL)
    public BigDecimal getPdStartAmount() {
        return pdStartAmount;
    }

    public void setPdStartAmount(BigDecimal pdStartAmount) {
        this.pdStartAmount = dec(pdStartAmount);
    }

    public void addPdStartAmount(BigDecimal value) {
        this.pdStartAmount = add(this.pdStartAmount, value);
    }

    /**
     * A current-period quantity that several sources can sum into through addPdCurrQty.
     */
    @SimplePropertyAttribute(alias = "fpdcurrqty", dbType = Types.DECIMAL)
    public BigDecimal getPdCurrQty() {
        return pdCurrQty;
    }

    public void setPdCurrQty(BigDecimal pdCurrQty) {
        this.pdCurrQty = dec(pdCurrQty);
    }

    /**
     * BigDecimal.add keeps the larger scale, so 1.5 plus 2 gives 3.5 and 1.50 plus 2 gives 3.50.
     */
    public void addPdCurrQty(BigDecimal value) {
        this.pdCurrQty = add(this.pdCurrQty, value);
    }

    @SimplePropertyAttribute(alias = "fpdcurramount", dbType = Types.DECIMAL)
    public BigDecimal getPdCurrAmount() {
        return pdCurrAmount;
    }

    public void setPdCurrAmount(BigDecimal pdCurrAmount) {
        this.pdCurrAmount = dec(pdCurrAmount);
    }

    /**
     * Each add reads the field and then writes it back, so one row should not be updated from two
     * threads at once.
     */
    public void addPdCurrAmount(BigDecimal value) {
        this.pdCurrAmount = add(this.pdCurrAmount, value);
    }

    @SimplePropertyAttribute(alias = "fpdcompqty", dbType = Types.DECIMAL)
    public BigDecimal getPdCompQty() {
        return pdCompQty;
    }

    public void setPdCompQty(BigDecimal pdCompQty) {
        this.pdCompQty = dec(pdCompQty);
    }

    public void addPdCompQty(BigDecimal value) {
        this.pdCompQty = add(this.pdCompQty, value);
    }

    /**
     * The alias must match the column name in the table exactly as written; renaming the Java
     * property does not move the column.
     */
    @SimplePropertyAttribute(alias = "fpdcompanount", dbType = Types.DECIMAL)
    public BigDecimal getPdCompAmount() {
        return pdCompAmount;
    }

    public void setPdCompAmount(BigDecimal pdCompAmount) {
        this.pdCompAmount = dec(pdCompAmount);
    }

    public void addPdCompAmount(BigDecimal value) {
        this.pdCompAmount = add(this.pdCompAmount, value);
    }

    @SimplePropertyAttribute(alias = "fpdendqty", dbType = Types.DECIMAL)
    public BigDecimal getPdEndQty() {
        return pdEndQty;
    }

    public void setPdEndQty(BigDecimal pdEndQty) {
        this.pdEndQty = dec(pdEndQty);
    }

    @SimplePropertyAttribute(alias = "fpdendamount", dbType = Types.DECIMAL)
    public BigDecimal getPdEndAmount() {
        return pdEndAmount;
    }

    public void setPdEndAmount(BigDecimal pdEndAmount) {
        this.pdEndAmount = dec(pdEndAmount);
    }

    public void addPdEndAmount(BigDecimal value) {
        this.pdEndAmount = add(this.pdEndAmount, value);
    }

    @SimplePropertyAttribute(alias = "ftotalqty", dbType = Types.DECIMAL)
    public BigDecimal getTotalQty() {
        return totalQty;
    }

    public void setTotalQty(BigDecimal totalQty) {
        this.totalQty = dec(totalQty);
    }

    public void addTotalQty(BigDecimal value) {
        this.totalQty = add(this.totalQty, value);
    }

    /**
     * Amounts use the same DECIMAL mapping as quantities, and their scale is whatever the values
     * carry.
     */
    @SimplePropertyAttribute(alias = "ftotalamount", dbType = Types.DECIMAL)
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * Replaces the amount; addTotalAmount accumulates instead.
     */
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = dec(totalAmount);
    }

    public void addTotalAmount(BigDecimal value) {
        this.totalAmount = add(this.totalAmount, value);
    }

    @SimplePropertyAttribute(alias = "fstdqty", dbType = Types.DECIMAL)
    public BigDecimal getStdQty() {
        return stdQty;
    }

    public void setStdQty(BigDecimal stdQty) {
        this.stdQty = dec(stdQty);
    }

    public void addStdQty(BigDecimal value) {
        this.stdQty = add(this.stdQty, value);
    }

    @SimplePropertyAttribute(alias = "fstdamount", dbType = Types.DECIMAL)
    public BigDecimal getStdAmount() {
        return stdAmount;
    }

    public void setStdAmount(BigDecimal stdAmount) {
        this.stdAmount = dec(stdAmount);
    }

    public void addStdAmount(BigDecimal value) {
        this.stdAmount = add(this.stdAmount, value);
    }

    /**
     * diffQty maps to fdiffqty, while the matching amount below maps to fdiff.
     */
    @SimplePropertyAttribute(alias = "fdiffqty", dbType = Types.DECIMAL)
    public BigDecimal getDiffQty() {
        return diffQty;
    }

    public void setDiffQty(BigDecimal diffQty) {
        this.diffQty = dec(diffQty);
    }

    /**
     * Property diffAmount maps to the shorter column name fdiff.
     */
    @SimplePropertyAttribute(alias = "fdiff", dbType = Types.DECIMAL)
    public BigDecimal getDiffAmount() {
        return diffAmount;
    }

    public void setDiffAmount(BigDecimal diffAmount) {
        this.diffAmount = dec(diffAmount);
    }

    /**
     * Adds to diffAmount in place; a negative addend lowers it, so 10 plus -4 gives 6.
     */
    public void addDiffAmount(BigDecimal value) {
        this.diffAmount = add(this.diffAmount, value);
    }

    /**
     * The cost-update difference columns are fcostupdatediffqty and fcostupdatediffamt; the amount
     * alias is shortened.
     */
    @SimplePropertyAttribute(alias = "fcostupdatediffqty", dbType = Types.DECIMAL)
    public BigDecimal getCostUpdateDiffQty() {
        return costUpdateDiffQty;
    }

    public void setCostUpdateDiffQty(BigDecimal costUpdateDiffQty) {
        this.costUpdateDiffQty = dec(costUpdateDiffQty);
    }

    @SimplePropertyAttribute(alias = "fcostupdatediffamt", dbType = Types.DECIMAL)
    public BigDecimal getCostUpdateDiffAmount() {
        return costUpdateDiffAmount;
    }

    public void setCostUpdateDiffAmount(BigDecimal costUpdateDiffAmount) {
        this.costUpdateDiffAmount = dec(costUpdateDiffAmount);
    }

    /**
     * Same null rule as the other add methods: addCostUpdateDiffAmount(null) leaves the amount
     * unchanged.
     */
    public void addCostUpdateDiffAmount(BigDecimal value) {
        this.costUpdateDiffAmount = add(this.costUpdateDiffAmount, value);
    }
}
