package kd.bos.kingscript.sdk.merge;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the target-relative paths of merged declaration files, split into -index.d.ts files and
 * all other .d.ts files.
 */
public class MergeResult {

    /* merged xxx-index.d.ts files */
    private final Set<String> indexDtsFiles = new LinkedHashSet<>();

    /* all other merged .d.ts files */
    private final Set<String> dtsFiles = new LinkedHashSet<>();

    /**
     * The LinkedHashSet keeps first-seen order and drops duplicates. Normalizing backslashes makes
     * "a\b.d.ts" and "a/b.d.ts" one entry.
     */
    public void addDts(String relativePath) {
        dtsFiles.add(relativePath.replace("\\", "/"));
    }

    public void addIndexDts(String relativePath) {
        indexDtsFiles.add(relativePath.replace("\\", "/"));
    }

    /**
     * The live set itself is returned, so changes a caller makes alter this result.
     */
    public Set<String> getDtsFiles() {
        return dtsFiles;
    }

    public Set<String> getIndexDtsFiles() {
        return indexDtsFiles;
    }
}
