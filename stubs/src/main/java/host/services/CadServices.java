/* Stand-in for the cost-accounting base application's (macc/cad) collection services; each keeps its request
   and answers {"msg": "<method> kept as call <id>"}: it collects nothing, so it gives no "type" (never "mutex"). */
package host.services;

import java.util.HashMap;

public class CadServices {
    private static HashMap<String, String> done(String service, String method, Object... args) {
        long id = ServiceCalls.record("macc.cad." + service, method, args);
        HashMap<String, String> r = new HashMap<>();
        r.put("msg", method + " kept as call " + id);
        return r;
    }

    /** costObjectService. */
    public HashMap<String, String> importCostObject(Object entryIds, Object orgId, Object costCenterIds, Object manuOrgs, Object appNum, Object option) {
        return done("costObjectService", "importCostObject", entryIds, orgId, costCenterIds, manuOrgs, appNum, option);
    }

    /** plannedOutputService. */
    public HashMap<String, String> importPlannedOut(Object orgId, Object costCenterIds, Object entryIds, Object manuOrgs, Object appNum, Object option) {
        return done("plannedOutputService", "importPlannedOut", orgId, costCenterIds, entryIds, manuOrgs, appNum, option);
    }

    /** factnedOutPutService. */
    public HashMap<String, String> importCompletion(Object entryIds, Object orgId, Object costCenterIds, Object manuOrgs, Object appNum, Object option) {
        return done("factnedOutPutService", "importCompletion", entryIds, orgId, costCenterIds, manuOrgs, appNum, option);
    }

    /** resourceUseService. */
    public HashMap<String, String> importResourceUse(Object entryIds, Object orgId, Object costCenterIds, Object manuOrgs, Object appNum) {
        return done("resourceUseService", "importResourceUse", entryIds, orgId, costCenterIds, manuOrgs, appNum);
    }

    /** matUseService. */
    public HashMap<String, String> importMatUse(Object entryIds, Object orgId, Object costCenterIds, Object manuOrgs, Object appNum, Object target, Object option) {
        return done("matUseService", "importMatUse", entryIds, orgId, costCenterIds, manuOrgs, appNum, target, option);
    }

    /** matAllocImportService. */
    public HashMap<String, String> importByWIP(Object entryIds, Object option) {
        return done("matAllocImportService", "importByWIP", entryIds, option);
    }
}
