/*
 * Prefixes every log line with "key=<uniqueKey>," and writes it to the caller's Log, turning a
 * null key into a single space; logInfoIdColl joins a collection after a remark and splits long
 * text into 8000-character info entries, logError writes at error level, and logDebugInfo writes
 * at info level too.
 */
package kd.macc.sca.algox.utils;

import java.util.Collection;

import kd.bos.logging.Log;

public class LogUtils {

    public static void logInfoIdColl(Object uniqueKey, Log logger, String remark, Collection<? extends Object> idSet){
        if(idSet == null){
            return;
        }
        if (uniqueKey == null){
            uniqueKey = " ";
        }
        StringBuilder infoSb = new StringBuilder();
        // Every id gets a leading comma, so key 7, remark "mats" and ids 1, 2 log as
        // "key=7,mats-->,1,2"; a null element throws NullPointerException here.
        for(Object id : idSet){
            infoSb.append(",").append(id.toString());
        }
        StringBuilder resultInfo = new StringBuilder();
        resultInfo = resultInfo.append("key=").append(uniqueKey.toString()).append(",").append(remark).append("-->").append(infoSb);
        String tmp = resultInfo.toString();
        // Full 8000-character chunks go out first, so 17000 characters become entries of 8000,
        // 8000 and 1000.
        while (tmp.length() > 8000){
            logger.info(tmp.substring(0, 8000));
            tmp = tmp.substring(8000, tmp.length());
        }
        logger.info(tmp);
    }

    public static void logInfo(Object uniqueKey, Log logger, String info){
        if (uniqueKey == null){
            uniqueKey = " ";
        }
        logger.info("key=" + uniqueKey.toString() + "," + info);
    }

    public static void logDebugInfo(Object uniqueKey, String debugKeyword, Log logger, String info){
        if (uniqueKey == null){
            uniqueKey = " ";
        }
        logger.info("key=" + uniqueKey.toString() + ",debugKeywod=" + debugKeyword + "," + info);
    }

    public static void logError(Object uniqueKey, Log logger, String info){
        if (uniqueKey == null){
            uniqueKey = " ";
        }
        logger.error("key=" + uniqueKey.toString() + "," + info);
    }
}
