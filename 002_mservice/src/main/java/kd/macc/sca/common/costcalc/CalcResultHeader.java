/*
 * Holds one cost-calculation result header and its in-memory lines: ordinary entry rows,
 * manufacturing-fee rows and a separately held total row. Each added row takes the header id at
 * the moment it is created. Id setters turn null into 0 and text setters turn null into "", so
 * those getters never return null; only the two dates can be null. The annotated getters map the
 * properties to columns of t_sca_calcresult. Before a recalculation, clearSpecialEntry removes
 * rows of a calculation type so they are not appended twice.
 */
package kd.macc.sca.common.costcalc;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * 成本计算结果单单据头(sca_calcresult)：一张单据对应 期间-成本账簿-成本中心-币别-成本核算对象。
 * 分录行在内存中随单据头生成，由调用方按分录类型分别保存；合计行(计算类型 5)也记在 totalRow。
 */
@DataEntityTypeAttribute(tableName = "t_sca_calcresult", dbRouteKey = "cal")
public class CalcResultHeader {

    /**
     * Resolved once when the class loads and shared by every header instance.
     */
    private static final IDataEntityType dataEntityType = OrmUtils.getDataEntityType(CalcResultHeader.class);

    private Long id = 0L;
    private String billNo = "";
    private String billStatus = "";
    private String bizStatus = "";
    private Date bizDate;
    private Long org = 0L;
    private Long costAccount = 0L;
    private Long costCenter = 0L;
    private Long currency = 0L;
    private Long period = 0L;
    private Long costObject = 0L;
    private Long modifier = 0L;
    private Date modifyTime;
    /**
     * The getters return these lists themselves, so a caller that adds or removes items through a
     * getter changes this header directly.
     */
    private final List<CalcResultEntryRow> entryRows = new ArrayList<>();
    private final List<CalcResultMfgEntryRow> mfgEntryRows = new ArrayList<>();
    /**
     * Kept outside both lists and filled only through setTotalRow; it is null until then.
     */
    private CalcResultEntryRow totalRow;

    public static IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    /** 新增分录行，行的单据id取当前单据头id(先设置单据头id) */
    public CalcResultEntryRow addNew() {
        CalcResultEntryRow row = new CalcResultEntryRow();
        // The id is copied now, so a header id set later does not reach rows that were already
        // added.
        row.setId(getId());
        entryRows.add(row);
        return row;
    }

    /** 新增制造费用分录行 */
    public CalcResultMfgEntryRow addMfgFeeEntry(String mfgType) {
        CalcResultMfgEntryRow row = new CalcResultMfgEntryRow();
        row.setId(getId());
        row.setMfgType(mfgType);
        // The sequence is 1-based and comes from the current list size: with two fee rows present,
        // the new row gets 3. clearSpecialEntry never touches this list.
        row.setSeq(mfgEntryRows.size() + 1);
        mfgEntryRows.add(row);
        return row;
    }

    /** 清除指定计算类型的分录行(dataType 非空时只清该数据类型的行)，重算时避免重复追加 */
    public void clearSpecialEntry(String calType, String dataType) {
        // A null dataType matches every data type, so clearSpecialEntry("5", null) removes all
        // rows of calculation type 5. A non-null dataType must also match exactly.
        entryRows.removeIf(row -> row.getCalType().equals(calType)
                && (dataType == null || row.getDataType().equals(dataType)));
    }

    public List<CalcResultEntryRow> getEntryRows() {
        return entryRows;
    }

    public List<CalcResultMfgEntryRow> getMfgEntryRows() {
        return mfgEntryRows;
    }

    public CalcResultEntryRow getTotalRow() {
        return totalRow;
    }

    public void setTotalRow(CalcResultEntryRow totalRow) {
        this.totalRow = totalRow;
    }

    @SimplePropertyAttribute(isPrimaryKey = true, alias = "fid", dbType = Types.BIGINT)
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        // Null becomes 0, so rows added afterwards still receive a non-null id.
        this.id = id(id);
    }

    @SimplePropertyAttribute(alias = "fbillno", dbType = Types.VARCHAR)
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo == null ? "" : billNo;
    }

    @SimplePropertyAttribute(alias = "fbillstatus", dbType = Types.VARCHAR)
    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus == null ? "" : billStatus;
    }

    @SimplePropertyAttribute(alias = "fbizstatus", dbType = Types.VARCHAR)
    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus == null ? "" : bizStatus;
    }

    @SimplePropertyAttribute(alias = "forgid", dbType = Types.BIGINT)
    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = id(org);
    }

    @SimplePropertyAttribute(alias = "fcostaccountid", dbType = Types.BIGINT)
    public Long getCostAccount() {
        return costAccount;
    }

    public void setCostAccount(Long costAccount) {
        this.costAccount = id(costAccount);
    }

    @SimplePropertyAttribute(alias = "fcostcenterid", dbType = Types.BIGINT)
    public Long getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(Long costCenter) {
        this.costCenter = id(costCenter);
    }

    @SimplePropertyAttribute(alias = "fcurrencyid", dbType = Types.BIGINT)
    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = id(currency);
    }

    @SimplePropertyAttribute(alias = "fperiodid", dbType = Types.BIGINT)
    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = id(period);
    }

    @SimplePropertyAttribute(alias = "fcostobjectid", dbType = Types.BIGINT)
    public Long getCostObject() {
        return costObject;
    }

    public void setCostObject(Long costObject) {
        this.costObject = id(costObject);
    }

    @SimplePropertyAttribute(alias = "fmodifierid", dbType = Types.BIGINT)
    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = id(modifier);
    }

    @SimplePropertyAttribute(alias = "fbizdate", dbType = Types.TIMESTAMP)
    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        // Dates are stored as given, null included, and unlike the id and text fields they have no
        // default.
        this.bizDate = bizDate;
    }

    @SimplePropertyAttribute(alias = "fmodifytime", dbType = Types.TIMESTAMP)
    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * The null-to-0 rule behind every Long setter, matching the 0 used in the field initialisers.
     */
    private static Long id(Long value) {
        return value == null ? Long.valueOf(0L) : value;
    }
}
