/*
 * Stores a progress snapshot in the "cad" application cache under a caller-chosen id so a page can
 * poll it. Each call replaces the earlier map for that id.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.cache.AppCache;

/**
 * 长时间处理的进度，放在应用缓存中由界面按进度标识读取
 */
public class ProgressHelper {

    /**
     * 记录进度：标题、已处理数/总数（百分比）、单位和失败数
     */
    public static void setProgress(String progressId, String title, int finished, int total, String unit, int failCount) {
        Map<String, Object> progress = new HashMap<>(8);
        progress.put("title", title);
        progress.put("finished", finished);
        progress.put("total", total);
        progress.put("failcount", failCount);
        // Integer percentage capped at 100: 3 of 8 gives 300/8 = 37, a total of 0 or less gives
        // 100, and 10 of 8 gives 100.
        progress.put("percent", total <= 0 ? 100 : Math.min(100, finished * 100 / total));
        // For example, title "Calc", 3 of 8 and unit "rows" give "Calc 3/8rows", with no space
        // before the unit.
        progress.put("text", title + " " + finished + "/" + total + unit);
        AppCache.get("cad").put(progressId, progress);
    }
}
