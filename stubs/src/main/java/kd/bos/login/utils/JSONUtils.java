/* Stand-in for the absent platform: writes an object as JSON. */
package kd.bos.login.utils;

import java.io.IOException;

public class JSONUtils {
    public static String toString(Object obj) throws IOException {
        return kd.bos.dataentity.serialization.SerializationUtils.mapper().writeValueAsString(obj);
    }
}
