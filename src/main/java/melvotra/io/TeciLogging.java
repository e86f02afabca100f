/*
 * Configures java.util.logging so that one logger's records are split by level between two print
 * streams, with each record flushed as soon as it is written, and supplies a formatter that prints
 * only the message. initToSplitHandler replaces the logger's existing handlers, and main shows the
 * split on the root logger and on a descendant.
 */
package melvotra.io;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

public class TeciLogging {

    public static void initToSplitHandler(Logger log,
                                          Level levelFirst,
                                          Level levelSecond,
                                          Formatter formatter,
                                          PrintStream psFirst,
                                          PrintStream psSecond) {

        Handler firstHandler = new StreamHandlerWithAutoFlush(psFirst, formatter);
        firstHandler.setLevel(levelFirst);
        // The handler's own level admits records at levelFirst and above, and this filter rejects
        // those at levelSecond and above, so each record reaches exactly one stream; with FINE and
        // WARNING, INFO goes to psFirst and SEVERE goes to psSecond.
        firstHandler.setFilter(logRecord -> {
            return logRecord.getLevel().intValue() < levelSecond.intValue();
        });

        Handler secondHandler = new StreamHandlerWithAutoFlush(psSecond, formatter);
        secondHandler.setLevel(levelSecond);

        // Removing the existing handlers, such as the console handler the root logger has by
        // default, keeps records from also being printed by them.
        for (Handler handler : log.getHandlers()) {
            log.removeHandler(handler);
        }

        log.setLevel(levelFirst);
        log.addHandler(firstHandler);
        log.addHandler(secondHandler);
    }

    public static Formatter getDefaultLogFormat() {
        return new SimpleFormatter() {

            private static final String format = "%s %n";

            @Override
            public synchronized String format(LogRecord lr) {
                // Prints only the raw message, followed by a space and the platform line
                // separator; parameters, level and time are left out.
                return String.format(format, lr.getMessage());
            }
        };
    }

    private static class StreamHandlerWithAutoFlush extends StreamHandler {

        public StreamHandlerWithAutoFlush() {
            super();
        }

        public StreamHandlerWithAutoFlush(OutputStream out, Formatter formatter) {
            super(out, formatter);
        }

        @Override
        public void publish(LogRecord record) {
            super.publish(record);
            // StreamHandler buffers its output, so flushing here makes each record appear at once.
            flush();
        }
    }

    public static void main(String[] args) {

        initToSplitHandler(Logger.getLogger(""), Level.FINE, Level.WARNING, getDefaultLogFormat(), System.out, System.err);

        Logger rootLog = Logger.getLogger("");
        rootLog.log(Level.FINEST, "finest");
        rootLog.log(Level.FINER, "finer");
        rootLog.log(Level.FINE, "fine");
        rootLog.log(Level.CONFIG, "config");
        rootLog.log(Level.INFO, "info");
        rootLog.log(Level.WARNING, "warning");
        rootLog.log(Level.SEVERE, "severe");

        // This descendant has no level or handlers of its own, so it inherits FINE from the root
        // and passes its records up to the root's two handlers.
        Logger barLog = Logger.getLogger("foo.bar.baz");
        barLog.log(Level.FINEST, "finest");
        barLog.log(Level.FINER, "finer");
        barLog.log(Level.FINE, "fine");
        barLog.log(Level.CONFIG, "config");
        barLog.log(Level.INFO, "info");
        barLog.log(Level.WARNING, "warning");
        barLog.log(Level.SEVERE, "severe");
    }
}
