// Stand-in for the platform's field property: key, display name, type, referenced entity and owning entry.
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final LocaleString displayName;
    private final String ref;
    private final String entry;

    protected FieldProp(String name, JSONArray spec, String entry) {
        this.name = name;
        this.type = spec.getString(0);
        this.displayName = new LocaleString(spec.getString(1));
        this.ref = spec.size() > 2 ? spec.getString(2) : "user".equals(type) ? "bos_user" : null;
        this.entry = entry;
    }

    /** spec is [type, display name, referenced entity]. */
    public static FieldProp of(String name, JSONArray spec, String entry) {
        return "user".equals(spec.getString(0)) ? new UserProp(name, spec, entry) : new FieldProp(name, spec, entry);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getType() {
        return type;
    }

    public String getRef() {
        return ref;
    }

    public String getEntry() {
        return entry;
    }
}
