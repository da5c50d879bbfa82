/* Stand-in for the absent platform: the server's clock. */
package kd.bos.servicehelper;

import java.util.Calendar;
import java.util.Date;

public class TimeServiceHelper {
    public static Date now() { return new Date(); }

    public static long getTimeStamp() { return System.currentTimeMillis(); }

    /** Today at 00:00:00.000. */
    public static Date today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
