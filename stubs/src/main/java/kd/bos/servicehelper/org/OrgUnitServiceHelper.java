/* Stand-in for the absent platform: organisation relations between view types ("10" accounting, "04" manufacturing,
   "05" inventory), read from entity bos_org_biz (fromorg, fromviewtype, toorg, toviewtype). */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    private static final String ENTITY = "bos_org_biz";

    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        return getAllToOrg(fromViewType, toViewType, orgId, false);
    }

    /** The orgs of toViewType that orgId (as fromViewType) relates to; with includeSelf, orgId itself if it acts as toViewType. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        return related("fromorg", fromViewType, "toorg", toViewType, orgId, includeSelf);
    }

    /** The orgs of fromViewType that relate to orgId (as toViewType); with includeSelf, orgId itself if it acts as fromViewType. */
    public static List<Long> getFromOrgs(String toViewType, Long orgId, String fromViewType, boolean includeSelf) {
        return related("toorg", toViewType, "fromorg", fromViewType, orgId, includeSelf);
    }

    private static List<Long> related(String side, String sideView, String other, String otherView, Long orgId, boolean includeSelf) {
        List<Long> result = new ArrayList<>();
        if (includeSelf && actsAs(orgId, otherView)) {
            result.add(orgId);
        }
        QFilter f = new QFilter(side, "=", orgId);
        f.and(side.replace("org", "viewtype"), "=", sideView);
        f.and(other.replace("org", "viewtype"), "=", otherView);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, other, f.toArray())) {
            Long id = row.getLong(other);
            if (!result.contains(id)) result.add(id);
        }
        return result;
    }

    private static boolean actsAs(Long orgId, String viewType) {
        QFilter asTo = new QFilter("toorg", "=", orgId);
        asTo.and("toviewtype", "=", viewType);
        QFilter asFrom = new QFilter("fromorg", "=", orgId);
        asFrom.and("fromviewtype", "=", viewType);
        return QueryServiceHelper.exists(ENTITY, asTo.toArray()) || QueryServiceHelper.exists(ENTITY, asFrom.toArray());
    }
}
