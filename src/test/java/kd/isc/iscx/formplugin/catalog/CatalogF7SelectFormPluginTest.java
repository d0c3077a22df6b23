/*
 * Checks the catalog picker form against the example catalog data that is reloaded before each
 * test. Tests cover four things: clicking tree nodes narrows the grid, saving returns the chosen
 * leaf and closes the form, saving without an acceptable row shows tips and keeps the form open,
 * and open parameters limit which types and tree nodes appear.
 */
package kd.isc.iscx.formplugin.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.Host;
import kd.bos.runner.Runner;

public class CatalogF7SelectFormPluginTest {

    @Before
    public void setUp() {
        // Clears open forms and seen tips so that one test cannot affect the next.
        Host.reset(null);
        Runner.run("sqlfile examples/catalog.sql");
    }

    private static List<String> paths(FormView v) {
        List<String> paths = new ArrayList<>();
        for (DynamicObject row : v.getModel().getEntryEntity("entryentity")) {
            paths.add(row.getString("path"));
        }
        // Sorted so the assertions do not depend on grid order.
        Collections.sort(paths);
        return paths;
    }

    @Test
    public void typeAndCatalogNodesNarrowTheGridToTheLeavesUnderThem() {
        FormView v = Host.open("iscx_catalog_f7", null);
        // With no node clicked, leaves under every type are listed.
        assertTrue(paths(v).containsAll(Arrays.asList("公共资源 / 通用", "云 / 企业云 / 财务 / 总账", "解决方案 / 客户同步")));
        Runner.run("treeclick CLOUD");
        // Clicking a type node keeps only the leaves under that type.
        assertEquals(Arrays.asList("云 / 企业云 / 财务 / 应付", "云 / 企业云 / 财务 / 总账"), paths(v));
        // A catalog node narrows the grid further, to the leaves below it.
        Runner.run("treeclick 203");
        assertEquals(Arrays.asList("云 / 企业云 / 财务 / 总账"), paths(v));
    }

    @Test
    public void saveReturnsTheSelectedLeafAndCloses() {
        FormView v = Host.open("iscx_catalog_f7", null);
        Runner.run("treeclick 202");
        Runner.run("select entryentity 0");
        Runner.run("click save");
        assertTrue(v.isClosed());
        // Only the first 12 characters are compared, so any leaf whose long number starts with
        // CLOUD.ERP.FI passes.
        assertEquals("CLOUD.ERP.FI", ((String) ((Map<?, ?>) v.getReturnData()).get("long_number")).substring(0, 12));
    }

    @Test
    public void saveWithoutALeafRowKeepsTheFormOpen() {
        FormView v = Host.open("iscx_catalog_f7", null);
        // Saving with no row selected gives the first tip.
        Runner.run("click save");
        // Row 0 is then given id 201 and saved again, which gives the second tip about the
        // required type.
        Runner.run("set entryentity.id 0 \"201\"");
        Runner.run("select entryentity 0");
        Runner.run("click save");
        assertEquals(Arrays.asList("tip: 请至少选择一条[公共资源/模块/解决方案]数据", "tip: 请选择类型是[公共资源/模块/解决方案]的数据"), Host.seen());
        assertFalse(v.isClosed());
    }

    @Test
    public void parametersChooseTheTypes() {
        // resType limits the tree to the solution branch.
        assertEquals(Arrays.asList("解决方案", "解决方案 / 客户同步"), paths(Host.open("iscx_catalog_f7", map("resType", "DataWeaver.DataFlow"))));
        assertEquals(Arrays.asList("云 / 企业云 / 财务 / 应付", "云 / 企业云 / 财务 / 总账"), paths(Host.open("iscx_catalog_f7", map("catalog", "APP"))));
        // The filter is a pattern with %, and a narrower prefix drops the payables leaf.
        assertFalse(paths(Host.open("iscx_catalog_f7", map("long_number_filter", "CLOUD.ERP.FI.G%"))).contains("云 / 企业云 / 财务 / 应付"));
        // each catalog once, under its own type
        assertEquals(Arrays.asList("202 > 203 总账", "202 > 204 应付"), nodes(Host.open("iscx_catalog_f7", map("catalog", "APP"))));
        // With the PUBLIC% filter, the other type roots still appear but hold no catalogs.
        assertEquals(Arrays.asList("$root > PUBLIC 公共资源", "PUBLIC > 101 通用", "$root > CLOUD 云", "$root > SOLUTION 解决方案"),
                nodes(Host.open("iscx_catalog_f7", map("long_number_filter", "PUBLIC%"))));
    }

    /** The tree's nodes below the root, as "parent > id text". */
    private static List<?> nodes(FormView v) {
        List<?> nodes = (List<?>) ((Map<?, ?>) v.getControl("treeviewap").state()).get("nodes");
        // The first node, the root, is dropped.
        return nodes.subList(1, nodes.size());
    }

    private static Map<String, Object> map(String k, Object v) {
        return Collections.singletonMap(k, v);
    }
}
