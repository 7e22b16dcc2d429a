/*
 * Configures log4j once per process: it resets the configuration, attaches one console appender to
 * the root logger, and sets the root level. The emulator layout adds the source line number (%L),
 * which the device layout leaves out. The _initialized flag is guarded by the class lock in both
 * methods. It makes repeated initLogging calls do nothing until closeLogging clears the flag and
 * resets log4j, after which initLogging builds the setup again.
 */
package biz.brarorex.ricohmfd.utils;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Utilities used for setting up Log4J logging.
 */
public class LogUtils {
    private static final PatternLayout LOG_PATTERN_EMU = new PatternLayout("%d{ISO8601} %5p %c{1}:%L - %m [%t]%n");
    private static final PatternLayout LOG_PATTERN_DEVICE = new PatternLayout("%d{ISO8601} %5p %c{1} - %m [%t]%n");
    private static boolean _initialized = false;

    synchronized public static void initLogging(boolean debug) {
        if (_initialized) {
            return;
        }

        final PatternLayout layout;

        if (RicohUtils.runningInEmulator()) {
            layout = LOG_PATTERN_EMU;
        } else {
            layout = LOG_PATTERN_DEVICE;
        }

        // Resetting first removes any appenders configured earlier, so only the console appender
        // below stays on the root logger.
        LogManager.resetConfiguration();

        boolean alwaysOutputToConsole = true;

        //always append to console
        if (alwaysOutputToConsole) {
            ConsoleAppender ca = new ConsoleAppender(layout);
            ca.activateOptions();
            Logger.getRootLogger().addAppender(ca);
        }

        // debug true gives DEBUG, otherwise INFO, so debug messages are dropped on the device
        // unless debug was requested.
        Logger.getRootLogger().setLevel(debug ? Level.DEBUG : Level.INFO);
        _initialized = true;
    }

    public synchronized static void closeLogging() {
        _initialized = false;
        LogManager.resetConfiguration();
    }

    private LogUtils() {
    }
}
