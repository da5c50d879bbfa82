/*
 * Maps one row of the cost calculation report entry table to a plain object through ORM
 * annotations on its getters, and records which columns were changed. Each setter stores the value
 * and then calls setDirtyFlag with a property name. That method finds the property in the
 * class-wide type metadata and sets its bit in a per-instance state, which is built on first use.
 * The string passed to setDirtyFlag must match a property name in that metadata, so renaming a
 * getter means changing the string in its setter too.
 */
package kd.macc.sca.algox.restore.common;

import java.util.BitSet;

import kd.bos.dataentity.entity.BoolDataEntityState;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * 服务于差异核算的成本计算报告单据体，定义也需要的FIELD
 * */
@DataEntityTypeAttribute(tableName = "t_aca_calcreportentry", dbRouteKey = "cal")
public class CalcReportEntryRow {

    private long entryId;
    private long id;
    private int seq;
    private String item;
    private String result;
    private String cnsmtime;
    private String checkdesc;

    /**
     * Built once from the class annotations and shared by every instance; getDataEntityType hands
     * out this same object.
     */
    private static final IDataEntityType dataEntityType = OrmUtils.getDataEntityType(CalcReportEntryRow.class);
    private BoolDataEntityState dataEntityState;

    public static IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    /**
     * On first call this builds the state with a bit set sized to the property count and all bits
     * clear, so no property starts dirty; it is synchronized so concurrent first calls on one row
     * cannot build two states and lose a flag.
     */
    public final synchronized DataEntityState getDataEntityState() {
        if (this.dataEntityState == null) {
            BitSet dirtyArray = new BitSet(getDataEntityType().getProperties().size());
            this.dataEntityState = new BoolDataEntityState(getDataEntityType().getProperties(), dirtyArray);
        }
        return this.dataEntityState;
    }

    public void setDirtyFlag(String propName) {
        ISimpleProperty prop = (ISimpleProperty) getDataEntityType().getProperties().get(propName);
        // Marks the property dirty on every set, even when the new value equals the old one.
        getDataEntityState().setDirty(prop, true);
    }

    @SimplePropertyAttribute(isPrimaryKey = true, alias = "fentryid", dbType = -5)
    public long getEntryId() {
        return this.entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
        setDirtyFlag("EntryId");
    }

    /**
     * Holds the parent header id, which CalcReportHeader.addNewEntryRow copies in, while entryId
     * is this row's own key.
     */
    @SimplePropertyAttribute(alias = "fid", dbType = -5)
    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
        setDirtyFlag("Id");
    }

    @SimplePropertyAttribute(alias = "fseq", dbType = 4)
    public int getSeq() {
        return this.seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
        setDirtyFlag("Seq");
    }

    @SimplePropertyAttribute(alias = "fitem", dbType = -9)
    public String getItem() {
        return this.item;
    }

    public void setItem(String item) {
        this.item = item;
        setDirtyFlag("Item");
    }

    @SimplePropertyAttribute(alias = "fresult", dbType = 1)
    public String getResult() {
        return this.result;
    }

    public void setResult(String result) {
        this.result = result;
        setDirtyFlag("Result");
    }

    @SimplePropertyAttribute(alias = "fcnsmtime", dbType = -9)
    public String getCnsmtime() {
        return this.cnsmtime;
    }

    public void setCnsmtime(String cnsmtime) {
        this.cnsmtime = cnsmtime;
        setDirtyFlag("Cnsmtime");
    }

    @SimplePropertyAttribute(alias = "fcheckdesc", dbType = -9)
    public String getCheckdesc() {
        return this.checkdesc;
    }

    public void setCheckdesc(String checkdesc) {
        this.checkdesc = checkdesc;
        setDirtyFlag("Checkdesc");
    }

}
