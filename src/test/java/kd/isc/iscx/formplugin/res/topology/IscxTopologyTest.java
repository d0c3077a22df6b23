/*
 * Checks IscxTopologyEnum lookups on data from both seed SQL files: each IscxTopology gives its
 * upstream and downstream resources as "type,id" strings, and buildName gives a trigger's display
 * name. The set helper builds the expected sets; Set equality ignores order, so only membership is
 * compared.
 */
package kd.isc.iscx.formplugin.res.topology;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.mvc.form.Host;
import kd.bos.runner.Runner;

public class IscxTopologyTest {

    @Before
    public void setUp() {
        Host.reset(null);
        Runner.run("sqlfile examples/resources.sql");
        Runner.run("sqlfile examples/resourcelist.sql");
    }

    private static LinkedHashSet<String> set(String... keys) {
        return new LinkedHashSet<>(Arrays.asList(keys));
    }

    @Test
    public void aDataFlowHasItsTriggersUpstreamAndItsNodesResourcesDownstream() {
        // Flow 4001's upstream is its trigger 3001, keyed by table name; downstream is the
        // resources its nodes use.
        IscxTopology flow = IscxTopologyEnum.get("DataWeaver.DataFlow", 4001);
        assertEquals(set("iscx_data_flow_trigger,3001"), flow.getUpStreamSet());
        assertEquals(set("EventModel.BizEvent,2001", "DataMapping.FieldMapping,2002", "DataLoad.XTableAction,2004"), flow.getDownStreamSet());
    }

    @Test
    public void mappingsAndModelsFollowTheDetailsBothWays() {
        IscxTopology mapping = IscxTopologyEnum.get("DataMapping.FieldMapping", 2002);
        assertEquals(set("DataWeaver.DataFlow,4001"), mapping.getUpStreamSet());
        // entry rows' ids in the details are no resources
        assertEquals(set("DataModel.Entity,1001", "DataModel.Entity,1002", "ValueConvert.ScriptRule,2003"), mapping.getDownStreamSet());
        // Model 1002 is used by the mapping and the load action, so both appear upstream while it
        // points at nothing.
        IscxTopology model = IscxTopologyEnum.get("DataModel.Entity", 1002);
        assertEquals(set("DataMapping.FieldMapping,2002", "DataLoad.XTableAction,2004"), model.getUpStreamSet());
        assertEquals(Collections.emptySet(), model.getDownStreamSet());
    }

    @Test
    public void aTriggerLeadsToItsFlowAndIsNamedAsItself() {
        IscxTopology trigger = IscxTopologyEnum.get("iscx_data_flow_trigger", 3001);
        assertEquals(Collections.emptySet(), trigger.getUpStreamSet());
        assertEquals(set("DataWeaver.DataFlow,4001"), trigger.getDownStreamSet());
        // The trigger's name is expected as a label, a dash, then the trigger's own name.
        assertEquals("启动方案-客户同步启动", IscxTopologyEnum.buildName(3001, "iscx_data_flow_trigger"));
    }
}
