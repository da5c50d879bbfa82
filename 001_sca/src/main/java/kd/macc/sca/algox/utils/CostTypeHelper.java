/*
 * Resolves cost types for cost accounts from the cad_costtype, cal_bd_costaccount and
 * cal_bd_costtypeorg records, and reports a per-cost-type materialized-view flag. isUseMatVer
 * reads an account's cost type and passes it to isUseMatVersion. getCostTypeIdByManuOrgIdFromCal
 * first looks for an active cost-type assignment by organization, then falls back to the account's
 * own cost type.
 */
package kd.macc.sca.algox.utils;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.sca.algox.utils.CostAccountHelper;

/**
 * 成本类型帮助类
 */
public class CostTypeHelper {

    /**
     * 当前成本类型是否采用物化视图
     * @param costTypeId 成本类型标识
     * @return boolean 是否使用物化视图的标志
     */
    public static boolean isUseMatVersion(Long costTypeId) {
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype",
                "isuseversion",
                new QFilter[] { new QFilter("id", "=", costTypeId) });
        // A missing cost type record counts as using the materialized view, so the result is true.
        // Otherwise the result is the negation of isuseversion, e.g. isuseversion true gives
        // false.
        if (costType == null) {
            return true;
        } else {
            return !costType.getBoolean("isuseversion");
        }
    }

    /**
     * 判断成本账簿的成本类型是否采用物化视图
     * @param costAccountId
     * @return boolean 是否使用物化视图的标志
     */
    public static boolean isUseMatVer(Long costAccountId) {
        QFilter qfId = new QFilter("id", "=", costAccountId);
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "costtype", new QFilter[] {qfId});
        if (costAccount != null && costAccount.get("costtype") != null) {
            Long costTypeId = costAccount.getLong("costtype");
            // A nonpositive cost type id is treated like having no cost type: true is returned
            // without querying cad_costtype.
            if (costTypeId <= 0) {
                return true;
            }
            return isUseMatVersion(costTypeId);
        }
        return true;
    }

    // 根据在CAL模式下：获取manufactureOrgId的生产组织对应的成本组织所在组织间使用的成本类型
    public static Long getCostTypeIdByManuOrgIdFromCal(Long costAccountId, Long calOrgId, Long manuOrgId) {
        if (costAccountId == null) {
            return null;
        }
        // The multi-factory switch picks which organization column narrows the assignment search
        // below. The storage organization is used when the switch is on and a positive
        // manufacturing org id is given; otherwise the accounting organization is used.
        boolean isMulFactory = CostAccountHelper.isEnableMulFactory(costAccountId);

        Long costTypeId = null;
        Date now = TimeServiceHelper.now();
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        // Only assignments with bizstatus '1' whose validity window contains the current time
        // match, i.e. effectdate <= now < invaliddate. An assignment that becomes invalid exactly
        // now is excluded.
        filter.and("bizstatus", "=", Character.valueOf('1'));
        filter.and("effectdate", "<=", now);
        filter.and("invaliddate", ">", now);
        // 且对象的库存组织或成本中心有该成本账簿
        if (isMulFactory && manuOrgId != null && manuOrgId > 0) {
            // 多级工厂
            List<Long> invList = OrgUnitServiceHelper.getAllToOrg("04", "05",
                    manuOrgId, true);
            // 分配对象-库存组织存在
            if (invList != null && invList.size() > 0) {
                // Only the first organization returned is used. When the list is null or empty no
                // organization condition is added, so any active assignment of the account can
                // match.
                filter.and("storageorgunit", "=", invList.get(0));
            }
        } else {
            // 核算组织
            filter.and("calorg", "=", calOrgId);
        }
        DynamicObject[] dos = BusinessDataServiceHelper.load("cal_bd_costtypeorg",
                "costtype",
                filter.toArray());
        if (dos != null && dos.length > 0) {
            // Several assignments can match; the first loaded record decides the cost type.
            costTypeId = dos[0].getLong("costtype.id");
        }
        // With no active assignment the account's own cost type, read from cache, is the fallback.
        // The result is null when the account has none.
        if (costTypeId == null) {
            DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache(costAccountId,
                    "cal_bd_costaccount",
                    "costtype");
            DynamicObject costType = costAccount.getDynamicObject("costtype");
            if (costType == null) {
                return null;
            }
            return (Long)costType.getPkValue();
        }
        return costTypeId;
    }
}
