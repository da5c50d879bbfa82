/*
 * Represents the calculation report header table, using the same annotation mapping and dirty
 * tracking as CalcReportEntryRow but only for the columns the difference calculation needs.
 * Besides the mapped columns it keeps two in-memory lists of child rows, one of report entries and
 * one of exception entries. The addNew methods create a child, copy the header id into it, number
 * it after the rows already in its list and append it. The header id must therefore be set before
 * rows are added, because a later setId does not reach rows created earlier.
 */
package kd.macc.sca.algox.restore.common;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.BoolDataEntityState;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.macc.sca.common.costcalc.CalcReportExpEntryRow;

/**
 * 服务于差异核算的成本计算报告单据头,仅包含与差异核算有关的字段
 * */
@DataEntityTypeAttribute(tableName = "t_aca_calcreport", dbRouteKey = "cal")
public class CalcReportHeader {

    private long id;
    private long org;
    private long costAccount;
    private long period;
    private long currency;
    private String billtype;
    private String billno;
    private String billstatus;
    private long executor;
    private Date calcdate;
    private long usetime;
    private String type;
    private int progress;
    /**
     * 单据体差异核算结果
     */
    private List<CalcReportEntryRow> entryRows = new ArrayList<>();
    /**
     * 异常分录：差异率超出上下限的成本核算对象
     */
    private List<CalcReportExpEntryRow> expEntryRows = new ArrayList<>();

    /**
     * Shared by all instances; it is used both to size the dirty bit set and to look up properties
     * by name.
     */
    private static final IDataEntityType dataEntityType = OrmUtils.getDataEntityType(CalcReportHeader.class);
    private BoolDataEntityState dataEntityState;

    public static IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    /**
     * Lazily builds the dirty state with one clear bit per property; synchronized so that first
     * calls from two threads end up with one shared state.
     */
    public final synchronized DataEntityState getDataEntityState() {
        if (this.dataEntityState == null) {
            BitSet dirtyArray = new BitSet(getDataEntityType().getProperties().size());
            this.dataEntityState = new BoolDataEntityState(getDataEntityType().getProperties(), dirtyArray);
        }
        return this.dataEntityState;
    }

    /**
     * The name must equal a property name in the type metadata, as the setters below pass it, for
     * example "CostAccount" for getCostAccount.
     */
    public void setDirtyFlag(String propName) {
        ISimpleProperty prop = (ISimpleProperty) getDataEntityType().getProperties().get(propName);
        getDataEntityState().setDirty(prop, true);
    }

    @SimplePropertyAttribute(isPrimaryKey = true, alias = "fid", dbType = -5)
    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
        setDirtyFlag("Id");
    }

    @SimplePropertyAttribute(alias = "forgid", dbType = -5)
    public long getOrg() {
        return this.org;
    }

    public void setOrg(long org) {
        this.org = org;
        setDirtyFlag("Org");
    }

    @SimplePropertyAttribute(alias = "fbillno", dbType = -9)
    public String getBillno() {
        return this.billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
        setDirtyFlag("Billno");
    }

    @SimplePropertyAttribute(alias = "fbillstatus", dbType = 1)
    public String getBillstatus() {
        return this.billstatus;
    }

    public void setBillstatus(String billstatus) {
        this.billstatus = billstatus;
        setDirtyFlag("Billstatus");
    }

    @SimplePropertyAttribute(alias = "fcostaccountid", dbType = -5)
    public long getCostAccount() {
        return this.costAccount;
    }

    public void setCostAccount(long costAccount) {
        this.costAccount = costAccount;
        setDirtyFlag("CostAccount");
    }

    @SimplePropertyAttribute(alias = "fperiodid", dbType = -5)
    public long getPeriod() {
        return this.period;
    }

    public void setPeriod(long period) {
        this.period = period;
        setDirtyFlag("Period");
    }

    @SimplePropertyAttribute(alias = "fcurrencyid", dbType = -5)
    public long getCurrency() {
        return this.currency;
    }

    public void setCurrency(long currency) {
        this.currency = currency;
        setDirtyFlag("Currency");
    }

    @SimplePropertyAttribute(alias = "fexecutorid", dbType = -5)
    public long getExecutor() {
        return this.executor;
    }

    public void setExecutor(long executor) {
        this.executor = executor;
        setDirtyFlag("Executor");
    }

    /**
     * The calcdate value is stored in the fstarttime column, so queries on that column see this
     * date.
     */
    @SimplePropertyAttribute(alias = "fstarttime", dbType = 91)
    public Date getCalcdate() {
        return this.calcdate;
    }

    public void setCalcdate(Date calcdate) {
        this.calcdate = calcdate;
        setDirtyFlag("Calcdate");
    }

    @SimplePropertyAttribute(alias = "fbilltype", dbType = 1)
    public String getBilltype() {
        return this.billtype;
    }

    public void setBilltype(String billtype) {
        this.billtype = billtype;
        setDirtyFlag("Billtype");
    }

    @SimplePropertyAttribute(alias = "fusetime", dbType = -5)
    public Long getUsetime() {
        return this.usetime;
    }

    /**
     * The field is a primitive long, so passing null here throws NullPointerException when the
     * argument is unboxed, and getUsetime never returns null.
     */
    public void setUsetime(Long usetime) {
        this.usetime = usetime;
        setDirtyFlag("Usetime");
    }

    @SimplePropertyAttribute(alias = "ftype", dbType = 1)
    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
        setDirtyFlag("Type");
    }

    @SimplePropertyAttribute(alias = "fprogress", dbType = 4)
    public int getProgress() {
        return this.progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        setDirtyFlag("Progress");
    }

    /**
     * Returns the live list rather than a copy, so rows a caller adds or removes change the header
     * directly, and rows added this way get no id or sequence from the header.
     */
    public List<CalcReportEntryRow> getEntryRows() {
        return entryRows;
    }

    /**
     * Numbers the new row from the current list size, not from the highest existing sequence: with
     * two rows present the new row gets seq 3, and after one row is removed from a three-row list
     * the next row also gets seq 3.
     */
    public CalcReportEntryRow addNewEntryRow() {
        CalcReportEntryRow row = new CalcReportEntryRow();
        // The header id is read at this moment, so a header whose id is still 0 gives its rows id
        // 0.
        row.setId(getId());
        row.setSeq(entryRows.size() + 1);
        entryRows.add(row);
        return row;
    }

    /**
     * Same as addNewEntryRow for the exception entry: the row takes the header id and the next
     * sequence number.
     */
    public CalcReportExpEntryRow addNewExpEntryRow() {
        CalcReportExpEntryRow row = new CalcReportExpEntryRow();
        row.setId(getId());
        // Exception rows are numbered in their own list, so the first exception row gets seq 1
        // however many entry rows exist.
        row.setSeq(expEntryRows.size() + 1);
        expEntryRows.add(row);
        return row;
    }

}
