package melvotra.gui;

import java.io.File;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.io.CopyFile;
import melvotra.io.FilenameManager;
import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/**
 * A reusable class for supporting automatic backup of loaded models.
 */
public class ModelBackup {
  /**
   * Default interval between autosaves when none has been set.
   */
  public static final UnitDouble DEF_AUTOSAVE_PERIOD = new UnitDouble(10.0, NonSI.MINUTE);

  /**
   * Replaces the last character of a file name to form the backup name, so "model.abc" is backed
   * up as "model.ab~".
   */
  public static final String BACKUP_POSTFIX = "~";
  /**
   * Prepended to the file name to form the autosave name, so "model.abc" autosaves to
   * "~model.abc".
   */
  public static final String AUTOSAVE_PREFIX = "~";

  private final String d_appName;
  private final IHandler d_callback;

  /** File extension without a leading "." and without a trailing "~".*/
  private final String d_fileExtension;

  private boolean d_backupEnabled = true;
  /**
   * Null while autosave is off; isAutosaveEnabled() reads this field.
   */
  private AutoSave d_autosave;
  private UnitDouble d_autosavePeriod = DEF_AUTOSAVE_PERIOD;
  /**
   * Kept here as well so a newly created AutoSave can start out knowing about edits made before it
   * existed.
   */
  private boolean d_modified = false;
  private String d_filename = null;

  /**
   * Callback handler interface.
   */
  public interface IHandler {
    void save(File f) throws Exception;
  }

  /**
   * Constructs a new instance for the specified application and callback handler.
   */
  public ModelBackup(String appName, String fileExtension, IHandler callback) {
    d_appName = appName;
    d_callback = callback;
    d_fileExtension = fileExtension;
  }

  /**
   * Returns `true` if the specified pathname is reserved.
   */
  public boolean isReservedPath(String fn) {
    return AutoSave.isAutosavePath(fn) || isBackupPath(fn);
  }

  /**
   * Returns `true` if the specified filename or path is an autosave file.
   */
  public boolean isAutosavePath(String fn) {
    return AutoSave.isAutosavePath(fn);
  }

  /**
   * Returns `true` if the specified filename or path is a backup file.
   */
  public boolean isBackupPath(String fn) {
    // Must match the naming used by getBackupPaths: extension "abc" gives backup extension "ab~".
    String backupExt = d_fileExtension.substring(0, d_fileExtension.length() - 1) + "~";
    return FilenameManager.getExtension(fn).equals(backupExt);
  }

  /**
   * Sets whether or not autobackup is enabled.
   *
   * @param f true to enable backups, false to disable them
   */
  public void setBackupEnabled(boolean f) {
    d_backupEnabled = f;
  }

  /**
   * Returns true if backup is currently enabled.
   *
   * @return true if backup is enabled
   */
  public boolean isBackupEnabled() {
    return d_backupEnabled;
  }

  /**
   * Always call this when a model is modified in any way.
   */
  public void setModified(boolean f) {
    d_modified = f;
    if (d_autosave != null) {
      d_autosave.setModified(f);
    }
  }

  public void setAutosavePeriod(UnitDouble value) {
    if (value.equals(d_autosavePeriod)) {
      return;
    }
    d_autosavePeriod = value;

    // The timer is stopped first because AutoSave.start() expects no timer to be running.
    if (d_autosave != null) {
      d_autosave.stop();
      d_autosave.setTimerPeriod(value);
      d_autosave.start();
    }
  }

  public void setFilename(String fn) {
    if (theUtil.equal(fn, d_filename)) {
      return;
    }
    d_filename = fn;

    if (d_autosave != null) {
      d_autosave.stop();
      d_autosave.setFilename(fn);
      d_autosave.start();
    }
  }

  public boolean isAutosaveEnabled() {
    return d_autosave != null;
  }

  public void setAutosaveEnabled(boolean f) {
    if (f == (d_autosave != null)) {
      return;
    }

    if (f) {
      // The AutoSave starts its timer as soon as it is constructed.
      d_autosave = new AutoSave(d_callback, d_autosavePeriod, d_filename, d_fileExtension);
      if (d_modified) {
        d_autosave.setModified(d_modified);
      }

    } else {
      assert d_autosave != null;
      d_autosave.end(true);
      d_autosave = null;
    }
  }

  public String cancelAutosave() {
    // Read before the AutoSave is dropped, because afterwards getAutosavePath() returns null.
    String fn = getAutosavePath();

    if (d_autosave != null) {
      // end(false) keeps the autosave file on disk and removes its delete-on-exit hook, so the
      // file survives the run.
      d_autosave.end(false);
      d_autosave = null;
    }

    return fn;
  }

  public String getAutosavePath() {
    // Returns a path only after the most recent save attempt succeeded.
    if (d_autosave != null && d_autosave.isSaved()) {
      return d_autosave.getFilePath();
    }
    return null;
  }

  private File[] getBackupPaths(File f) {
    String fn = f.getName();
    // Replaces the last character of the name with "~", e.g. "model.abc" becomes "model.ab~".
    fn = fn.substring(0, fn.length() - 1) + "~";

    File main = new File(f.getParentFile(), fn);
    // Fallback location in the application data folder, used when the file's own folder cannot
    // take the copy.
    File alt = new File(Application.getAppDataDir(d_appName) + "backup" + File.separator, fn);

    return new File[]{main, alt};
  }

  /**
   * Creates an (automatic) backup file, if backup is enabled.
   */
  public void createBackupFile(String title) {
    // Autosave and backup files are never backed up themselves.
    if (!d_backupEnabled || isReservedPath(title)) {
      return;
    }

    // back up loaded file
    File f = new File(title);

    File[] filePaths = getBackupPaths(f);
    boolean copied = false;
    for (File bakFile : filePaths) {
      try {
        System.out.printf("Saving backup file: %s%n", bakFile);
        // The application data backup folder may not exist yet on first use.
        bakFile.getParentFile().mkdirs();
        CopyFile.copyFileStream(f, bakFile);
        copied = true;
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      // Stops at the first location that works, so the fallback is tried only when the copy beside
      // the original fails.
      if (copied) {
        break;
      }
    }

    if (!copied) {
      System.err.println("Failed to create backup on open.");
    }
  }

  /**
   * Returns the backup paths for 'title' if one exists.
   * Otherwise, returns null.
   */
  public File getBackupFile(String title) {

    // A backup file has no backup of its own.
    if (isBackupPath(title)) {
      return null;
    }

    File[] files = getBackupPaths(new File(title));

    // The copy beside the original is preferred over the one in the application data folder.
    if (files[0].exists()) {
      return files[0];
    }

    if (files[1].exists()) {
      return files[1];
    }

    return null;
  }

  /**
   * Class to automatically save the filename. Always start with a save directory and a filename, or
   * autosave will attempt to do the best it can with the values it has.
   *
   * To force the autosave file to be deleted, call end(true).
   *
   * To keep the save file (if one exists), call end(false).
   */
  private static class AutoSave {
    // Random number generator
    private static final Random RAND = new Random();

    // Hook to delete the current backup on exit (just in case
    // this method is called rather than end())
    private final Thread d_shutdownHook;

    private Timer d_timer;
    private TimerTask d_tt;
    /**
     * Volatile because it is set from the caller's thread and read and cleared on the timer
     * thread.
     */
    private volatile boolean d_modified;
    private volatile File d_saveFile;
    private UnitDouble d_timerPeriod;
    private boolean d_hasSaved;
    private UnitDouble d_lastSaveTime;
    private final IHandler d_callback;
    private final String d_fileExtension;

    private String d_baseFilename;

    /**
     * Creates and starts a new autosave.
     *
     * @param timerPeriod the period to wait between backup dumps.
     */
    public AutoSave(IHandler callback, UnitDouble timerPeriod, String filename, String fileExtension) {
      d_fileExtension = fileExtension;

      d_callback = callback;
      d_lastSaveTime = currTime();

      d_timerPeriod = timerPeriod;

      d_hasSaved = false;
      d_modified = false;

      d_timer = null;
      d_tt = null;

      d_shutdownHook = new Thread() {
        @Override
        public void run() {
          deleteSaveFile();
        }
      };

      // Deletes the autosave file when the JVM exits, unless end() removed this hook first.
      Runtime.getRuntime().addShutdownHook(d_shutdownHook);

      setFilename(filename);
      start();
    }


    public static boolean isAutosavePath(String fn) {
      File f = new File(fn);
      // Only the file name is tested, not the folder.
      return f.getName().startsWith(AUTOSAVE_PREFIX);
    }

    public boolean isRunning() {
      return d_timer != null && d_tt != null;
    }

    private static UnitDouble currTime() {
      // nanoTime is unaffected by wall-clock changes, so only differences between these values are
      // meaningful.
      return new UnitDouble(System.nanoTime(), SI.NANO(SI.SECOND));
    }

    private static long toMillis(UnitDouble t) {
      return Math.round(t.getValue(SI.MILLI(SI.SECOND)));
    }

    /**
     * Sets the name of the file to save the autosave to.
     *
     * @param filename the filename (without the ~ - this is added automatically)
     */
    public void setFilename(String filename) {
      d_baseFilename = filename;

      File saveDir = getSaveDir(d_baseFilename);
      String saveFn = getSaveFn(d_baseFilename);
      File saveFile;
      if (saveDir != null) {
        saveFile = new File(saveDir, saveFn);
      } else {
        saveFile = null;
        try {
          saveFile = File.createTempFile(saveFn, "." + d_fileExtension);
        } catch (Exception e) {
          e.printStackTrace();
        }

      }

      // Same target file: the timer and the existing file are left as they are.
      if (theUtil.equal(saveFile, d_saveFile)) {
        return;
      }

      boolean isRunning = isRunning();

      // stop the timer (in order to do it safely)
      if (isRunning) {
        stop();
      }

      // delete the current save file (if needed)
      deleteSaveFile();

      // set the new save file
      d_saveFile = saveFile;

      // restart the timer
      if (isRunning) {
        start();
      }
    }

    /**
     * Sets the period to wait between backups.
     *
     * @param timerPeriod the time to wait
     */
    public void setTimerPeriod(UnitDouble timerPeriod) {
      if (timerPeriod.equals(this.d_timerPeriod)) {
        return;
      }

      boolean isRunning = isRunning();

      if (isRunning) {
        stop();
      }

      this.d_timerPeriod = timerPeriod;

      if (isRunning) {
        start();
      }
    }

    /**
     * @param modified true if the model has been modified
     */
    public void setModified(boolean modified) {
      d_modified = modified;
    }

    // get the filename
    private String getSaveFn(String filename) {
      if (filename != null) {
        String fn = filename;
        int i = fn.lastIndexOf(File.separatorChar);
        if (i != -1) {
          fn = AUTOSAVE_PREFIX + fn.substring(i + 1);
        } else {
          fn = AUTOSAVE_PREFIX + fn;
        }
        return fn;
      } else {
        // The random number keeps unnamed models from sharing an autosave file.
        return AUTOSAVE_PREFIX + "untitled" + RAND.nextInt(9999) + "." + d_fileExtension;
      }
    }

    // get the save directory
    private File getSaveDir(String filename) {
      File file = null;
      if (filename != null) {
        file = new File(filename);
      }

      // if the path is valid, use the parent directory
      if (file != null && file.getParentFile() != null && file.getParentFile().exists()) {
        return file.getParentFile();
      } else {
        // if not, save to the system temp file directory
        return new File(System.getProperty("java.io.tmpdir"));
      }
    }

    /**
     * Exits autosave. Stops the timer and optionally deletes the backup.
     *
     * @param delete if true, delete the autosave file
     */
    public void end(boolean delete) {
      Runtime.getRuntime().removeShutdownHook(d_shutdownHook);

      // stop the timer
      stop();
      if (delete) {
        // delete the backup file
        deleteSaveFile();
      }
    }

    /**
     * Starts the timer for backups.
     */
    public boolean start() {
      // Callers must call stop() before starting again.
      assert (d_tt == null && d_timer == null);

      // can't do anything
      if (d_saveFile == null) {
        // Without a target file no timer is created, and isRunning() stays false.
        return false;
      }

      // create the timer tasks
      d_tt = new TimerTask() {
        @Override
        public void run() {
          save();
        }
      };

      d_timer = new Timer("Autosave Timer");

      // The delay is measured from the last save, so a restart does not reset the countdown. With
      // a 10 minute period and 4 minutes elapsed, the first run comes after 6 minutes and then
      // every 10 minutes.
      UnitDouble elapsedTime = currTime().sub(d_lastSaveTime);
      UnitDouble waitTime = d_timerPeriod.sub(elapsedTime);
      // Timer.schedule rejects a negative delay, so an overdue save runs at once.
      if (waitTime.getValueNoUnit() <= 0) {
        waitTime = new UnitDouble(0.0, SI.SECOND);
      }

      // Timer.schedule also rejects a period of zero or less, so the autosave period must round to
      // at least 1 ms.
      d_timer.schedule(d_tt, toMillis(waitTime), toMillis(d_timerPeriod));

      return true;
    }

    private void stop() {
      if (d_tt != null) {
        d_tt.cancel();
        d_tt = null;
      }

      if (d_timer != null) {
        d_timer.cancel();
        d_timer = null;
      }
    }

    public String getFilePath() {
      return d_saveFile != null ? d_saveFile.getAbsolutePath() : null;
    }

    public boolean isSaved() {
      return d_hasSaved;
    }

    private void deleteSaveFile() {

      // shouldn't happen, but if autosave did never save, nothing to delete
      if (d_saveFile == null) {
        return;
      }

      // if the save file exists, delete it
      if (d_saveFile.exists()) {
        System.out.println("autosave: [normal close] deleting " + d_saveFile);
        d_saveFile.delete();
      }

      // nothing to delete now
      d_saveFile = null;
    }

    /**
     * Saves the model to the autosave file if it has been modified.
     */
    public void save() {
      // Read once: end() or setFilename() may drop or replace the file while this save runs.
      final File saveFile = d_saveFile;
      // no changes, or no file any more - nothing to save
      if (!d_modified || saveFile == null) {
        return;
      }

      // attempt to save the model
      boolean success = false;

      try {
        // Cleared before the save, so edits made while it runs are saved on the next tick.
        d_modified = false;
        d_callback.save(saveFile);

        d_lastSaveTime = currTime();
        success = true;
        System.out.println("autosave: " + saveFile);

      } catch (Throwable t) {
        // in case we hit an out of memory error
        t.printStackTrace();
        // a failed attempt is retried on the next tick
        d_modified = true;
      }

      // if the save failed, delete the file
      if (!success) {
        System.out.println("autosave: [failed!] deleting corrupted save file");
        // A partly written file is removed rather than left looking like a valid autosave.
        saveFile.delete();
      } else if (saveFile != d_saveFile) {
        // dropped or replaced while saving: not left behind
        saveFile.delete();
      }

      // Reflects only the latest attempt, so a failure after an earlier success hides the autosave
      // path.
      d_hasSaved = success;
    }
  }
}
