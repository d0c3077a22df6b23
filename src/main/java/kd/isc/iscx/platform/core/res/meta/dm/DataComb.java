package kd.isc.iscx.platform.core.res.meta.dm;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceUtil;

/**
 * A combination of data models around one main model (DataModel.DataComb); details.main holds
 * the main model's id.
 */
public class DataComb extends AbstractDataModel {

    public DataComb(DynamicObject row, Map<String, Object> details) {
        super(row, details);
    }

    public AbstractDataModel getMainModel() {
        return (AbstractDataModel) ResourceUtil.getResource(D.l(((Map<?, ?>) getDetails().get("main")).get("id")));
    }
}
