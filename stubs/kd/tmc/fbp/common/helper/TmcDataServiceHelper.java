// Replacement of the treasury base library's data service helper, on the platform's services.
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, "id", filters);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, fields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : load(entity, fields, filters)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return load(entity, "id", filters).length > 0;
    }

    /** A multi-reference value holding the rows. */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject owner, String prop, DynamicObject[] rows) {
        DynamicObjectCollection items = new DynamicObjectCollection(prop);
        for (DynamicObject row : rows) {
            items.addNew().set("fbasedataid", row);
        }
        return items;
    }
}
