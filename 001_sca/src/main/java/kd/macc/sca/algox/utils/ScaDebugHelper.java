package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Debug trace keyword of a calculation, in the form column=value (e.g. material=1001): the rows
 * whose column has that value are logged step by step.
 */
public class ScaDebugHelper {

    /**
     * The keyword of the debug setting (sca_debugsetting) named by key; null while that setting
     * is off (see DebugHelper.isDebugMode), which leaves tracing off.
     */
    public static String getDebugKeyword(String key) {
        if (!DebugHelper.isDebugMode(key)) {
            return null;
        }
        // Only the keyword field is loaded.
        DynamicObject[] settings = BusinessDataServiceHelper.load("sca_debugsetting", "keyword",
                new QFilter("name", "=", key).toArray());
        // Only the first setting with this name is read. Any others with the same name are
        // ignored.
        return settings[0].getString("keyword");
    }
}
