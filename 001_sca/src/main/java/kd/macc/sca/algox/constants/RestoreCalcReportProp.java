/*
 * Holds the field keys of the calculation check report bill, on top of those inherited from
 * BaseBillProp, plus short string codes defined at the end. The header keys cover task, item,
 * result, executor, dates and timing; the entry keys cover step sequence, parameters, detail and
 * per-step start time. DETAILSTEP holds the same key, item, as ITEM, so both constants address one
 * field.
 */
package kd.macc.sca.algox.constants;

/**
 * 成本核算结果校验
 */
public class RestoreCalcReportProp extends BaseBillProp {

    /**
     * 当前任务 name
     */
    public static final String TASKNAME = "taskname";
    /**
     * 项目名称
     */
    public static final String ITEM = "item";
    /**
     * 结果
     */
    public static final String RESULT = "result";
    /**
     * 备注
     */
    public static final String CHECKDESC = "checkdesc";
    /**
     * 校验关键信息
     */
    public static final String CHECKRESULTID = "checkResultId";
    /**
     * 配置页面
     */
    public static final String BILLTYPE = "billtype";

    /**
     * 执行人
     */
    public static final String EXECUTOR = "executor";
    /**
     * 核算日期
     */
    public static final String CALCDATE = "calcdate";
    /**
     * 耗时时间
     */
    public static final String USETIME = "usetime";
    public static final String TYPE = "type";
    public static final String PROGRESS = "progress";
    public static final String NEXTPAGEPARA = "nextpagepara";

    /**
     * 配置表单
     */
    public static final String DETAILCONFIG = "detailconfig";
    /**
     * 当前任务 对应 配置表单中的entry name
     */
    public static final String DETAILSTEP = "item";
    public static final String SUBNEXTENTITY = "subnextentity";// 校验单据所读目的单据
    public static final String SUBPARAM = "subparam";
    public static final String DETAIL = "detail";
    /**
     * 当前步骤开始时间
     */
    public static final String SUBSTARTTIME = "substarttime";
    public static final String PARAM = "param";
    /**
     * 提示信息
     */
    public static final String RESULTDESC = "resultdesc";
    /**
     * 耗时
     */
    public static final String CNSMTIME = "cnsmtime";
    /**
     * 步骤序号
     */

    public static final String SEQ = "seq";

    /**
     * 校验报告ID
     */
    public static final String CALCREPORTID = "calcReportId";
    //@ SCA_TASKENTRY_STATUS 类型
    public static final String TYPE_NODO = "1";
    /**
     * Status codes 1 to 4 and 7 carry the same strings as the TASKENTRY status codes in
     * TaskRecordProp.
     */
    public static final String TYPE_DO = "2";

    //错误
    public static final String TYPE_ERROR = "3";

    //成功
    public static final String TYPE_SUCCE = "4";

    public static final String TYPE_PASS = "5";
    public static final String TYPE_NOPASS = "6";

    //提醒
    public static final String TYPE_WARN = "7";

    /**
     * CHECKREPORT and CALCREPORT reuse the strings 1 and 2 of TYPE_NODO and TYPE_DO, so a value
     * alone cannot tell which set it comes from; compare only within one field.
     */
    public static final String CHECKREPORT = "1";
    public static final String CALCREPORT="2";

    public static final String RELACOSTACCOUNT = "relacostaccount";

}
