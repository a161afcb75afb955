/*
 * Stand-in for the host platform's cache of script_modules working folders, one per tenant and
 * account, shared by every instance in the process.
 */
package kd.sdk.kingscript.lib.thirdpart;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantAccountScriptModulesManager {
    private static final Logger logger = LoggerFactory.getLogger(TenantAccountScriptModulesManager.class);
    private static final Map<TenantAccountKey, File> CACHE = new ConcurrentHashMap<>();

    /** Keeps the working folder the host built for key. */
    public void putCache(TenantAccountKey key, File scriptModulesDir) {
        CACHE.put(key, scriptModulesDir);
    }

    public File getCache(TenantAccountKey key) {
        return CACHE.get(key);
    }

    public void evictCache(TenantAccountKey key) {
        File evicted = CACHE.remove(key);
        logger.info("evictCache {}: {}", key, evicted == null ? "nothing cached" : "evicted " + evicted);
    }
}
