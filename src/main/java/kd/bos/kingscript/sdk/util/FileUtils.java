/*
 * File helpers for the working folders of the import and the restore.
 */
package kd.bos.kingscript.sdk.util;

import java.io.File;

public class FileUtils {
    private FileUtils() {
    }

    /** Deletes a file or a whole folder tree; null, a missing path or a failed delete is ignored. */
    public static void deleteQuietly(File file) {
        if (file == null) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteQuietly(child);
            }
        }
        file.delete();
    }
}
