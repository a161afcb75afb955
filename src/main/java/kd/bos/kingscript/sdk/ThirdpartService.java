/*
 * Rebuilds SDK declaration and script files from the active rows of bos_thirdpart_ks_sdk and
 * merges them into the @cosmic folder under a given script_modules directory. loadSdkFromDB checks
 * the directory and creates a uniquely named scratch folder beside it. restoreOneRecord then
 * writes each row's content into that folder. Each recognised module folder is merged into its
 * target, and the index and reference declaration files are refreshed. The two strategy fields are
 * shared by every row in a call, and the scratch folder is deleted in all cases, on success or
 * failure.
 */
package kd.bos.kingscript.sdk;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kingscript.sdk.merge.AppendTextMergeStrategy;
import kd.bos.kingscript.sdk.merge.DirectoryMerger;
import kd.bos.kingscript.sdk.merge.IndexDtsMergeStrategy;
import kd.bos.kingscript.sdk.merge.MergeResult;
import kd.bos.kingscript.sdk.pkg.IndexDtsUpdater;
import kd.bos.kingscript.sdk.util.FileUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ThirdpartService {

    /**
     * Handles the per-class .d.ts and .js files, while indexStrategy handles the per-jar index
     * file; rows that map to the same file each call mergeContent on it, so how they combine is
     * decided by these strategies.
     */
    private final AppendTextMergeStrategy appendStrategy = new AppendTextMergeStrategy();
    private final IndexDtsMergeStrategy indexStrategy = new IndexDtsMergeStrategy();

    /**
     * 从数据库表中还原 sdk 文本，并合并到 workingScriptModulesDir/@cosmic 下。
     *
     * @param workingScriptModulesDir 工作目录下的 script_modules 目录
     */
    public void loadSdkFromDB(File workingScriptModulesDir) {
        if (workingScriptModulesDir == null) {
            throw new IllegalArgumentException("workingScriptModulesDir is null");
        }
        if (!workingScriptModulesDir.exists() || !workingScriptModulesDir.isDirectory()) {
            throw new IllegalArgumentException("workingScriptModulesDir is invalid: " + workingScriptModulesDir.getAbsolutePath());
        }

        // The random UUID with hyphens stripped gives a fresh sibling name such as
        // script_modules_restore_ followed by 32 hex characters, so separate calls never share a
        // scratch folder.
        File tempDir = new File(workingScriptModulesDir.getParentFile(),
                "script_modules_restore_" + UUID.randomUUID().toString().replace("-", ""));

        if (tempDir.exists()) {
            FileUtils.deleteQuietly(tempDir);
        }
        // A failed mkdirs throws before the try block, so nothing has been queried or written yet.
        if (!tempDir.exists() && !tempDir.mkdirs()) {
            throw new RuntimeException("Create restore temp dir failed: " + tempDir.getAbsolutePath());
        }

        try {
            List<DynamicObject> dynamicObjects = loadActiveRecords();
            if (dynamicObjects.isEmpty()) {
                // Returning here still runs the finally block, so the empty scratch folder is
                // removed.
                return;
            }

            for (DynamicObject rec : dynamicObjects) {
                restoreOneRecord(rec, tempDir);
            }

            DirectoryMerger merger = new DirectoryMerger();
            File target = new File(workingScriptModulesDir, "@cosmic");
            // Only direct subdirectories are considered, and listFiles gives null on an I/O error,
            // which is treated like an empty folder.
            File[] children = tempDir.listFiles(File::isDirectory);
            if (children == null || children.length == 0) {
                return;
            }

            for (File sdkRoot : children) {
                String name = sdkRoot.getName();
                // Only the three module names that restoreOneRecord can write are merged; other
                // folders are ignored.
                if (!isSdkRoot(name)) {
                    continue;
                }

                try {
                    File sdkTarget = new File(target, name);
                    // The merge result supplies the lists that the two updater calls use: index
                    // declaration files for the index update and plain .d.ts files for the
                    // reference update.
                    MergeResult result = merger.mergeDirectory(sdkRoot, sdkTarget);
                    // 更新 index 文档
                    IndexDtsUpdater.updateIndexDts(sdkTarget, result.getIndexDtsFiles());
                    // 更新 reference.d.ts
                    IndexDtsUpdater.updateReferenceDts(sdkTarget, result.getDtsFiles());
                } catch (Exception e) {
                    // A failure in one module stops the whole load, and modules merged before it
                    // are not rolled back here.
                    throw new RuntimeException("Merge sdk failed: " + sdkRoot.getAbsolutePath(), e);
                }
            }
        } catch (Exception e) {
            // This also wraps the inner RuntimeException, so callers see one outer message with
            // the original cause further down the chain.
            throw new RuntimeException("Load sdk from db failed", e);
        } finally {
            FileUtils.deleteQuietly(tempDir);
        }
    }

    /**
     * Matching is exact and case-sensitive with no trimming, so callers must trim the name first.
     */
    private boolean isSdkRoot(String name) {
        return "bos-thirdpart".equals(name)
                || "bos-core".equals(name)
                || "bos-script".equals(name);
    }

    /**
     * Selects only rows whose isdeleted equals "0", and reads just the six fields that
     * restoreOneRecord uses.
     */
    private List<DynamicObject> loadActiveRecords() {
        QFilter isDeleted = new QFilter("isdeleted", "=", "0");
        String selectFields = "classname,modulename,tsexport,jsexport,desc_tag,jarname";
        return QueryServiceHelper
                .query("bos_thirdpart_ks_sdk", selectFields, new QFilter[]{isDeleted});
    }

    /**
     * Maps one row to three files under tempDir/modulename: for classname "kd.bos.Foo.Bar", parts
     * gives folder kd/bos and base name "Foo", the last segment is dropped, and the files are
     * kd/bos/Foo.d.ts, kd/bos/Foo.js and <jarname>-index.d.ts at the module root.
     */
    private void restoreOneRecord(DynamicObject rec, File tempDir) {
        String className = rec.getString("classname");
        String moduleName = rec.getString("modulename");
        String dtsContent = rec.getString("tsexport");
        String jsContent = rec.getString("jsexport");
        String jarName = rec.getString("jarname");
        String indexContent = rec.getString("desc_tag");

        // A blank or unknown module name skips the row silently, whereas a blank classname or
        // jarname throws and aborts the whole load.
        if (moduleName == null || moduleName.trim().isEmpty()) {
            return;
        }
        moduleName = moduleName.trim();

        if (!isSdkRoot(moduleName)) {
            return;
        }

        if (className == null || className.trim().isEmpty()) {
            throw new IllegalArgumentException("classname is blank");
        }
        className = className.trim();

        if (jarName == null || jarName.trim().isEmpty()) {
            throw new IllegalArgumentException("jarname is blank, classname=" + className);
        }
        jarName = jarName.trim();

        String[] parts = className.split("\\.");
        // At least two segments are needed because the last one is dropped and the one before it
        // becomes the base name; with exactly two, the package path is empty and the files sit at
        // the module root.
        if (parts.length < 2) {
            throw new IllegalArgumentException("invalid classname: " + className);
        }

        File moduleDir = new File(tempDir, moduleName);
        if (!moduleDir.exists() && !moduleDir.mkdirs()) {
            throw new RuntimeException("Create module dir failed: " + moduleDir.getAbsolutePath());
        }

        File dir = new File(moduleDir, String.join(File.separator, Arrays.copyOf(parts, parts.length - 2)));
        if (!dir.exists() && !dir.mkdirs()) {
            throw new RuntimeException("Create package dir failed: " + dir.getAbsolutePath());
        }

        String baseName = parts[parts.length - 2];

        File indexFile = new File(moduleDir, jarName + "-index.d.ts");
        File dtsFile = new File(dir, baseName + ".d.ts");
        File jsFile = new File(dir, baseName + ".js");

        try {
            appendStrategy.mergeContent(dtsContent, dtsFile);
            appendStrategy.mergeContent(jsContent, jsFile);
            indexStrategy.mergeContent(indexContent, indexFile);
        } catch (Exception e) {
            // Adds the classname to the error so the failing row can be found.
            throw new RuntimeException("Restore record failed: " + className, e);
        }
    }
}
