/* Stand-in for the absent platform: JSON serialization used by the login package (same as the data-entity one). */
package kd.bos.login.actions;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(obj);
    }
}
