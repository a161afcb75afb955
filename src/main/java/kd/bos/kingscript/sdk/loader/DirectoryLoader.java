/*
 * Unpacks a package only when the target folder is missing or empty, so a populated folder is
 * returned as-is without checking it against the package.
 */
package kd.bos.kingscript.sdk.loader;

import java.io.File;

import kd.bos.kingscript.sdk.pkg.ThirdpartUnpacker;

public class DirectoryLoader {
    /**
     * Unpacks pkg into targetDir if the directory is missing or empty; otherwise reuses existing files.
     */
    public static File loadOrRestore(File pkg, File targetDir, byte[] keyBytes) throws Exception {
        // If targetDir is a plain file, listFiles returns null and unpacking is still attempted;
        // the result of mkdirs is not checked.
        if (!targetDir.exists() || targetDir.listFiles() == null || targetDir.listFiles().length == 0) {
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }
            ThirdpartUnpacker.unpackToDirectory(pkg, targetDir, keyBytes);
        }
        return targetDir;
    }
}
