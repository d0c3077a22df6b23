package kd.isc.iscx.formplugin.res;

import java.util.ArrayList;
import java.util.List;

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

    private static boolean isUnder(CatalogType t, CatalogType root) {
        for (CatalogType p = t; p != null; p = p.parentType()) {
            if (p == root) {
                return true;
            }
        }
        return false;
    }
}
