/*
 * Each test resets the host, loads two SQL seed files, and opens the resource list with custom
 * parameters parsed from a JSON string. The menu type parameter chooses which rows the list shows
 * and which buttons are visible. Row operations act on the current billlistap selection, and
 * dialogs are answered with Runner return, close and op commands. Assertions read the list's
 * number column in display order, the visibility flags, the top form's show parameters and the
 * last recorded message.
 */
package kd.isc.iscx.formplugin.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.Host;
import kd.bos.runner.Runner;

public class ResourceListPluginTest {

    @Before
    public void setUp() {
        Host.reset(null);
        Runner.run("sqlfile examples/resources.sql");
        Runner.run("sqlfile examples/resourcelist.sql");
    }

    /**
     * The parameter text is parsed by fastjson into the form's custom parameters, so a malformed
     * string fails the test before the form opens.
     */
    private static FormView list(String params) {
        return Host.open("iscx_resource", JSON.parseObject(params));
    }

    private static List<String> numbers(FormView v) {
        List<String> numbers = new ArrayList<>();
        // Rows are collected in display order, so tests compare ordered lists, not sets.
        for (DynamicObject row : v.<BillList>getControl(BillList.KEY).getRows()) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    private static String last() {
        return Host.seen().get(Host.seen().size() - 1);
    }

    @Test
    public void menusChooseButtonsAndRows() {
        FormView flows = list("{\"menu_iscx_res_type\": \"DataWeaver.DataFlow\"}");
        assertEquals(Arrays.asList("crm2erp_customer", "erp_region_sync"), numbers(flows));
        // A data-flow menu shows create_trigger and hides the metadata import.
        assertTrue(flows.isVisible("create_trigger") && !flows.isVisible("frommetadata"));
        FormView events = list("{\"menu_iscx_res_type\": \"EventModel\"}");
        assertEquals(Arrays.asList("customer_audit"), numbers(events));
        assertFalse(events.isVisible("dataflow_guide") || events.isVisible("frommetadata"));
        FormView models = list("{\"menu_iscx_res_type\": \"DataModel\", \"hidden_schemefilterview\": true}");
        // A data-model menu lists four models; hidden_schemefilterview set to true is expected to
        // hide the scheme filter view, while frommetadata has no visibility set.
        assertEquals(Arrays.asList("crm_customer", "erp_customer", "crm_user", "RESULT_OF_DATA_COMPARE"), numbers(models));
        assertNull(models.isVisible("frommetadata"));
        assertFalse(models.isVisible("schemefilterview"));
    }

    @Test
    public void linkOpensTheEditorAndItsSaveRefreshesTheList() {
        list("{\"menu_iscx_res_type\": \"DataMapping\"}");
        // Clicking the number link of row 2002 opens the field-mapping editor; saving and closing
        // it puts the save-success message last.
        Runner.run("hyperlink billlistap number 2002");
        assertEquals("iscx_res_fm_field", Host.top().getFormId());
        Runner.run("click save");
        Runner.run("close");
        assertEquals("success: 保存成功。", last());
    }

    @Test
    public void theSelectedTypeOpensWithCatalogAndSourceApp() {
        FormView v = list("{\"menu_iscx_res_type\": \"DataWeaver.DataFlow\", \"source_app\": \"iscx\"}");
        // The catalog placed in the page cache, together with the source_app parameter, is
        // expected to be passed to the editor that opens as a tab.
        v.getPageCache().put("catalog", "301");
        Runner.run("click select_type");
        // Simulates the type picker choosing the flow diagram editor.
        Runner.run("return \"iscx_res_df_flow_diagram\"");
        assertTrue(Host.top().getFormShowParameter().isTab());
        assertEquals("301", Host.top().getFormShowParameter().getCustomParam("catalog"));
        assertEquals("iscx", Host.top().getFormShowParameter().getCustomParam("source_app"));
    }

    @Test
    public void copySavesAsANewResource() {
        FormView v = list("{\"menu_iscx_res_type\": \"DataMapping\"}");
        Runner.run("select billlistap 2002");
        Runner.run("click copy_model");
        Runner.run("click save");
        Runner.run("close");
        // Saving the copy adds customer_map_copy next to the original, so the list refreshes when
        // the editor closes.
        assertEquals(Arrays.asList("customer_map", "customer_map_copy"), numbers(v));
    }

    @Test
    public void aSelectionWithABuiltInResourceIsNotDeleted() {
        FormView v = list("{\"menu_iscx_res_type\": \"DataModel\"}");
        // Any selection that includes one of these long-id rows blocks the whole delete with the
        // built-in tip, so 1003 survives as well.
        Runner.run("select billlistap 1829619738544741376 1003");
        Runner.run("click delete");
        assertEquals("tip: 预置数据不能删除", last());
        assertEquals(4, numbers(v).size());
        Runner.run("select billlistap 1829619738544741377 1003");
        Runner.run("click delete");
        assertEquals(4, numbers(v).size());
        // Selected alone, 1003 is deleted, and crm_user leaves the list.
        Runner.run("select billlistap 1003");
        Runner.run("click delete");
        assertFalse(numbers(v).contains("crm_user"));
    }

    @Test
    public void operationsOnTheSelectedRow() {
        // Empty parameters give a list not narrowed to one menu type, so rows of several types can
        // be selected.
        list("{}");
        Runner.run("select billlistap 2002");
        Runner.run("click parse_test");
        assertEquals("success: 解析成功，资源是：客户映射(customer_map)", last());
        Runner.run("click test");
        // Row 2002 cannot be tested, while 2003 opens the test form with its id and no callback.
        assertEquals("tip: 不支持测试", last());
        Runner.run("select billlistap 2003");
        Runner.run("click test");
        assertEquals("show iscx_res_vc_test {\"id\":2003} -> null", last());
        Runner.run("close");
        Runner.run("select billlistap 4001");
        Runner.run("click show_triggerlist");
        assertEquals(Arrays.asList("T1"), numbers(Host.top()));
        Runner.run("close");
        Runner.run("click create_trigger");
        // The trigger editor gets the selected flow id as flow_id.
        assertEquals("4001", String.valueOf(Host.top().getFormShowParameter().getCustomParam("flow_id")));
        Runner.run("close");
        // With an empty selection, the three buttons record no message, so the count of seen
        // messages stays the same.
        Runner.run("select billlistap");
        int seen = Host.seen().size();
        Runner.run("click create_trigger");
        Runner.run("click show_triggerlist");
        Runner.run("click topology");
        assertEquals(seen, Host.seen().size());
    }

    @Test
    public void importAndGuideSaveNewResources() {
        FormView v = list("{}");
        Runner.run("click frommetadata");
        // The metadata result opens the entity editor, and that editor's return with saveSuccess
        // puts erp_supplier into the list.
        Runner.run("return {\"type\": \"DataModel.Entity\", \"number\": \"erp_supplier\", \"name\": \"ERP供应商\", \"fields\": []}");
        assertEquals("iscx_res_dm_entity", Host.top().getFormId());
        Runner.run("return {\"id\": 1, \"saveSuccess\": true}");
        assertTrue(numbers(v).contains("erp_supplier"));
        Runner.run("click dataflow_guide");
        Runner.run("return {\"number\": \"crm2erp_user\", \"name\": \"用户同步\", \"define\": {\"nodes\": []}}");
        // The test refreshes the list explicitly before checking for the flow saved from the
        // guide.
        Runner.run("op refresh");
        assertTrue(numbers(v).contains("crm2erp_user"));
    }

    @Test
    public void topologyViewAndTheListOfWhatRefersToTheResource() {
        list("{}");
        Runner.run("select billlistap 4001");
        Runner.run("click topology");
        // The topology title joins category, type and resource name, and its parameters carry the
        // type and id, with an empty callback.
        assertEquals("show iscx_topology_view \"数据编织-数据流-客户同步\" {\"type\":\"DataWeaver.DataFlow\",\"id\":4001} -> ", last());
        Runner.run("close");
        Runner.run("select billlistap 1002");
        Runner.run("click topology_list");
        // For resource 1002, the list of what refers to it holds the mapping and the load that use
        // it.
        assertEquals(Arrays.asList("customer_map", "erp_customer_load"), numbers(Host.top()));
    }

    @Test
    public void listTestButtonIsForOneTestableComponentOutsideProduction() {
        // Loads the mock-test resources too, so that 5106 exists.
        Runner.run("sqlfile examples/mocktest.sql");
        FormView list = Host.open("iscx_resource", null);
        Runner.run("select billlistap 5101 5106");
        Runner.run("rowclick");
        // Two selected rows hide mock_test, and so does 1001 on its own, where clicking the button
        // anyway gives the not-supported tip.
        assertEquals(Boolean.FALSE, list.isVisible("mock_test"));
        Runner.run("select billlistap 1001");
        Runner.run("rowclick");
        assertEquals(Boolean.FALSE, list.isVisible("mock_test"));
        Runner.run("click mock_test");
        assertEquals("tip: 当前选中的组件不支持模拟调试。", last());
        Runner.run("select billlistap 5106");
        Runner.run("rowclick");
        assertEquals(Boolean.TRUE, list.isVisible("mock_test"));
        // With iscx.env set to proc, the same row click hides mock_test; the finally block clears
        // the property so later tests are unaffected.
        System.setProperty("iscx.env", "proc");
        try {
            Runner.run("rowclick");
            assertEquals(Boolean.FALSE, list.isVisible("mock_test"));
        } finally {
            System.clearProperty("iscx.env");
        }
        // With the property cleared, clicking mock_test opens the mock-test form for 5106.
        Runner.run("click mock_test");
        assertEquals("show iscx_res_mock_test {\"resId\":5106} -> null", last());
        assertEquals("iscx_res_mock_test", Host.top().getFormId());
    }
}
