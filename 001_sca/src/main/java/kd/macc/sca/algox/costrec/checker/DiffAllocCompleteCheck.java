/*
 * Fails the check when any related cost account has no difference allocation result in
 * sca_diffcalcresult for its accounting org and the context period. It follows the same pattern as
 * the actual cost result check: collect the missing account names, return quietly when there are
 * none, and otherwise add one detail line per account and mark the check failed.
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

/**
 * 本期是否进行了差异分摊计算
 * 不满足，提示信息：本期未进行差异分摊计算
 * <p>
 * 判定逻辑：查询差异费用计算结果表sca_diffcalcresult中是否存在，组织+成本账簿+期间
 */
public class DiffAllocCompleteCheck extends AbstractSingleCalcCheckAction {

    @Override
    public void doCheck() {
        CalcCheckContext context = this.getContext();
        List<String> costaccountNames = getNotHasDiffCalcAccountName(context);
        // An empty list leaves the check context untouched, so the check passes.
        if(CadEmptyUtils.isEmpty(costaccountNames)) {

            return;
        }

        String checkDesc;
        String detailDesc;
        checkDesc = ResManager.loadKDString("本期未进行差异分摊计算", "DiffAllocCompleteCheck_0", "macc-sca-algox");
        // This template takes only the account name through %s, so the period does not appear in
        // the detail line.
        detailDesc = ResManager.loadKDString("成本账簿【%s】，本期未进行差异分摊计算。", "DiffAllocCompleteCheck_1", "macc-sca-algox");
        for (String costaccountname : costaccountNames) {
            CalcCheckDetailResultInfo detailResultInfo = new CalcCheckDetailResultInfo();

            detailResultInfo.setCheckDetailResult(String.format(detailDesc, costaccountname));
            this.getSingleCheckContext().getCheckDetailResult().add(detailResultInfo);
        }
        this.getSingleCheckContext().setCheckResult(checkDesc);
        this.getSingleCheckContext().setPass(false);

    }

    /**
     * 返回在差异费用计算结果表sca_diffcalcresult中不存在记录的成本账簿名称
     */
    private List<String> getNotHasDiffCalcAccountName(CalcCheckContext context) {
        List<String> accountNames = new ArrayList<String>();

        Set<Long> relationCostAccountIds = new HashSet<>(10);
        // A missing "relationCostAccountIds" parameter leaves the set empty, so nothing is queried
        // and the check passes.
        if (context.getParams().get("relationCostAccountIds") != null) {
            relationCostAccountIds = (Set<Long>) context.getParams().get("relationCostAccountIds");
        }

        Map<Object, DynamicObject> bdaccountMap = BusinessDataServiceHelper.loadFromCache(relationCostAccountIds.toArray(), "cal_bd_costaccount");
        // 遍历成本账簿，查询差异费用计算结果表sca_diffcalcresult中是否存在，组织+成本账簿+期间。
        Iterator<DynamicObject> iter = bdaccountMap.values().iterator();
        while (iter.hasNext()) {
            DynamicObject costaccount = iter.next();
            // The org filter uses the account's own accounting org, not an org from the context.
            Long orgId = costaccount.getLong("calorg.id");
            Long accountId = costaccount.getLong("id");
            QFilter filter = new QFilter("org", "=", orgId);
            filter.and("costaccount", "=", accountId);
            filter.and("period", "=", context.getPeriodId());
            // Only the existence of a row is tested. Its contents are never read.
            boolean result = QueryServiceHelper.exists("sca_diffcalcresult", new QFilter[]{filter});
            if (!result) {
                accountNames.add(costaccount.getString("name"));
            }
        }
        return accountNames;
    }

}
