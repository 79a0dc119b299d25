// Stand-in for the platform: loggers that write to stderr ("{}" takes the next argument; a trailing
// Throwable prints its stack trace).
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            public void error(Throwable e) {
                write("ERROR", String.valueOf(e), e);
            }

            private void write(String level, String message, Object... args) {
                String text = message;
                for (Object arg : args) {
                    text = text.contains("{}") ? text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg))) : text;
                }
                System.err.println(level + " " + type.getSimpleName() + ": " + text);
                if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
                    ((Throwable) args[args.length - 1]).printStackTrace();
                }
            }
        };
    }
}
