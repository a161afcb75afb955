/*
 * Reads all rows of bos_thirdpart_ks_sdk not marked deleted in one query and regroups them into
 * three SdkCacheManager maps: ts and js export lines per package, desc tags per jar, and reference
 * and index type-declaration lines per module. One pass over the rows fills intermediate maps,
 * whose insertion-ordered sets drop repeated lines but keep the order rows arrive in. A second
 * step copies these into cache objects. The returned tuple holds the package, jar and module maps
 * in that order.
 */
package kd.bos.kingscript.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.kingscript.lib.thirdpart.SdkCacheManager;

/**
 * 提供三方包相关工具
 */
public class ThirdpartSdkUtil {
    /**
     * 从数据库读取第三方包信息
     */
    public static ThreeTuple<Map<String, SdkCacheManager.PackageCacheObject>,
            Map<String, SdkCacheManager.JarCacheObject>,
            Map<String, SdkCacheManager.ModuleCacheObject>> loadThirdpartSdk() {
        // 1. 查询数据库中的第三方包信息
        QFilter packageFilter = new QFilter("isdeleted", "=", "0");
        String queryFields = "classname,tsexport,jsexport,desc_tag,modulename,jarname";
        DynamicObjectCollection collection = QueryServiceHelper.query(
                "bos_thirdpart_ks_sdk",
                queryFields,
                new QFilter[]{packageFilter}
        );

        // 2. 收集所有信息
        Map<String, Set<String>> referenceIndexDTSMap = new LinkedHashMap<>(); // moduleName -> refDts
        Map<String, Set<String>> indexDTSMap = new LinkedHashMap<>(); // moduleName -> indexDts
        Map<String, Set<String>> tsMap = new LinkedHashMap<>(); // packageName -> ts
        Map<String, Set<String>> jsMap = new LinkedHashMap<>(); // packageName -> js
        Map<String, List<String>> jarDescTagMap = new LinkedHashMap<>(); // jarName -> desc_tags

        // 只在当前层级进行一次遍历
        for (DynamicObject dynamicObject : collection) {
            // 基础信息收集
            String className = dynamicObject.getString("classname");
            String jarName = dynamicObject.getString("jarname");
            String moduleName = dynamicObject.getString("modulename");
            // classname must contain at least one dot. Example: com.foo.Bar gives package com.foo
            // and path com/foo.
            String packageName = className.substring(0, className.lastIndexOf('.'));
            String packagePath = packageName.replace('.', '/');

            // ====== dts处理 ======
            // moduleName -> [refDts]
            referenceIndexDTSMap.computeIfAbsent(moduleName, k -> new LinkedHashSet<>())
                    .add("/// <reference types=\"./" + packagePath + "\" />");
            // moduleName -> [indexDts]
            indexDTSMap.computeIfAbsent(moduleName, k -> new LinkedHashSet<>())
                    .add("/// <reference types=\"./" + jarName + "-index.d.ts\" />");

            // ====== ts/js处理 ======
            // packageName -> [ts]
            String tsExport = dynamicObject.getString("tsexport");
            if (tsExport != null && !tsExport.isEmpty()) {
                Set<String> tsLines = tsMap.computeIfAbsent(packageName, k -> new LinkedHashSet<>());
                // Splitting with limit -1 keeps trailing empty strings, so "a\nb\n" yields a, b
                // and an empty line. Lines repeated across rows of the same package are kept once.
                Collections.addAll(tsLines, tsExport.split("\n", -1));
            }

            // packageName -> [js]
            String jsExport = dynamicObject.getString("jsexport");
            if (jsExport != null && !jsExport.isEmpty()) {
                Set<String> jsLines = jsMap.computeIfAbsent(packageName, k -> new LinkedHashSet<>());
                Collections.addAll(jsLines, jsExport.split("\n", -1));
            }

            // ====== jar处理 ======
            // jarName -> [descTag]
            String descTag = dynamicObject.getString("desc_tag");
            // Desc tags go into a list, so repeats remain. A jar whose rows all lack a desc tag
            // gets no entry in jarMap.
            if (descTag != null && !descTag.isEmpty()) {
                jarDescTagMap.computeIfAbsent(jarName, k -> new ArrayList<>())
                        .add(descTag);
            }
        }

        // 3. 构建返回结果
        // ----------- 构建packageCacheMap -----------
        Map<String, SdkCacheManager.PackageCacheObject> packageMap = new LinkedHashMap<>(16);
        Set<String> allPackageNames = new LinkedHashSet<>();
        // The two dts maps are keyed by module name, so every module name also gets a package
        // entry, with empty ts and js lists unless a package has the same name. With no rows, all
        // three maps come back empty.
        allPackageNames.addAll(referenceIndexDTSMap.keySet());
        allPackageNames.addAll(indexDTSMap.keySet());
        allPackageNames.addAll(tsMap.keySet());
        allPackageNames.addAll(jsMap.keySet());
        for (String packageName : allPackageNames) {
            SdkCacheManager.PackageCacheObject obj = new SdkCacheManager.PackageCacheObject();
            // The lists are copies of the sets, so the cache objects do not share the working
            // collections.
            obj.setTs(new ArrayList<>(tsMap.getOrDefault(packageName, Collections.emptySet())));
            obj.setJs(new ArrayList<>(jsMap.getOrDefault(packageName, Collections.emptySet())));
            packageMap.put(packageName, obj);
        }

        // ----------- 构建jarCacheMap -----------
        Map<String, SdkCacheManager.JarCacheObject> jarMap = new LinkedHashMap<>(16);
        for (Map.Entry<String, List<String>> entry : jarDescTagMap.entrySet()) {
            SdkCacheManager.JarCacheObject obj = new SdkCacheManager.JarCacheObject();
            obj.setJar(entry.getValue());
            jarMap.put(entry.getKey(), obj);
        }

        // ----------- 构建moduleCacheMap -----------
        Map<String, SdkCacheManager.ModuleCacheObject> moduleMap = new LinkedHashMap<>(16);
        Set<String> allModuleNames = new LinkedHashSet<>();
        // Each row adds to both dts maps under the same module name, so the two key sets match and
        // every module gets both lists.
        allModuleNames.addAll(referenceIndexDTSMap.keySet());
        allModuleNames.addAll(indexDTSMap.keySet());
        for (String moduleName : allModuleNames) {
            SdkCacheManager.ModuleCacheObject obj = new SdkCacheManager.ModuleCacheObject();
            obj.setReference(new ArrayList<>(referenceIndexDTSMap.getOrDefault(moduleName, Collections.emptySet())));
            obj.setIndex(new ArrayList<>(indexDTSMap.getOrDefault(moduleName, Collections.emptySet())));
            moduleMap.put(moduleName, obj);
        }
        return new ThreeTuple<>(packageMap, jarMap, moduleMap);
    }
}
