// Stand-in for the host platform: the type of a data entity: its name, table, reference fields and entries.
package kd.bos.dataentity.metadata;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.Meta;

public class DynamicObjectType {

    private final String name;
    private final JSONObject json;
    private final Map<String, DynamicObjectType> entries = new HashMap<>();

    public DynamicObjectType(String name, JSONObject json) {
        this.name = name;
        this.json = json == null ? new JSONObject() : json;
    }

    /** The type of an entity, from its metadata. */
    public static DynamicObjectType of(String entityName) {
        return new DynamicObjectType(entityName, Meta.entity(entityName));
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return json.getString("table");
    }

    /** The entity a reference field points at, or null for any other property. */
    public String getRefEntity(String prop) {
        JSONObject refs = json.getJSONObject("refs");
        return refs == null ? null : refs.getString(prop);
    }

    public boolean isEntry(String key) {
        JSONObject e = json.getJSONObject("entries");
        return e != null && e.containsKey(key);
    }

    public synchronized DynamicObjectType getEntryType(String key) {
        return entries.computeIfAbsent(key, k -> {
            JSONObject e = json.getJSONObject("entries");
            return new DynamicObjectType(k, e == null ? null : e.getJSONObject(k));
        });
    }
}
