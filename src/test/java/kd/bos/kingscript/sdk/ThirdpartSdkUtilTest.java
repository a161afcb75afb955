/*
 * Checks that loadThirdpartSdk builds its three cache maps, by package, by jar and by module, from
 * rows not marked deleted.
 */
package kd.bos.kingscript.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.kingscript.lib.thirdpart.SdkCacheManager;

class ThirdpartSdkUtilTest {

    @Test
    void loadsCacheMapsFromActiveRows() {
        SaveServiceHelper.rowsOf("bos_thirdpart_ks_sdk").clear();
        TestPackages.saveRow("com.acme.util.Strings", "bos-thirdpart", "0");
        TestPackages.saveRow("com.acme.http.Client", "bos-thirdpart", "0");
        // This row is marked deleted, so nothing of Gone may appear in any map below.
        TestPackages.saveRow("com.acme.util.Gone", "bos-thirdpart", "1");

        ThreeTuple<Map<String, SdkCacheManager.PackageCacheObject>, Map<String, SdkCacheManager.JarCacheObject>,
                Map<String, SdkCacheManager.ModuleCacheObject>> maps = ThirdpartSdkUtil.loadThirdpartSdk();

        // Packages are keyed by the class name without its last segment, here com.acme.util.
        SdkCacheManager.PackageCacheObject util = maps.item1.get("com.acme.util");
        assertEquals(Collections.singletonList("export declare class Strings {}"), util.getTs());
        assertEquals(Collections.singletonList("export const Strings = 1;"), util.getJs());
        assertEquals(Collections.singletonList("export declare class Client {}"), maps.item1.get("com.acme.http").getTs());
        // A jar lists the desc_tag of each of its rows, in save order.
        assertEquals(Arrays.asList("// com.acme.util.Strings", "// com.acme.http.Client"),
                maps.item2.get("acme").getJar());
        SdkCacheManager.ModuleCacheObject module = maps.item3.get("bos-thirdpart");
        // A module references each package as a path, with dots turned to slashes, in save order.
        assertEquals(Arrays.asList("/// <reference types=\"./com/acme/util\" />",
                "/// <reference types=\"./com/acme/http\" />"), module.getReference());
        // The module's index points at the jar's own acme-index.d.ts.
        assertEquals(Collections.singletonList("/// <reference types=\"./acme-index.d.ts\" />"), module.getIndex());
        assertEquals(Collections.singleton("acme"), maps.item2.keySet());
    }
}
