/* Stand-in for the absent platform: the logger contract. */
package kd.bos.logging;

public interface Log {
    void debug(String message);

    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void error(String message);

    void error(String format, Object... args);

    void error(String message, Throwable t);

    void error(Throwable t);
}
