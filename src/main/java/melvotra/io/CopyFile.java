package melvotra.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File copying.
 */
public class CopyFile {

    /** Copy the source's bytes to the target, replacing it. */
    public static void copyFileStream(File source, File target) throws IOException {
        // REPLACE_EXISTING overwrites an existing target; without it Files.copy throws
        // FileAlreadyExistsException.
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
