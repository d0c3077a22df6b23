package kd.isc.iscx.platform.core.res.meta.fm;

import kd.isc.iscx.platform.core.res.meta.dt.Field;

/**
 * One row of a field mapping: a source field of the input model and the target field of the
 * output model it fills.
 */
public class PropModelMappingItem {

    private final String prefix;
    private final Field source;
    private final Field target;

    /** prefix: the entry path of both fields ("" or e.g. "items."). */
    public PropModelMappingItem(String prefix, Field source, Field target) {
        this.prefix = prefix;
        this.source = source;
        this.target = target;
    }

    public String getSourceName() {
        return prefix + source.getName();
    }

    public String getTargetName() {
        return prefix + target.getName();
    }

    public Field getSource() {
        return source;
    }

    public Field getTarget() {
        return target;
    }
}
