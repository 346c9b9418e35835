// Stand-in for the platform's database: entity name -> rows, kept in memory.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class Store {
    private static final Map<String, List<DynamicObject>> ROWS = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    public static void clear() {
        ROWS.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Adds a row made of name/value pairs; it gets an id when none is given. Returns the stored row. */
    public static DynamicObject add(String entity, Object... nameValues) {
        DynamicObject row = new DynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        if (row.getPkValue() == null) {
            row.set("id", newId());
        }
        rows(entity).add(row);
        return row;
    }

    /** The stored rows themselves, for the host and the tests. */
    public static List<DynamicObject> rows(String entity) {
        return ROWS.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public static DynamicObject get(String entity, Object id) {
        return rows(entity).stream().filter(r -> QFilter.same(r.getPkValue(), id)).findFirst().orElse(null);
    }

    /** Copies of the rows that match every filter. */
    public static List<DynamicObject> query(String entity, QFilter... filters) {
        return rows(entity).stream().filter(r -> QFilter.testAll(r, filters == null ? null : Arrays.asList(filters)))
                .map(DynamicObject::copy).collect(Collectors.toList());
    }

    /** Writes a copy of the row back, replacing the row with its id; a new row gets an id. */
    public static void save(DynamicObject row) {
        if (QFilter.same(row.getPkValue(), 0L) || row.getPkValue() == null) {
            row.set("id", newId());
        }
        delete(row.getEntityName(), row.getPkValue());
        rows(row.getEntityName()).add(row.copy());
    }

    public static void delete(String entity, Object... ids) {
        rows(entity).removeIf(r -> Arrays.stream(ids).anyMatch(id -> QFilter.same(r.getPkValue(), id)));
    }
}
