/*
 * Merges -index.d.ts declaration files. It passes the current target text and the new text to
 * SdkUtil.mergeDtsContents, then overwrites the target with the combined result, unlike the
 * append-only text strategy.
 */
package kd.bos.kingscript.sdk.merge;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import kd.sdk.kingscript.lib.thirdpart.SdkUtil;

public class IndexDtsMergeStrategy implements FileMergeStrategy {

    @Override
    public boolean supports(File file) {
        String n = file.getName().toLowerCase();
        return n.endsWith("-index.d.ts");
    }

    @Override
    public void merge(File src, File dest) throws Exception {
        String content = new String(Files.readAllBytes(src.toPath()), StandardCharsets.UTF_8);
        mergeContent(content, dest);
    }

    /** Merge from an in-memory string instead of a file. */
    public void mergeContent(String content, File dest) throws Exception {
        // Blank input is a no-op. A missing target is treated as empty text.
        if (content == null || content.trim().isEmpty()) return;
        String destContent =
                dest.exists()
                        ? new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8)
                        : "";

        // The existing target content goes first in the list and the new content second.
        String merged = SdkUtil.mergeDtsContents(Arrays.asList(destContent, content));

        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs()) throw new RuntimeException("Create parent dir failed: " + parent.getAbsolutePath());
        }
        // Files.write with no options truncates the file and replaces all of it.
        Files.write(dest.toPath(), merged.getBytes(StandardCharsets.UTF_8));
    }
}
