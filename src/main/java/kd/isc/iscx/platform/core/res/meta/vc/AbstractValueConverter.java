package kd.isc.iscx.platform.core.res.meta.vc;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscx.platform.core.res.meta.Resource;

/**
 * A value converter: turns one value into another (its editor and test form are outside this project).
 */
public abstract class AbstractValueConverter extends Resource {

    protected AbstractValueConverter(DynamicObject row, Map<String, Object> details) {
        super(row, details);
    }
}
