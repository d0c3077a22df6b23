/*
 * Each test resets the host, loads two SQL seed files, and drives the data-sampling form with
 * Runner commands. It then checks the messages collected in Host.seen() and the map the form
 * returns. The filter helper appends one row to the filters entry and sets its columns by index.
 * Its row argument must therefore equal the index of the appended row, so calls go 0, 1 and on.
 * Sampling can be started on its own or from the mock-test form's query_data button.
 */
package kd.isc.iscx.formplugin.mock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.Host;
import kd.bos.runner.Runner;
import kd.isc.iscb.util.script.Script;

public class DataSamplingFormPluginTest {

    @Before
    public void setUp() {
        // Resetting before seeding gives every test the same rows and an empty message list, which
        // is what lets the first test compare the whole seen list.
        Host.reset(null);
        Runner.run("sqlfile examples/resources.sql");
        Runner.run("sqlfile examples/mocktest.sql");
    }

    /**
     * The newentry command appends the row, and the set commands address it by row index, so
     * passing an index other than the new row's index writes into a different row.
     */
    private static void filter(int row, String left, String column, String compare, String value, String right, String link) {
        Runner.run("newentry filters");
        Runner.run("set filters.filter_column " + row + " \"" + column + "\"");
        Runner.run("set filters.filter_compare " + row + " \"" + compare + "\"");
        // The value alone goes through fastjson as a JSON string literal, so quotes inside values
        // such as ["north", "east"] are escaped; the other columns are wrapped in bare quotes and
        // must not contain a quote.
        Runner.run("set filters.filter_value_fixed " + row + " " + com.alibaba.fastjson.JSON.toJSONString(value));
        Runner.run("set filters.filter_left_bracket " + row + " \"" + left + "\"");
        Runner.run("set filters.filter_right_bracket " + row + " \"" + right + "\"");
        Runner.run("set filters.filter_link " + row + " \"" + link + "\"");
    }

    /**
     * Tests cast the return data straight to a map, so calling this before the form has returned
     * data gives null.
     */
    private static Map<?, ?> returned(FormView sampling) {
        return (Map<?, ?>) sampling.getReturnData();
    }

    @Test
    public void filterRowsAreCheckedBeforeSampling() {
        // With no filter rows and no query system, a single exec click reports both problems, the
        // empty filter first and the missing connector second.
        Host.open("iscx_data_sampling", java.util.Collections.singletonMap("inputResId", 4001));
        Runner.run("click exec");
        assertEquals(Arrays.asList("tip: 过滤条件不允许为空。", "tip: 请先填写连接器。"), Host.seen());
        Runner.run("newentry filters");
        Runner.run("click filter_column");
        // Two tips are already recorded, so index 2 is the picker's show message, and it must
        // carry the clicked row as custom data.
        assertTrue(Host.seen().get(2).contains("\"row\":0"));
        Runner.run("close");
        Runner.run("select filters 0");
        Runner.run("click filter_column");
        // The picker result's customData row 0 is what tells the form which entry row receives the
        // chosen field number.
        Runner.run("return [{\"customData\":{\"row\":0},\"fullnumber\":\"region\"}]");
        assertEquals("region", Host.top().getModel().getEntryRowEntity("filters", 0).getString("filter_column"));
        // A lone left bracket with no right bracket fails the bracket check; the system is set
        // next so that the connector check no longer fires first.
        Runner.run("set filters.filter_left_bracket 0 \"(\"");
        Runner.run("set query_system 5001");
        Runner.run("click exec");
        assertEquals("tip: 【过滤条件】分录中括号未正确匹配，请修改。", Host.seen().get(Host.seen().size() - 1));
        // balanced in count, but closed before it is opened
        Runner.run("set filters.filter_left_bracket 0 \"\"");
        Runner.run("set filters.filter_right_bracket 0 \")\"");
        // Row 0 now holds one right bracket and row 1 one left bracket, so each count is one but
        // the closing bracket comes first.
        filter(1, "(", "amount", ">", "0", "", "");
        Runner.run("click exec");
        assertEquals("tip: 【过滤条件】分录中括号未正确匹配，请修改。", Host.seen().get(Host.seen().size() - 1));
        // balanced, with an operator the query does not take
        Runner.run("set filters.filter_left_bracket 0 \"(\"");
        Runner.run("set filters.filter_right_bracket 1 \")\"");
        // Brackets now match, so the check moves on and the compare operator text is rejected with
        // an error rather than a tip.
        Runner.run("set filters.filter_compare 1 \"= 1 or\"");
        Runner.run("click exec");
        assertEquals("error: 不支持的比较符：= 1 or", Host.seen().get(Host.seen().size() - 1));
    }

    @Test
    public void tableSamplingReturnsOneRowWithHasMoreToTheMockTest() {
        // The sampling form is opened from the mock-test form for resource 5101, so its result is
        // written back into that form's input editor.
        FormView test = IscxResourceTestFormPluginTest.open(5101, 5001L);
        Runner.run("click query_data");
        FormView sampling = Host.top();
        // Rows 0 and 1 are grouped by one pair of brackets and joined with OR; the value of row 0
        // is in script delimiters.
        filter(0, "(", "amount", ">=", "<% 100 + 50 %>", "", "OR");
        filter(1, "", "region", "in", "[\"north\", \"east\"]", ")", "");
        Runner.run("set query_system 5001");
        Runner.run("click exec");
        assertEquals(Boolean.TRUE, returned(sampling).get("hasMore"));
        // The single-record mode hands one record, with id 1, back to the mock-test input, flags
        // hasMore, and reports that more than 5 rows were fetched.
        assertEquals(1, ((Map<?, ?>) Script.parseJson(IscxResourceTestFormPluginTest.text(test, "code_input"))).get("id"));
        assertTrue(Host.seen().get(Host.seen().size() - 1).startsWith("success: 采样成功，实际获取到的数据超过5条，由于当前组件模型仅支持单条数据"));
    }

    @Test
    public void viewSamplingReturnsAllRowsForABatchAndNothingMatchingKeepsTheFormOpen() {
        // With isMultipleWithInput true, query_data is a JSON string holding every matching row:
        // amount < 400 yields 3 and hasMore is false.
        FormView sampling = Host.open("iscx_data_sampling", map("inputResId", 4007, "isMultipleWithInput", true));
        filter(0, "", "amount", "<", "400", "", "");
        Runner.run("set query_system 5001");
        Runner.run("click exec");
        assertEquals(3, ((List<?>) Script.parseJson((String) returned(sampling).get("query_data"))).size());
        assertEquals(Boolean.FALSE, returned(sampling).get("hasMore"));
        // A filter matching nothing shows the zero-rows tip and leaves the second form open, with
        // no return data.
        FormView none = Host.open("iscx_data_sampling", map("inputResId", 4007, "isMultipleWithInput", true));
        filter(0, "", "amount", "in", "5000", "", "");
        Runner.run("set query_system 5001");
        Runner.run("click exec");
        assertFalse(none.isClosed());
        assertTrue(Host.seen().get(Host.seen().size() - 1).startsWith("tip: 根据过滤条件获取的数据条数为0"));
    }

    @Test
    public void entitySamplingSplitsATwoValueScriptIntoABetweenPair() {
        FormView sampling = Host.open("iscx_data_sampling", map("inputResId", 1001, "isMultipleWithInput", true));
        // The "=" compare with a two-element script value is expected to select exactly the rows
        // numbered C02 and C03, in that order.
        filter(0, "", "amount", "=", "<% [200, 300] %>", "", "");
        Runner.run("set query_system 5001");
        Runner.run("click exec");
        List<?> rows = (List<?>) Script.parseJson((String) returned(sampling).get("query_data"));
        assertEquals(Arrays.asList("C02", "C03"), Arrays.asList(((Map<?, ?>) rows.get(0)).get("number"), ((Map<?, ?>) rows.get(1)).get("number")));
    }

    /**
     * Builds a mutable map because the forms take two custom parameters, which
     * Collections.singletonMap cannot hold.
     */
    private static Map<String, Object> map(String k1, Object v1, String k2, Object v2) {
        Map<String, Object> m = new HashMap<>();
        m.put(k1, v1);
        m.put(k2, v2);
        return m;
    }
}
