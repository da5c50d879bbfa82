/*
 * Carries one manufacturing-overhead unabsorbed line of a cost result: the cost object, element,
 * sub-element, line type and product type, plus quantity and amount pairs for the opening,
 * current, difference, closing and cumulative-difference figures. CalcResultHeader.addMfgFeeEntry
 * creates rows and stamps their id, type and sequence; the caller then fills in the figures. Every
 * figure starts at zero and passes through dec when set. Apart from the opening pair and the
 * current quantity, each figure also has an add method that builds on the current value instead of
 * replacing it. Only the getters carrying SimplePropertyAttribute map to columns of
 * t_sca_calcresult_unabsorbentry.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;
import java.sql.Types;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * 成本计算结果单的制造费用未吸收分录行(sca_calcresult.unabsorbentry)：期初、本期、差异、期末、累计差异。
 * 上期累计差异只用于本次计算，不入库。
 */
@DataEntityTypeAttribute(tableName = "t_sca_calcresult_unabsorbentry", dbRouteKey = "cal")
public class CalcResultMfgEntryRow extends AbstractCalcResultRow {

    /**
     * Resolved once from this class's annotations and shared by all rows.
     */
    private static final IDataEntityType dataEntityType = OrmUtils.getDataEntityType(CalcResultMfgEntryRow.class);

    /** 所属成本核算对象 */
    private Long costObjectId = 0L;
    /** 成本要素 */
    private Long mfgElement = 0L;
    /** 子要素 */
    private Long mfgSubElement = 0L;
    /** 分录类型：1 明细、5 合计 */
    private String mfgType = "";
    /** 产品类型 */
    private String productType = "";
    /**
     * The opening pair has no add method, so these values are only ever replaced.
     */
    private BigDecimal mfgPdStartQty = BigDecimal.ZERO;
    private BigDecimal mfgPdStartAmt = BigDecimal.ZERO;
    /**
     * Current-period figures; only the amount can be built up through addMfgPdCurrAmt, so the
     * quantity is set in one step.
     */
    private BigDecimal mfgPdCurrQty = BigDecimal.ZERO;
    private BigDecimal mfgPdCurrAmt = BigDecimal.ZERO;
    /**
     * Period difference figures; both the quantity and the amount can be built up.
     */
    private BigDecimal mfgPdDiffQty = BigDecimal.ZERO;
    private BigDecimal mfgPdDiffAmt = BigDecimal.ZERO;
    /**
     * Closing figures; both can be built up like the difference pair.
     */
    private BigDecimal mfgPdEndQty = BigDecimal.ZERO;
    private BigDecimal mfgPdEndAmt = BigDecimal.ZERO;
    /**
     * The cumulative difference that is written to the table, as opposed to the previous-period
     * pair below, which only feeds this run.
     */
    private BigDecimal mfgTotalDiffQty = BigDecimal.ZERO;
    private BigDecimal mfgTotalDiffAmt = BigDecimal.ZERO;
    /** 上期累计未吸收差异 */
    private BigDecimal mfgPreTotalDiffQty = BigDecimal.ZERO;
    /**
     * The amount half of the previous-period pair, which is also kept out of the table.
     */
    private BigDecimal mfgPreTotalDiffAmt = BigDecimal.ZERO;

    public static IDataEntityType getDataEntityType() {
        return dataEntityType;
    }




    @SimplePropertyAttribute(alias = "fmfgobjid", dbType = Types.BIGINT)
    public Long getCostObjectId() {
        return costObjectId;
    }

    public void setCostObjectId(Long costObjectId) {
        // Goes through the inherited id helper, as the element and sub-element setters do.
        this.costObjectId = id(costObjectId);
    }

    @SimplePropertyAttribute(alias = "fmfgelementid", dbType = Types.BIGINT)
    public Long getMfgElement() {
        return mfgElement;
    }

    public void setMfgElement(Long mfgElement) {
        this.mfgElement = id(mfgElement);
    }

    @SimplePropertyAttribute(alias = "fmfgsubelementid", dbType = Types.BIGINT)
    public Long getMfgSubElement() {
        return mfgSubElement;
    }

    public void setMfgSubElement(Long mfgSubElement) {
        this.mfgSubElement = id(mfgSubElement);
    }

    @SimplePropertyAttribute(alias = "fmfgtype", dbType = Types.VARCHAR)
    public String getMfgType() {
        return mfgType;
    }

    public void setMfgType(String mfgType) {
        // Null becomes "", so a row created by addMfgFeeEntry(null) holds an empty type rather
        // than null.
        this.mfgType = mfgType == null ? "" : mfgType;
    }

    @SimplePropertyAttribute(alias = "fmfgprotype", dbType = Types.VARCHAR)
    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType == null ? "" : productType;
    }

    @SimplePropertyAttribute(alias = "fmfgpdstartqty", dbType = Types.DECIMAL)
    public BigDecimal getMfgPdStartQty() {
        return mfgPdStartQty;
    }

    public void setMfgPdStartQty(BigDecimal mfgPdStartQty) {
        this.mfgPdStartQty = dec(mfgPdStartQty);
    }

    @SimplePropertyAttribute(alias = "fmfgpdstartamt", dbType = Types.DECIMAL)
    public BigDecimal getMfgPdStartAmt() {
        return mfgPdStartAmt;
    }

    public void setMfgPdStartAmt(BigDecimal mfgPdStartAmt) {
        this.mfgPdStartAmt = dec(mfgPdStartAmt);
    }

    @SimplePropertyAttribute(alias = "fmfgpdcurrqty", dbType = Types.DECIMAL)
    public BigDecimal getMfgPdCurrQty() {
        return mfgPdCurrQty;
    }

    public void setMfgPdCurrQty(BigDecimal mfgPdCurrQty) {
        this.mfgPdCurrQty = dec(mfgPdCurrQty);
    }

    @SimplePropertyAttribute(alias = "fmfgpdcurramt", dbType = Types.DECIMAL)
    public BigDecimal getMfgPdCurrAmt() {
        return mfgPdCurrAmt;
    }

    public void setMfgPdCurrAmt(BigDecimal mfgPdCurrAmt) {
        this.mfgPdCurrAmt = dec(mfgPdCurrAmt);
    }

    public void addMfgPdCurrAmt(BigDecimal value) {
        // Passes the current amount and value to add instead of replacing the amount, so several
        // calls can contribute to one row; setMfgPdCurrAmt resets it.
        this.mfgPdCurrAmt = add(this.mfgPdCurrAmt, value);
    }

    @SimplePropertyAttribute(alias = "fmfgpddiffqty", dbType = Types.DECIMAL)
    public BigDecimal getMfgPdDiffQty() {
        return mfgPdDiffQty;
    }

    public void setMfgPdDiffQty(BigDecimal mfgPdDiffQty) {
        this.mfgPdDiffQty = dec(mfgPdDiffQty);
    }

    public void addMfgPdDiffQty(BigDecimal value) {
        this.mfgPdDiffQty = add(this.mfgPdDiffQty, value);
    }

    @SimplePropertyAttribute(alias = "fmfgpddiffamt", dbType = Types.DECIMAL)
    public BigDecimal getMfgPdDiffAmt() {
        return mfgPdDiffAmt;
    }

    public void setMfgPdDiffAmt(BigDecimal mfgPdDiffAmt) {
        this.mfgPdDiffAmt = dec(mfgPdDiffAmt);
    }

    public void addMfgPdDiffAmt(BigDecimal value) {
        this.mfgPdDiffAmt = add(this.mfgPdDiffAmt, value);
    }

    @SimplePropertyAttribute(alias = "fmfgpdendqty", dbType = Types.DECIMAL)
    public BigDecimal getMfgPdEndQty() {
        return mfgPdEndQty;
    }

    public void setMfgPdEndQty(BigDecimal mfgPdEndQty) {
        this.mfgPdEndQty = dec(mfgPdEndQty);
    }

    public void addMfgPdEndQty(BigDecimal value) {
        this.mfgPdEndQty = add(this.mfgPdEndQty, value);
    }

    @SimplePropertyAttribute(alias = "fmfgpdendamt", dbType = Types.DECIMAL)
    public BigDecimal getMfgPdEndAmt() {
        return mfgPdEndAmt;
    }

    public void setMfgPdEndAmt(BigDecimal mfgPdEndAmt) {
        this.mfgPdEndAmt = dec(mfgPdEndAmt);
    }

    public void addMfgPdEndAmt(BigDecimal value) {
        this.mfgPdEndAmt = add(this.mfgPdEndAmt, value);
    }

    @SimplePropertyAttribute(alias = "fmfgtotaldiffqty", dbType = Types.DECIMAL)
    public BigDecimal getMfgTotalDiffQty() {
        return mfgTotalDiffQty;
    }

    public void setMfgTotalDiffQty(BigDecimal mfgTotalDiffQty) {
        this.mfgTotalDiffQty = dec(mfgTotalDiffQty);
    }

    public void addMfgTotalDiffQty(BigDecimal value) {
        this.mfgTotalDiffQty = add(this.mfgTotalDiffQty, value);
    }

    @SimplePropertyAttribute(alias = "fmfgtotaldiffamt", dbType = Types.DECIMAL)
    public BigDecimal getMfgTotalDiffAmt() {
        return mfgTotalDiffAmt;
    }

    public void setMfgTotalDiffAmt(BigDecimal mfgTotalDiffAmt) {
        this.mfgTotalDiffAmt = dec(mfgTotalDiffAmt);
    }

    public void addMfgTotalDiffAmt(BigDecimal value) {
        this.mfgTotalDiffAmt = add(this.mfgTotalDiffAmt, value);
    }

    /**
     * Neither this getter nor the amount getter below carries SimplePropertyAttribute, which is
     * why this pair has no column while the other figures do.
     */
    public BigDecimal getMfgPreTotalDiffQty() {
        return mfgPreTotalDiffQty;
    }

    public void setMfgPreTotalDiffQty(BigDecimal mfgPreTotalDiffQty) {
        this.mfgPreTotalDiffQty = dec(mfgPreTotalDiffQty);
    }

    public BigDecimal getMfgPreTotalDiffAmt() {
        return mfgPreTotalDiffAmt;
    }

    public void setMfgPreTotalDiffAmt(BigDecimal mfgPreTotalDiffAmt) {
        this.mfgPreTotalDiffAmt = dec(mfgPreTotalDiffAmt);
    }
}
