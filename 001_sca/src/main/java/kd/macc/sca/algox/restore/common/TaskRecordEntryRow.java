/*
 * Maps one row of table t_sca_taskrecordentry, routed by the cal key, to a plain object whose
 * annotated getters name each column and its JDBC type. The column metadata is read once per class
 * into a shared static type, and each instance builds its own dirty-tracking state from that type
 * the first time it is needed. Every setter stores its value and then flags its property by name,
 * so the state records which columns have been assigned since the object was created.
 */
package kd.macc.sca.algox.restore.common;

import java.sql.Types;
import java.util.BitSet;
import java.util.Date;

import kd.bos.dataentity.entity.BoolDataEntityState;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

@DataEntityTypeAttribute(tableName = "t_sca_taskrecordentry", dbRouteKey = "cal")
public  class TaskRecordEntryRow {
    /**
     * Primary key of the entry row, kept in column fentryid.
     */
    private long entryId;

    /**
     * Kept in column fid, the same column name that the header class uses for its primary key.
     */
    private long id;

    private int seq;

    private long detailConfig;

    private String detail;

    private String subName;

    private Date subStartIime;

    private long subTime;

    private String subStatus;

    private String remark;

    private String subNextEntity;

    private String subParam;

    private String subParam_Tag;

    /**
     * Built once when the class is loaded, from the annotations on this class, and shared by every
     * instance and by the state objects they create.
     */
    private static final IDataEntityType dataEntityType = OrmUtils.getDataEntityType(TaskRecordEntryRow.class);

    public static IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    private BoolDataEntityState dataEntityState;

    /**
     * Synchronized so that concurrent first calls on one instance create a single state object.
     * The BitSet starts with every bit clear, so no property counts as dirty until a setter runs.
     * The property count only sets its initial capacity.
     */
    public final synchronized DataEntityState getDataEntityState() {
        if (this.dataEntityState == null) {
            BitSet dirtyArray = new BitSet(getDataEntityType().getProperties().size());
            dataEntityState = new BoolDataEntityState(getDataEntityType().getProperties(), dirtyArray);
        }
        return dataEntityState;
    }

    /**
     * Finds the property by its exact name in the shared type and marks it dirty. The name must
     * match a property the type knows, and each setter passes its getter name without the get
     * prefix, for example setSeq passes Seq.
     */
    public void setDirtyFlag(String propName){
        ISimpleProperty prop = (ISimpleProperty) getDataEntityType().getProperties().get(propName);
        this.getDataEntityState().setDirty(prop, true);
    }

    /**
     * isPrimaryKey marks the key column, alias gives the column name and dbType gives the JDBC
     * type used for it.
     */
    @SimplePropertyAttribute(isPrimaryKey = true,alias = "fentryid",dbType = Types.BIGINT )
    public long getEntryId() {
        return entryId;
    }


    public void setEntryId(long entryId) {
        this.entryId = entryId;
        // The flag is set even when the new value equals the old one, because no comparison is
        // made.
        this.setDirtyFlag("EntryId");
    }

    @SimplePropertyAttribute(alias = "fid",dbType = Types.BIGINT )
    public long getId() {
        return id;
    }


    public void setId(long id) {
        this.id = id;
        this.setDirtyFlag("Id");
    }

    @SimplePropertyAttribute(alias = "fseq",dbType = Types.INTEGER )
    public int getSeq() {
        return seq;
    }


    public void setSeq(int seq) {
        this.seq = seq;
        this.setDirtyFlag("Seq");
    }

    @SimplePropertyAttribute(alias = "fdetailconfigid",dbType = Types.BIGINT )
    public long getDetailConfig() {
        return detailConfig;
    }


    public void setDetailConfig(long detailConfig) {
        this.detailConfig = detailConfig;
        this.setDirtyFlag("DetailConfig");
    }

    @SimplePropertyAttribute(alias = "fdetail",dbType = Types.VARCHAR )
    public String getDetail() {
        return detail;
    }


    public void setDetail(String detail) {
        this.detail = detail;
        this.setDirtyFlag("Detail");
    }

    @SimplePropertyAttribute(alias = "fsubname",dbType = Types.VARCHAR )
    public String getSubName() {
        return subName;
    }


    public void setSubName(String subName) {
        this.subName = subName;
        this.setDirtyFlag("SubName");
    }

    /**
     * The property name passed to setDirtyFlag in the setter must keep the spelling SubStartIime
     * so that it matches this getter.
     */
    @SimplePropertyAttribute(alias = "fsubstarttime",dbType = Types.DATE )
    public Date getSubStartIime() {
        return subStartIime;
    }


    public void setSubStartIime(Date subStartIime) {
        this.subStartIime = subStartIime;
        this.setDirtyFlag("SubStartIime");
    }

    @SimplePropertyAttribute(alias = "fsubtime",dbType = Types.BIGINT )
    public long getSubTime() {
        return subTime;
    }


    /**
     * Any long is accepted and stored as is, with no range check.
     */
    public void setSubTime(long subTime) {
        this.subTime = subTime;
        this.setDirtyFlag("SubTime");
    }

    @SimplePropertyAttribute(alias = "fsubstatus",dbType = Types.CHAR )
    public String getSubStatus() {
        return subStatus;
    }


    public void setSubStatus(String subStatus) {
        this.subStatus = subStatus;
        this.setDirtyFlag("SubStatus");
    }

    @SimplePropertyAttribute(alias = "fremark",dbType = Types.NVARCHAR )
    public String getRemark() {
        return remark;
    }


    public void setRemark(String remark) {
        this.remark = remark;
        this.setDirtyFlag("Remark");
    }

    @SimplePropertyAttribute(alias = "fsubnextentity",dbType = Types.VARCHAR )
    public String getSubNextEntity() {
        return subNextEntity;
    }


    public void setSubNextEntity(String subNextEntity) {
        this.subNextEntity = subNextEntity;
        this.setDirtyFlag("SubNextEntity");
    }

    @SimplePropertyAttribute(alias = "fsubparam",dbType = Types.VARCHAR )
    public String getSubParam() {
        return subParam;
    }


    public void setSubParam(String subParam) {
        this.subParam = subParam;
        this.setDirtyFlag("SubParam");
    }

    /**
     * Companion column to subParam, mapped as a CLOB rather than a VARCHAR.
     */
    @SimplePropertyAttribute(alias = "fsubparam_tag",dbType = Types.CLOB )
    public String getSubParam_Tag() {
        return subParam_Tag;
    }


    /**
     * The name passed must be SubParam_Tag, underscore and case included, to match the getter.
     */
    public void setSubParam_Tag(String subParam_Tag) {
        this.subParam_Tag = subParam_Tag;
        this.setDirtyFlag("SubParam_Tag");
    }


}
