/* Stand-in for the absent platform: string checks used by the ORM package. */
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
}
