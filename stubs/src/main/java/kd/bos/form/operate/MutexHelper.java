/* Stand-in for the absent platform: operation mutexes per (entity, object, operation), held in this process. */
package kd.bos.form.operate;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class MutexHelper {
    private static final ConcurrentHashMap<String, String> HOLDERS = new ConcurrentHashMap<>();

    private static String key(String entityKey, Object objectId, String operationKey) {
        return entityKey + "|" + objectId + "|" + operationKey;
    }

    private static String holder() {
        RequestContext rc = RequestContext.get();
        return rc == null ? "" : rc.getUserId();
    }

    /** True when no one holds the mutex, so the operation may be entered. */
    public static boolean enableReentrant(String entityKey, Object objectId, String operationKey) {
        return !HOLDERS.containsKey(key(entityKey, objectId, operationKey));
    }

    /** Takes the mutex; false (and a message) when it is already held. */
    public static boolean require(String entityKey, Object objectId, String operationKey, boolean isStrict, StringBuilder message) {
        String held = HOLDERS.putIfAbsent(key(entityKey, objectId, operationKey), holder());
        if (held == null) return true;
        if (message != null) {
            message.append(entityKey).append(' ').append(objectId).append(' ').append(operationKey)
                    .append(" is held by user ").append(held);
        }
        return false;
    }

    public static boolean release(String entityKey, String operationKey, String objectId) {
        return HOLDERS.remove(key(entityKey, objectId, operationKey)) != null;
    }
}
