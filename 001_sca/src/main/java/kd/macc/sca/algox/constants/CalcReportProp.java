/*
 * Property keys of the calculation report bill, extending BaseBillProp. They cover the task header
 * (task name, orgs, period, cost centers, timing, type, progress, executor, result), the step
 * detail entry and its sub entry with step, status, timing, order and error log, the ledger check
 * and generation counters, and the step status codes. COSTACCOUNT, PERIOD and CURRENCY are
 * declared again with exactly the values BaseBillProp already gives them, so reading them through
 * either class yields the same key.
 */
package kd.macc.sca.algox.constants;

/**
 * Holds only static constants, inherited ones included; there are no instance members.
 */
public class CalcReportProp extends BaseBillProp {
    // 任务名称
    public static final String TASKNAME = "taskname";
    // 核算组织
    public static final String ACCOUNTORG = "accountorg";
    // 生产组织
    public static final String MANUORG = "manuorg";
    /**
     * Same name and value as BaseBillProp.COSTACCOUNT, so it hides the inherited constant without
     * changing the key.
     */
    public static final String COSTACCOUNT = "costaccount";
    // 会计期间
    public static final String PERIOD = "period";
    // 成本中心
    public static final String COSTCENTERS = "costcenters";
    // 开始时间
    public static final String STARTTIME = "starttime";
    // 耗时
    public static final String USETIME = "usetime";
    // 币别
    public static final String CURRENCY = "currency";
    // 任务类型
    public static final String TYPE = "type";
    // 进度条
    public static final String PROGRESS = "progress";
    // 执行人
    public static final String EXECUTOR = "executor";
    // 执行结果
    public static final String REPORTTYPE = "reporttype";

    // 计算详情页面实体
    public static final String DTENTRYENTITY = "dtentryentity";
    // 计算步骤
    public static final String DETAIL = "detail";
    // 计算说明
    public static final String REMARK = "remark";
    // 步骤配置
    public static final String DETAILCONFIG = "detailconfig";
    // 计算步骤子单据体
    public static final String SUBNEXTENTITY = "subnextentity";
    // 子单据体计算参数
    public static final String SBUPARAM = "subparam";
    // 计算步骤
    public static final String DETAILSTEP = "detailstep";
    // 步骤状态
    public static final String DTSTATUS = "dtstatus";
    // 消耗时间
    public static final String CNSMTIME = "cnsmtime";
    // 开始时间
    public static final String SUBSTARTTIME = "substarttime";
    //计算次序
    public static final String SEQ = "seq";
    // 计算任务详情ID
    public static final String CALCREPORTID = "calcReportId";
    // 错误日志
    public static final String ERRLOG = "errlog";

    //分页参数
    public static final String NEXTPAGEPARA = "nextpagepara";
    //台账核对异常件
    public static final String LABCHECKFAIL = "labcheckfail";
    public static final String LABCHECKREMAIND = "labcheckremaind";
    //当前库存表记录生成成功件
    public static final String LABSUCCESSCOUNT = "labsuccesscount";
    //历史时间范围当前库存表记录生成成功件
    public static final String LABSUCCESSCOUNTZC = "labsuccesscountzc";
    //历史时间范围H22表记录生成成功件
    public static final String LABSUCCESSCOCOUNT = "labsuccesscocount";
    //生成失败件数
    public static final String LABFAILCOUNT = "labfailcount";

    // 计算详情分录状态
    public static final String TYPE_NODO = "1";
    /**
     * Entry status codes are the strings 1 to 4 (TYPE_NODO, TYPE_DO, TYPE_ERROR, TYPE_SUCCE), not
     * numbers, so a stored status must be compared with equals against these strings.
     */
    public static final String TYPE_DO = "2";
    public static final String TYPE_ERROR = "3";
    public static final String TYPE_SUCCE = "4";

}
