package melvotra.gui;

import java.io.File;

/**
 * An application built on this library.
 */
public class Application
{
	/**
	 * The per-user data folder of the application, ending in a separator; it may not exist yet.
	 */
	public static String getAppDataDir(String appName)
	{
		// For appName x the result is the home folder, then ".x" and a separator; nothing is
		// created.
		return System.getProperty("user.home") + File.separator + "." + appName + File.separator;
	}
}
