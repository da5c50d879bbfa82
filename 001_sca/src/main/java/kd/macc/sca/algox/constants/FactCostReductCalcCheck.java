/*
 * Fixed record ids used by the real cost reduction calculation: the check configuration ids for
 * sca and aca, the ids of the individual check items, the calculation task id, and the ids of the
 * task's steps. The steps run from task check through clearing previous and current data, material
 * low level, gathering and detail calculation, to saving the semi-finished product structure and
 * computing the cost reduction. The step ids from CLEARPREDATA to SAVEHALFPRDSTR are consecutive
 * and listed in that order. All of them are boxed Long constants, so match them with equals rather
 * than ==.
 */
package kd.macc.sca.algox.constants;

public class FactCostReductCalcCheck {

    /**
     * One configuration id for sca and one for aca, so code choosing a check set has to pick the
     * id that matches the app.
     */
    public static final Long SCA_CHECKCONFIG_ID = 1158038491649541120L;
    public static final Long ACA_CHECKCONFIG_ID = 1386108939132735488L;
    /**
     * 差异结转计算是否完成
     */
    public static final Long DIFFCALCCOMPLETE = 1158535703949233152L;
    /**
     * 材料参数录入结果
     */
    public static final Long MATPARAMWRITEIN = 1158535703949233154L;
    /**
     * 半成品成本结构表审核情况
     */
    public static final Long ISHALFPRODSTRUCTUREAUDIT = 1386102381430705152L;
    /**
     * ACA成本计算是否完成
     */
    public static final Long ACA_COSTCALCCOMPLETE = 1386103006365223937L;
    /**
     * ACA材料参数录入结果
     */
    public static final Long ACA_MATPARAMWRITEIN = 1386103006365223938L;
    /**
     * ACA半成品成本结构表审核情况
     */
    public static final Long ACA_ISHALFPRODSTRUCTUREAUDIT = 1386103006365223939L;
    /**
     * 计算任务ID
     */
    public static final Long CALCTASKID = 1157876764429562880L;
    /**
     * 计算任务检测
     */
    public static final Long CALCTASKCHECK = 1157876764790273024L;
    /**
     * 清除上期数据
     */
    public static final Long CLEARPREDATA = 1163580473255939072L;
    /**
     * 清除本期数据
     */
    public static final Long CLEARCURRDATA = 1163580473255939073L;
    /**
     * 获取底层物料清单
     */
    public static final Long GETMATLOWLEVEL = 1163580473255939074L;
    /**
     * 完工入库/盘盈/其他入
     */
    public static final Long FINISHINTOSTORE = 1163580473255939075L;
    /**
     * 关联出入库阴阳存单据
     */
    public static final Long RELATEPRO = 1163580473255939076L;
    /**
     * 处理明细计算
     */
    public static final Long DEALCALC = 1163580473255939077L;
    /**
     * 存货收发汇总表信息采集
     */
    public static final Long STOREREVGATHER = 1163580473255939078L;
    /**
     * 保存本期期初半成品结存
     */
    public static final Long BEGINPERIDHALFPRD = 1163580473255939079L;
    /**
     * 处理计算的结果量
     */
    public static final Long DEALCALCRESULT = 1163580473255939080L;
    /**
     * 保存半成品成本结构表
     */
    public static final Long SAVEHALFPRDSTR = 1163580473255939081L;

    /**
     * 计算成本还原
     */
    public static final Long COSTREDUCT = 1164333766009703424L;
}
