/* Stand-in for the absent platform: batches of bill numbers from the code rule counter. */
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    /**
     * dataEntity and orgId are ignored here, unlike the platform.
     */
    public static String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        return count <= 0 ? new String[0] : CodeRuleServiceImp.getNumbers(entityNumber, count);
    }
}
