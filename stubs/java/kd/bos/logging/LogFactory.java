// Stand-in for the host platform: loggers that hand on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new JulLog(Logger.getLogger(name));
    }

    private static class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String message) {
            logger.info(message);
        }

        @Override
        public void info(String format, Object... args) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info(fill(format, args));
            }
        }

        @Override
        public void warn(String message) {
            logger.warning(message);
        }

        @Override
        public void error(String message) {
            logger.severe(message);
        }

        @Override
        public void error(Throwable t) {
            logger.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
        }

        @Override
        public boolean isInfoEnabled() {
            return logger.isLoggable(Level.INFO);
        }

        /**
         * Replaces the {} placeholders in order; placeholders without an argument stay as they are.
         */
        private static String fill(String format, Object... args) {
            StringBuilder text = new StringBuilder();
            int start = 0;
            for (Object arg : args) {
                int at = format.indexOf("{}", start);
                if (at < 0) {
                    break;
                }
                text.append(format, start, at).append(arg);
                start = at + 2;
            }
            return text.append(format.substring(start)).toString();
        }
    }
}
