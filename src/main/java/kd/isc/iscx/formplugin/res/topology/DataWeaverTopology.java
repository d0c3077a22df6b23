/*
 * Finds the neighbours of a data flow resource. Upstream is the base set plus one
 * "iscx_data_flow_trigger,<id>" key for each trigger record whose data_flow_id is this flow.
 * Downstream is the resources referenced by the nodes of the flow definition.
 */
package kd.isc.iscx.formplugin.res.topology;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.df.DataFlowEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;

public class DataWeaverTopology extends AbstractIscxTopology {
    public DataWeaverTopology(long id, String type) {
        super(id, type);
    }

    public Set<String> getUpStreamSet() {
        Set<String> upStreamSet = super.getUpStreamSet();
        addTrigger(upStreamSet);
        return upStreamSet;
    }

    /**
     * The part before the comma equals the enum constant iscx_data_flow_trigger, the one type that
     * buildName reads from the trigger entity.
     */
    private void addTrigger(Set<String> upStreamSet) {
        QFilter q = new QFilter("data_flow_id", "=", id);
        DynamicObjectCollection objects = QueryServiceHelper.query("iscx_data_flow_trigger", "id", new QFilter[] {q});
        for (DynamicObject object : objects) {
            upStreamSet.add("iscx_data_flow_trigger," + object.get("id"));
        }
    }

    @Override
    public Set<String> getDownStreamSet() {
        // LinkedHashSet keeps node order and drops a resource that several nodes use; 2 is only
        // the initial capacity.
        Set<String> downStream = new LinkedHashSet<>(2);
        Map<String, Object> details = DataFlowEditorUtil.getDetailsByResourceId(id);
        List<Map<String, Object>> nodes =
            (List) ResourceUtil.getValue(details, new String[] {"define", "nodes"});
        // Reads define.nodes[i].details.resource.id and converts it to a long with D.l before
        // handing it to addResource.
        for (Map<String, Object> node : nodes)
            addResource(downStream, D.l(ResourceUtil.getValue(node, new String[] {"details", "resource", "id"})));
        return downStream;

    }
}
