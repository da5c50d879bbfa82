/*
 * Finds cost centers that bills use under more than one production org. It groups the bills'
 * production orgs by cost center, logs a warning for each center with two or more orgs, and
 * returns those centers.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 核算现场多组织：一个成本中心被多个生产组织使用
 */
public class MultiPartCcHelper {

    private static final Log logger = LogFactory.getLog(MultiPartCcHelper.class);

    /**
     * 检查单据中被多个生产组织共用的成本中心，记录到日志
     *
     * @param bills 单据（costcenter、manuorg）
     * @return 多生产组织的成本中心
     */
    public static Set<Long> checkIfMultiPartCc(List<DynamicObject> bills) {
        Map<Long, Set<Long>> costCenterManuOrgs = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            // The per-center set removes duplicates; for bills (cc1,m1), (cc1,m1), (cc1,m2), cc1
            // maps to {m1,m2} and is reported, while a center seen only with m1 is not.
            costCenterManuOrgs.computeIfAbsent(bill.getLong("costcenter"), k -> new HashSet<>()).add(bill.getLong("manuorg"));
        }
        Set<Long> multiPartCcs = new HashSet<>(16);
        costCenterManuOrgs.forEach((costCenter, manuOrgs) -> {
            if (manuOrgs.size() > 1) {
                multiPartCcs.add(costCenter);
                logger.warn(String.format("成本中心%s被多个生产组织使用：%s", costCenter, manuOrgs));
            }
        });
        return multiPartCcs;
    }
}
