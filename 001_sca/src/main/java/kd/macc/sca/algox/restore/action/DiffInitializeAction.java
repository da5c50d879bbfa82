/*
 * Validates and completes the input args before a difference calculation. It requires a cost
 * account id and loads that account's calculation org, cost type and policy. It then resolves, in
 * order, the org, period, currency with its precisions, check way and debug column. For calc tasks
 * it also sets default element ids and the manufacturing-org-to-cost-type map. The order matters:
 * the period query filters by the org resolved first, and currency uses the account loaded before
 * it. Invalid org or account input raises `IllegalArgumentException`.
 */
package kd.macc.sca.algox.restore.action;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.sca.algox.utils.CostAccountHelper;
import kd.macc.sca.algox.utils.CostTypeHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.restore.DiffCalcTaskType;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.utils.CurrencyHelper;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.algox.utils.ScaDebugHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 初始化计算参数
 */
public class DiffInitializeAction extends AbstractDiffCalcAction {

	/**
	 * The same args object as the context's input args, so every setter here changes what later
	 * steps see.
	 */
	private DiffCalcDataArgs args;
	
	@Override
	protected void doExecute() {
		this.args = this.getContext().getInputArgs();
		// Both null and 0 are rejected.
		if (args.getCostaccountId() == null || Long.compare(0, args.getCostaccountId()) == 0) {
			throw new IllegalArgumentException(ResManager.loadKDString("执行成本计算时，请传入成本账簿参数值。", "DiffInitializeAction_0", "macc-sca-algox", 
                    new Object[0]));
		}
		
        List<String> selectFields = new ArrayList<>(4);
        selectFields.add("calorg");
        selectFields.add("costtype");
        selectFields.add("calpolicy");
        MainEntityType subCostAcctType = (MainEntityType)EntityMetadataCache.getSubDataEntityType("cal_bd_costaccount", selectFields);
        // May be null; the org and currency steps treat null as an account without an org or
        // policy.
        costAcctObj = BusinessDataServiceHelper.loadSingleFromCache(args.getCostaccountId(), subCostAcctType);
		
        this.checkAndInitOrg();
        this.checkAndInitPeriod();
        this.checkAndInitCurrency();
        this.initCheckWay();
        this.initDebugInfo();
        // Check-only tasks skip these, since only the task record for a calculation needs them.
        if (getContext().getTaskType() == DiffCalcTaskType.DiffCalc) {
            // 创建任务记录时，要用到
            this.initDefaultElementInfo();
            this.initEnableFactory();
        }
	}
	
	 private void initEnableFactory() {
	        this.args.setEnableFactory(CostAccountHelper.isEnableMulFactory(this.args.getCostaccountId()));
	        // 成本账簿中获取成本类型
	        Map<Long, Long> manuorgToCosttypeMap = Maps.newHashMapWithExpectedSize(10);
	        // 启用多工厂时，按核算组织下的制造组织分别获取成本类型
	        if (this.args.isEnableFactory()) {
	            // With multiple factories enabled, cost types are keyed by each manufacturing org
	            // returned for the accounting org, and orgs whose cost type is empty are left out.
	            // Without them, the single cost type is keyed by 0L.
	            List<Long> manuOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", this.args.getOrgId(), true);
	            for (Long manuOrg : manuOrgs) {
	                Long costtypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(this.args.getCostaccountId(),
	                    this.args.getOrgId(), manuOrg);
	                if (!CadEmptyUtils.isEmpty(costtypeId)) {
	                    manuorgToCosttypeMap.put(manuOrg, costtypeId);
	                }
	            }
	        } else {
	            Long costtypeId =
	                CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(this.args.getCostaccountId(), this.args.getOrgId(), 0L);
	            if (!CadEmptyUtils.isEmpty(costtypeId)) {
	                manuorgToCosttypeMap.put(0L, costtypeId);
	            }
	        }
	        this.args.setManuorgToCosttypeMap(manuorgToCosttypeMap);
	    }
	    
	    private void initDefaultElementInfo() {
	        // Takes the first default subelement of type "001" and then the element from its first
	        // element detail. If either query finds nothing, the matching default id stays unset.
	        QFilter eleFilter = new QFilter("type", "=", "001");
	        eleFilter.and("defaultvalue", "=", Boolean.TRUE);
	        DynamicObject[] dyo = BusinessDataServiceHelper.load("cad_subelement", "id", eleFilter.toArray());
	        if (dyo.length > 0) {
	            this.args.setDefSubElementId(dyo[0].getLong("id"));

	            eleFilter = new QFilter("subelement.id", "=", this.args.getDefSubElementId());
	            dyo = BusinessDataServiceHelper.load("cad_elementdetail", "element.id", eleFilter.toArray());
	            if (dyo.length > 0) {
	                this.args.setDefElementId(dyo[0].getLong("element.id"));
	            }
	        }
	    }
	    
	    /**
	     * Only applies to calc tasks. The keyword is split on "=": "col=val" sets name "col" and
	     * value "val". With "a=b=c", the text after the second "=" is dropped. Text without "="
	     * sets nothing.
	     */
	    private void initDebugInfo() {
	        if (getContext().getTaskType() == DiffCalcTaskType.DiffCalc) {
	            String debugString = ScaDebugHelper.getDebugKeyword("sca_differencecalcwizards");
	            if (StringUtils.isNotEmpty(debugString)) {
	                String[] ss = debugString.split("=");
	                if (ss.length > 1) {
	                    this.args.setDebugColName(ss[0]);
	                    this.args.setDebugColValue(ss[1]);
	                }
	            }
	        }
	    }
	    
	    /**
	     * When the account has an org, an empty args org takes that org and a different one
	     * throws. When the account has no org, the args must already carry one.
	     */
	    private void checkAndInitOrg() {
	        // 核算组织从成本账簿上校验获得
	        Long calOrgId = costAcctObj == null ? 0L : costAcctObj.getLong("calorg.id");
	        // 账簿上无核算组织时，必须传入核算组织
	        if (CadEmptyUtils.isEmpty(calOrgId)) {
	            if (this.args.getOrgId() == null || Long.compare(0, args.getOrgId()) == 0) {
	                throw new IllegalArgumentException(
	                    ResManager.loadKDString("执行成本计算时，请传入核算组织参数值。", "DiffInitializeAction_1", "macc-sca-algox", new Object[0]));
	            }
	        } else {
	            if (CadEmptyUtils.isEmpty(this.args.getOrgId())) {
	                this.args.setOrgId(calOrgId);
	            } else if (Long.compare(this.args.getOrgId(), calOrgId) != 0) {
	                throw new IllegalArgumentException(String.format(ResManager.loadKDString(
	                    "执行成本计算时，传入的核算组织参数值%1$s，和账簿的核算组织%2$s不一致。", "DiffInitializeAction_2", "macc-sca-algox", new Object[0]),
	                    this.args.getOrgId(), calOrgId));
	            }
	        }
	    }
	    
	    /**
	     * The period is always replaced by the account's current period: passing 5 while the
	     * current period is 7 gives 7. With no control row found, the period becomes 0.
	     */
	    private void checkAndInitPeriod() {
	        QFilter qfOrg = new QFilter("org", "=", this.args.getOrgId());
	        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", this.args.getCostaccountId());
	        DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "id,entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount});
	        long currentPeriod = 0;
	        if (sysCtrlEntity != null) {
	            currentPeriod = sysCtrlEntity.getLong("currentperiod");
	        }
	        // 期间统一取账簿的当前期间
	        if (CadEmptyUtils.isEmpty(args.getPeriodId())) {
	            args.setPeriodId(currentPeriod);
	        } else if (currentPeriod != args.getPeriodId()) {
	            args.setPeriodId(currentPeriod);
	        }

	        // Dates are filled only when no start date was passed. Passed dates are kept even when
	        // the period was replaced above.
	        if (args.getStartDate() == null) {
	            DynamicObject period = PeriodHelper.getPeriod(args.getPeriodId());
	            args.setStartDate(period.getDate("begindate"));
	            args.setEndDate(period.getDate("enddate"));
	        }

	        args.setPrePeriodId(PeriodHelper.getPrePeriodId(args.getPeriodId()));
	    }

	    // 从成本账簿的核算参数维护的，来初始化值
	    private void checkAndInitCurrency() {
	        // A currency is derived only when none was passed. With no calc policy the method
	        // returns early, leaving the precisions unset.
	        if (CadEmptyUtils.isEmpty(args.getCurrencyId())) {
	            Long calpolicy = costAcctObj == null ? null : costAcctObj.getLong("calpolicy.id");
	            if (calpolicy == null || Long.compare(0, calpolicy) == 0) {
	            	return;
	            }
	            // 核算币别（本位币）
	            DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
	                new QFilter[]{new QFilter("id", "=", calpolicy)});
	            args.setCurrencyId(result.getLong("currency"));
	        }

	        // Precisions are loaded for either a passed or a derived currency.
	        if (args.getCurrencyId() != null) {
	            DynamicObject dyo = CurrencyHelper.getCurrency(args.getCurrencyId());
	            args.setAmtPrecision(dyo.getInt("amtprecision"));
	            args.setPricePrecision(dyo.getInt("priceprecision"));
	        }
	    }

	    /**
	     * `DiffCalcCheckAction` relies on this value: only 1 makes it update the task record
	     * entries.
	     */
	    private void initCheckWay() {
	        if (this.getContext().getTaskType() == DiffCalcTaskType.DiffCalcCheck) {
	            args.setCheckWay(0);
	        } else {
	            args.setCheckWay(1);
	        }
	    }

	 /**
	  * Assigned in `doExecute` before any helper that reads it is called.
	  */
	 private DynamicObject costAcctObj;
}
