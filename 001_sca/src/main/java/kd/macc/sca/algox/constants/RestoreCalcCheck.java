/*
 * Fixed record ids used by the restore calculation check: the job task, its check configuration,
 * the calculation task and one id per calculation step.
 */
package kd.macc.sca.algox.constants;

public class RestoreCalcCheck {
    /**
     * 作业任务ID
     */
    public static final Long CHECKTASKID = 1028896280770093056L;
    /**
     * 计算核算配置校验
     */
    public static final Long CALCCHECKCONFIGID = 1029097241853665280L;

    /**
     * 计算任务ID
     */
    public static final Long CALCTASKID = 1028810041643361280L;
    /**
     * Ids of the calculation task steps, the same as in RestoreCalcReportItemEnum.
     */
    public static final Long CALCTASKCHECK = 1028810041668527104L;
    /**
     * Step ids run one apart from CALCTASKCHECK to DIFFALLOC; DIFFROLLOUT and DEALCALCRESULT fall
     * outside that run.
     */
    public static final Long CLEARPREDATA = 1028810041668527105L;
    public static final Long CALCSTEP = 1028810041668527106L;
    public static final Long DIFFCOLL = 1028810041668527107L;
    public static final Long DIFFALLOC = 1028810041668527108L;
    public static final Long DIFFROLLOUT = 1028810041668527112L;
    public static final Long DEALCALCRESULT = 1031844374692358144L;

}
