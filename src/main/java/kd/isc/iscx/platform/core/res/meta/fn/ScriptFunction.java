package kd.isc.iscx.platform.core.res.meta.fn;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

/**
 * A function written as a script (Function.ScriptFunction, details.script) over its named inputs.
 */
public class ScriptFunction extends AbstractFunction {

    public ScriptFunction(DynamicObject row, Map<String, Object> details) {
        super(row, details);
    }

    @Override
    public Object test(Object input) {
        return Script.compile(D.s(getDetails().get("script"))).eval((Map<?, ?>) input);
    }
}
