package kd.isc.iscx.formplugin.res.topology;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Topology of a data flow trigger, which is no resource: nothing refers to it, and it refers to
 * the data flow it starts.
 */
public class DataFlowTriggerTopology extends AbstractIscxTopology {

    public DataFlowTriggerTopology(long id, String type) {
        super(id, type);
    }

    @Override
    public Set<String> getUpStreamSet() {
        return new LinkedHashSet<>();
    }

    @Override
    public Set<String> getDownStreamSet() {
        Set<String> downStream = new LinkedHashSet<>();
        addResource(downStream, BusinessDataServiceHelper.loadSingle(id, "iscx_data_flow_trigger").getLong("data_flow_id"));
        return downStream;
    }
}
