/* Stand-in for the absent platform: application parameters, read from entity bos_appparam
   (appid, viewtype, org, accountid, paramkey, paramvalue); "true"/"false" come back as Boolean. */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {
    public static Object getAppParameter(String appId, String viewType, long orgId, long accountId, String paramKey) {
        QFilter f = new QFilter("appid", "=", appId);
        f.and("viewtype", "=", viewType);
        f.and("org", "=", orgId);
        f.and("accountid", "=", accountId);
        f.and("paramkey", "=", paramKey);
        DynamicObject row = QueryServiceHelper.queryOne("bos_appparam", "paramvalue", f.toArray());
        if (row == null) return null;
        String v = row.getString("paramvalue");
        return "true".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v) ? Boolean.valueOf(v) : v;
    }
}
