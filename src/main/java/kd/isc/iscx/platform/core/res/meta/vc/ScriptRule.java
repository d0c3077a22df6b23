package kd.isc.iscx.platform.core.res.meta.vc;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

/**
 * A converter written as a script (ValueConvert.ScriptRule, details.script) of the variable value.
 */
public class ScriptRule extends AbstractValueConverter {

    public ScriptRule(DynamicObject row, Map<String, Object> details) {
        super(row, details);
    }

    @Override
    public Object convert(Object value) {
        return Script.compile(D.s(getDetails().get("script"))).eval(Collections.singletonMap("value", value));
    }
}
