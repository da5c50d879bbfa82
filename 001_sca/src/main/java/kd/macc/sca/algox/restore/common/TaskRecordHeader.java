/*
 * Maps one row of table t_sca_taskrecord, routed by the cal key, using the same dirty-tracking
 * scheme as the entry row class. That scheme is a static type read once from the annotated
 * getters, a per-instance state built on first use, and setters that store a value and then flag
 * its property by name. The header also holds an in-memory map of entry row objects. That map has
 * no property annotation and is handed out as the live map for callers to fill and read.
 */
package kd.macc.sca.algox.restore.common;

import java.sql.Types;
import java.util.BitSet;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.BoolDataEntityState;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

@DataEntityTypeAttribute(tableName = "t_sca_taskrecord", dbRouteKey = "cal")
public  class TaskRecordHeader {
    /**
     * Primary key, kept in column fid. Entry row objects also carry a value in their own fid
     * column.
     */
    private long id;

    private String taskName;

    private long taskConfig;

    private String status;

    private long executor;

    private Date startTime;

    private long time;

    private int progress;

    private String nextPage;

    private String nextPagePara;

    private String nextPagePara_Tag;

    /**
     * Read once from this class's annotations and shared by all instances.
     */
    private static final IDataEntityType dataEntityType = OrmUtils.getDataEntityType(TaskRecordHeader.class);

    public static IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    private BoolDataEntityState dataEntityState;

    /**
     * 存储任务记录的分录行数据
     */
    private Map<Long, TaskRecordEntryRow> entryRows = new LinkedHashMap<Long, TaskRecordEntryRow>();

    /**
     * Lazily creates the state under the instance lock, with all bits clear, so a new header
     * reports no dirty properties.
     */
    public final synchronized DataEntityState getDataEntityState() {
        if (this.dataEntityState == null){
            BitSet dirtyArray = new BitSet(getDataEntityType().getProperties().size());
            dataEntityState = new BoolDataEntityState(getDataEntityType().getProperties(), dirtyArray);

        }
        return dataEntityState;
    }

    /**
     * The name must exactly match a property of the shared type, for example setStatus passes
     * Status.
     */
    public void setDirtyFlag(String propName){
        ISimpleProperty prop = (ISimpleProperty) getDataEntityType().getProperties().get(propName);
        this.getDataEntityState().setDirty(prop,true);
    }

    @SimplePropertyAttribute(isPrimaryKey = true,alias = "fid",dbType = Types.BIGINT )
    public long getId() {
        return id;
    }


    public void setId(long id) {
        this.id = id;
        // Flagged on every call, even if the id is unchanged.
        this.setDirtyFlag("Id");
    }

    @SimplePropertyAttribute(alias = "ftaskname",dbType = Types.NVARCHAR )
    public String getTaskName() {
        return taskName;
    }


    public void setTaskName(String taskName) {
        this.taskName = taskName;
        this.setDirtyFlag("TaskName");
    }

    @SimplePropertyAttribute(alias = "ftaskconfigid",dbType = Types.BIGINT )
    public long getTaskConfig() {
        return taskConfig;
    }


    public void setTaskConfig(long taskConfig) {
        this.taskConfig = taskConfig;
        this.setDirtyFlag("TaskConfig");
    }

    @SimplePropertyAttribute(alias = "fstatus",dbType = Types.CHAR )
    public String getStatus() {
        return status;
    }


    public void setStatus(String status) {
        this.status = status;
        this.setDirtyFlag("Status");
    }

    @SimplePropertyAttribute(alias = "fexecutorid",dbType = Types.BIGINT )
    public long getExecutor() {
        return executor;
    }


    public void setExecutor(long executor) {
        this.executor = executor;
        this.setDirtyFlag("Executor");
    }

    /**
     * Declared as Types.DATE although the field is a java.util.Date.
     */
    @SimplePropertyAttribute(alias = "fstarttime",dbType = Types.DATE )
    public Date getStartTime() {
        return startTime;
    }


    public void setStartTime(Date startTime) {
        this.startTime = startTime;
        this.setDirtyFlag("StartTime");
    }

    @SimplePropertyAttribute(alias = "ftime",dbType = Types.BIGINT )
    public long getTime() {
        return time;
    }


    public void setTime(long time) {
        this.time = time;
        this.setDirtyFlag("Time");
    }

    @SimplePropertyAttribute(alias = "fprogress",dbType = Types.INTEGER )
    public int getProgress() {
        return progress;
    }


    /**
     * Any int is stored as given. No bounds are applied here.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        this.setDirtyFlag("Progress");
    }

    @SimplePropertyAttribute(alias = "fnextpage",dbType = Types.VARCHAR )
    public String getNextPage() {
        return nextPage;
    }


    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
        this.setDirtyFlag("NextPage");
    }

    @SimplePropertyAttribute(alias = "fnextpagepara",dbType = Types.VARCHAR )
    public String getNextPagePara() {
        return nextPagePara;
    }


    public void setNextPagePara(String nextPagePara) {
        this.nextPagePara = nextPagePara;
        this.setDirtyFlag("NextPagePara");
    }

    /**
     * Companion column to nextPagePara, mapped as a CLOB rather than a VARCHAR.
     */
    @SimplePropertyAttribute(alias = "fnextpagepara_tag",dbType = Types.CLOB )
    public String getNextPagePara_Tag() {
        return nextPagePara_Tag;
    }


    public void setNextPagePara_Tag(String nextPagePara_Tag) {
        this.nextPagePara_Tag = nextPagePara_Tag;
        this.setDirtyFlag("NextPagePara_Tag");
    }


    /**
     * Returns the map itself, not a copy, so rows put into it stay on this header. The
     * LinkedHashMap iterates in insertion order, and putting an existing key replaces that row
     * without moving its position.
     */
    public Map<Long, TaskRecordEntryRow> getEntryRows() {
        return entryRows;
    }

}
