/* Stand-in for the absent platform: per-application caches held in memory. */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new IAppCache() {
            private final Map<String, Object> values = new ConcurrentHashMap<>();

            public <T> T get(String key, Class<T> type) { return type.cast(values.get(key)); }

            public void put(String key, Object value) {
                if (value == null) values.remove(key); else values.put(key, value);
            }
        });
    }
}
