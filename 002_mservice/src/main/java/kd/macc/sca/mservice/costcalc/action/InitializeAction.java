/*
 * Validates the cost calculation arguments and fills in missing values before the calculation
 * proceeds. It loads the cost account's calorg, costtype and calpolicy from cache and sets the
 * multi-factory flag. It then resolves, in order, the org, period and dates, currency, cost type,
 * calculation types and check way. The org must be resolved before the period, because the
 * current-period lookup filters on args.getOrgId().
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.CostAccountHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CalcTaskType;

/**
 * <b>初始化核算上下文</b>
 */
public class InitializeAction extends AbstractCalcAction {

    private CostCalcArgs args;
    private DynamicObject costAcctObj;

    @Override
    protected void doExecute() {
        args = getContext().getInputArgs();

        // A null or zero cost account is rejected before anything is loaded, because every later
        // step reads the account.
        if (args.getCostAccountId() == null || 0 == Long.compare(0L, args.getCostAccountId())) {
            throw new IllegalArgumentException(ResManager.loadKDString("执行成本计算时，请传入成本账簿参数值。", "InitializeAction_0", "macc-sca-mservice", new Object[0]));
        }

        List<String> selectFields = new ArrayList<>(4);
        selectFields.add("calorg");
        selectFields.add("costtype");
        selectFields.add("calpolicy");
        // Only the listed fields are loaded into the sub-entity type, so costAcctObj can supply
        // only calorg, costtype and calpolicy.
        MainEntityType subCostAcctType = (MainEntityType) EntityMetadataCache.getSubDataEntityType("cal_bd_costaccount", selectFields);
        costAcctObj = BusinessDataServiceHelper.loadSingleFromCache(args.getCostAccountId(), subCostAcctType);

        args.setEnableMulFactory(CostAccountHelper.isEnableMulFactory(args.getCostAccountId()));
        checkAndInitOrg();
        checkAndInitPeriod();
        checkAndInitCurrency();
        checkAndInitCostType();// 成本类型，来源：成本账簿
        checkAndInitCalType();
        initCheckWay();
    }

    /**
     * 校验并初始化核算组织
     */
    private void checkAndInitOrg() {
        // There are three cases. If the account has no org, the caller must supply one. If the
        // caller passed none, the account's org is used. If both are set, they must match. For
        // example, an account org of 100 with an argument of null gives 100, while an argument of
        // 200 throws.
        Long calOrgId = costAcctObj.getLong("calorg.id");

        if (calOrgId == null || 0 == Long.compare(0L, calOrgId)) {
            if (args.getOrgId() == null || 0 == Long.compare(0L, args.getOrgId())) {
                throw new IllegalArgumentException(ResManager.loadKDString("执行成本计算时，请传入核算组织参数值。", "InitializeAction_1", "macc-sca-mservice", new Object[0]));
            }
        } else {
            // 如果外层传入值，校验传入值与成本账簿的核算组织是否一致
            if (args.getOrgId() == null || 0 == Long.compare(0L, args.getOrgId())) {
                args.setOrgId(calOrgId); // 设置为账簿的核算组织
            } else if (Long.compare(args.getOrgId(), calOrgId) != 0) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("执行成本计算时，传入的核算组织参数值%1$s，和账簿的核算组织%2$s不一致。", "InitializeAction_3", "macc-sca-mservice", new Object[0]), args.getOrgId(), calOrgId));
            }
        }
    }

    /**
     * 校验并初始化会计期间
     */
    private void checkAndInitPeriod() {

        // 当前会计期间
        if (args.getPeriodId() == null || 0 == Long.compare(0L, args.getPeriodId())) {
            // When no period was passed, the current period for this org and cost account is taken
            // from cal_sysctrlentity. If no row matches, the period stays as it was.
            QFilter qfOrg = new QFilter("org", "=", args.getOrgId());
            QFilter qfCostAccount = new QFilter("entry.costaccount", "=", args.getCostAccountId());
            // 当前期间
            DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "id,entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount});
            if (sysCtrlEntity != null) {
                args.setPeriodId(sysCtrlEntity.getLong("currentperiod"));
            }
        }

        // 取期间的开始时间和结束时间
        if (args.getStartDate() == null || args.getEndDate() == null) {
            // The returned array holds the period start at index 0 and the end at index 1. Only
            // the missing date is filled, so a date the caller supplied is kept.
            Date[] dates = getContext().getCurrPeriodDate(args.getPeriodId());// 当前会计期间的开始时间和结束时间
            if (args.getStartDate() == null) {
                args.setStartDate(dates[0]);
            }
            if (args.getEndDate() == null) {
                args.setEndDate(dates[1]);
            }
        }
    }

    /**
     * 初始化记账本位币
     */
    private void checkAndInitCurrency() {
        // A currency the caller supplied is kept. When the account has no calpolicy, the currency
        // stays unset.
        if (args.getCurrencyId() == null || 0 == Long.compare(0L, args.getCurrencyId())) {
            Long calpolicy = costAcctObj.getLong("calpolicy.id");
            if (calpolicy == null || 0 == Long.compare(0L, calpolicy)) {
                return;
            }
            DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "=", calpolicy)});
            args.setCurrencyId(result.getLong("currency"));
        }
    }

    /**
     * 从成本账簿里获取成本类型
     */
    private void checkAndInitCostType() {
        // The cost type always comes from the account's costtype master id and overwrites any
        // value the caller passed.
        Long costTypeId = costAcctObj.getLong("costtype.masterid");
        args.setCostTypeId(costTypeId);
    }

    /**
     * 初始化材料计算类型、制造费用计算类型
     */
    private void checkAndInitCalType(){

        CalcTaskType calcTaskType = getContext().getTaskType();
        // The finish calculation tasks get "3"/"4" and the period-end calculation gets "1"/"2".
        // Any other task type leaves both values unchanged.
        if(calcTaskType == CalcTaskType.FinishCalc || calcTaskType == CalcTaskType.RealtimeFinishCalc){ //完工成本计算
            args.setMatCalType("3");
            args.setMfgCalType("4");
        }else if(calcTaskType == CalcTaskType.PeriodEndCalc){ // 期末成本计算
            args.setMatCalType("1");
            args.setMfgCalType("2");
        }
    }

    /**
     * 初始化校验方式
     */
    private void initCheckWay(){
        CalcTaskType calcTaskType = getContext().getTaskType();
        // The two check tasks set check way 0, and every other task type, including the
        // calculation tasks, sets 1.
        if(calcTaskType == CalcTaskType.FinishCalcCheck || calcTaskType == CalcTaskType.PeriodEndCalcCheck){ // 完工成本计算校验、期末成本计算校验
            args.setCheckWay(0);
        }else{ // 其他任务类型
            args.setCheckWay(1);
        }
    }

}
