/*
 * Builds placeholder inputs for mock tests. getInputParams walks a field list, recursing into
 * structs and into the element record of entries. getFuncInputParams does the same for a
 * function's named inputs. Both take each leaf value from sample, which chooses it from the type
 * name alone.
 */
package kd.isc.iscx.platform.core.res.runtime.mocktest;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.ListType;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

/**
 * Sample inputs for a mock test: one value a field by its type.
 */
public class MockTestUtil {

    /** A record of the fields: a struct as a record, entries as a list of one record. */
    public static Map<String, Object> getInputParams(List<Field> fields) {
        Map<String, Object> record = new LinkedHashMap<>();
        for (Field f : fields) {
            DataType t = f.getType();
            if (t instanceof ListType) {
                // An entries field gets a one-element list holding a sample record. The cast
                // relies on Field building entries as a list of StructSchema.
                record.put(f.getName(), Collections.singletonList(getInputParams(((StructSchema) ((ListType) t).getElementType()).getFields())));
            } else if (t instanceof StructSchema) {
                record.put(f.getName(), getInputParams(((StructSchema) t).getFields()));
            } else {
                // Reference fields land here, and their type name REF gives 0.
                record.put(f.getName(), sample(t.getName()));
            }
        }
        return record;
    }

    /** A value for each input of a function (name, data_type). */
    public static Map<String, Object> getFuncInputParams(List<Map<String, Object>> inputs) {
        Map<String, Object> params = new LinkedHashMap<>();
        if (inputs != null) {
            for (Map<String, Object> input : inputs) {
                // Inputs are keyed by name, so a repeated name keeps the last sample.
                params.put(D.s(input.get("name")), sample(D.s(input.get("data_type"))));
            }
        }
        return params;
    }

    private static Object sample(String type) {
        // Matching ignores case; a null type becomes "" and falls to the empty-string default.
        switch (type == null ? "" : type.toUpperCase()) {
            case "INT":
            case "LONG":
            case "REF":
                // All three types give the Integer 0, not a Long.
                return 0;
            case "DECIMAL":
                return 0.0;
            case "BOOLEAN":
                return false;
            case "DATE":
                // Today's date in local time, as year-month-day; the DATETIME case below adds
                // hours, minutes and seconds.
                return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            case "DATETIME":
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            default:
                return "";
        }
    }
}
