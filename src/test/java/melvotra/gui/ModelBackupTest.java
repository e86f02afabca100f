/*
 * Checks two services of ModelBackup. The first copies a model file to a backup beside it, or into
 * a backup folder under the app data folder when that spot is blocked. The second autosaves a
 * modified model to a reserved name next to the file. The callback passed to the constructor does
 * the actual writing of the autosave, while ModelBackup picks the file and the moment.
 */
package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.units.UnitDouble;

class ModelBackupTest
{
	@Test
	void createsAndFindsBackupsBesideTheFileOrInTheAppDataFolder(@TempDir Path dir) throws Exception
	{
		Path model = dir.resolve("model.abc");
		Files.writeString(model, "data");
		ModelBackup mb = new ModelBackup("testapp", "abc", f -> {});
		mb.createBackupFile(model.toString());
		// For model.abc the backup name swaps the last character of the extension for a tilde,
		// giving model.ab~.
		File bak = dir.resolve("model.ab~").toFile();
		assertEquals("data", Files.readString(bak.toPath()));
		assertEquals(bak, mb.getBackupFile(model.toString()));
		assertTrue(mb.isBackupPath(bak.getPath()));
		// The tilde-prefixed name is the autosave file that the second test sees written.
		assertTrue(mb.isReservedPath(dir.resolve("~model.abc").toString()));

		// A folder in the way of the copy beside the file sends the backup to the app data folder.
		bak.delete();
		// A folder with a child now sits at the backup name, so the copy cannot be put there.
		Files.createDirectories(bak.toPath().resolve("x"));
		String home = System.getProperty("user.home");
		// user.home is pointed at the temporary folder so the app data folder is made there; the
		// finally block puts the old value back.
		System.setProperty("user.home", dir.resolve("home").toString());
		try
		{
			mb.createBackupFile(model.toString());
			Files.delete(bak.toPath().resolve("x"));
			// With the blocking folder gone, the lookup finds the copy in the app data folder.
			Files.delete(bak.toPath());
			File alt = new File(Application.getAppDataDir("testapp") + "backup", "model.ab~");
			assertEquals("data", Files.readString(alt.toPath()));
			assertEquals(alt, mb.getBackupFile(model.toString()));
		}
		finally
		{
			System.setProperty("user.home", home);
		}
	}

	@Test
	void autosavesAfterItsPeriodWhenModifiedAndDeletesTheFileWhenTurnedOff(@TempDir Path dir) throws Exception
	{
		BlockingQueue<File> saved = new LinkedBlockingQueue<>();
		ModelBackup mb = new ModelBackup("testapp", "abc", f -> {
			Files.writeString(f.toPath(), "auto");
			saved.add(f);
		});
		mb.setFilename(dir.resolve("model.abc").toString());
		mb.setAutosavePeriod(new UnitDouble(50, SI.MILLI(SI.SECOND)));
		mb.setModified(true);
		long start = System.nanoTime();
		mb.setAutosaveEnabled(true);
		File file = saved.poll(10, TimeUnit.SECONDS);
		// The bound is 45 ms rather than 50, which allows for timer rounding.
		assertTrue(System.nanoTime() - start >= 45_000_000L);
		assertEquals(dir.resolve("~model.abc").toFile(), file);
		assertTrue(file.exists());
		// No further save arrives while the model stays unchanged.
		assertNull(saved.poll(200, TimeUnit.MILLISECONDS));

		mb.setModified(true);
		assertEquals(file, saved.poll(10, TimeUnit.SECONDS));
		mb.setAutosaveEnabled(false);
		// Turning autosave off removes the autosave file.
		assertFalse(file.exists());
	}
}
