/*
 * Contract for per-file-type merging: supports selects files by name, and merge folds a source
 * file into an existing target file.
 */
package kd.bos.kingscript.sdk.merge;

import java.io.File;

public interface FileMergeStrategy {

    boolean supports(File file);

    void merge(File srcFile, File destFile) throws Exception;
}
