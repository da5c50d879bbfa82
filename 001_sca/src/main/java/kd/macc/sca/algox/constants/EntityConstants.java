/*
 * Entity key strings, one constant per business entity, with the trailing Chinese comment naming
 * the bill or table. Each value starts with the prefix of the app that owns the entity: cad, sca,
 * aca, cal, bos, bd, mpdm or im_mdc. Constant names do not always match their values, so look an
 * entity up by the string value, not by the constant name.
 */
package kd.macc.sca.algox.constants;

public class EntityConstants {
	
	/**
	 * A module name, not an entity key, and it has a different form from every other value here.
	 */
	public static final String SCA_ALGOX = "macc-sca-algox";
    public static final String ENTITY_CAD_COSTTYPE = "cad_costtype";//标准成本配置表
	public static final String ENTITY_BOS_COSTCENTER = "bos_costcenter";//成本中心
	public static final String ENTITY_CAD_BOMSETTING = "cad_bomsetting";//BOM设置单
	public static final String ENTITY_CAD_PURPRICES = "cad_purprices";//材料采购价格表
	/**
	 * Despite the BD in the constant name, the key is in the cad namespace: cad_matcostinfo.
	 */
	public static final String ENTITY_BD_MATCOSTINFO = "cad_matcostinfo";// 材料成本资料表
	public static final String ENTITY_CAD_RESOURCERATE = "cad_resourcerate";//资源费率表
	public static final String ENTITY_CAD_PLANNEDOUTPUTBILL = "cad_plannedoutputbill";//投产录入单
	public static final String ENTITY_CAD_FACTNEDOUTPUTBILL = "cad_factnedoutputbill";//完工录入单
    public static final String ENTITY_SCA_FINISHDIFFBILL = "sca_finishdiffbill";//完工差异分摊单
    public static final String ENTITY_SCA_RESOURCEUSE = "sca_resourceuse";//资源费用使用表
    /**
     * Resource fee allocation kept per production order, separate from the resource use table
     * above.
     */
    public static final String ENTITY_SCA_RESOURCEABSORB = "sca_resourceabsorb";//资源费用分配表（维护生产订单资源费用分配）
    /**
     * The constant name says ABSORBCOSTADJUST, but the entity key is sca_absorbadjust.
     */
    public static final String ENTITY_SCA_ABSORBCOSTADJUST ="sca_absorbadjust";//资源费用调整表
	public static final String ENTITY_MPDM_RESOURCES = "mpdm_resources";//资源
	public static final String ENTITY_CAD_COSTDRIVER = "cad_costdriver";//成本动因维护表
    public static final String ENTITY_SCA_PURCHDIFFALLOC = "sca_purchdiffalloc";//采购价差分摊单
    public static final String ENTITY_SCA_MATUSECOLLECT = "sca_matusecollect";//材料用量归集单
    public static final String ENTITY_SCA_MATALLOC = "sca_matalloc";//材料差异率与待摊费用率计算表
    /**
     * No SCA in the constant name, yet the key is sca_mfgfeealloc.
     */
    public static final String ENTITY_MFGFEEALLOC = "sca_mfgfeealloc";//制造费用分配表
    /**
     * The key ends in new, so it points to sca_mfgfeeallocstdnew, not sca_mfgfeeallocstd.
     */
    public static final String ENTITY_MFGFEEALLOCSTD = "sca_mfgfeeallocstdnew";//制造费用差异分配新
    public static final String ENTITY_SCA_OVERHEADALLOTCOST = "sca_overheadallotcost";//制造费用差异结存表
    public static final String ENTITY_SCA_MATALLOCSTD = "sca_matallocstd";//材料差异与待摊费用设置单
    public static final String ENTITY_SCA_MFGFEEBILL = "sca_mfgfeebill";//制造费用实耗录入单
	/**
	 * The keys from here to ENTITY_BD_PERIOD belong to the cal and bd apps, not sca.
	 */
	public static final String ENTITY_CAL_SYSCTRLENTITY = "cal_sysctrlentity";//系统控制实体
	public static final String ENTITY_CAL_BD_COSTACCOUNT = "cal_bd_costaccount";//成本账簿
	public static final String ENTITY_BD_PERIOD = "bd_period";//会计期间（总账）
	public static final String ENTITY_SCA_CALCRESULT = "sca_calcresult";//成本计算结果
    public static final String ENTITY_SCA_UNABSORBDIFF = "sca_unabsorbdiff";//未吸收费用结转单
    public static final String ENTITY_SCA_TOTALMFGFEE = "sca_totalmfgfee";//计算结果汇总单
	public static final String ENTITY_SCA_TASKCONFIG = "sca_taskconfig";//计算任务配置表
	public static final String ENTITY_SCA_TASKRECORD = "sca_taskrecord";//计算任务管理表
	public static final String ENTITY_SCA_TASKRUNNING = "sca_taskrunning";//计算任务运行表
    /**
     * Besides sca_taskrunning there are separate running tables for cost reduction tasks and for
     * difference carryover tasks.
     */
    public static final String ENTITY_SCA_COSTREDTASKRUNNING = "sca_costredtaskrunning";//成本还原计算运行表
    public static final String ENTITY_SCA_DIFFTASKRUNNING = "sca_difftaskrunning";//差异结转计算运行表（差异率）
	public static final String ENTITY_SCA_CHECKRESULT = "sca_checkresult";//检验结果表
	public static final String ENTITY_SCA_CHECKCONFIG = "sca_checkconfig";//检查配置表
	public static final String ENTITY_CAD_COSTOBJECT = "cad_costobject";  //成本对象
	/**
	 * A cad entity holding real cost calculation results, distinct from sca_calcresult above.
	 */
	public static final String ENTITY_CAD_CALCEFFECTIVERESULT = "cad_calceffectiveresult";//真实成本计算结果表
	public static final String ENTITY_SCA_WIPCALWIZARDS = "sca_wipcalwizards";//在产品计算配置
	public static final String ENTITY_SCA_DIFFCALWIZARDS = "sca_differencecalcwizards";//差异结转配置
	public static final String ENTITY_SCA_FINISHCALWIZARDS = "sca_finishcalwizards";//完工结转配置
	public static final String ENTITY_CAD_STDCALCNEW = "cad_stdcalcnew";//标准成本预估单
	public static final String ENTITY_CAD_COSTUPDATEESTABLISHED = "cad_costupdateestablished";//标准成本更新单
	public static final String ENTITY_SCA_COSTCONFIRM = "sca_costconfirm";//成本审定单
	public static final String ENTITY_SCA_CALCREPORT = "sca_calcreport";//成本计算任务详情表
	/**
	 * The key is sca_factcostreduction, longer than the constant name suggests.
	 */
	public static final String ENTITY_SCA_FACTCOSTREDUCT = "sca_factcostreduction";//真实成本还原表
    public static final String ENTITY_SCA_REDUCTREPORT = "sca_reductreport";	//真实成本还原报告
    /**
     * Handles manual restore of ending inventory, separate from the sca_calcreport task detail
     * table.
     */
    public static final String ENTITY_SCA_RESTORE_CALCREPORT = "sca_restore_calcreport";//期末库存手工还原
    public static final String ENTITY_SCA_CALCREPORTDETAIL = "sca_calcreportdetail";//计算详情
    /**
     * The carryover bill, distinct from both price difference allocation keys.
     */
    public static final String ENTITY_SCA_PURCHPRICEDIFF = "sca_purchpricediff";//采购价差结转单
	public static final String ENTITY_CAL_BALANCE = "cal_balance";//成本计算（结算）结果表
    /**
     * Distinct from ENTITY_SCA_PURCHDIFFALLOC (sca_purchdiffalloc) even though both comments
     * describe purchase price difference allocation; choose by key value.
     */
    public static final String ENTITY_SCA_PRICEDIFFALLOC = "sca_pricediffalloc";	//采购价差分摊表
    /**
     * This key and the next name sub-entry entities inside cal cost records and cost adjustments,
     * not standalone bills.
     */
    public static final String ENTITY_CAL_COSTRECORD_SUBENTITY = "cal_costrecord_subentity";//成本记录|成本分录子单据体
    public static final String ENTITY_CAL_COSTADJUST_SUBENTITY = "cal_costadjust_subentity";//成本调整单|成本分录子单据体
    public static final String ENTITY_CAD_SUBELEMENT_MATERIAL = "cad_subelement_material";//子成本要素选材料成本-材料
    public static final String ENTITY_CAD_ELEMENT = "cad_element";//成本要素
    public static final String ENTITY_CAD_SUBELEMENT = "cad_subelement";//子成本要素
    /**
     * The aca counterpart of sca_matusecollect, with the same form name under a different app
     * prefix.
     */
    public static final String ENTITY_ACA_MATUSECOLLECT = "aca_matusecollect";//半成品成本核算-材料归集单
    public static final String ENTITY_BD_MATERIAL = "bd_material";// 物料主档
    public static final String ENTITY_IM_MDC_MFTMANUINBILL = "im_mdc_mftmanuinbill";//生产入库单
    public static final String ENTITY_CAD_SYSPARAM = "cad_sysparam";//核算系统参数表
    public static final String ENTITY_CAL_BD_CALRANGE = "cal_bd_calrange";//成本计算范围设置
    public static final String ENTITY_CAL_BD_ACCOUNTTYPE = "cal_bd_accounttype";//核算体系表
    public static final String ENTITY_SCA_MFGFEEALLOCCO = "sca_mfgfeeallocco";//制费分配表(按成本对象)
    // 制造费用待摊分配表-成本中心
    public static final String ENTITY_MFGFEEALLOC_COST_CENTER = "sca_mfgfeealloccc";
    //制造费用分配执行记录
    public static final String ENTITY_MFGFEEALLOC_RECORD = "sca_mfgallocrecord";
    public static final String ENTITY_BD_CURRENCY = "bd_currency";//核算币别表
    public static final String ENTITY_SCA_PRODIFFBILL = "sca_prodiffbill";//生产入库差异结转单
    public static final String ENTITY_SCA_COSTCHANGERECORD = "sca_costchangerecord";//成本调整日志单
    public static final String ENTITY_SCA_DIFFCALCRESULT = "sca_diffcalcresult";//差异计算结果
    public static final String ENTITY_CAD_COSTOBJECTACCOUNT = "cad_costobjectaccount";// 成本对象核算
    public static final String ENTITY_SCA_COSTMATITEMSCALE = "sca_costmatitemscale";// 批量录入配比
    /**
     * The constant name says REQOUTBILL, but the key is im_mdc_mftproorder.
     */
    public static final String ENTITY_IM_MDC_MFTREQOUTBILL = "im_mdc_mftproorder";// 生产领料单
    public static final String ENTITY_IM_MDC_MFTRETURNORDER = "im_mdc_mftreturnorder";// 生产退料单
    public static final String ENTITY_IM_MDC_MFTFEEDORDER = "im_mdc_mftfeedorder";// 生产补料单
    /**
     * The external and internal product cost structure views are two separate entities,
     * sca_halfprdstructure and sca_halfprdhide.
     */
    public static final String ENTITY_SCA_HALFPRDSTRUCTURE = "sca_halfprdstructure";//产品成本结构表-对外
    public static final String ENTITY_SCA_HALFPRDHIDE = "sca_halfprdhide";//产品成本结构表-对内
    public static final String ENTITY_SCA_COSTRECOVRY = "sca_costrecovry";//生产成本回收单
    public static final String ENTITY_SCA_STARTSTDCOST = "sca_startstdcost";//期初核销成本更新单
    public static final String ENTITY_SCA_PROALLOCSTD = "sca_proallocstd";//生产费用分摊标准设置单
    public static final String ENTITY_SCA_EQUIVALENT = "sca_equivalent";//约当产量配置表

}
