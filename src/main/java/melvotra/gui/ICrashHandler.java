/*
 * Crash-handling callbacks: cleanup gets the application and a list of log lines.
 */
package melvotra.gui;

import java.util.List;

public interface ICrashHandler {
	void cleanup(Application app, List<String> logLines);
	String getLogFileDir();
}
