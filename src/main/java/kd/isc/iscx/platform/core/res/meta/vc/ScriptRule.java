package kd.isc.iscx.platform.core.res.meta.vc;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A converter written as a script (ValueConvert.ScriptRule); its test runs in the converter test form.
 */
public class ScriptRule extends AbstractValueConverter {

    public ScriptRule(DynamicObject row, Map<String, Object> details) {
        super(row, details);
    }
}
