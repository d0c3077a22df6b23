package kd.isc.iscx.formplugin.res;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.ResourceType;

/**
 * Helpers of the resource editors.
 */
public class ResourceEditorUtil {

    private static final String SELECTOR = "$resource_selector$";
    private static final String[] DATA_MODEL_TYPES = {"DataModel.Entity", "DataModel.Table", "DataModel.Query", "DataModel.Struct",
        "DataModel.DataComb"};

    public static void openResourceEditor(long id, AbstractFormPlugin plugin, String actionId) {
        openResourceEditor(id, plugin, false, actionId);
    }

    /** Opens the editor of the resource's type on it, or on a copy of it that saves as a new resource. */
    public static void openResourceEditor(long id, AbstractFormPlugin plugin, boolean copy, String actionId) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("copy", copy);
        showEditor(id, plugin, params, actionId);
    }

    /** Opens the resource read only. */
    public static void openResourceViewer(long id, AbstractFormPlugin plugin) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("mode", "VIEW");
        showEditor(id, plugin, params, null);
    }

    private static void showEditor(long id, AbstractFormPlugin plugin, Map<String, Object> params, String actionId) {
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
        ResourceType type = ResourceType.get(res.getString("type_id"));
        FormOpener.showForm(plugin, type.getEditor(), type.getName() + " - " + res.getString("name"), params, actionId);
    }

    /** The link of each reference field opens the resource it holds read only. */
    public static void bindResourceDetailsViewer(AbstractFormPlugin plugin, String... fieldKeys) {
        for (String key : fieldKeys) {
            TextEdit field = plugin.getView().getControl(key);
            field.addHyperLinkClickListener(e -> {
                Object value = e.getRowIndex() < 0 ? plugin.getModel().getValue(key) : plugin.getModel().getValue(key, e.getRowIndex());
                if (value instanceof DynamicObject) {
                    openResourceViewer(D.l(((DynamicObject) value).getPkValue()), plugin);
                }
            });
        }
    }

    /** The select button of each field opens a list of data models to pick one from. */
    public static void bindResourceSelector(AbstractFormPlugin plugin, String[] fieldKeys) {
        for (String key : fieldKeys) {
            TextEdit field = plugin.getView().getControl(key);
            field.addF7Listener(() -> FormOpener.showF7(plugin, "iscx_resource",
                    new QFilter[] {new QFilter("type", "in", DATA_MODEL_TYPES)}, SELECTOR + key, false));
        }
    }

    /** Writes the data model picked in a selector that bindResourceSelector opened into its field. */
    public static void closedResourceSelector(AbstractFormPlugin plugin, ClosedCallBackEvent e) {
        if (e.getActionId().startsWith(SELECTOR) && e.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            if (!rows.isEmpty()) {
                plugin.getModel().setValue(e.getActionId().substring(SELECTOR.length()), rows.get(0).getPrimaryKeyValue());
            }
        }
    }

    /** Replaces the rows of an entry with the given ones, field by field; a reference is given as its map or id. */
    @SuppressWarnings("unchecked")
    public static DynamicObjectCollection toObjectCollection(DynamicObjectCollection target, List<Map<String, Object>> rows) {
        target.clear();
        if (rows != null) {
            for (Map<String, Object> row : rows) {
                DynamicObject entry = target.addNew();
                for (Map.Entry<String, Object> f : row.entrySet()) {
                    if (!"seq".equals(f.getKey())) {
                        entry.set(f.getKey(), f.getValue() instanceof Map && target.getDynamicObjectType().getRefEntity(f.getKey()) != null ? fromMap((Map<String, Object>) f.getValue()) : f.getValue());
                    }
                }
            }
        }
        return target;
    }

    /** The rows of an entry as maps; a reference field as the map of toMap. */
    public static List<Map<String, Object>> toList(DynamicObjectCollection rows) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> f : row.toMap().entrySet()) {
                String key = f.getKey();
                String ref = key.endsWith("_id") ? key.substring(0, key.length() - 3) : null;
                if (ref != null && row.getDataEntityType().getRefEntity(ref) != null) {
                    map.put(ref, toMap(row.getDynamicObject(ref)));
                } else if (!"seq".equals(key)) {
                    map.put(key, f.getValue());
                }
            }
            list.add(map);
        }
        return list;
    }

    /** A referenced row as id, number and name; null for none. */
    public static Map<String, Object> toMap(DynamicObject ref) {
        if (ref == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", ref.getPkValue());
        map.put("number", ref.getString("number"));
        map.put("name", ref.getString("name"));
        return map;
    }

    /** The value a reference field takes for a map of toMap: its id. */
    public static Object fromMap(Map<String, Object> map) {
        return map == null ? null : map.get("id");
    }

    /**
     * The names along a catalog's long number, root type first: CLOUD.ERP.FI gives the label of
     * CLOUD, then the names of the catalogs CLOUD.ERP and CLOUD.ERP.FI.
     */
    public static List<String> getCatalogPathByLongNumber(String longNumber) {
        String[] parts = longNumber.split("\\.");
        List<String> prefixes = new ArrayList<>();
        StringBuilder prefix = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            prefix.append('.').append(parts[i]);
            prefixes.add(prefix.toString());
        }
        List<String> path = new ArrayList<>();
        path.add(CatalogType.valueOf(parts[0]).label());
        if (!prefixes.isEmpty()) {
            DynamicObject[] catalogs = BusinessDataServiceHelper.load("iscx_catalog", "name, long_number",
                    new QFilter[] {new QFilter("long_number", "in", prefixes)}, "long_number");
            for (DynamicObject c : catalogs) {
                path.add(c.getString("name"));
            }
        }
        return path;
    }
}
