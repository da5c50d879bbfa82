/* Stand-in for the absent platform: the bill operations the module runs (unsubmit, unaudit, confirm, delete), moving
   the status fields; any other key, or an entity without the rule's status field, is reported as a failure. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.Orm;

public class OperationServiceHelper {
    /** operation -> {status field, statuses allowed before, status after} */
    private static final String[][] RULES = {
        {"unsubmit", "billstatus", "B", "A"},
        {"unaudit", "billstatus", "C", "A"},
        {"confirm", "bizstatus", "A", "B"},
        {"op_confirm", "bizstatus", "A", "B"},
    };

    /**
     * This stub handles only delete and the four keys in RULES, and for those it just moves the
     * status field, with no validators or plug-ins. The platform instead runs the operation as the
     * entity's metadata configures it.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataEntities,
            OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        OperationResult result = new OperationResult();
        List<Object> ids = new ArrayList<>();
        for (Object o : dataEntities) {
            ids.add(o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
        }
        if ("delete".equals(operationKey)) {
            Orm.delete(type, ids.toArray());
            result.getSuccessPkIds().addAll(ids);
            return result;
        }
        String[] rule = null;
        for (String[] r : RULES) {
            if (r[0].equals(operationKey)) {
                rule = r;
            }
        }
        if (rule == null || !type.hasProperty(rule[1])) {
            result.addError(entityNumber + ": operation " + operationKey + (rule == null ? " is not known here"
                    : " needs the status field " + rule[1] + ", which the entity lacks"));
            return result;
        }
        DynamicObject[] rows = (DynamicObject[]) Orm.load(type, ids.toArray());
        if (rows.length < ids.size()) {
            result.addError(entityNumber + ": " + (ids.size() - rows.length) + " of the rows to " + operationKey + " do not exist");
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject row : rows) {
            String status = row.getString(rule[1]);
            status = status == null || status.trim().isEmpty() ? "A" : status.trim();
            if (rule[2].contains(status)) {
                row.set(rule[1], rule[3]);
                changed.add(row);
                result.getSuccessPkIds().add(row.getPkValue());
            } else {
                result.addError(entityNumber + " " + row.getPkValue() + ": " + operationKey + " is not allowed in status " + status);
            }
        }
        Orm.save(null, changed.toArray());
        return result;
    }
}
