/*
 * Stand-in for the host platform's query service: reads the rows that SaveServiceHelper keeps.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class QueryServiceHelper {

    /** The rows that match every filter, each with just the comma-separated selectFields. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        String[] fields = selectFields.trim().split("\\s*,\\s*");
        DynamicObjectCollection result = new DynamicObjectCollection();
        List<DynamicObject> rows = SaveServiceHelper.rowsOf(entityName);
        synchronized (rows) {
            for (DynamicObject row : rows) {
                if (matches(row, filters)) {
                    DynamicObject selected = new DynamicObject(type);
                    for (String field : fields) {
                        selected.set(field, row.get(field));
                    }
                    result.add(selected);
                }
            }
        }
        return result;
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        for (QFilter filter : filters) {
            // A filter whose operator is anything but "=" throws UnsupportedOperationException
            // here through QFilter.test, unlike the platform's query, which also serves other
            // compare operators such as "in" and ">".
            if (!filter.test(row.get(filter.getProperty()))) {
                return false;
            }
        }
        return true;
    }
}
