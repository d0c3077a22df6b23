package kd.isc.iscx.platform.core.res.meta.dm;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The model of a business entity (DataModel.Entity) or of a plain structure (DataModel.Struct).
 */
public class DataEntity extends AbstractDataModel {

    public DataEntity(DynamicObject row, Map<String, Object> details) {
        super(row, details);
    }
}
