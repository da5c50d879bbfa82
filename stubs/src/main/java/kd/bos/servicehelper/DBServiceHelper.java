/* Stand-in for the absent platform: global ids from the one id sequence. */
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return ID.genLongId();
    }
}
