/*
 * Loads resources from iscx_resource and writes them to t_iscx_res_main. getResource merges a
 * row's details with those of the resource it extends, then uses type_id to pick the class that
 * wraps the row, so every subclass constructor gets the full merged details. save turns a details
 * map into the stored columns: the JSON text, a comma-wrapped tag of every nested id, the extended
 * resource's tag, and the input and output model ids, which it finds with getValue.
 */
package kd.isc.iscx.platform.core.res;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.DataComb;
import kd.isc.iscx.platform.core.res.meta.dm.DataEntity;
import kd.isc.iscx.platform.core.res.meta.dm.DataTable;
import kd.isc.iscx.platform.core.res.meta.dm.DataView;
import kd.isc.iscx.platform.core.res.meta.dp.DatabaseQuery;
import kd.isc.iscx.platform.core.res.meta.dp.EntriesReader;
import kd.isc.iscx.platform.core.res.meta.dp.ReferReader;
import kd.isc.iscx.platform.core.res.meta.ds.XTableLoader;
import kd.isc.iscx.platform.core.res.meta.fn.ScriptFunction;
import kd.isc.iscx.platform.core.res.meta.vc.ScriptRule;

/**
 * Reads resources and their details.
 */
public class ResourceUtil {

    /** The resource of that id as the class of its type. */
    public static Resource getResource(long id) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
        // loadSingle gives null when no row has the id, so a missing resource is reported by its
        // id instead of failing later.
        if (row == null) {
            throw new IscBizException("资源不存在：" + id);
        }
        // Details are merged before the object is built because constructors such as
        // AbstractDataModel's read "fields" from them, and those fields may come only from the
        // base resource.
        Map<String, Object> details = getMergedDetails(row);
        // Entity and Struct share DataEntity. Any type not listed here gets a plain Resource, so a
        // caller that casts the result to a subclass fails for those types.
        switch (row.getString("type_id")) {
            case "DataModel.Entity":
            case "DataModel.Struct":
                return new DataEntity(row, details);
            case "DataModel.Table":
                return new DataTable(row, details);
            case "DataModel.Query":
                return new DataView(row, details);
            case "DataModel.DataComb":
                return new DataComb(row, details);
            case "DataExtract.DataQuery":
                return new DatabaseQuery(row, details);
            case "DataExtract.EntriesRead":
                return new EntriesReader(row, details);
            case "DataExtract.ReferRead":
                return new ReferReader(row, details);
            case "DataLoad.XTableAction":
                return new XTableLoader(row, details);
            case "Function.ScriptFunction":
                return new ScriptFunction(row, details);
            case "ValueConvert.ScriptRule":
                return new ScriptRule(row, details);
            default:
                return new Resource(row, details);
        }
    }

    /**
     * A resource's details; one that extends another has the other's (merged) details under its
     * own, key by key.
     */
    public static Map<String, Object> getMergedDetails(DynamicObject resource) {
        Map<String, Object> details = new HashMap<>();
        // An extends_id of 0 means the resource has no base, which ends the recursion.
        long base = resource.getLong("extends_id");
        if (base != 0) {
            // The base is merged first so this resource's own keys overwrite it, one top-level key
            // at a time. For example, base {fields:[a], table:T} and own {table:U} give
            // {fields:[a], table:U}; nested maps are replaced whole, not merged.
            details.putAll(getMergedDetails(BusinessDataServiceHelper.loadSingle(base, "iscx_resource")));
        }
        details.putAll(parse(resource.getString("details")));
        return details;
    }

    /** A resource's own details, empty for none. */
    public static Map<String, Object> getDetailsByResId(long id) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
        // Only this row's own JSON is parsed, with no base merge. An unknown id yields an empty
        // map rather than an error.
        return row == null ? new HashMap<>() : parse(row.getString("details"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String json) {
        // Null or empty JSON gives a new empty map. Anything else must parse to a JSON object for
        // the cast to hold.
        return StringUtil.isEmpty(json) ? new HashMap<>() : (Map<String, Object>) Json.toObject(json);
    }

    /**
     * Inserts or updates a resource (a new one when id is 0) and returns its id. The details
     * are stored as JSON with the ids they hold in details_tag (",1,2,"), the resource it
     * extends in extensions_tag, and the ids of details.input (or entity) and details.output as
     * its input and output data models.
     */
    public static long save(long id, String number, String name, String type, long extendsId, Map<String, Object> details) {
        // An id of 0 gets a fresh generated id, so the merge below inserts a row; any other id
        // updates the row with that fid, or inserts it if absent.
        long rid = id == 0 ? ID.genLongId() : id;
        // The set is insertion-ordered and drops repeats, so ids 5, 7, 5 found in the details give
        // the tag ",5,7,".
        Set<Object> ids = new LinkedHashSet<>();
        collectIds(details, ids);
        // The leading comma plus a comma after each id wraps every id in commas. With no ids the
        // tag is just ",".
        StringBuilder tag = new StringBuilder(",");
        for (Object i : ids) {
            tag.append(i).append(',');
        }
        // details.input.id is preferred as the input model; details.entity.id is used only when
        // input has no id.
        Object input = getValue(details, "input", "id");
        String sql = "merge into t_iscx_res_main (fid, fnumber, fname, ftype_id, fextends_id, finput_data_model_id, foutput_data_model_id,"
                + " fdetails, fdetails_tag, fextensions_tag) key (fid) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection cn = TX.getConnection("ISCB", false); PreparedStatement ps = cn.prepareStatement(sql)) {
            // The array order must match the ten placeholders above. extensions_tag is "" without
            // a base, else the base id wrapped in commas, e.g. ",42,".
            Object[] values = {rid, number, name, type, extendsId, D.l(input != null ? input : getValue(details, "entity", "id")),
                D.l(getValue(details, "output", "id")), Json.toString(details), tag.toString(), extendsId == 0 ? "" : "," + extendsId + ","};
            // JDBC parameter indexes start at 1, hence i + 1.
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IscBizException(e.getMessage(), e);
        }
        return rid;
    }

    /**
     * Walks maps and collections depth-first. A non-null value under the key "id" is taken as an
     * id and not walked into; every other map value and collection element is searched further,
     * and scalars are ignored.
     */
    private static void collectIds(Object value, Set<Object> ids) {
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if ("id".equals(e.getKey()) && e.getValue() != null) {
                    ids.add(D.l(e.getValue()));
                } else {
                    collectIds(e.getValue(), ids);
                }
            }
        } else if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                collectIds(o, ids);
            }
        }
    }

    /** The value at a path of nested maps, null where the path ends early. */
    public static Object getValue(Map<String, Object> map, String... path) {
        // Every step needs the current value to be a Map. For example, ({input:{id:5}}, "input",
        // "id") gives 5, while ({input:5}, "input", "id") gives null. With no path the map itself
        // is returned.
        Object v = map;
        for (String key : path) {
            if (!(v instanceof Map)) {
                return null;
            }
            v = ((Map<?, ?>) v).get(key);
        }
        return v;
    }
}
