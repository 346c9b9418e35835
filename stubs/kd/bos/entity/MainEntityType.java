// Stand-in for the platform's main entity type, built from the form's metadata file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FieldProp;

public class MainEntityType extends EntityType {
    private final String appId;
    private final Map<String, EntityType> entries = new LinkedHashMap<>();
    private final Map<String, IDataEntityProperty> allFields = new LinkedHashMap<>();

    public MainEntityType(String name, JSONObject meta) {
        super(name);
        this.appId = meta.getString("app");
        JSONObject head = meta.getJSONObject("fields");
        if (head != null) {
            head.keySet().forEach(k -> fields.put(k, FieldProp.of(k, head.getJSONArray(k), null)));
        }
        JSONObject entryMeta = meta.getJSONObject("entries");
        if (entryMeta != null) {
            for (String entry : entryMeta.keySet()) {
                EntityType type = new EntityType(entry);
                JSONObject cols = entryMeta.getJSONObject(entry);
                cols.keySet().forEach(k -> type.fields.put(k, FieldProp.of(k, cols.getJSONArray(k), entry)));
                entries.put(entry, type);
            }
        }
        allFields.putAll(fields);
        entries.values().forEach(e -> allFields.putAll(e.fields));
    }

    public String getAppId() {
        return appId;
    }

    /** The main entity under its own name, then the entries. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(name, this);
        all.putAll(entries);
        return all;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return allFields;
    }

    public IDataEntityProperty findProperty(String name) {
        return allFields.get(name);
    }

    public boolean isEntry(String name) {
        return entries.containsKey(name);
    }
}
