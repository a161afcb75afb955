/*
 * Mirrors a source directory tree into a target tree. Each regular file is copied when its
 * counterpart is missing; otherwise it is merged into the existing file by the first strategy that
 * claims it. The target-relative paths of .d.ts files are collected into a MergeResult. Strategy
 * order matters: index files match only the first strategy, and the second one excludes them. Any
 * failure stops the walk partway, and files already processed stay in the target.
 */
package kd.bos.kingscript.sdk.merge;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class DirectoryMerger {

    /**
     * findStrategy checks these in insertion order, and the first one that supports a file wins.
     */
    private final List<FileMergeStrategy> strategies = new ArrayList<>();

    public DirectoryMerger() {
        strategies.add(new IndexDtsMergeStrategy());
        strategies.add(new AppendTextMergeStrategy());
    }

    public MergeResult mergeDirectory(File srcRoot, File destRoot) throws Exception {

        if (srcRoot == null || !srcRoot.exists() || !srcRoot.isDirectory())
            throw new IllegalArgumentException(
                    "sourceDir invalid: "
                            + (srcRoot == null ? "null" : srcRoot.getAbsolutePath()));

        if (destRoot == null)
            throw new IllegalArgumentException("targetDir is null");

        MergeResult result = new MergeResult();

        // walk all regular files and merge each into the target tree; the walk is closed on
        // every outcome, which releases its directory handles
        try (Stream<Path> paths = Files.walk(srcRoot.toPath())) {
            paths.filter(p -> Files.isRegularFile(p))
                    .forEach(
                            p -> {
                                try {
                                    mergeFile(srcRoot.toPath(), p, destRoot.toPath(), result);
                                } catch (Exception e) {
                                    // The forEach lambda cannot throw checked exceptions, so they
                                    // are wrapped. The first failing file ends the whole walk and
                                    // reaches the caller as a RuntimeException.
                                    throw new RuntimeException(e);
                                }
                            });
        }

        return result;
    }

    private void mergeFile(
            Path srcRoot, Path srcFile, Path destRoot, MergeResult result) throws Exception {

        // The file's path relative to srcRoot is reapplied under destRoot. With srcRoot "src" and
        // destRoot "out", "src/a/b.js" becomes "out/a/b.js".
        Path rel = srcRoot.relativize(srcFile);
        Path destFile = destRoot.resolve(rel);

        // convert to java.io.File for strategy APIs
        File src = srcFile.toFile();
        File dest = destFile.toFile();

        // The lookup runs before the copy branch, so a file type with no strategy fails even when
        // its target does not exist yet. For example, a .json file throws IllegalStateException.
        FileMergeStrategy strategy = findStrategy(src);
        if (strategy == null) {
            throw new IllegalStateException(
                    "No merge strategy found for file: " + src.getAbsolutePath());
        }

        // A missing target is a plain byte copy, and no strategy logic runs.
        if (!dest.exists()) {
            File parent = dest.getParentFile();
            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs()) throw new RuntimeException("Create target parent dir failed: " + parent.getAbsolutePath());
            }
            // copy using NIO
            Files.copy(srcFile, destFile);
        } else {
            strategy.merge(src, dest);
        }

        /* record merged xxx-index.d.ts and other .d.ts files */
        String name = destFile.getFileName().toString();
        // This yields the same path as rel, with backslashes turned into slashes so entries look
        // alike on every platform.
        String relativeTargetPath = normalizePath(destRoot.relativize(destFile).toString());
        // The -index.d.ts test must come first, because those names also end in .d.ts. This suffix
        // test is case-sensitive, unlike the strategies' matching. .js files are not recorded.
        if (name.endsWith("-index.d.ts")) {
            result.addIndexDts(relativeTargetPath);
        } else if (name.endsWith(".d.ts")) {
            result.addDts(relativeTargetPath);
        }
    }

    private FileMergeStrategy findStrategy(File file) {
        for (FileMergeStrategy s : strategies) {
            if (s.supports(file)) return s;
        }
        // Null tells mergeFile that no strategy applies.
        return null;
    }

    private String normalizePath(String p) {
        return p.replace("\\", "/");
    }
}
