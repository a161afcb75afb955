/*
 * Broadcasts a named method call and its arguments to the cluster through a broadcast service
 * found by reflection. It also provides clearAccountScriptModulesCache, which evicts one
 * tenant/account script-module cache on the receiving node. notifySync sends only while the
 * per-thread needNotify flag is true, which is its default. The handler turns the flag off during
 * its eviction, so notifySync calls made on that thread meanwhile send nothing. If the broadcast
 * class or method is not found at class load, sending does nothing.
 */
package kd.bos.kingscript.sdk;

import java.lang.reflect.Method;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.kingscript.lib.thirdpart.TenantAccountKey;
import kd.sdk.kingscript.lib.thirdpart.TenantAccountScriptModulesManager;

public class AccountScriptModulesCacheClusterNotify {
    private static final Log logger = LogFactory.getLog(AccountScriptModulesCacheClusterNotify.class);

    /**
     * withInitial makes every thread start at true, and remove() puts a thread back to that
     * default.
     */
    private static final ThreadLocal<Boolean> needNotify = ThreadLocal.withInitial(() -> true);

    /**
     * 定义反射内调用的 BroadcastService
     */
    private static Class<?> broadcastClass;
    private static Method broadcastMessage;

    static {
        try {
            broadcastClass = Class.forName("kd.bos.mq.broadcast.BroadcastService");
            Method[] methods = broadcastClass.getDeclaredMethods();
            for (Method m : methods) {
                // Takes the first declared method with this name whatever its parameter list; when
                // none matches, broadcastMessage stays null.
                if ("broadcastMessage".equals(m.getName())) {
                    broadcastMessage = m;
                    break;
                }
            }
        }catch (Exception | Error e){
            logger.warn("AccountScriptModulesCacheClusterNotify broadcast init error", e);
        }
    }

    /**
     * 通知集群
     */
    public static void notifySync(String method, Object... params){
        if (needNotify.get()) {
            notify(method, params);
        }
    }

    private static void notify(String method, Object[] params) {
        if (broadcastMessage != null) {
            try {
                if (needLog()) {
                    logger.info("send broadcast_script_modules_cache: [" + method + "]");
                }
                // params goes in as one array argument, so the broadcast carries this class name,
                // the method name and the argument array; any failure, including one thrown by the
                // target, is rethrown as a KDException.
                broadcastMessage.invoke(broadcastClass,
                        AccountScriptModulesCacheClusterNotify.class.getName(),
                        method,
                        params);
            } catch (Exception e) {
                throw new KDException(e, BosErrorCode.mqException, "broadcast_script_modules_cache message error");
            }
        }
    }

    private static boolean needLog(){
        return Boolean.getBoolean("broadcast.log.enable");
    }

    /**
     * 以下为需要分布式处理的方法 ----------
     */

    // 清理租户的第三方模块缓存内容
    public static void clearAccountScriptModulesCache(String tenantId, String accountId){
        try {
            if (needLog()) {
                logger.info(String.format("AccountScriptModulesCacheClusterNotify receive clear cache, tenantId=%s, accountId=%s", tenantId, accountId));
            }
            // 收到广播后本地清理时不再向集群转发通知
            needNotify.set(false);
            TenantAccountScriptModulesManager cacheManager = new TenantAccountScriptModulesManager();
            TenantAccountKey key = new TenantAccountKey(tenantId, accountId);
            cacheManager.evictCache(key);
        }catch (Throwable e){
            logger.error("clearAccountScriptModulesCache error", e);
        }finally {
            needNotify.remove();
        }
    }

}
