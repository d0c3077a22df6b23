/*
 * Base of single-model queries. It resolves details.input.id to a data model and reports that
 * model's system as the one connector a test needs.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;

/**
 * A query of the records of one input model (details.input), under details.filters.
 */
public abstract class AbstractDataQuery extends Resource implements DataHandler {

    protected AbstractDataQuery(DynamicObject row, Map<String, Object> details) {
        super(row, details);
    }

    @Override
    public AbstractDataModel getInput() {
        // The model is reloaded through ResourceUtil on every call. The cast fails if the id names
        // a resource that is not a data model.
        return (AbstractDataModel) ResourceUtil.getResource(D.l(ResourceUtil.getValue(getDetails(), "input", "id")));
    }

    @Override
    public List<SystemInfo> requiredConnectors() {
        // A model without a scope needs no connector, so an empty list is returned.
        SystemInfo system = getInput().getScope();
        return system == null ? Collections.emptyList() : Collections.singletonList(system);
    }

    @Override
    public boolean supportsTest() {
        return true;
    }
}
