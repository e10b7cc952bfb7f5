// Host platform stand-in: a logger.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable e);

    boolean isInfoEnabled();
}
