// Host platform stand-in: makes loggers that write to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            // Every level is printed to stderr with its arguments tacked on after the message,
            // while the platform's loggers go through its logging configuration.
            private void write(String level, String message, Object... args) {
                StringBuilder sb = new StringBuilder("[" + level + "] " + name + ": " + message);
                for (Object arg : args) {
                    sb.append(' ').append(arg instanceof Throwable ? arg.toString() : String.valueOf(arg));
                }
                System.err.println(sb);
            }

            @Override
            public void info(String message, Object... args) {
                write("info", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write("warn", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("error", message, args);
            }

            @Override
            public void error(Throwable e) {
                write("error", String.valueOf(e));
            }

            @Override
            public boolean isInfoEnabled() {
                return true;
            }
        };
    }
}
