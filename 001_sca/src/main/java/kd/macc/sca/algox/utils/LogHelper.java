/*
 * Writes a message and its context object, joined by a colon, to the info log.
 */
package kd.macc.sca.algox.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LogHelper {
    protected static final Log logger = LogFactory.getLog(LogHelper.class);

    public LogHelper() {
    }

    public static void writeLog(String msg, Object context) {
        logger.info(msg + ":" + context);
    }
}
