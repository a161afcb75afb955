/*
 * Appends lines from a source file or an in-memory string onto the end of a destination text file.
 * Any non-blank line whose trimmed text already appears in the destination, or earlier in the same
 * input, is skipped. Both entry points feed one routine. That routine first reads the
 * destination's trimmed lines into a set, then opens the file in append mode and writes the lines
 * that remain, so existing content is never rewritten or reordered.
 */
package kd.bos.kingscript.sdk.merge;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class AppendTextMergeStrategy implements FileMergeStrategy {

    @Override
    public boolean supports(File file) {
        String name = file.getName().toLowerCase();
        // Lowercasing lets "A.D.TS" match. The -index.d.ts exclusion leaves those files to the
        // index strategy: "foo-index.d.ts" gives false, while "foo.d.ts" and "bar.js" give true.
        return name.endsWith(".js") || (name.endsWith(".d.ts") && !name.endsWith("-index.d.ts"));
    }

    @Override
    public void merge(File src, File dest) throws Exception {
        try (BufferedReader reader =
                     new BufferedReader(
                             new InputStreamReader(
                                     new FileInputStream(src), StandardCharsets.UTF_8))) {
            appendDedup(reader, dest);
        }
    }

    /** Merge from an in-memory string instead of a file. */
    public void mergeContent(String content, File dest) throws Exception {
        // Null, empty or whitespace-only content returns before the destination is touched, so no
        // file or parent directory is created.
        if (content == null || content.trim().isEmpty()) return;
        try (BufferedReader reader = new BufferedReader(new StringReader(content))) {
            appendDedup(reader, dest);
        }
    }

    private void appendDedup(BufferedReader reader, File dest) throws Exception {
        // Holds trimmed text, so "  let a;" and "let a;" count as the same line. The write loop
        // keeps adding to it, which also drops repeats within the input itself.
        Set<String> existing = new HashSet<>();

        // collect existing non-blank lines in dest (trimmed)
        if (dest.exists()) {
            try (BufferedReader br =
                         new BufferedReader(
                                 new InputStreamReader(
                                         new FileInputStream(dest),
                                         StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    String trim = line.trim();
                    if (!trim.isEmpty()) {
                        existing.add(trim);
                    }
                }
            }
        }

        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs()) {
                throw new RuntimeException("Create parent dir failed: " + parent.getAbsolutePath());
            }
        }

        try (BufferedWriter writer =
                     new BufferedWriter(
                             new OutputStreamWriter(
                                     new FileOutputStream(dest, true),
                                     StandardCharsets.UTF_8))) {

            String line;
            boolean firstAppend = true;
            while ((line = reader.readLine()) != null) {
                String trim = line.trim();

                // blank lines are always kept; non-blank lines only once
                if (!trim.isEmpty() && existing.contains(trim)) continue;

                // Before the first written line, one blank line separates the new block from
                // non-empty existing content, even when that content already ends in a newline.
                // Example: dest "a\n" and input "a\nb" skip "a", then give "a\n\nb\n".
                if (firstAppend && dest.exists() && dest.length() > 0) {
                    writer.newLine();
                }

                // The untrimmed line is written, so indentation survives. newLine uses the
                // platform line separator.
                writer.write(line);
                writer.newLine();

                if (!trim.isEmpty()) {
                    existing.add(trim);
                }
                firstAppend = false;
            }
        }
    }
}
