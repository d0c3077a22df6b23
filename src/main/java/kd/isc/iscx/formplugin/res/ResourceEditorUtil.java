package kd.isc.iscx.formplugin.res;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscx.platform.core.res.CatalogType;

/**
 * Helpers of the resource editors.
 */
public class ResourceEditorUtil {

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
