/*
 * The tests build a data-flow definition from node JSON strings and open the time-analysis form
 * with it as the details parameter. The node helper fills in the type, resource type, resource id
 * and the four run counters. Assertions read grid columns through BizEventFormPluginTest.column
 * and the grid's state map, whose cellStyles entry lists highlighted rows and whose hiddenItems
 * entry lists hidden row buttons. The view button then decides whether an advice label and its
 * tips are shown for the selected row.
 */
package kd.isc.iscx.formplugin.res.df;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.Host;
import kd.bos.runner.Runner;
import kd.isc.iscx.formplugin.res.event.BizEventFormPluginTest;

public class DataFlowTimeAnalysisFormPluginTest {

    @Before
    public void setUp() {
        Host.reset(null);
        Runner.run("sqlfile examples/resources.sql");
        Runner.run("sqlfile examples/resourcelist.sql");
    }

    /** A node of a run: type, resource type and id, then completed, failed, omitted and elapsed. */
    private static String node(String type, String resType, long id, int... runs) {
        // The runs argument needs at least four values, in the order given in the doc comment, or
        // the array access throws; the node name is the type followed by the id.
        return String.format("{\"type\":\"%s\",\"name\":\"%s\",\"resourceType\":\"%s\",\"details\":{\"resource\":{\"id\":%d}},"
                + "\"completed\":%d,\"failed\":%d,\"ommited\":%d,\"elapsed\":%d}", type, type + id, resType, id, runs[0], runs[1], runs[2], runs[3]);
    }

    private static FormView open(List<String> nodes) {
        // The joined nodes are parsed by JSON.parse, so the form receives a parsed structure, not
        // text.
        String details = "{\"define\":{\"nodes\":[" + String.join(",", nodes) + "]}}";
        return Host.open("iscx_res_df_time_analysis", Collections.singletonMap("details", JSON.parse(details)));
    }

    private static Map<?, ?> grid(FormView v) {
        // The grid state is a map whose cellStyles and hiddenItems entries hold the highlighting
        // and the hidden row buttons.
        return (Map<?, ?>) v.<EntryGrid>getControl("entryentity").state();
    }

    @Test
    public void oneRowPerNodeWithAdviceAndALinkToTheResource() {
        FormView v = open(Arrays.asList(node("Start", "", 0, 0, 0, 0, 0), node("Event", "EventModel.BizEvent", 2001, 100, 0, 0, 5000),
                node("Mapping", "DataMapping.FieldMapping", 2002, 98, 2, 0, 1000), node("Convert", "ValueConvert.ScriptRule", 2003, 100, 0, 0, 700),
                node("Load", "DataLoad.XTableAction", 2004, 90, 5, 5, 30000), node("End", "", 0, 0, 0, 0, 0)));
        // Start and End, which have no resource, yield no rows, so four rows remain, in node
        // order.
        assertEquals(Arrays.asList("customer_audit", "customer_map", "region_rule", "erp_customer_load"),
                BizEventFormPluginTest.column(v, "entryentity", "node_res_number"));
        // Average is elapsed divided by completed plus failed plus omitted: 5000/100 = 50,
        // 1000/(98+2) = 10, 700/100 = 7 and 30000/(90+5+5) = 300.
        assertEquals(Arrays.asList("50", "10", "7", "300"), BizEventFormPluginTest.column(v, "entryentity", "avage_time"));
        // Only row 3, the slowest at 300, is highlighted among four rows.
        assertEquals("[3.node_desc=#ff854d]", grid(v).get("cellStyles"));
        // Row 2 is the value-conversion node, and it has no view button.
        assertEquals("{2=[view]}", String.valueOf(grid(v).get("hiddenItems")));
        Runner.run("select entryentity 1");
        Runner.run("click view");
        assertTrue(v.isVisible("labelap"));
        // For the mapping row, view shows the advice label, and tip3 holds the value-conversion
        // advice.
        assertTrue(((String) v.getModel().getValue("tip3")).startsWith("值转换规则是否必须"));
        Runner.run("select entryentity 2");
        Runner.run("click view");
        // For the value-conversion row, view hides the label and sets no tip1.
        assertFalse(v.isVisible("labelap"));
        assertNull(v.getModel().getValue("tip1"));
        Runner.run("hyperlink entryentity node_res_number 1");
        assertEquals("iscx_res_fm_field", Host.top().getFormId());
        // The resource link opens the field-mapping editor in VIEW mode.
        assertEquals("VIEW", Host.top().getFormShowParameter().getCustomParam("mode"));
    }

    @Test
    public void averagesAndTheSlowestFifth() {
        List<String> nodes = new ArrayList<>(Arrays.asList(node("A", "DataLoad.XTableAction", 2004, 1, 1, 1, 1000),
                node("B", "DataLoad.XTableAction", 2004, 0, 0, 0, 700)));
        for (int i = 1; i <= 5; i++) {
            // Five nodes with one run each take 10, 20, 30, 40 and 50.
            nodes.add(node("C", "DataLoad.XTableAction", 2004, 1, 0, 0, 10 * i));
        }
        FormView v = open(nodes);
        // remainders dropped, no runs: the elapsed time; 7 rows highlight 2, slowest first
        assertEquals(Arrays.asList("333", "700", "10", "20", "30", "40", "50"), BizEventFormPluginTest.column(v, "entryentity", "avage_time"));
        // Row 1 (700) is listed before row 0 (333).
        assertEquals("[1.node_desc=#ff854d, 0.node_desc=#ff854d]", grid(v).get("cellStyles"));
        // a zero average is never highlighted
        assertEquals("[]", grid(open(Arrays.asList(node("D", "DataLoad.XTableAction", 2004, 0, 0, 0, 0)))).get("cellStyles"));
    }

    @Test
    public void aNodeWithoutTypeKeepsViewAndHasNoAdvice() {
        // A node with an empty resource type still gets a row, but nothing is hidden, view shows
        // no label and no message is recorded.
        FormView v = open(Arrays.asList(node("Custom", "", 2003, 5, 0, 0, 50)));
        assertEquals("{}", String.valueOf(grid(v).get("hiddenItems")));
        Runner.run("select entryentity 0");
        Runner.run("click view");
        assertFalse(v.isVisible("labelap"));
        assertEquals(Collections.emptyList(), Host.seen());
    }
}
