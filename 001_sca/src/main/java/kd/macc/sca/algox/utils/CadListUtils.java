package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts lists into batches of at most the given size, keeping the order; for example 250 items
 * with size 100 give batches of 100, 100 and 50. A size of 0 or less gives one batch.
 */
public class CadListUtils {

    public static List<List<Object>> splitLists(List<?> list, int size) {
        List<List<Object>> result = new ArrayList<>(10);
        // Null or empty input gives no batches, not one empty batch.
        if (list == null || list.isEmpty()) {
            return result;
        }
        // A size of 0 or less makes the whole list one step.
        int step = size > 0 ? size : list.size();
        for (int i = 0; i < list.size(); i += step) {
            // Each batch is copied, so it stays valid when the source list changes.
            result.add(new ArrayList<Object>(list.subList(i, Math.min(i + step, list.size()))));
        }
        return result;
    }

    public static <T> List<List<T>> splitList(List<T> list, int size) {
        List<List<T>> result = new ArrayList<>(10);
        if (list == null || list.isEmpty()) {
            return result;
        }
        int step = size > 0 ? size : list.size();
        for (int i = 0; i < list.size(); i += step) {
            result.add(new ArrayList<T>(list.subList(i, Math.min(i + step, list.size()))));
        }
        return result;
    }
}
