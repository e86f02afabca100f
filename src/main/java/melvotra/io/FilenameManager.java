package melvotra.io;

import java.io.File;

/**
 * Helpers for file names.
 */
public class FilenameManager {

    /** The text after the last dot of the file's name, "" when there is none. */
    public static String getExtension(String filename) {
        // Only the last path element is split, so a dot in a directory name gives no extension.
        String[] parts = splitFilename(new File(filename).getName());
        return parts[1];
    }

    /** {name without extension, extension}; the extension is "" when the name has no dot. */
    public static String[] splitFilename(String name) {
        int i = name.lastIndexOf('.');
        // The last dot splits: "a.tar.gz" gives {"a.tar", "gz"}, ".profile" gives {"", "profile"},
        // and "a." gives {"a", ""}.
        return i < 0 ? new String[] {name, ""} : new String[] {name.substring(0, i), name.substring(i + 1)};
    }
}
