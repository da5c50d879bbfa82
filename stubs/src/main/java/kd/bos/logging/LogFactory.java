/* Stand-in for the absent platform: loggers writing to standard error ({} placeholders filled in order). */
package kd.bos.logging;

import java.time.LocalDateTime;

public class LogFactory {
    /** Lowest level printed: DEBUG, INFO, WARN or ERROR (system property kd.log.level, default INFO). */
    private static final int LEVEL = level(System.getProperty("kd.log.level", "INFO"));

    public static Log getLog(Class<?> type) { return new StdErrLog(type.getSimpleName()); }

    private static int level(String name) {
        switch (name.toUpperCase()) {
            case "DEBUG": return 0;
            case "WARN": return 2;
            case "ERROR": return 3;
            case "OFF": return 4;
            default: return 1;
        }
    }

    private static final class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) { this.name = name; }

        private void write(int level, String label, String msg, Throwable t) {
            if (level < LEVEL) return;
            synchronized (System.err) {
                System.err.println(LocalDateTime.now() + " " + label + " [" + Thread.currentThread().getName() + "] " + name + " - " + msg);
                if (t != null) t.printStackTrace(System.err);
            }
        }

        private static String format(String format, Object... args) {
            if (format == null || args == null) return format;
            StringBuilder sb = new StringBuilder();
            int from = 0, i = 0, at;
            while (i < args.length && (at = format.indexOf("{}", from)) >= 0) {
                sb.append(format, from, at).append(args[i++] instanceof Object[] ? java.util.Arrays.toString((Object[]) args[i - 1]) : args[i - 1]);
                from = at + 2;
            }
            sb.append(format.substring(from));
            for (; i < args.length; i++) sb.append(' ').append(args[i]);
            return sb.toString();
        }

        public void debug(String message) { write(0, "DEBUG", message, null); }

        public void info(String message) { write(1, "INFO", message, null); }

        public void info(String format, Object... args) { write(1, "INFO", format(format, args), null); }

        public void warn(String message) { write(2, "WARN", message, null); }

        public void error(String message) { write(3, "ERROR", message, null); }

        public void error(String format, Object... args) { write(3, "ERROR", format(format, args), null); }

        public void error(String message, Throwable t) { write(3, "ERROR", message, t); }

        public void error(Throwable t) { write(3, "ERROR", String.valueOf(t), t); }
    }
}
