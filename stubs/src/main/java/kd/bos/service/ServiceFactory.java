/* Stand-in for the absent platform: services registered on the classpath in META-INF/kd-services.properties. */
package kd.bos.service;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.serialization.SerializationUtils;

public class ServiceFactory {
    private static volatile Properties registry;
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    /** Every key=implementation line of every META-INF/kd-services.properties on the classpath. */
    private static Properties registry() {
        if (registry == null) {
            synchronized (ServiceFactory.class) {
                if (registry == null) {
                    Properties all = new Properties();
                    try {
                        ClassLoader cl = ServiceFactory.class.getClassLoader();
                        Enumeration<URL> urls = cl.getResources("META-INF/kd-services.properties");
                        while (urls.hasMoreElements()) {
                            try (InputStream in = urls.nextElement().openStream()) {
                                Properties p = new Properties();
                                p.load(in);
                                all.putAll(p);
                            }
                        }
                    } catch (Exception e) {
                        throw new IllegalStateException("cannot read the service registry: " + e, e);
                    }
                    registry = all;
                }
            }
        }
        return registry;
    }

    /** The (shared) instance of the implementation registered under the key, or null if none is. */
    public static Object lookup(String key) {
        String impl = registry().getProperty(key);
        if (impl == null) return null;
        return INSTANCES.computeIfAbsent(impl.trim(), c -> {
            try {
                return Class.forName(c).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create service " + c + " for " + key + ": " + e, e);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) lookup(type.getName());
    }

    /** Calls the public method of that name and argument count; arguments are converted to its parameter types. */
    public static Object invoke(Object target, String methodName, Object[] args) {
        Object[] a = args == null ? new Object[0] : args;
        Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
        Method found = null;
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(methodName) || m.getParameterCount() != a.length) continue;
            if (target instanceof Class && !Modifier.isStatic(m.getModifiers())) continue;
            if (found == null || fits(m, a)) found = m;
        }
        if (found != null) {
            Object[] conv = new Object[a.length];
            Class<?>[] pt = found.getParameterTypes();
            for (int i = 0; i < a.length; i++) {
                conv[i] = a[i] == null || wrap(pt[i]).isInstance(a[i]) ? a[i]
                        : SerializationUtils.mapper().convertValue(a[i], SerializationUtils.mapper().constructType(found.getGenericParameterTypes()[i]));
            }
            try {
                return found.invoke(target instanceof Class ? null : target, conv);
            } catch (InvocationTargetException e) {
                Throwable t = e.getTargetException();
                if (t instanceof RuntimeException) throw (RuntimeException) t;
                if (t instanceof Error) throw (Error) t;
                throw new IllegalStateException(t);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no public method " + cls.getName() + "." + methodName + " with " + a.length + " arguments");
    }

    private static boolean fits(Method m, Object[] a) {
        for (int i = 0; i < a.length; i++) {
            Class<?> p = wrap(m.getParameterTypes()[i]);
            // A JSON number fits any numeric parameter, a JSON array any collection (each is converted on the call).
            if (a[i] != null && !p.isInstance(a[i]) && !(a[i] instanceof Number && Number.class.isAssignableFrom(p))
                    && !(a[i] instanceof Collection && Collection.class.isAssignableFrom(p))) return false;
        }
        return true;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == boolean.class) return Boolean.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return Character.class;
    }
}
