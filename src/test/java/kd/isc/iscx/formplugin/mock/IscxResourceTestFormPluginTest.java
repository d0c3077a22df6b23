/*
 * Each test resets the host, loads two SQL seed files, and drives the mock-test form for one
 * resource by id. The open and text helpers are package-visible, so the data-sampling tests reuse
 * them. The open helper binds a connector to entry row 0 only when one is given, which lets tests
 * reach the unbound-connector path. Results are read from the input and output code editors, the
 * result label and the last recorded message. The tests cover queries, loaders, entry and
 * reference readers, functions and the buttons that open other forms.
 */
package kd.isc.iscx.formplugin.mock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.control.CodeEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.Host;
import kd.bos.runner.Runner;
import kd.isc.iscb.util.script.Script;

public class IscxResourceTestFormPluginTest {

    @Before
    public void setUp() {
        Host.reset(null);
        Runner.run("sqlfile examples/resources.sql");
        Runner.run("sqlfile examples/mocktest.sql");
    }

    /**
     * Opening with a null connector leaves row 0 unbound; exec then reports the system code, as
     * the first query test shows.
     */
    static FormView open(long resId, Long connector) {
        FormView v = Host.open("iscx_res_mock_test", Collections.singletonMap("resId", resId));
        if (connector != null) {
            Runner.run("set entryentity.connector_ref 0 " + connector);
        }
        return v;
    }

    static String text(FormView v, String key) {
        // The text returned is the editor's own text, so JSON assertions parse it again with
        // Script.parseJson.
        return v.<CodeEdit>getControl(key).getText();
    }

    /**
     * Fails with an index error if nothing has been recorded yet.
     */
    private static String last() {
        return Host.seen().get(Host.seen().size() - 1);
    }

    @Test
    public void queryShowsAtMostFiveRowsAndTheTotal() {
        FormView v = open(5101, null);
        assertEquals("CRM", v.getModel().getEntryRowEntity("entryentity", 0).getString("type"));
        // The sample input's key order must match the model's field order, so the parsed map is
        // expected to keep insertion order.
        assertEquals(Arrays.asList("id", "number", "name", "amount", "region"), new ArrayList<>(((Map<?, ?>) Script.parseJson(text(v, "code_input"))).keySet()));
        Runner.run("click exec");
        assertEquals("tip: 系统（编码：CRM）未绑定连接器。", last());
        Runner.run("set entryentity.connector_ref 0 5001");
        // Amount 0 matches 7 rows; the output keeps 5 and the label states the total of 7 with the
        // at-most-5 note.
        Runner.run("set code_input {\"amount\": 0}");
        Runner.run("click exec");
        assertEquals(5, ((List<?>) Script.parseJson(text(v, "code_output"))).size());
        assertEquals("查询到的数据总行数为：7，模拟测试时至多展示5条数据。", v.getControl("lab_getdata_res").state());
        // Amount 650 matches 5 rows, which fits the limit, so the label carries only the total.
        Runner.run("set code_input {\"amount\": 650}");
        Runner.run("click exec");
        assertEquals("查询到的数据总行数为：5。", v.getControl("lab_getdata_res").state());
        // Resource 5102 with a bound connector returns no rows, which is reported as a success tip
        // saying the result has 0 rows.
        open(5102, 5001L);
        Runner.run("click exec");
        assertEquals("tip: 模拟测试成功，但查询的结果数据为0条。", last());
    }

    @Test
    public void inputMustParseAndHaveTheShapeOfTheMode() {
        FormView v = open(5101, 5001L);
        // Truncated JSON fails parsing; the tip points below, and the output editor holds the
        // exception text.
        Runner.run("set code_input {\"amount\":");
        Runner.run("click exec");
        assertEquals("tip: 输入信息解析失败，下方查看详情。", last());
        assertTrue(text(v, "code_output").contains("Exception"));
        // An array given to a component whose batch size is at most 1 is rejected, and the output
        // editor is cleared to an empty string.
        Runner.run("set code_input [{\"amount\": 0}]");
        Runner.run("click exec");
        assertTrue(last().startsWith("tip: 执行失败，当前组件批量大小设置<=1"));
        assertEquals("", text(v, "code_output"));
        open(5105, 5002L);
        Runner.run("click exec");
        // Resource 5105 is a batch component, so a single object is rejected with the
        // batch-size-over-1 tip.
        Runner.run("set code_input {\"id\": 1}");
        Runner.run("click exec");
        assertTrue(last().startsWith("tip: 执行失败，当前组件批量大小设置>1"));
        // Resource 5106 has no connector bound, yet bad JSON still gets the parse-failure tip.
        open(5106, null);
        Runner.run("set code_input {\"a\":");
        Runner.run("click exec");
        assertEquals("tip: 输入信息解析失败，下方查看详情。", last());
    }

    @Test
    public void batchLoaderWritesMasterAndEntriesAndRollsBack() {
        FormView v = open(5105, 5002L);
        assertTrue(text(v, "code_input").startsWith("["));
        // One order with one line; the line's note field is not mapped.
        Runner.run("set code_input [{\"id\": 21, \"number\": \"SO21\", \"lines\": [{\"id\": 211, \"qty\": 4, \"note\": \"unmapped\"}]}]");
        Runner.run("click exec");
        List<?> written = (List<?>) Script.parseJson(text(v, "code_output"));
        assertEquals("erp_order_line", ((Map<?, ?>) written.get(1)).get("table"));
        // Entry 1 of the written list is the line row: id and qty are kept, note is dropped, and
        // order_id is taken from the master id 21.
        assertEquals("{\"id\":211,\"qty\":4,\"order_id\":21}", String.valueOf(((Map<?, ?>) written.get(1)).get("row")));
        // rolled back: the same key goes in again without a duplicate-key error
        Runner.run("sql insert into erp_order values (21, 'SO21')");
        // Removes the probe row so the table is left empty again.
        Runner.run("sql delete from erp_order");
        assertEquals("success: 模拟测试成功，请查看输出数据。", Host.seen().get(Host.seen().size() - 1));
        // a loader without an input model: an empty sample record
        Runner.run("sql insert into t_iscx_res_main (fid, fnumber, fname, ftype_id, fdetails) values (5199, 'load_any', '装载', 'DataLoad.XTableAction', '{\"output\":{\"id\":4006}}')");
        assertEquals("{}", text(open(5199, null), "code_input"));
    }

    @Test
    public void readersAndFunctionsProduceFromTheInput() {
        FormView entries = open(5103, 5001L);
        Runner.run("set code_input {\"id\": 11, \"customer_id\": 2}");
        Runner.run("click exec");
        // The entry reader 5103 adds a lines list to order 11, and that list holds 2 rows.
        assertEquals(2, ((List<?>) ((Map<?, ?>) Script.parseJson(text(entries, "code_output"))).get("lines")).size());
        FormView refer = open(5104, 5001L);
        Runner.run("set code_input {\"id\": 11, \"customer_id\": 2}");
        Runner.run("click exec");
        // The reference reader 5104 replaces customer_id 2 with a record whose number is C02.
        assertEquals("C02", ((Map<?, ?>) ((Map<?, ?>) Script.parseJson(text(refer, "code_output"))).get("customer_id")).get("number"));
        FormView fn = open(5106, null);
        // A function's sample input is pretty-printed with tabs and zero for each argument; 2 and
        // 40 give the output "42".
        assertEquals("{\n\t\"a\":0,\n\t\"b\":0\n}", text(fn, "code_input"));
        Runner.run("set code_input {\"a\": 2, \"b\": 40}");
        Runner.run("click exec");
        assertEquals("42", text(fn, "code_output"));
    }

    @Test
    public void queryDataAndModifyRes() {
        open(5101, 5001L);
        Runner.run("click query_data");
        // The sampling form opens with the resource's input id 4001 and single-record mode, and
        // its result goes to the get_input_data callback.
        assertEquals("show iscx_data_sampling \"数据采样\" {\"inputResId\":4001,\"isMultipleWithInput\":false} -> get_input_data", last());
        Runner.run("close");
        open(5103, 5001L);
        Runner.run("click query_data");
        assertTrue(last().contains("\"inputResId\":4002"));
        Runner.run("close");
        // After close, the 5103 form is on top again, so modify_res opens its entries editor with
        // its id, not as a copy.
        Runner.run("click modify_res");
        assertEquals("show iscx_res_dp_entries \"分录读取 - 读订单行\" {\"id\":5103,\"copy\":false} -> modify_res", last());
    }
}
