/*
 * Tests the field and grouping mapping forms after the mapping helper picks input 1001 through the
 * F7 picker, sets output 1002 and auto-maps. Cases cover the shared fields with their system names
 * and descriptions and how they read back after save. They also cover refusal of one model on both
 * sides and picker returns filling rows downward from the selected row. Clearing a source column
 * is expected to clear what derives from it, and rule breaks are reported row by row and block the
 * save.
 */
package kd.isc.iscx.formplugin.res.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.Host;
import kd.bos.runner.Runner;
import kd.isc.iscx.formplugin.res.event.BizEventFormPluginTest;

public class TransferFieldEditorsTest {

    @Before
    public void setUp() {
        Host.reset(null);
        Runner.run("sqlfile examples/resources.sql");
    }

    private static FormView mapping(String formId) {
        FormView v = Host.open(formId, null);
        Runner.run("f7 input");
        // The picker returns id 1001 for input, while output is set directly; auto_mapping runs
        // only after both are set.
        Runner.run("return [1001]");
        Runner.run("set output 1002");
        Runner.run("click auto_mapping");
        return v;
    }

    @Test
    public void fieldMappingMapsSharedFieldsAndBindsBack() {
        FormView v = mapping("iscx_res_fm_field");
        assertEquals("客户关系系统", v.getModel().getValue("src_system"));
        assertEquals("企业资源系统", v.getModel().getValue("tar_system"));
        // Four shared fields are expected, one mapping row each, in this order.
        assertEquals(Arrays.asList("id", "number", "name", "items.qty"), BizEventFormPluginTest.column(v, "mapping_entries", "src_column"));
        // src_desc joins label, type and a required mark with dashes, here for the number field of
        // row 1.
        assertEquals("编码-STRING-必填", v.getModel().getEntryRowEntity("mapping_entries", 1).getString("src_desc"));
        // vc_rule is set by id and reads back as vc_rule_id 2003 after reopening.
        Runner.run("set mapping_entries.vc_rule 1 2003");
        Runner.run("click save");
        Object id = ((Map<?, ?>) v.getReturnData()).get("id");

        FormView again = Host.open("iscx_res_fm_field", Collections.singletonMap("id", id));
        assertEquals(1002L, again.getModel().getDataEntity().getLong("output_id"));
        assertEquals(2003L, again.getModel().getEntryRowEntity("mapping_entries", 1).getLong("vc_rule_id"));
        assertEquals(BizEventFormPluginTest.column(v, "mapping_entries", "tar_desc"), BizEventFormPluginTest.column(again, "mapping_entries", "tar_desc"));
    }

    @Test
    public void sameModelOnBothSidesIsRefused() {
        FormView v = mapping("iscx_res_fm_field");
        // Using output model 1002 as input is refused with a tip, and input_id stays 1001.
        Runner.run("set input 1002");
        assertTrue(Host.seen().contains("tip: 输入模型与输出模型不能相同。"));
        assertEquals(1001L, v.getModel().getDataEntity().getLong("input_id"));
    }

    @Test
    public void pickersFillRowsDownwardAndClearingASourceClearsWhatDerivesFromIt() {
        FormView v = mapping("iscx_res_fm_field");
        // no row selected: the entry's current row
        Host.seen().clear();
        Runner.run("click tar_column");
        assertTrue(Host.seen().get(0).contains("\"$row\":0}"));
        Runner.run("close");
        Runner.run("click aggr_fn");
        assertTrue(Host.seen().get(2).contains("{\"$row\":0}"));
        Runner.run("close");
        Runner.run("select mapping_entries 3");
        Runner.run("click tar_column");
        // The first returned field replaces items.qty in row 3; the second goes to the next row
        // down, and since the entry had only four rows it becomes a new row 4.
        Runner.run("return [{\"customData\":{\"$row\":3,\"#FLAG\":\"tar_column\"},\"fullnumber\":\"region\",\"type\":\"STRING\",\"fulllabel\":\"区域\"},"
                + "{\"customData\":{\"$row\":3,\"#FLAG\":\"tar_column\"},\"fullnumber\":\"items.total\",\"type\":\"DECIMAL\",\"fulllabel\":\"合计\",\"is_primary_key\":true}]");
        assertEquals(Arrays.asList("id", "number", "name", "region", "items.total"), BizEventFormPluginTest.column(v, "mapping_entries", "tar_column"));
        // tar_desc uses the src_desc pattern, with 主键 in the last place when is_primary_key is
        // true.
        assertEquals("合计-DECIMAL-主键", v.getModel().getEntryRowEntity("mapping_entries", 4).getString("tar_desc"));
        Runner.run("click aggr_fn");
        // The aggregation dialog returns its choice keyed by $row, so SUM lands in row 3.
        Runner.run("return {\"$row\":3,\"aggr_fn\":\"SUM\"}");
        assertEquals("SUM", v.getModel().getEntryRowEntity("mapping_entries", 3).getString("aggr_fn"));
        // Clearing src_column of row 3 is expected to blank src_desc and aggr_fn as well, both to
        // empty strings rather than null.
        Runner.run("set mapping_entries.src_column 3 null");
        assertEquals(Arrays.asList("", ""), Arrays.asList(v.getModel().getEntryRowEntity("mapping_entries", 3).get("src_desc"),
                v.getModel().getEntryRowEntity("mapping_entries", 3).get("aggr_fn")));
    }

    @Test
    public void fieldMappingRefusesAFixedValueBesideASourceColumn() {
        FormView v = mapping("iscx_res_fm_field");
        // Row 1 keeps its auto-mapped source column, so a fixed value beside it is refused; the
        // tip counts rows from 1, hence 第2行.
        Runner.run("set mapping_entries.fixed_value 1 \"X\"");
        Runner.run("click save");
        // Each error line ends in a newline, and the tip is the last message seen.
        assertEquals("tip: 第2行不能同时配置源字段和直接赋值\n", Host.seen().get(Host.seen().size() - 1));
        assertEquals(null, v.getReturnData());
    }

    @Test
    public void groupingRulesNameEachBadRow() {
        FormView v = mapping("iscx_res_fm_grouping");
        // Expected errors, rows counted from 1: row 1 has both group-by and an aggregate; row 3's
        // target, name, is not an entry field and has no aggregate; rows 3 and 4 have neither. Row
        // 2 passes as group-by only.
        Runner.run("set mapping_entries.is_group_by 0 true");
        Runner.run("set mapping_entries.aggr_expr 0 \"count(*)\"");
        Runner.run("set mapping_entries.is_group_by 1 true");
        Runner.run("set is_global true");
        Runner.run("click save");
        assertEquals("tip: 第1行不能同时设置为“分组字段”和选择“聚合运算”\n第3行的目标数据字段必须是分录的字段或选择适当的“聚合运算”\n"
                + "第3行必须设置为“分组字段”或选择“聚合运算”\n第4行必须设置为“分组字段”或选择“聚合运算”\n", Host.seen().get(Host.seen().size() - 1));
        assertEquals(null, v.getReturnData());
        // Clearing the aggregate and grouping rows 2 and 3 removes every listed error, so this
        // save returns an id to reopen by.
        Runner.run("set mapping_entries.aggr_expr 0 null");
        Runner.run("set mapping_entries.is_group_by 2 true");
        Runner.run("set mapping_entries.is_group_by 3 true");
        Runner.run("set max_entries_size 500");
        Runner.run("click save");
        FormView again = Host.open("iscx_res_fm_grouping", Collections.singletonMap("id", ((Map<?, ?>) v.getReturnData()).get("id")));
        assertEquals(500, again.getModel().getValue("max_entries_size"));
        assertEquals(Boolean.TRUE, again.getModel().getValue("is_global"));
        assertFalse(again.getModel().getEntryEntity("mapping_entries").isEmpty());
    }
}
