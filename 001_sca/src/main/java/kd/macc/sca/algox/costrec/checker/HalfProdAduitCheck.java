/*
 * Fails the check when opening semi-finished structure bills in status A or B exist for a related
 * cost account in the context period. For each account it queries sca_halfprdstructure by
 * accounting org, account, period and, when present, manufacturing org. Each returned row becomes
 * a message giving the account name and the material number and name. doCheck adds every message
 * as its own detail line and then marks the check failed.
 */
package kd.macc.sca.algox.costrec.checker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * 期初半成品是否已经全部审核
 */
public class HalfProdAduitCheck extends AbstractSingleCalcCheckAction {

    @Override
    public void doCheck() {
        CalcCheckContext context = this.getContext();
        List<String> matNotAuditMsg = getMatNotAuditData(context);
        // No matching bills means the check context is left as it was, so the check passes.
        if(CadEmptyUtils.isEmpty(matNotAuditMsg)) {

            return;
        }

        String checkDesc = ResManager.loadKDString("存在未审核的期初半成品结构单" , "HalfProdAduitCheck_0", "macc-sca-algox");
        // The messages are already fully formatted by getMatNotAuditData, so they are added as
        // they are, with no further template.
        for (String matNotAudit : matNotAuditMsg) {
            CalcCheckDetailResultInfo detailResultInfo = new CalcCheckDetailResultInfo();
            detailResultInfo.setCheckDetailResult(matNotAudit);
            this.getSingleCheckContext().getCheckDetailResult().add(detailResultInfo);
        }
        this.getSingleCheckContext().setCheckResult(checkDesc);
        this.getSingleCheckContext().setPass(false);

    }

    /**
     * 校验 是否存在未审核的期初半成品结构单
     */
    private List<String> getMatNotAuditData(CalcCheckContext context) {
        List<String> matNotAuditMsg = new ArrayList<String>();

        Set<Long> relationCostAccountIds = new HashSet<>(10);
        if (context.getParams().get("relationCostAccountIds") != null) {
            // Without the "relationCostAccountIds" parameter no account is loaded and no bill is
            // queried.
            relationCostAccountIds = (Set<Long>) context.getParams().get("relationCostAccountIds");
        }

        Map<Object, DynamicObject> bdaccountMap = BusinessDataServiceHelper.loadFromCache(relationCostAccountIds.toArray(), "cal_bd_costaccount");
        // 遍历成本账簿，查询本期状态为A、B的期初半成品结构单。
        Iterator<DynamicObject> iter = bdaccountMap.values().iterator();
        while (iter.hasNext()) {
            DynamicObject costaccount = iter.next();
            Long orgId = costaccount.getLong("calorg.id");
            Long accountId = costaccount.getLong("id");
            QFilter filter = new QFilter("org", "=", orgId);
            filter.and("costaccount", "=", accountId);
            // The manufacturing org filter applies only when the context gives a non-empty id.
            // Otherwise bills from every production org of the account are included.
            if (!CadEmptyUtils.isEmpty(context.getManuOrgId())) {
                filter.and("prdorg", "=", context.getManuOrgId());
            }
            filter.and("period", "=", context.getPeriodId());
            // Statuses A and B are the ones this check treats as not yet audited.
            filter.and("billstatus", "in", new String[]{"A","B"} );
            DynamicObjectCollection halfprdstructure = QueryServiceHelper.query("sca_halfprdstructure",
                    "costaccount.name accountname," +
                            "material.number materialnumber," +
                            " material.name materialname"
                    , new QFilter[]{filter});
            // Messages go into a Set per account, so several bills for the same material in one
            // account yield a single line. For example, two unaudited bills for material M in
            // account X give one message. Set order is not preserved.
            Set<String> matNotAduit = halfprdstructure.stream().map(s -> {
                String format = String.format(ResManager.loadKDString("【%1$s】中【%2$s/%3$s】，存在未审核的期初半成品结构单", "HalfProdAduitCheck_2", "macc-sca-algox"),
                        s.getString("accountname"),
                        s.getString("materialnumber"),
                        s.getString("materialname"));
                return format;
            }).collect(Collectors.toSet());
            // The list is built up across accounts, so identical text appears twice only if two
            // accounts share the same name.
            matNotAuditMsg.addAll(matNotAduit);
        }
        return matNotAuditMsg;
    }
}
