package kd.macc.sca.algox.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.exception.KDBizException;

/**
 * Elapsed-time and date helpers of the calculation runs.
 */
public class TimeUtils {

    /**
     * Whole seconds from start to end; a null start or end counts as 0.
     */
    public static Long getSecond(Date start, Date end) {
        // Integer division truncates toward zero. For example, 2,999 ms gives 2 and -1,500 ms
        // gives -1.
        return getMilliSecond(start, end) / 1000L;
    }

    /**
     * Same as getSecond; the name used by the cad callers.
     */
    public static Long getSecondTime(Date start, Date end) {
        return getSecond(start, end);
    }

    /**
     * Milliseconds from start to end; a null start or end counts as 0.
     */
    public static Long getMilliSecond(Date start, Date end) {
        if (start == null || end == null) {
            return 0L;
        }
        // An end before the start gives a negative value.
        return end.getTime() - start.getTime();
    }

    /**
     * The business date to stamp on a result: now, but no later than the period end date. With no
     * end date it is now.
     */
    public static Object compareToEndDate(Date endDate) {
        Date now = new Date();
        // after is strict, so when now equals the end date, now is returned.
        if (endDate != null && now.after(endDate)) {
            return endDate;
        }
        return now;
    }

    /**
     * Expiry date of a price without an end: 2999-12-31 00:00:00.
     */
    public static Date getDeFaultExpDate() {
        Calendar cal = Calendar.getInstance();
        // clear resets every field, including milliseconds, so the result is midnight in the JVM's
        // default time zone.
        cal.clear();
        cal.set(2999, Calendar.DECEMBER, 31);
        return cal.getTime();
    }

    /**
     * Parses a "yyyy-MM-dd" date, the form the calculation wizards write startDate and endDate in.
     */
    public static Date parseDate(String text) {
        try {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe. It is
            // lenient, so an out-of-range month rolls over, and text after the date part is
            // ignored.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new KDBizException("unparseable date: " + text);
        }
    }
}
