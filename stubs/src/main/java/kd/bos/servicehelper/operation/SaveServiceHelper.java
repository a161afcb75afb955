/*
 * Stand-in for the host platform's save service: the saved rows of each entity are kept in memory
 * for the life of the process, where QueryServiceHelper reads them.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class SaveServiceHelper {
    private static final Map<String, List<DynamicObject>> ROWS = new ConcurrentHashMap<>();

    public static void save(MainEntityType type, Object[] dataEntities) {
        List<DynamicObject> rows = rowsOf(type.getName());
        synchronized (rows) {
            for (Object entity : dataEntities) {
                rows.add((DynamicObject) entity);
            }
        }
    }

    /** The live list of the saved rows of an entity. */
    public static List<DynamicObject> rowsOf(String entityName) {
        return ROWS.computeIfAbsent(entityName, k -> new ArrayList<>());
    }
}
