/*
 * Drives the data-compare resource form through the scripted runner against a database reseeded
 * from examples/resources.sql before each test. A save without a candidate key is refused. Once a
 * key is set, the saved settings and field rows read back when the form is reopened by id. Input
 * and output become disabled once a data flow's details tag names the resource.
 */
package kd.isc.iscx.formplugin.res.dw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.Host;
import kd.bos.runner.Runner;
import kd.isc.iscx.formplugin.res.event.BizEventFormPluginTest;

public class DataCompareFormPluginTest {

    /**
     * The output_id the reopened resource is expected to carry after auto_fill and save with input
     * 1001; the test only compares it.
     */
    private static final long RESULT = 1829619738544741376L;

    @Before
    public void setUp() {
        Host.reset(null);
        Runner.run("sqlfile examples/resources.sql");
    }

    @Test
    public void compareSavesBindsBackAndLocksWhenInUse() {
        FormView v = Host.open("iscx_res_dw_compare", null);
        Runner.run("set number \"c1\"");
        Runner.run("set name \"比较\"");
        Runner.run("set input 1001");
        Runner.run("set batch_size 500");
        Runner.run("set empty_is_same_as_null true");
        Runner.run("set abort_fiber_when \"SAME\"");
        Runner.run("click auto_fill");
        Runner.run("click save");
        // The auto-filled fields carry no candidate key, so the first save is expected to give
        // only this tip, naming the resource as name(number), and to return no data.
        assertEquals(Arrays.asList("tip: 资源（比较(c1)）没有设置候选键，无法匹配已有数据。"), Host.seen());
        assertNull(v.getReturnData());
        // Marking row 1 of fields as a candidate key is enough for the second save to return a map
        // holding the new id.
        Runner.run("set fields.is_candidate_key 1 true");
        Runner.run("click save");
        Object id = ((Map<?, ?>) v.getReturnData()).get("id");

        FormView again = Host.open("iscx_res_dw_compare", Collections.singletonMap("id", id));
        assertEquals(1001L, again.getModel().getDataEntity().getLong("input_id"));
        assertEquals(RESULT, again.getModel().getDataEntity().getLong("output_id"));
        assertEquals(500, again.getModel().getValue("batch_size"));
        assertEquals(Boolean.TRUE, again.getModel().getValue("empty_is_same_as_null"));
        assertEquals("SAME", again.getModel().getValue("abort_fiber_when"));
        assertEquals(BizEventFormPluginTest.column(v, "fields", "field_name"), BizEventFormPluginTest.column(again, "fields", "field_name"));
        // A resource no flow uses leaves input with no enabled state at all (null), not true.
        assertNull(again.isEnabled("input"));

        // The details tag wraps the id in commas, e.g. ",<id>,"; once a DataFlow resource carries
        // it, the reopened form locks input and output (false).
        Runner.run("sql insert into t_iscx_res_main (fid, ftype_id, fdetails_tag) values (2600, 'DataWeaver.DataFlow', '," + id + ",')");
        FormView used = Host.open("iscx_res_dw_compare", Collections.singletonMap("id", id));
        assertEquals(Boolean.FALSE, used.isEnabled("input"));
        assertEquals(Boolean.FALSE, used.isEnabled("output"));
    }
}
