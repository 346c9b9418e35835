// Stand-in for the platform's data model: header fields and entries from the metadata, change events on setValue.
package kd.bos.entity.datamodel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class AbstractFormDataModel implements IBillModel {
    private final MainEntityType type;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Consumer<PropertyChangedArgs> listener;
    private DynamicObject data;
    private boolean changed;
    private int init;

    /** A model on a row of the store, or on new data when row is null; listener gets the change events. */
    public AbstractFormDataModel(MainEntityType type, DynamicObject row, Consumer<PropertyChangedArgs> listener) {
        this.type = type;
        this.listener = listener;
        if (row == null) {
            row = new DynamicObject(type.getName());
            row.set("id", 0L);
            defaults(row, type);
            for (String entry : type.getAllEntities().keySet()) {
                if (type.isEntry(entry)) {
                    row.set(entry, new DynamicObjectCollection(entry));
                }
            }
        }
        this.data = row;
    }

    private static void defaults(DynamicObject row, EntityType type) {
        type.getFields().forEach((k, p) -> {
            String t = ((FieldProp) p).getType();
            row.set(k, "boolean".equals(t) ? Boolean.FALSE : "mulbasedata".equals(t) ? new DynamicObjectCollection(k) : null);
        });
    }

    public void setData(DynamicObject row) {
        this.data = row;
        this.changed = false;
    }

    /** Appends a new row with its defaults to the entry, makes it current and gives its index. */
    public int createNewEntryRow(String entry) {
        // No add-row event reaches the listener here, whereas the platform's model raises
        // after-add-row events to its change listeners.
        DynamicObject row = getEntryEntity(entry).addNew();
        row.set("id", Store.newId());
        defaults(row, type.getAllEntities().get(entry));
        int index = getEntryEntity(entry).size() - 1;
        setEntryCurrentRowIndex(entry, index);
        return index;
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    private FieldProp prop(String name) {
        return (FieldProp) type.findProperty(name);
    }

    private DynamicObject target(FieldProp p, int row) {
        if (p == null || p.getEntry() == null) {
            return data;
        }
        return getEntryRowEntity(p.getEntry(), row < 0 ? getEntryCurrentRowIndex(p.getEntry()) : row);
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int row) {
        int dot = name.indexOf('.');
        if (dot > 0 && type.isEntry(name.substring(0, dot))) {
            String entry = name.substring(0, dot);
            DynamicObject r = getEntryRowEntity(entry, row < 0 ? getEntryCurrentRowIndex(entry) : row);
            return r == null ? null : r.get(name.substring(dot + 1));
        }
        DynamicObject target = target(prop(name), row);
        return target == null ? null : target.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        FieldProp p = prop(name);
        DynamicObject target = target(p, row);
        if (target == null) {
            return;
        }
        Object v = p == null ? value : convert(p, value);
        Object old = target.get(name);
        target.set(name, v);
        if (init > 0 || QFilter.same(old, v) && !(v instanceof Collection)) {
            return;
        }
        changed = true;
        if (p != null && listener != null) {
            int index = p.getEntry() == null ? 0 : getEntryEntity(p.getEntry()).indexOf(target);
            listener.accept(new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(index, v)}));
        }
    }

    /** A reference field takes the referenced row for an id; a multi-reference takes its items for ids. */
    private Object convert(FieldProp p, Object value) {
        String t = p.getType();
        if ("basedata".equals(t) || "user".equals(t)) {
            if (value == null || value instanceof DynamicObject || "".equals(value)) {
                return "".equals(value) ? null : value;
            }
            DynamicObject ref = Store.get(p.getRef(), value);
            return ref == null ? null : ref.copy();
        }
        if ("mulbasedata".equals(t) && value instanceof Collection && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection items = new DynamicObjectCollection(p.getName());
            for (Object id : (Collection<?>) value) {
                DynamicObject ref = Store.get(p.getRef(), id);
                if (ref != null) {
                    items.addNew().set("fbasedataid", ref.copy());
                }
            }
            return items;
        }
        return value;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        // Removes the row without raising any event, whereas the platform's model raises before-
        // and after-delete-row events to its change listeners.
        getEntryEntity(entry).remove(row);
        changed = true;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return type.findProperty(name);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }
}
