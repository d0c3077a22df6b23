package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.List;

import kd.isc.iscb.util.dt.DataType;

/**
 * A record type: an ordered list of fields.
 */
public class StructSchema extends DataType {

    private final List<Field> fields;

    public StructSchema(List<Field> fields) {
        super("STRUCT");
        this.fields = fields;
    }

    public List<Field> getFields() {
        return fields;
    }

    /** The field of that name, null for none. */
    public Field getField(String name) {
        for (Field f : fields) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    public Field getField(int index) {
        return fields.get(index);
    }

    public int fieldCount() {
        return fields.size();
    }
}
