/*
 * Stand-in for the host platform in the example: does the host's part for the list of
 * bos_thirdpart_ks_sdk and no more.
 * Usage: ImportSdkExample <zip>... <script_modules folder>
 */
package kd.bos.host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.kingscript.sdk.ImportSDKPlugin;
import kd.bos.kingscript.sdk.ThirdpartSdkUtil;
import kd.bos.kingscript.sdk.ThirdpartService;
import kd.bos.list.ListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.kingscript.lib.thirdpart.SdkCacheManager;
import kd.sdk.kingscript.lib.thirdpart.TenantAccountKey;
import kd.sdk.kingscript.lib.thirdpart.TenantAccountScriptModulesManager;

public class ImportSdkExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ImportSdkExample <zip>... <script_modules folder>");
            System.exit(2);
        }
        File scriptModules = new File(args[args.length - 1]);
        RequestContext context = RequestContext.get();
        context.setTenantId("tenant1");
        context.setAccountId("account1");
        context.setCurrUserId(1001L);
        // the working folder the host built for this tenant and account
        new TenantAccountScriptModulesManager().putCache(new TenantAccountKey("tenant1", "account1"), scriptModules);

        // the upload form stores each file in the temp-file cache and returns its URL
        TempFileCacheDownloadable cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < args.length - 1; i++) {
            String id = String.valueOf(i + 1);
            cache.put("upload", id, Files.readAllBytes(new File(args[i]).toPath()));
            urls.add("http://localhost/tempfile/download.do?configKey=upload&id=" + id);
        }

        ImportSDKPlugin plugin = new ImportSDKPlugin();
        ListView view = new ListView();
        plugin.setView(view);
        plugin.afterDoOperation(new AfterDoOperationEventArgs("importsdk"));
        CloseCallBack callBack = view.getLastForm().getCloseCallBack();
        ((AbstractListPlugin) callBack.getPlugin()).closedCallBack(
                new ClosedCallBackEvent(callBack.getActionId(), String.join(";", urls)));
        System.out.println("saved rows: " + SaveServiceHelper.rowsOf("bos_thirdpart_ks_sdk"));

        // the host fills its SDK cache, then builds the tenant's working folder from the rows
        ThreeTuple<Map<String, SdkCacheManager.PackageCacheObject>, Map<String, SdkCacheManager.JarCacheObject>,
                Map<String, SdkCacheManager.ModuleCacheObject>> maps = ThirdpartSdkUtil.loadThirdpartSdk();
        System.out.println("packages: " + maps.item1);
        System.out.println("jars: " + maps.item2);
        System.out.println("modules: " + maps.item3);
        scriptModules.mkdirs();
        new ThirdpartService().loadSdkFromDB(scriptModules);
        System.out.println("restored into " + new File(scriptModules, "@cosmic").getAbsolutePath());
    }
}
