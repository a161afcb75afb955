/*
 * Checks that the clear-cache cluster message evicts a tenant and account's cached folder, and
 * that an unknown method name fails as KDException.
 */
package kd.bos.kingscript.sdk;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.sdk.kingscript.lib.thirdpart.TenantAccountKey;
import kd.sdk.kingscript.lib.thirdpart.TenantAccountScriptModulesManager;

class AccountScriptModulesCacheClusterNotifyTest {

    @Test
    void broadcastEvictsOnReceivingNode() {
        TenantAccountKey key = new TenantAccountKey("t5", "a5");
        TenantAccountScriptModulesManager manager = new TenantAccountScriptModulesManager();
        manager.putCache(key, new File("script_modules"));

        // Only the ids reach the notify, never this manager, so the null below can only hold if
        // the cache is shared across manager instances.
        AccountScriptModulesCacheClusterNotify.notifySync("clearAccountScriptModulesCache", "t5", "a5");

        assertNull(manager.getCache(key));
    }

    @Test
    void unknownMethodFailsAsKDException() {
        assertThrows(KDException.class,
                () -> AccountScriptModulesCacheClusterNotify.notifySync("noSuchMethod", "t5", "a5"));
    }
}
