package kd.isc.iscx.platform.core.res.meta.vc;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscx.platform.core.res.meta.Resource;

/**
 * A value converter: turns one value into another.
 */
public abstract class AbstractValueConverter extends Resource {

    protected AbstractValueConverter(DynamicObject row, Map<String, Object> details) {
        super(row, details);
    }

    public abstract Object convert(Object value);
}
