package kd.isc.iscx.platform.core.res.runtime.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.ListType;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.RefSchema;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

/**
 * Field lists of data models, in the rows the editors' field entries hold.
 */
public class Util {

    /**
     * Every field of a data model, one row each (field_name, field_label, data_type,
     * is_primary_key, is_required); the fields of a struct or entries field follow it, their
     * names dotted under its name.
     */
    public static List<Map<String, Object>> getAllFields(long resourceId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        addFields(rows, "", "", model(resourceId).getFields(), false);
        return rows;
    }

    /** The fields of the models that a data model's reference fields point at, dotted under each reference. */
    public static List<Map<String, Object>> getAllRefFields(long resourceId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Field f : model(resourceId).getFields()) {
            if (f.getType() instanceof RefSchema) {
                addFields(rows, f.getName() + ".", f.getLabel() + ".", ((RefSchema) f.getType()).getEntity().getFields(), true);
            }
        }
        return rows;
    }

    private static StructSchema model(long resourceId) {
        return ((AbstractDataModel) ResourceUtil.getResource(resourceId)).getDataType();
    }

    private static void addFields(List<Map<String, Object>> rows, String prefix, String labelPrefix, List<Field> fields, boolean flat) {
        for (Field f : fields) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("field_name", prefix + f.getName());
            row.put("field_label", labelPrefix + f.getLabel());
            row.put("data_type", f.getType().getName());
            row.put("is_primary_key", f.isPrimaryKey());
            row.put("is_required", f.isRequired());
            rows.add(row);
            if (flat) {
                continue;
            }
            StructSchema sub = f.getType() instanceof StructSchema ? (StructSchema) f.getType()
                    : f.getType() instanceof ListType ? (StructSchema) ((ListType) f.getType()).getElementType() : null;
            if (sub != null) {
                addFields(rows, prefix + f.getName() + ".", labelPrefix + f.getLabel() + ".", sub.getFields(), false);
            }
        }
    }

    /** A label with its number, e.g. 审核(audit); the number alone without a label. */
    public static String getResourceLabel(String label, String number) {
        return StringUtil.isEmpty(label) ? number : label + "(" + number + ")";
    }
}
