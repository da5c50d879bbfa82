/* Stand-in for the absent platform: array concatenation keeping the first array's component type. */
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;

public class ArrayUtils {
    @SuppressWarnings("unchecked")
    public static <T> T[] addAll(T[] a, T... b) {
        if (a == null) return b == null ? null : b.clone();
        if (b == null) return a.clone();
        T[] r = (T[]) Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
