/*
 * Imports third-party script SDK metadata into bos_thirdpart_ks_sdk from zip files uploaded
 * through a modal form opened from the list. The form's close callback returns the uploaded file
 * URLs separated by semicolons, and doImport handles each one under a tenant/account lock. It
 * fetches the zip from the temp-file cache, unpacks it into a working directory, lets a loader
 * expand its thirdpart.ksd, and turns the JSON files under metas into new rows. When any file
 * added rows, the local SDK and script-module caches are cleared and the other nodes are told to
 * clear theirs.
 */
package kd.bos.kingscript.sdk;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.kingscript.sdk.loader.ThirdpartLoader;
import kd.bos.kingscript.sdk.loader.ThirdpartLoaderFactory;
import kd.bos.kingscript.sdk.util.FileUtils;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.kingscript.lib.thirdpart.SdkUtil;
import kd.sdk.kingscript.lib.thirdpart.TenantAccountKey;
import kd.sdk.kingscript.lib.thirdpart.TenantAccountScriptModulesManager;
import kd.sdk.kingscript.log.Logs;

import org.slf4j.Logger;

public class ImportSDKPlugin extends AbstractListPlugin {

    private static final Logger logger = Logs.getLogger();
    /**
     * Only this operation key opens the import form; other operations pass through untouched.
     */
    private static final String OP_IMPORT_SDK = "importsdk";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String op = e.getOperateKey();
        if (OP_IMPORT_SDK.equals(op)) {
            showImportForm();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Matches the action id given to the CloseCallBack in showImportForm; blank return data
        // means the form closed without an upload.
        if (evt.getActionId().equalsIgnoreCase("btnimport")) {
            if (StringUtils.isBlank(evt.getReturnData())) {
                logger.warn("[ImportSDK] closedCallBack returnData is blank, skip import");
                return;
            }
            logger.info("[ImportSDK] closedCallBack start, importFiles={}", evt.getReturnData());
            // Example: return data "u1;u2" imports u1 and then u2. Every file is tried even after
            // one has changed data, but a file whose import throws ends the loop; the caches are
            // still cleared for rows that earlier files saved before the failure goes on.
            String[] files = evt.getReturnData().toString().split(";");
            boolean changed = false;
            String tenantId = RequestContext.get().getTenantId();
            String accountId = RequestContext.get().getAccountId();
            try {
                for (int i = 0; i < files.length; i++) {
                    if (doImport(files[i])) {
                        changed = true;
                    }
                }
            } catch (RuntimeException e) {
                if (changed) {
                    clearLocalAndNotifyCluster(tenantId, accountId);
                }
                throw e;
            }
            if (!changed) {
                logger.info("[ImportSDK] closedCallBack doImport returned false, no data changed");
                return;
            }
            // Caches are cleared only after at least one file saved new rows; imports that only
            // met duplicates leave them as they are.
            clearLocalAndNotifyCluster(tenantId, accountId);
            logger.info("[ImportSDK] closedCallBack done, tenantId={}, accountId={}", tenantId, accountId);
        }
    }

    private void clearLocalAndNotifyCluster(String tenantId, String accountId) {
        logger.info("[ImportSDK] clearLocalAndNotifyCluster start, tenantId={}, accountId={}", tenantId, accountId);
        // Local caches are cleared first, so this node is current even when the broadcast below
        // fails; that failure is only logged because the rows are already saved.
        SdkUtil.clearAll();
        logger.info("[ImportSDK] SdkUtil.clearAll() done");
        TenantAccountScriptModulesManager cacheManager = new TenantAccountScriptModulesManager();
        TenantAccountKey key = new TenantAccountKey(tenantId, accountId);
        cacheManager.evictCache(key);
        logger.info("[ImportSDK] local cache evicted");
        try {
            // The broadcast names clearAccountScriptModulesCache, so it asks for the same eviction
            // for this tenant and account; nothing is sent while needNotify is off on this thread.
            AccountScriptModulesCacheClusterNotify.notifySync(
                    "clearAccountScriptModulesCache", tenantId, accountId);
            logger.info("[ImportSDK] cluster broadcast sent");
        } catch (Exception e) {
            logger.error("[ImportSDK] cluster broadcast fail, tenantId={}, accountId={}",
                    tenantId, accountId, e);
        }
    }


    private void showImportForm() {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_importfile");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(
                ResManager.loadKDString("导入文件", "BizExtPluginListFilePlugin_7", "bos-designer-plugin"));
        // The action id btnimport ties this form to the branch in closedCallBack that reads its
        // return data.
        CloseCallBack closeCallBack = new CloseCallBack(this, "btnimport");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 导入上传的zip包，zip包中需包含 thirdpart.ksd 文件
     *
     * @param importFile 上传的文件
     * @return 是否有数据变更
     */
    private boolean doImport(final String importFile) {
        // 分租户+账户维度，防止并发多次导入
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        // Example: tenant t1 and account a1 give the key import-kingscript-sdk-t1-a1, so imports
        // for the same tenant and account cannot overlap, while other accounts lock separately.
        String lockKey = "import-kingscript-sdk-" + tenantId + "-" + accountId;
        logger.info("[ImportSDK] doImport start, tenantId={}, accountId={}, importFile={}",
                tenantId, accountId, importFile);
        try (DLock lock = DLock.create(lockKey)) {
            // When tryLock does not get the lock, this file is skipped: false is returned with
            // only a log entry and no message to the user.
            if (!lock.tryLock()) {
                logger.warn("[ImportSDK] doImport failed to acquire lock, lockKey={}", lockKey);
                return false;
            }
            logger.info("[ImportSDK] lock acquired, lockKey={}", lockKey);

            // 1. 准备临时目录
            File tempDir = new File("thirdpart-" + tenantId + "-" + accountId);
            // zipdata is declared outside the try so finally can close it, and it stays null when
            // loading fails. The working directory is the relative path thirdpart-<tenant>-<account>,
            // resolved against the process working directory, so only imports under this lock
            // share it.
            TempFileCacheDownloadable.Content zipdata = null;
            try {
                // t0 is taken once, so every cost logged below is the time since the import
                // started, not the time of that step alone.
                long t0 = System.currentTimeMillis();
                // 2. 先把zip包解压到临时目录
                zipdata = loadZipContent(importFile);
                logger.info("[ImportSDK] loadZipContent done, cost={}ms",
                        System.currentTimeMillis() - t0);
                // prepareDir empties whatever an earlier import left, so only this zip's entries
                // are present when thirdpart.ksd is looked up.
                prepareDir(tempDir);
                unzip(zipdata, tempDir);
                logger.info("[ImportSDK] unzip done, tempDir={}, cost={}ms",
                        tempDir.getAbsolutePath(), System.currentTimeMillis() - t0);

                // 3. 将 thirdpart.ksd 文件加载到data 目录中，这个文件要放在 thirdpart 目录下
                File file = locatePkg(tempDir);
                logger.info("[ImportSDK] locatePkg done, pkg={}, size={}",
                        file.getAbsolutePath(), file.length());
                File dataDir = loadPkg(file, tempDir);
                logger.info("[ImportSDK] loadPkg done, dataDir={}, cost={}ms",
                        dataDir.getAbsolutePath(), System.currentTimeMillis() - t0);

                // 4. 循环读取文件指定内容，进行存库操作，在文件存库后需要更新数据源
                boolean result = importMetas(dataDir);
                logger.info("[ImportSDK] importMetas done, changed={}, totalCost={}ms",
                        result, System.currentTimeMillis() - t0);
                return result;
            } catch (ZipException e) {
                logger.warn("[ImportSDK] doImport: invalid zip format", e);
                getView().showTipNotification("Not a valid zip file");
                return false;
            } catch (IllegalStateException e) {
                // Only the exception from locatePkg carries thirdpart.ksd in its message, and this
                // text match is what turns a zip without the package into a user tip. Changing
                // that message makes such uploads end in an exception instead.
                if (e.getMessage() != null && e.getMessage().contains("thirdpart.ksd")) {
                    logger.warn("[ImportSDK] doImport: thirdpart.ksd not found in zip", e);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("无效的zip包。", "KingScriptLevelControlListEdit_1", "bos-designer-plugin"));
                    return false;
                }
                logger.error("[ImportSDK] doImport failed", e);
                throw new RuntimeException("Import thirdpart sdk failed", e);
            } catch (Exception e) {
                logger.error("[ImportSDK] doImport failed", e);
                throw new RuntimeException("Import thirdpart sdk failed", e);
            } finally {
                closeQuietly(zipdata);
                // The working directory is removed on every outcome, so no extracted data outlives
                // the call.
                FileUtils.deleteQuietly(tempDir);
            }
        }
    }

    /**
     * Leaves dir as an existing empty directory: an existing directory is emptied and a missing
     * one is created with its parents. A file at that path, or a failed create, raises
     * IOException.
     */
    private void prepareDir(File dir) throws IOException {
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                throw new IOException("Path is not a directory: " + dir.getAbsolutePath());
            }
            deleteChildren(dir);
        } else if (!dir.mkdirs()) {
            throw new IOException("Failed to create directory: " + dir.getAbsolutePath());
        }
    }

    /**
     * Deletes depth first, so each directory is already empty when its own delete runs. The first
     * entry that cannot be removed aborts with IOException and leaves the rest in place.
     */
    private void deleteChildren(File dir) throws IOException {
        File[] children = dir.listFiles();
        // listFiles returns null when the directory cannot be read, which is treated as nothing to
        // delete.
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.isDirectory()) {
                deleteChildren(f);
            }
            if (!f.delete()) {
                throw new IOException("Failed to delete: " + f.getAbsolutePath());
            }
        }
    }

    /**
     * importFile is a URL whose query names the cache entry; for ...?configKey=k&id=42 the content
     * is read with cache.get("k", "42").
     */
    private TempFileCacheDownloadable.Content loadZipContent(String importFile) throws Exception {
        URL url = new URL(importFile);
        Map<String, String> params = parseQuery(url.getQuery());
        TempFileCacheDownloadable cache =
                (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        return cache.get(params.get("configKey"), params.get("id"));
    }

    private Map<String, String> parseQuery(String query) {
        // Values are used as they appear, without URL decoding. Every pair needs an '=' for p[1]
        // to exist, and a later duplicate key overwrites an earlier one.
        String[] pairs = query.split("&");
        Map<String, String> map = new HashMap<>(pairs.length);
        for (String pair : pairs) {
            String[] p = pair.split("=");
            map.put(p[0], p[1]);
        }
        return map;
    }

    private void unzip(TempFileCacheDownloadable.Content zipdata, File targetDir) throws IOException {
        int entryCount = 0;
        try (InputStream in = zipdata.getInputStream();
             BufferedInputStream bis = new BufferedInputStream(in)) {

            // 校验zip文件头 PK\3\4
            bis.mark(4);
            byte[] header = new byte[4];
            int read = bis.read(header);
            bis.reset();

            if (read < 4 || header[0] != 0x50 || header[1] != 0x4B || header[2] != 0x03 || header[3] != 0x04) {
                throw new ZipException("Not a valid zip file");
            }

            try (ZipInputStream zis = new ZipInputStream(bis)) {
                ZipEntry entry;
                byte[] buffer = new byte[8192];
                // The trailing separator makes the prefix test exact. With target /w/thirdpart,
                // the entry ../thirdpartX/a resolves to /w/thirdpartX/a, which does not start with
                // /w/thirdpart/ and is rejected, as is any entry climbing out with ../.
                String canonicalTarget = targetDir.getCanonicalPath() + File.separator;
                while ((entry = zis.getNextEntry()) != null) {
                    File out = new File(targetDir, entry.getName());
                    if (!out.getCanonicalPath().startsWith(canonicalTarget)) {
                        throw new IOException("Zip entry outside target dir: " + entry.getName());
                    }
                    // A zip need not list directory entries, so a file entry creates its parent
                    // directories itself; entryCount counts only files.
                    if (entry.isDirectory()) {
                        out.mkdirs();
                    } else {
                        out.getParentFile().mkdirs();
                        try (FileOutputStream fos = new FileOutputStream(out)) {
                            int len;
                            // read returns -1 at the end of the current entry, which ends the copy
                            // for that entry only.
                            while ((len = zis.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }
                        }
                        entryCount++;
                    }
                    zis.closeEntry();
                }
            }
        }
        logger.info("[ImportSDK] unzip extracted {} file entries to {}",
                entryCount, targetDir.getAbsolutePath());
    }

    private File locatePkg(File dir) {
        // The package is looked for only at the root of the extracted tree. doImport matches this
        // message text, so it must keep containing thirdpart.ksd.
        File pkg = new File(dir, "thirdpart.ksd");
        if (!pkg.exists()) {
            throw new IllegalStateException("thirdpart.ksd not found");
        }
        return pkg;
    }

    private File loadPkg(File pkg, File tempRoot) throws Exception {
        // The loader from ThirdpartLoaderFactory.fromSystemProperty expands the package into
        // tempRoot/data. The directory it returns is what importMetas reads, expecting a metas
        // folder inside.
        ThirdpartLoader loader = ThirdpartLoaderFactory.fromSystemProperty();
        return loader.loadToDirectory(pkg, new File(tempRoot, "data"));
    }

    private boolean importMetas(File dataDir) throws Exception {
        // A missing metas folder, or one without .json files, means nothing to import; returning
        // false keeps the caches untouched.
        File metas = new File(dataDir, "metas");
        if (!metas.exists()) {
            logger.warn("[ImportSDK] importMetas: metas dir not found, dataDir={}",
                    dataDir.getAbsolutePath());
            return false;
        }
        ObjectMapper mapper = new ObjectMapper();
        String entityName = "bos_thirdpart_ks_sdk";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        // 在这里做classname 的过滤
        Set<String> existingClassNames = loadExistingClassNames();
        logger.info("[ImportSDK] importMetas: existingClassNames count={}", existingClassNames.size());
        List<DynamicObject> newEntities = new ArrayList<>();
        File[] jsonFiles = metas.listFiles(f -> f.getName().endsWith(".json"));
        if (jsonFiles == null || jsonFiles.length == 0) {
            logger.warn("[ImportSDK] importMetas: no json files in metas dir");
            return false;
        }
        logger.info("[ImportSDK] importMetas: found {} json files", jsonFiles.length);
        int skipped = 0;
        for (File json : jsonFiles) {
            // Each JSON file is read as a flat map of strings. Keys not read below are ignored,
            // and a missing key stores null.
            Map<String, String> data = mapper.readValue(json, new TypeReference<Map<String, String>>() {
            });
            String className = data.get("classname");
            // add is false for a name stored before or met earlier in this zip.
            if (!existingClassNames.add(className)) {
                skipped++;
                continue;
            }
            DynamicObject obj = new DynamicObject(type);
            obj.set("classname", className);
            obj.set("modulename", data.get("modulename"));
            // desc holds the class name itself, while the JSON desc goes to desc_tag, which
            // ThirdpartSdkUtil groups by jarname.
            obj.set("desc", className);
            obj.set("desc_tag", data.get("desc"));
            // 额外多存一份信息到tsexport 和jsexport 中
            obj.set("tsexport", data.get("tsexport"));
            obj.set("jsexport", data.get("jsexport"));
            obj.set("jarname", data.get("jarname"));
            // New rows are marked not deleted, the filter that both loadExistingClassNames and
            // ThirdpartSdkUtil.loadThirdpartSdk query by.
            obj.set("isdeleted", "0");
            obj.set("creator", RequestContext.get().getCurrUserId());
            newEntities.add(obj);
        }
        logger.info("[ImportSDK] importMetas: newEntities={}, skippedDuplicates={}",
                newEntities.size(), skipped);
        if (!newEntities.isEmpty()) {
            // All new rows are saved in one call and the list is refreshed. Returning true is what
            // makes closedCallBack clear the caches.
            SaveServiceHelper.save(type, newEntities.toArray());
            logger.info("[ImportSDK] importMetas: saved {} entities to DB", newEntities.size());
            this.getView().invokeOperation("refresh");
            return true;
        }
        return false;
    }

    private Set<String> loadExistingClassNames() {
        DynamicObjectCollection cols = QueryServiceHelper.query("bos_thirdpart_ks_sdk", "classname",
                new QFilter[]{new QFilter("isdeleted", "=", "0")});
        Set<String> set = new HashSet<>();
        cols.forEach(c -> set.add(c.getString("classname")));
        return set;
    }

    /**
     * Content is closed only when it implements AutoCloseable, and null fails the instanceof test.
     * Close errors are dropped so they cannot replace doImport's result or exception.
     */
    private void closeQuietly(TempFileCacheDownloadable.Content c) {
        if (c instanceof AutoCloseable) {
            try {
                ((AutoCloseable) c).close();
            } catch (Exception ignored) {
            }
        }
    }

}
