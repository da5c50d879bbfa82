package kd.macc.cad.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers shared by the cost applications.
 */
public class DateUtils {

    /**
     * The same day at 00:00:00.000; null stays null.
     */
    public static Date getDayStartTime(Date date) {
        if (date == null) {
            return null;
        }
        // The day boundary is computed in the JVM's default time zone, with a new Calendar for
        // each call.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
