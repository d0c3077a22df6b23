/*
 * Turns a model's merged "fields" details into a StructSchema when it is built. getPrimaryKey
 * scans that schema for the key field, which the readers use to match records.
 */
package kd.isc.iscx.platform.core.res.meta.dm;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

/**
 * A data model: a resource whose details list the fields of its records.
 */
public abstract class AbstractDataModel extends Resource {

    private final StructSchema dataType;

    @SuppressWarnings("unchecked")
    protected AbstractDataModel(DynamicObject row, Map<String, Object> details) {
        super(row, details);
        // Inherited details count here, so a model that extends another and has no "fields" of its
        // own gets its base's fields.
        dataType = new StructSchema(Field.fields((List<Map<String, Object>>) details.get("fields")));
    }

    public StructSchema getDataType() {
        return dataType;
    }

    /** The name of the primary key field. */
    public String getPrimaryKey() {
        // The first field flagged as primary key wins. A model with none throws, naming the model
        // through toString.
        for (Field f : dataType.getFields()) {
            if (f.isPrimaryKey()) {
                return f.getName();
            }
        }
        throw new IscBizException("模型没有主键：" + this);
    }
}
