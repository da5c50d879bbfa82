/*
 * Reads cost account data: the account record from cache, the app parameter that says whether it
 * accounts per factory, and the default initialized account for an org.
 */
package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class CostAccountHelper {

    public static DynamicObject getCostAccount(Long costAccountId) {
        return BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
    }

    // 账套是否启用多工厂
    @Deprecated
    public static boolean isEnableMulFactory(Long costAccountId) {
        // A null id or an account not found gives false. Otherwise the multifactoryaccount
        // parameter is read for the account's calorg.
        if(costAccountId == null)
            return false;
        DynamicObject costAcctObj = BusinessDataServiceHelper.loadSingleFromCache(costAccountId,"cal_bd_costaccount");
        if(costAcctObj != null){
            long calorg = costAcctObj.getLong("calorg.id");
            return (Boolean)SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D","10",calorg,0L,"multifactoryaccount");
        }
        return false;
    }

    /**
     * 按核算组织查询默认成本账套
     * @param accountOrgId 账套所属组织
     * @param appnum appnum
     * @return Long
     */
    public static Long getDefaultAccountByAcctOrg(Long accountOrgId, String appnum) {
        // Only enabled entries for the given appnum that are also initialized qualify. Sorting
        // puts main accounts first, then higher ids, and the first row wins. 0L means no account
        // was found.
        QFilter accountorgQF = new QFilter("org", "=", accountOrgId);
        QFilter enablestdtQF = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        enablestdtQF.and("appnum", "=", appnum);
        QFilter isinitaccountQF = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount costaccount,entryentity.costaccount.ismainaccount ismainaccount",
                new QFilter[] { accountorgQF, enablestdtQF, isinitaccountQF }, "entryentity.costaccount.ismainaccount desc,entryentity.costaccount.id desc");
        if (CadEmptyUtils.isEmpty(result)) {
            return 0L;
        }
        return result.get(0).getLong("costaccount");
    }


}
