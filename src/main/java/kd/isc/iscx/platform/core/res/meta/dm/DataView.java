package kd.isc.iscx.platform.core.res.meta.dm;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

/**
 * The model of a database view (DataModel.Query); details.view names it.
 */
public class DataView extends AbstractDataModel {

    public DataView(DynamicObject row, Map<String, Object> details) {
        super(row, details);
    }

    public String getViewName() {
        return D.s(getDetails().get("view"));
    }
}
