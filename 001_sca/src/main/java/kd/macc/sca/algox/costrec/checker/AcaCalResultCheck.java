/*
 * Blocks actual cost reduction unless every related cost account already has actual cost results
 * for the period. doCheck collects the names of accounts with no aca_calcresult row for their
 * accounting org, account and the context period. If there are none it returns without touching
 * the check context. Otherwise it adds one detail line per account, naming the account and period,
 * and marks the check failed.
 */
package kd.macc.sca.algox.costrec.checker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.sca.algox.utils.CadEmptyUtils;

import net.sf.json.JSONObject;

/**
 * 关联成本账簿本期是否已经完成期末成本计算
 * 是，检查通过
 * 否，检查不通过
 * <p>
 * 判定逻辑：
 * 查询实际成本计算结果表aca_calcresult中是否存在，组织+成本账簿+期间
 */
public class AcaCalResultCheck extends AbstractSingleCalcCheckAction {

    @Override
    public void doCheck() {
        CalcCheckContext context = this.getContext();
        List<String> costaccountNames = getNotHasCalcResultAccountName(context);
        // With no missing accounts the pass flag keeps whatever value the check context already
        // holds.
        if (CadEmptyUtils.isEmpty(costaccountNames)) {
            return; // 校验通过
        }
        String checkDesc;
        String detailDesc;

        checkDesc = ResManager.loadKDString("本期未完成期末成本计算", "AcaCalResultCheck_0", "macc-sca-algox");
        detailDesc = ResManager.loadKDString("成本账簿【%1$s】，期间【%2$s】未进行实际成本计算，不允许执行实际成本还原计算。", "AcaCalResultCheck_1", "macc-sca-algox");
        // Looked up once outside the loop because every account is checked against the same
        // context period.
        String periodname = getPeriodName(context.getPeriodId());

        for (String costaccountname : costaccountNames) {
            CalcCheckDetailResultInfo detailResultInfo = new CalcCheckDetailResultInfo();
            detailResultInfo.setCheckDetailResult(String.format(detailDesc, costaccountname, periodname));
            this.getSingleCheckContext().getCheckDetailResult().add(detailResultInfo);
        }
        this.getSingleCheckContext().setCheckResult(checkDesc);
        this.getSingleCheckContext().setPass(false);
    }

    private String getPeriodName(Long periodid) {
        // If no period is found the name is empty, and the detail message is still formatted with
        // an empty period.
        DynamicObject dyperiod = BusinessDataServiceHelper.loadSingleFromCache(periodid, "bd_period");
        if (dyperiod != null) {
            return dyperiod.getString("name");
        }
        return "";
    }

    /**
     * 返回在实际成本计算结果表aca_calcresult中不存在组织+成本账簿+期间记录的成本账簿名称
     */
    private List<String> getNotHasCalcResultAccountName(CalcCheckContext context) {
        List<String> accountNames = new ArrayList<String>();
        Set<Long> relationCostAccountIds = new HashSet<>(10);
        // If the context has no "relationCostAccountIds" entry the set stays empty, no accounts
        // load, and the check passes. A present value is cast to Set<Long> without a type check.
        if (context.getParams().get("relationCostAccountIds") != null) {
            relationCostAccountIds = (Set<Long>) context.getParams().get("relationCostAccountIds");
        }

        Map<Object, DynamicObject> bdaccountMap = BusinessDataServiceHelper.loadFromCache(relationCostAccountIds.toArray(), "cal_bd_costaccount");
        // 遍历成本账簿，查询实际成本计算结果表aca_calcresult中是否存在，组织+成本账簿+期间。
        Iterator<DynamicObject> iter = bdaccountMap.values().iterator();
        while (iter.hasNext()) {
            DynamicObject costaccount = iter.next();
            // The org comes from each account's own calorg rather than from the context, so
            // accounts in different orgs are each checked against their own org.
            Long orgId = costaccount.getLong("calorg.id");
            Long accountId = costaccount.getLong("id");
            QFilter filter = new QFilter("org", "=", orgId);
            filter.and("costaccount", "=", accountId);
            filter.and("period", "=", context.getPeriodId());
            // Runs one exists query per account rather than a single batched query.
            boolean result = QueryServiceHelper.exists("aca_calcresult", new QFilter[]{filter});
            if (!result) {
                accountNames.add(costaccount.getString("name"));
            }
        }
        return accountNames;
    }

    /**
     * Returns 30 when checkparam contains a "checktype" key, whatever its value, and 0 otherwise.
     */
    private int getCheckProcess(JSONObject checkparam) {
        if (checkparam.get("checktype") != null) {
            return 30;
        }
        return 0;
    }

}
