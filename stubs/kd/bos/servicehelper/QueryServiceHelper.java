// Stand-in for the host platform: plain queries of entity rows.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(DynamicObjectType.of(entityName));
        // The selectFields argument is ignored here: this stub returns whole rows, whereas the
        // platform's query returns only the selected fields.
        rows.addAll(BusinessDataServiceHelper.query(entityName, filters, null));
        return rows;
    }

    public static boolean exists(String entityName, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName) != null;
    }
}
