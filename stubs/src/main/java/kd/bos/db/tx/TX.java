/* Stand-in for the absent platform: starts JDBC transactions bound to the current thread. */
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return TXHandle.begin(false);
    }

    public static TXHandle requiresNew() {
        return TXHandle.begin(true);
    }
}
