/*
 * Holds the field keys of a task record, on top of those inherited from BaseBillProp. The header
 * keys cover task name, times, status, progress, executor and linked configuration. Then come the
 * per-step entry fields, the keys for progress display, and the string status codes written to
 * steps. Step rows are found by their seq value, as DebugInfoMsgHandler does when it appends text
 * to a step.
 */
package kd.macc.sca.algox.constants;

public class TaskRecordProp extends BaseBillProp {

    public static final String TASKNAME = "taskname";// 任务名称
    public static final String STARTTIME = "starttime";// 任务开始时间
    public static final String TIME = "time";
    public static final String STATUS = "status";
    public static final String PROGRESS = "progress";
    public static final String EXECUTOR = "executor";
    public static final String TASKCONFIG = "taskconfig";//关联任务配置
    //下面字段临时字段
    public static final String NEXTPAGE = "nextpage";//下一单据
    public static final String NEXTPAGEPARA = "nextpagepara";//查询条件
    //获取子表
    public static final String ENTITYENTRY = "entryentity";
    public static final String SEQ = "seq";
    public static final String SUBNAME = "subname";
    public static final String SUBSTARTTIME = "substarttime";// 子任务开始时间
    public static final String SUBTIME = "subtime";
    public static final String SUBSTATUS = "substatus";
    public static final String DETAIL = "detail";//子任务执行log
    public static final String REMARK="remark";//备注

    public static final String DETAILCONFIG = "detailconfig";
    public static final String SUBNEXTENTITY = "subnextentity";
    /**
     * DebugInfoMsgHandler reads and writes this key with _tag appended, subparam_tag, to hold a
     * step's long parameter text.
     */
    public static final String SBUPARAM="subparam";//各步骤 参数配置

    // 进度条显示
    public static final String TOTALSTEP ="totalStep";//总步骤数
    /**
     * These progress display keys use camel case, unlike the lower-case field keys above, so they
     * must be typed exactly as written.
     */
    public static final String DONESTEP ="doneStep";//已完成步骤数
    public static final String DOINGSTEP ="doingStep";//进行中步骤数
    public static final String TASKDETAILINFOS ="taskDetailInfos";//任务步骤列表
    public static final String TASKSTEPS ="tasksteps";//配置步骤列表
    public static final String CURRSTEPLAB ="currsteplab";//当前步骤
    public static final String TASKCONFIGID ="taskConfigId";//任务配置ID
    public static final String TASKRECORDID ="taskRecordId";//任务记录ID


    //@ SCA_TASKENTRY_STATUS 类型
    //新建
    public static final String TASKENTRY_NOSTART = "1";
    //进行中
    public static final String TASKENTRY_DOING = "2";
    //出错
    public static final String TASKENTRY_FAIL = "3";
    //完成
    public static final String TASKENTRY_SUCCESS = "4";
    //预警
    public static final String TASKENTRY_ALERT = "7";
    //主任务
    public static final String TASK_ALERT = "5";



}
