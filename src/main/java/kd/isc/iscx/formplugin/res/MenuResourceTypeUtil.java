package kd.isc.iscx.formplugin.res;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscx.platform.core.res.CatalogType;

/**
 * Which catalogs and resource types a menu of resources offers.
 */
public class MenuResourceTypeUtil {

    /**
     * The catalog types a resource of the given type may be placed in: data flows of the
     * DataWeaver group belong to solutions, every other type to the public catalog and the
     * cloud, app and module tree. A root, when given, keeps only the types at or under it.
     */
    public static CatalogType[] getMenuForCatalogType(String resType, CatalogType root) {
        boolean solution = resType.startsWith("DataWeaver.");
        List<CatalogType> types = new ArrayList<>();
        for (CatalogType t : CatalogType.values()) {
            if ((t == CatalogType.SOLUTION) == solution && (root == null || isUnder(t, root))) {
                types.add(t);
            }
        }
        return types.toArray(new CatalogType[0]);
    }

    /**
     * The resource types a menu lists: the type the menu names (e.g. DataWeaver.DataFlow), or
     * every type of the group it names (EventModel gives EventModel.Manual, EventModel.API, ...).
     */
    public static List<String> getMenuResourceType(String menuResType) {
        List<String> types = new ArrayList<>();
        for (DynamicObject t : BusinessDataServiceHelper.load("iscx_resource_type", "number", null, "number")) {
            String number = t.getString("number");
            if (number.equals(menuResType) || number.startsWith(menuResType + ".")) {
                types.add(number);
            }
        }
        return types;
    }

    private static boolean isUnder(CatalogType t, CatalogType root) {
        for (CatalogType p = t; p != null; p = p.parentType()) {
            if (p == root) {
                return true;
            }
        }
        return false;
    }
}
