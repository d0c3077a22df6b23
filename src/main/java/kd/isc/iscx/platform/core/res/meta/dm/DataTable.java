package kd.isc.iscx.platform.core.res.meta.dm;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

/**
 * The model of a database table (DataModel.Table); details.table names it.
 */
public class DataTable extends AbstractDataModel {

    public DataTable(DynamicObject row, Map<String, Object> details) {
        super(row, details);
    }

    public String getTableName() {
        return D.s(getDetails().get("table"));
    }
}
