/*
 * Appends triple-slash reference lines to two aggregate declaration files in a target directory.
 * index.d.ts gets one line per -index.d.ts file name. index_reference.d.ts gets one line per other
 * .d.ts path, with its extension removed. Both methods create the file if it is absent, read all
 * of it for duplicate checks, check its last byte for a separating newline, then append only lines
 * not already present.
 */
package kd.bos.kingscript.sdk.pkg;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

public class IndexDtsUpdater {

    /**
     * Append index reference lines directly to index.d.ts Reference format, e.g.
     * /// <reference types="./fssc-index.d.ts" />
     *
     * <p>The last byte of index.d.ts is inspected with RandomAccessFile to determine whether a
     * separating newline is needed before appending. Writes go through an OutputStreamWriter on a
     * FileOutputStream opened in append mode.
     */
    public static void updateIndexDts(File targetDir, Set<String> newIndexDtsFiles)
            throws IOException {
        File indexDts = new File(targetDir, "index.d.ts");
        if (!indexDts.exists()) {
            // The parent is targetDir, so this creates the target directory when it is missing;
            // the mkdirs result is not checked.
            indexDts.getParentFile().mkdirs();
            indexDts.createNewFile();
        }
        // read entire file content for duplicate checks
        byte[] bytes = Files.readAllBytes(indexDts.toPath());
        // Duplicates are checked by substring search over this snapshot. Lines written during this
        // call are added to it, so a/x-index.d.ts and b/x-index.d.ts append the same line once.
        String existingContent = new String(bytes, StandardCharsets.UTF_8);

        // check if we need to write a newline first (use RandomAccessFile to inspect tail byte)
        boolean needNewline = needsNewLineBeforeAppend(indexDts);

        // prepare writer appended to the FileOutputStream opened in append mode
        try (BufferedWriter writer =
                    new BufferedWriter(
                            new OutputStreamWriter(
                                    new FileOutputStream(indexDts, true),
                                    StandardCharsets.UTF_8))) {

            for (String rel : newIndexDtsFiles) {
                // Only the file name is kept, so "sub/fssc-index.d.ts" yields "./fssc-index.d.ts".
                String fileName = new File(rel).getName();
                String refLine = "/// <reference types=\"./" + fileName + "\" />";

                // skip if exact line exists
                if (existingContent.contains(refLine)) continue;

                // The separating newline is written at most once, and only if at least one line is
                // actually appended.
                if (needNewline) {
                    writer.newLine();
                    needNewline = false;
                }

                writer.write(refLine);
                writer.newLine();
                existingContent += refLine + "\n";
            }
        }
    }

    public static void updateReferenceDts(File targetDir, Set<String> newDtsFiles)
            throws IOException {
        File referenceDts = new File(targetDir, "index_reference.d.ts");
        if (!referenceDts.exists()) {
            referenceDts.getParentFile().mkdirs();
            referenceDts.createNewFile();
        }

        byte[] bytes = Files.readAllBytes(referenceDts.toPath());
        String existingContent = new String(bytes, StandardCharsets.UTF_8);
        boolean needNewline = needsNewLineBeforeAppend(referenceDts);
        try (BufferedWriter writer =
                     new BufferedWriter(
                             new OutputStreamWriter(
                                     new FileOutputStream(referenceDts, true),
                                     StandardCharsets.UTF_8))) {

            for (String rel : newDtsFiles) {
                // Entries must end in ".d.ts", because the last five characters are cut off
                // without a check. "sub\foo.d.ts" becomes "./sub/foo", and unlike index.d.ts the
                // directory part is kept.
                rel = rel.replace("\\", "/");
                rel = rel.substring(0, rel.length() - ".d.ts".length());
                String refLine = "/// <reference types=\"./" + rel + "\" />";

                // skip if exact line exists
                if (existingContent.contains(refLine)) continue;

                if (needNewline) {
                    writer.newLine();
                    needNewline = false;
                }
                writer.write(refLine);
                writer.newLine();
            }
        }
    }

    /**
     * Returns true only when the file is non-empty and its last byte is neither \n nor \r. So "a"
     * needs a newline, while "a\n" and "a\r\n" do not.
     */
    private static boolean needsNewLineBeforeAppend(File file) throws IOException {
        // This method is used before appending a new line. Use RandomAccessFile to inspect the
        // last byte and decide whether to write a preceding newline.
        if (file.length() == 0) return false;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // Only the final byte is read, not the whole file. UTF-8 multi-byte sequences never
            // contain 0x0A or 0x0D, so this byte test cannot misfire on text.
            raf.seek(file.length() - 1);
            int b = raf.read();
            return b != '\n' && b != '\r';
        }
    }
}
