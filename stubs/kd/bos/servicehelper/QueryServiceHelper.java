// Stand-in for the platform's query service: flat rows of the selected fields, a reference giving its id.
package kd.bos.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entity);
        for (DynamicObject row : Store.query(entity, filters)) {
            DynamicObject flat = rows.addNew();
            for (String field : fields.split(",")) {
                Object v = QFilter.walk(row, field.trim()).get(0);
                flat.set(field.trim(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The orderBy argument is ignored in this stub, so rows come in store order, unlike the
     * platform's query service, which sorts the data set by it.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<Row> rows = query(entity, fields, filters).stream().map(Row::new).collect(Collectors.toList());
        return new DataSet(rows);
    }
}
