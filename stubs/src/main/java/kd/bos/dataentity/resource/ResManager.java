/* Stand-in for the absent platform: localized texts; returns the given text, formatted when arguments are given. */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    /**
     * Ignores resourceId and systemType, unlike the platform, which returns the text localized by
     * them.
     */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return text.contains("{0}") ? MessageFormat.format(text, args) : String.format(text, args);
    }

    public static String LoadKDString(String text, String resourceId) {
        return text;
    }
}
