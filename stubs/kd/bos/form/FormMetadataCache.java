// Stand-in for the platform's form metadata cache, read from src/main/resources/metadata.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Metadata;

public class FormMetadataCache {
    private static final Map<String, FormConfig> CONFIGS = new HashMap<>();

    public static FormConfig getFormConfig(String formId) {
        return CONFIGS.computeIfAbsent(formId, id -> new FormConfig(Metadata.read(id)));
    }
}
