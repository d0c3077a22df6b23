// Stand-in for the host platform: a data entity whose properties come into being when first set or read.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * Properties live in an insertion-ordered map; a reference keeps the object plus a companion key
 * with an _id suffix, and get loads the referenced object through
 * BusinessDataServiceHelper.loadSingle on first read when only a non-empty id is set, while an
 * entry becomes a DynamicObjectCollection on first access.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String key) {
        String ref = type.getRefEntity(key);
        if (ref != null) {
            Object v = values.get(key);
            Object id = values.get(key + "_id");
            if (v == null && !isEmptyId(id)) {
                v = BusinessDataServiceHelper.loadSingle(id, ref);
                values.put(key, v);
            }
            return v;
        }
        if (key.endsWith("_id") && type.getRefEntity(key.substring(0, key.length() - 3)) != null) {
            Object id = values.get(key);
            // In this stub, an unset reference id reads as 0, not null.
            return id == null ? Long.valueOf(0) : id;
        }
        if (type.isEntry(key)) {
            return getDynamicObjectCollection(key);
        }
        return values.get(key);
    }

    public void set(String key, Object value) {
        String ref = type.getRefEntity(key);
        if (ref != null) {
            if (value instanceof DynamicObject) {
                values.put(key, value);
                values.put(key + "_id", ((DynamicObject) value).getPkValue());
            } else {
                values.put(key, null);
                values.put(key + "_id", isEmptyId(value) ? Long.valueOf(0) : toId(value));
            }
        } else if (key.endsWith("_id") && type.getRefEntity(key.substring(0, key.length() - 3)) != null) {
            set(key.substring(0, key.length() - 3), value);
        } else {
            values.put(key, value);
        }
    }

    public String getString(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? D.s(((DynamicObject) v).getPkValue()) : D.s(v);
    }

    public long getLong(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? D.l(((DynamicObject) v).getPkValue()) : D.l(v);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = values.get(key);
        if (!(v instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(key));
            if (v instanceof Iterable) {
                for (Object o : (Iterable<?>) v) {
                    rows.add((DynamicObject) o);
                }
            }
            values.put(key, rows);
            v = rows;
        }
        return (DynamicObjectCollection) v;
    }

    /** The properties set so far, references by id. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (type.getRefEntity(e.getKey()) == null) {
                Object v = e.getValue();
                map.put(e.getKey(), v instanceof DynamicObjectCollection ? ((DynamicObjectCollection) v).toMaps() : v);
            }
        }
        return map;
    }

    @Override
    public String toString() {
        return type.getName() + toMap();
    }

    static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0) || "0".equals(id);
    }

    private static Object toId(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String s = value.toString();
        return s.matches("-?\\d+") ? Long.valueOf(s) : s;
    }
}
