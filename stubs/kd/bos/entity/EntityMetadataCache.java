// Stand-in for the platform's entity metadata cache, read from src/main/resources/metadata.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Metadata;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, n -> new MainEntityType(n, Metadata.read(n)));
    }
}
