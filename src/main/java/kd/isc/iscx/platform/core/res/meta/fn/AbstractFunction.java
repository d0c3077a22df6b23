package kd.isc.iscx.platform.core.res.meta.fn;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscx.platform.core.res.meta.Resource;

/**
 * A function: named inputs (details.inputs: name, label, data_type) give one result.
 */
public abstract class AbstractFunction extends Resource {

    protected AbstractFunction(DynamicObject row, Map<String, Object> details) {
        super(row, details);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getInputs() {
        return (List<Map<String, Object>>) getDetails().get("inputs");
    }

    /** Runs the function on a map of its inputs by name. */
    public abstract Object test(Object input) throws Exception;
}
