package kd.isc.iscx.platform.core.res.meta.dt;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;

/**
 * A reference to a record of another data model (a resource id).
 */
public class RefSchema extends DataType {

    private final long entityId;

    public RefSchema(long entityId) {
        super("REF");
        this.entityId = entityId;
    }

    /** The record type of the referenced model. */
    public StructSchema getEntity() {
        return ((AbstractDataModel) ResourceUtil.getResource(entityId)).getDataType();
    }
}
