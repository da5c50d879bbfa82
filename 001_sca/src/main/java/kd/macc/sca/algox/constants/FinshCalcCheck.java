/*
 * Fixed record ids used by the completion calculation. They cover the task id and check
 * configuration id, the check item ids, and the calculation task's step ids. The check items cover
 * material use and resource use audit, material allocation results and settings, manufacturing fee
 * entry, product standard cost, resource prices, and whether differences have been carried over
 * and vouchered. The steps run from task check and clearing old results, through absorbed fees,
 * beginning fees and total finished processing fees, to summarizing, generating the cost
 * confirmation bill and handling results.
 */
package kd.macc.sca.algox.constants;

public class FinshCalcCheck {

    /**
     * TASKID and CALCTASKID hold different values, so the two cannot be used in place of each
     * other.
     */
    public static final Long TASKID = 886837065713528832L;
    /**
     * The check item values are not in declaration order (the allocation result check ends in 980
     * and is listed before the one ending in 978), so no order should be inferred from the
     * listing.
     */
    public static final Long CALCCHECKCONFIGID = 886829597906225152L;
    /**
     * 材料耗用归集单审核情况
     */
    public static final Long MATUSEISAUDITCHECKERCHECK = 886837066074238976L;
    /**
     * 材料差异率与待摊费用率计算表是否生成结果
     */
    public static final Long MATALLOCISFINISHCOMFIRMCHECK = 886837066074238980L;
    /**
     * 材料差异率与待摊费用率设置单是否录入
     */
    public static final Long MATALLOCSTDSETTINGCHECK = 886837066074238978L;
    /**
     * 制造费用实耗录入单是否录入
     */
    public static final Long MATUSEISIMPORTCHECK = 886837066074238979L;
    /**
     * 成品标准成本是否录入
     */
    public static final Long PRODUCTSTDCOSTCHECK = 886837066074238981L;
    /**
     * 资源费用价格是否录入
     */
    public static final Long RESOURCEPRICECHECK = 886837066074238982L;
    /**
     * 资源费用使用表审核情况
     */
    public static final Long RESUORCEUSEISAUDITCHECKER = 886837066074238977L;
    /**
     * 差异结转是否已结转
     */
    public static final Long SETTLEMENTDIFFISCARRIEDCHECK = 886837066074238984L;
    /**
     * 差异结转是否已生成凭证
     */
    public static final Long SETTLEMENTDIFFISVOUCHERCHECK = 886837066074238983L;
    /**
     * 计算任务ID
     */
    public static final Long CALCTASKID = 878361641283008512L;
    /**
     * 计算任务检测
     */
    public static final Long CALCTASKCHECK = 878361641333340160L;
    /**
     * 清除原计算结果
     */
    public static final Long CALCTASKCLEARCALCRES = 878361641333340161L;
    /**
     * 计算已吸收费用
     */
    public static final Long CALCTASKABSORBEDFEE = 878361641333340163L;
    /**
     * 获取期初费用
     */
    public static final Long CALCTASKGETBEGINFEE = 878361641333340164L;
    /**
     * 计算完工加工费总计
     */
    public static final Long CALCTASKTOTALFINISHFEE = 878361641333340165L;
    /**
     * 计算汇总
     */
    public static final Long CALCTASKTOTALCALCRESULT = 890331418532541440L;
    /**
     * 结果生成成本审定单
     */
    public static final Long CALCTASKGENCOSTCONFIRM = 890331418532541441L;
    /**
     * 处理计算结果
     */
    public static final Long CALCTASKDEALCALCRESULT = 890331418532541442L;


}
