package kd.macc.sca.algox.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.exception.KDBizException;

import net.sf.json.JSONObject;

/**
 * Elapsed-time and date helpers of the calculation runs.
 */
public class TimeUtils {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    /**
     * Whole seconds from start to end; a null start or end counts as 0.
     */
    public static Long getSecond(Date start, Date end) {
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
        return end.getTime() - start.getTime();
    }

    /**
     * The business date to stamp on a result: now, but no later than the period end date. With no
     * end date it is now.
     */
    public static Object compareToEndDate(Date endDate) {
        Date now = new Date();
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
        cal.clear();
        cal.set(2999, Calendar.DECEMBER, 31);
        return cal.getTime();
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss", "yyyy-MM-ddTHH:mm:ss", "yyyy-MM-dd", epoch milliseconds or a
     * json-lib date object; null or blank gives null, anything else throws.
     */
    public static Date parseDate(String text) {
        if (text == null || text.trim().isEmpty() || "null".equals(text)) {
            return null;
        }
        String value = text.trim();
        if (value.matches("-?\\d+")) {
            return new Date(Long.parseLong(value));
        }
        // a Date written by json-lib is an object holding its epoch milliseconds under "time"
        if (value.startsWith("{")) {
            return new Date(JSONObject.fromObject(value).getLong("time"));
        }
        for (String pattern : DATE_PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(value);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new KDBizException("unparseable date: " + text);
    }
}
