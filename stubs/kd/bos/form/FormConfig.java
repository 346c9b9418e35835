// Stand-in for the platform's form configuration: caption, registered plug-ins, extra controls and filter columns.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final LocaleString caption;
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final Map<String, String> controls = new LinkedHashMap<>();
    private final Map<String, String> filters = new LinkedHashMap<>();
    private final List<String> unsaved = new ArrayList<>();

    public FormConfig(JSONObject meta) {
        caption = new LocaleString(meta.getString("caption"));
        if (meta.containsKey("plugins")) {
            plugins.addAll(meta.getJSONArray("plugins").toJavaList(String.class));
        }
        if (meta.containsKey("listPlugins")) {
            listPlugins.addAll(meta.getJSONArray("listPlugins").toJavaList(String.class));
        }
        if (meta.containsKey("controls")) {
            meta.getJSONObject("controls").forEach((k, v) -> controls.put(k, (String) v));
        }
        if (meta.containsKey("filters")) {
            meta.getJSONObject("filters").forEach((k, v) -> filters.put(k, (String) v));
        }
        if (meta.containsKey("unsaved")) {
            unsaved.addAll(meta.getJSONArray("unsaved").toJavaList(String.class));
        }
    }

    public LocaleString getCaption() {
        return caption;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    /** Control key -> type ("list:entity", "container", "button"). */
    public Map<String, String> getControls() {
        return controls;
    }

    /** List filter column field -> entity of the values it offers. */
    public Map<String, String> getFilters() {
        return filters;
    }

    /** Entries the form shows but does not save (built by its plug-ins each time it opens). */
    public List<String> getUnsaved() {
        return unsaved;
    }
}
