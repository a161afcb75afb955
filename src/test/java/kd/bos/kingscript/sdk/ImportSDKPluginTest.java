/*
 * Drives ImportSDKPlugin the way the host does. The importsdk operation opens a modal upload form,
 * and closing that form with semicolon-joined temp-file cache URLs imports each zip's
 * thirdpart.ksd into bos_thirdpart_ks_sdk rows. The tests check the saved rows, the tips and the
 * refresh. They also check that bad uploads do not stop good ones, and that a held lock, blank
 * data or another operation imports nothing.
 */
package kd.bos.kingscript.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.kingscript.lib.thirdpart.TenantAccountKey;
import kd.sdk.kingscript.lib.thirdpart.TenantAccountScriptModulesManager;

class ImportSDKPluginTest {
    /**
     * Matches the tenant and account set in setUp, so it names the cache entry the import is
     * expected to clear.
     */
    private static final TenantAccountKey KEY = new TenantAccountKey("t1", "a1");

    private final ImportSDKPlugin plugin = new ImportSDKPlugin();
    private final ListView view = new ListView();
    /**
     * Each test instance restarts its ids at f1, and the process-wide temp-file cache simply
     * overwrites what an earlier test stored under that id.
     */
    private int uploads;

    @BeforeEach
    void setUp() {
        // Rows saved by earlier tests stay in the stub store, so exact counts such as two rows
        // need it emptied first.
        SaveServiceHelper.rowsOf("bos_thirdpart_ks_sdk").clear();
        RequestContext.get().setTenantId("t1");
        RequestContext.get().setAccountId("a1");
        RequestContext.get().setCurrUserId(7L);
        plugin.setView(view);
    }

    /** Stores data as the upload form does and gives its URL. */
    private String upload(byte[] data) {
        String id = "f" + (++uploads);
        CacheFactory.getCommonCacheFactory().getTempFileCache().put("upload", id, data);
        // The URL carries the config key and id the bytes were put under, which is all the plugin
        // receives from the form.
        return "http://localhost/download.do?configKey=upload&id=" + id;
    }

    /** Runs importsdk and closes the form it opened with urls as its return data. */
    private void importFiles(String... urls) {
        plugin.afterDoOperation(new AfterDoOperationEventArgs("importsdk"));
        CloseCallBack callBack = view.getLastForm().getCloseCallBack();
        ((AbstractListPlugin) callBack.getPlugin()).closedCallBack(
                new ClosedCallBackEvent(callBack.getActionId(), String.join(";", urls)));
    }

    private List<DynamicObject> rows() {
        return SaveServiceHelper.rowsOf("bos_thirdpart_ks_sdk");
    }

    @Test
    void opensFormAndImportsZipsOnClose() throws Exception {
        new TenantAccountScriptModulesManager().putCache(KEY, new File("script_modules"));
        String zip = upload(TestPackages.upload(TestPackages.meta("com.acme.util.Strings"),
                TestPackages.meta("com.acme.http.Client")));

        importFiles(zip, zip);

        FormShowParameter form = view.getLastForm();
        assertEquals("botp_importfile", form.getFormId());
        assertEquals(ShowType.Modal, form.getOpenStyle().getShowType());
        assertEquals("btnimport", form.getCloseCallBack().getActionId());
        // the same zip twice saves its two rows once
        assertEquals(2, rows().size());
        DynamicObject row = rows().stream()
                .filter(r -> "com.acme.util.Strings".equals(r.getString("classname"))).findFirst().get();
        assertEquals("bos-thirdpart", row.getString("modulename"));
        assertEquals("com.acme.util.Strings", row.getString("desc"));
        // desc_tag takes the meta's desc text ("desc " plus the class name), while desc, checked
        // above, holds the bare class name.
        assertEquals("desc com.acme.util.Strings", row.getString("desc_tag"));
        assertEquals("export declare class com.acme.util.Strings {}", row.getString("tsexport"));
        assertEquals("export const js = 'com.acme.util.Strings';", row.getString("jsexport"));
        assertEquals("acme", row.getString("jarname"));
        assertEquals("0", row.getString("isdeleted"));
        assertEquals(7L, row.get("creator"));
        // Two files still give a single refresh, so the refresh follows the whole batch, not each
        // zip.
        assertEquals(1, Collections.frequency(view.getShown(), "operation refresh"));
        assertNull(new TenantAccountScriptModulesManager().getCache(KEY));
        // The scratch folder is named from tenant and account, thirdpart-t1-a1, and must be gone
        // once the import ends.
        assertFalse(new File("thirdpart-t1-a1").exists());
    }

    @Test
    void badUploadsShowTipsWhileOthersImport() throws Exception {
        String notZip = upload("not a zip".getBytes());
        String noKsd = upload(TestPackages.zip(Collections.singletonMap("readme.txt", new byte[]{1})));
        String good = upload(TestPackages.upload(TestPackages.meta("com.acme.util.Strings")));

        importFiles(notZip, noKsd, good);

        // The view shows, in order, the form, one tip per bad upload in upload order, and then one
        // refresh, and the good third zip is still imported.
        assertEquals(Arrays.asList("form botp_importfile '导入文件' Modal, callback btnimport",
                "tip: Not a valid zip file", "tip: 无效的zip包。", "operation refresh"), view.getShown());
        assertEquals(1, rows().size());
    }

    @Test
    void importsNothingWhenLockHeldElsewhereOrReturnBlank() throws Exception {
        String good = upload(TestPackages.upload(TestPackages.meta("com.acme.util.Strings")));
        // Another DLock holds the name built from t1 and a1, and the stub's tryLock returns false
        // for that name while it is held, so the import is expected to save nothing.
        try (DLock other = DLock.create("import-kingscript-sdk-t1-a1")) {
            assertTrue(other.tryLock());
            importFiles(good);
        }
        assertEquals(0, rows().size());

        // Blank return data, a single space, imports nothing, and the save operation key opens no
        // form.
        plugin.closedCallBack(new ClosedCallBackEvent("btnimport", " "));
        plugin.afterDoOperation(new AfterDoOperationEventArgs("save"));
        assertEquals(0, rows().size());
        // The one shown entry is the form opened under the lock, so neither a tip nor a refresh
        // followed it.
        assertEquals(1, view.getShown().size());
    }
}
