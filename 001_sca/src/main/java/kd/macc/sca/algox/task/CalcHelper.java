/*
 * Saves calculation results through SaveServiceHelper, using the entity type named in the
 * calculation arguments.
 */
package kd.macc.sca.algox.task;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.calc.input.CalcDataArgs;

public class CalcHelper {

    private static final Log logger = LogFactory.getLog(CalcHelper.class);

    /**
     * 保存结果到参数指定的实体
     */
    public static void saveResult(Collection<DynamicObject> saveList, CalcDataArgs args) {
        // The type comes from `args.getEntity()`, so every object in `saveList` must belong to
        // that entity; the objects are saved in the collection's iteration order.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(args.getEntity());
        SaveServiceHelper.save(type, saveList.toArray(new DynamicObject[0]));
    }
}
