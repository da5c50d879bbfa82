/*
 * Adds the entity keys used by restore calculation to those inherited from EntityConstants: the
 * report, its detail, difference results, purchase cost difference reallocation and material cost
 * item scale.
 */
package kd.macc.sca.algox.constants;

public class RestoreEntityConstant extends EntityConstants {
    /**
     * 还原计算
     */
    public static final String ENTITY_SCA_RESTORECALCREPORT = "sca_restore_calcreport";
    /**
     * 校验报告详情
     */
    public static final String ENTITY_SCA_RESTORECALCREPORTDETAIL = "sca_checkreportdetail";

    /**
     * 差异结果
     *
     */
    public static final String ENTITY_SCA_DIFFCALCRESULT = "sca_diffcalcresult";
    /**
     * 采购成本差异重分配
     */
    public static final String ENTITY_SCA_PURDIFFALLOC = "sca_purchdiffalloc";
    /**
     * 成本项目比例
     *
     */
    public static final String ENTITY_SCA_MATITEMSCALE = "sca_costmatitemscale";

}
