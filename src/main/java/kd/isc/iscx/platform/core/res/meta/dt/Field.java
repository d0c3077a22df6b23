/*
 * Builds a data model field from its metadata map. It turns data_type into a type object: a struct
 * of nested fields, a list of such structs for entries, a reference holding an entity id, or a
 * plain type for anything else. Nested field lists are built through fields, so structs and
 * entries can nest to any depth. Every value is set once in the constructor.
 */
package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.ListType;

/**
 * A field of a data model, as its details describe it: name, label, data_type, type_def,
 * is_primary_key, is_required, and the fields of a STRUCT or ENTRIES field or the entity (a
 * resource id) of a REF field.
 */
public class Field {

    private final String name;
    private final String label;
    private final DataType type;
    private final String typeDef;
    private final boolean primaryKey;
    private final boolean required;

    @SuppressWarnings("unchecked")
    public Field(Map<String, Object> meta) {
        name = D.s(meta.get("name"));
        label = D.s(meta.get("label"));
        typeDef = D.s(meta.get("type_def"));
        primaryKey = D.x(meta.get("is_primary_key"));
        required = D.x(meta.get("is_required"));
        String dataType = D.s(meta.get("data_type"));
        // Type names match regardless of case. A missing nested "fields" list gives an empty
        // struct, because fields returns an empty list for null.
        if ("STRUCT".equalsIgnoreCase(dataType)) {
            type = new StructSchema(fields((List<Map<String, Object>>) meta.get("fields")));
        } else if ("ENTRIES".equalsIgnoreCase(dataType)) {
            type = new ListType(new StructSchema(fields((List<Map<String, Object>>) meta.get("fields"))));
        } else if ("REF".equalsIgnoreCase(dataType)) {
            type = new RefSchema(D.l(meta.get("entity")));
        } else {
            type = DataType.get(dataType);
        }
    }

    /**
     * Keeps the order of the metadata; null gives an empty list.
     */
    public static List<Field> fields(List<Map<String, Object>> metas) {
        List<Field> fields = new ArrayList<>();
        if (metas != null) {
            for (Map<String, Object> m : metas) {
                fields.add(new Field(m));
            }
        }
        return fields;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public DataType getType() {
        return type;
    }

    public String getTypeDef() {
        return typeDef;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * True for ENTRIES fields, whose type is the ListType built above.
     */
    public boolean isEntriesType() {
        return type instanceof ListType;
    }
}
