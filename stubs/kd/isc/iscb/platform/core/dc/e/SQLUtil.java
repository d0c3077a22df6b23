// Replacement of the base library: helpers that build queries from dotted property names.
package kd.isc.iscb.platform.core.dc.e;

import java.util.HashMap;
import java.util.Map;

public final class SQLUtil {

    private SQLUtil() {
    }

    /** Adds a dotted field name, e.g. customer.name, to a tree of required fields. */
    public static void setRequires(Map<String, Object> requires, String fullFieldName) {
        addEntryProperty(requires, fullFieldName.split("\\."));
    }

    /**
     * Adds a dotted property name, given as its segments, to a tree of nested maps: a segment
     * with more after it maps to the map of the segments under it, the last one to the full name
     * (unless longer names already go on below it). a.b and a.c give {a={b=a.b, c=a.c}}.
     */
    @SuppressWarnings("unchecked")
    public static void addEntryProperty(Map<String, Object> tree, String... path) {
        Map<String, Object> level = tree;
        for (int i = 0; i < path.length - 1; i++) {
            Object next = level.get(path[i]);
            if (!(next instanceof Map)) {
                next = new HashMap<String, Object>();
                level.put(path[i], next);
            }
            level = (Map<String, Object>) next;
        }
        level.putIfAbsent(path[path.length - 1], String.join(".", path));
    }
}
