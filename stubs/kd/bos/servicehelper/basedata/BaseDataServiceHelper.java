// Stand-in for the platform's base data service: the control view configured for an entity (bd_ctrlview rows).
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static DynamicObject getCtrlview(String entity) {
        List<DynamicObject> views = Store.query("bd_ctrlview", new QFilter("entity", "=", entity));
        return views.isEmpty() ? null : views.get(0);
    }
}
