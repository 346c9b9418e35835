// Stand-in for the platform's save service: writes rows back to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject... rows) {
        for (DynamicObject row : rows) {
            Store.save(row);
        }
        return rows;
    }

    public static void update(DynamicObject... rows) {
        save(rows);
    }
}
