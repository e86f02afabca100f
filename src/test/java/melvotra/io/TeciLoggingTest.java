/*
 * Checks that TeciLogging's split handler sends records below the second level to one stream and
 * the rest to another. It also checks that its main method writes its sample messages through the
 * root logger. The default format evidently prints only the message, so each stream's lines
 * compare directly against the message names.
 */
package melvotra.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class TeciLoggingTest {

    private static List<String> lines(ByteArrayOutputStream out) {
        // Trims the ends, then splits on line breaks while dropping any whitespace before each
        // break.
        return Arrays.asList(out.toString().trim().split("\\s*\\R"));
    }

    @Test
    void splitHandlerSendsLowRecordsToFirstStreamAndTheRestToSecond() {
        ByteArrayOutputStream low = new ByteArrayOutputStream();
        ByteArrayOutputStream high = new ByteArrayOutputStream();
        Logger log = Logger.getLogger("melvotra.io.TeciLoggingTest");
        // Keeps records from also reaching the root logger's handlers.
        log.setUseParentHandlers(false);
        TeciLogging.initToSplitHandler(log, Level.FINE, Level.WARNING, TeciLogging.getDefaultLogFormat(),
                new PrintStream(low), new PrintStream(high));
        log.finer("finer");
        log.fine("fine");
        log.info("info");
        log.warning("warning");
        log.severe("severe");
        // finer is under the FINE threshold and goes nowhere; fine and info are below WARNING and
        // go to the first stream.
        assertEquals(List.of("fine", "info"), lines(low));
        assertEquals(List.of("warning", "severe"), lines(high));
    }

    @Test
    void mainRuns() {
        Logger root = Logger.getLogger("");
        // The root handlers and level and the standard streams are saved so that whatever main
        // installs can be undone in the finally block.
        Handler[] handlers = root.getHandlers();
        Level level = root.getLevel();
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(o));
            System.setErr(new PrintStream(e));
            // The streams are swapped before main runs so its console output lands in the buffers.
            TeciLogging.main(new String[0]);
        } finally {
            System.setOut(out);
            System.setErr(err);
            for (Handler h : root.getHandlers()) {
                root.removeHandler(h);
            }
            for (Handler h : handlers) {
                root.addHandler(h);
            }
            root.setLevel(level);
        }
        // Each sample message appears twice on its stream.
        assertEquals(List.of("fine", "config", "info", "fine", "config", "info"), lines(o));
        assertEquals(List.of("warning", "severe", "warning", "severe"), lines(e));
    }
}
