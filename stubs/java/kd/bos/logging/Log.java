// Stand-in for the host platform: logger interface, see LogFactory.
package kd.bos.logging;

public interface Log {

    void info(String message);

    /**
     * Logs the format with each {} replaced by the next argument.
     */
    void info(String format, Object... args);

    void warn(String message);

    void error(String message);

    void error(Throwable t);

    boolean isInfoEnabled();
}
