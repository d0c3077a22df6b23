// Stand-in for the host platform: the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType type;

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Appends a new row; its seq is its position, from 1. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        row.set("seq", size());
        return row;
    }

    List<Map<String, Object>> toMaps() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : this) {
            list.add(row.toMap());
        }
        return list;
    }
}
