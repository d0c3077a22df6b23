/*
 * Each test resets the host, loads two SQL seed files, and opens the table-load editor for
 * resource type xtable. The load helper builds a new load with input model 1001 and picked fields,
 * then clears the recorded messages so a test can index them from 0. Field rows come from
 * auto-fill, JSON import, a mapping or field pickers answered with Runner return. Candidate-key
 * and entry-link flags are then checked on save, on check-and-save, and in the details saved for
 * the resource.
 */
package kd.isc.iscx.formplugin.res.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.Host;
import kd.bos.runner.Runner;
import kd.isc.iscx.formplugin.res.event.BizEventFormPluginTest;
import kd.isc.iscx.platform.core.res.ResourceUtil;

public class XTableLoadFormPluginTest {

    /**
     * Format arguments are the row index for customData, the first field's full number, and raw
     * extra array items starting with a comma, or an empty string when there are none.
     */
    private static final String PICKED = "[{\"customData\":{\"row\":%d},\"fullnumber\":\"%s\"}%s]";

    @Before
    public void setUp() {
        Host.reset(null);
        Runner.run("sqlfile examples/resources.sql");
        Runner.run("sqlfile examples/xtableload.sql");
    }

    /** A new load of model 1001 with the given fields picked. */
    private static FormView load(String... fields) {
        FormView v = Host.open("iscx_res_ds_xtable", null);
        Runner.run("set number \"l1\"");
        Runner.run("set name \"装载\"");
        Runner.run("set input 1001");
        // Appending an entry row opens the field picker, and the returned list adds one row per
        // picked field.
        Runner.run("newentry fields");
        StringBuilder picked = new StringBuilder();
        for (String f : fields) {
            picked.append(picked.length() == 0 ? "" : ",").append("{\"fullnumber\":\"").append(f).append("\"}");
        }
        Runner.run("return [" + picked + "]");
        // Clearing here drops the messages from building the load, so each test sees only its own
        // messages.
        Host.seen().clear();
        return v;
    }

    private static List<String> names(FormView v) {
        return BizEventFormPluginTest.column(v, "fields", "field_name");
    }

    private static Object savedId(FormView v) {
        // The id is null until a save sets the return data map.
        return v.getReturnData() == null ? null : ((Map<?, ?>) v.getReturnData()).get("id");
    }

    @Test
    public void newLoadSavesAndBindsBack() {
        FormView v = Host.open("iscx_res_ds_xtable", null);
        // A new load defaults output_id to this id and opens with the candidate-key hint label.
        assertEquals(1829619738544741377L, v.getModel().getDataEntity().getLong("output_id"));
        assertTrue(v.<kd.bos.form.control.Label>getControl("labelap").state().toString().startsWith("候选键"));
        Runner.run("set number \"l1\"");
        Runner.run("set input 1001");
        Runner.run("set batch_size 200");
        Runner.run("set data_action \"SAVE\"");
        Runner.run("click auto_fill");
        // Auto-fill from input 1001 creates 9 field rows.
        assertEquals(9, names(v).size());
        Runner.run("set fields.is_candidate_key 1 true");
        // Setting a candidate key asks for confirmation; OK keeps the flag, while Cancel turns it
        // off, as a later test shows.
        Runner.run("answer OK");
        Runner.run("set fields.is_entry_fk_field 7 true");
        Runner.run("click save");

        // Reopening by the saved id reloads input, output, batch size, action, field rows and
        // flags as they were saved.
        FormView again = Host.open("iscx_res_ds_xtable", Collections.singletonMap("id", savedId(v)));
        assertEquals(1001L, again.getModel().getDataEntity().getLong("input_id"));
        assertEquals(1829619738544741377L, again.getModel().getDataEntity().getLong("output_id"));
        assertEquals(200, again.getModel().getValue("batch_size"));
        assertEquals("SAVE", again.getModel().getValue("data_action"));
        assertEquals(names(v), names(again));
        assertEquals(Boolean.TRUE, again.getModel().getValue("is_candidate_key", 1));
    }

    @Test
    public void autoFillAndPickersNeedAnInput() {
        Host.open("iscx_res_ds_xtable", null);
        Runner.run("click auto_fill");
        Runner.run("click json_import");
        Runner.run("newentry fields");
        Runner.run("dblclick fields field_name 0");
        // Without an input model, exactly three identical choose-model tips are recorded.
        assertEquals(Arrays.asList("tip: 请先选择模型。", "tip: 请先选择模型。", "tip: 请先选择模型。"), Host.seen());
    }

    @Test
    public void jsonFieldsMatchTheInputByDottedNames() {
        FormView v = load("id");
        Runner.run("click json_import");
        Runner.run("return {\"jsonTag\":[{\"field\":\"x\"}]}");
        // An import matching no field leaves the rows unchanged, here the id row.
        assertEquals(Arrays.asList("id"), names(v));
        Runner.run("click json_import");
        // STRUCT fields are named parent.child: owner.name and items.qty match, items.x does not,
        // and the matched fields replace the id row.
        Runner.run("return {\"jsonTag\":[{\"field\":\"owner\",\"data_type\":\"STRUCT\",\"fields\":[{\"field\":\"name\"}]},"
                + "{\"field\":\"items\",\"data_type\":\"STRUCT\",\"fields\":[{\"field\":\"qty\"},{\"field\":\"x\"}]},{\"field\":\"number\"}]}");
        assertEquals(Arrays.asList("owner.name", "items.qty", "number"), names(v));
        // The tip from the earlier import that matched nothing stays in the message list.
        assertTrue(Host.seen().contains("tip: 目标数据模型中没有字段与导入的json相匹配，请检查导入是否来源于目标数据模型。"));
    }

    @Test
    public void fillFromMappingAsksThenTakesTheMappedInputFields() {
        FormView v = load("id");
        Runner.run("click fill_from_mapping");
        Runner.run("answer No");
        Runner.run("click fill_from_mapping");
        Runner.run("answer Yes");
        // Answering No records nothing further, so the resource picker's show message follows the
        // two confirms at index 2.
        assertTrue(Host.seen().get(2).startsWith("show iscx_resource {} -> fill_from_mapping"));
        // The fields mapped from mapping 2301 replace the existing rows.
        Runner.run("return [2301]");
        assertEquals(Arrays.asList("name", "items.qty"), names(v));
    }

    @Test
    public void pickersFillTheClickedRowOrAppendOnceEach() {
        FormView v = load("id", "number");
        Runner.run("click field_name");
        // Clicking the picker with no row selected still shows the picker for row 0.
        assertTrue(Host.seen().get(0).contains("{\"row\":0}"));
        Runner.run("close");
        Runner.run("select fields 0");
        Runner.run("click field_name");
        Runner.run(String.format("return " + PICKED, 0, "name", ""));
        // With name already in row 0, row 1 keeps number and only amount is added; the next pick
        // adds only created, because amount is already present.
        Runner.run("dblclick fields field_name 1");
        Runner.run(String.format("return " + PICKED, 1, "name", ",{\"fullnumber\":\"amount\"}"));
        Runner.run("newentry fields");
        Runner.run("return [{\"fullnumber\":\"amount\"},{\"fullnumber\":\"created\"}]");
        assertEquals(Arrays.asList("name", "number", "amount", "created"), names(v));
    }

    @Test
    public void cancellingTheCandidateKeyConfirmTurnsTheKeyOff() {
        FormView v = load("id", "number");
        Runner.run("set fields.is_candidate_key 1 true");
        Runner.run("answer Cancel");
        // The confirmation is keyed is_candidate_key, and Cancel sets the flag on row 1 back to
        // false.
        assertTrue(Host.seen().get(0).startsWith("confirm[is_candidate_key]: "));
        assertEquals(Boolean.FALSE, v.getModel().getValue("is_candidate_key", 1));
    }

    @Test
    public void checkAndSaveAsksOnlyForDottedKeysOutsideEntries() {
        FormView v = load("number", "owner.name", "owner.id", "items.qty");
        for (int row = 0; row < 4; row++) {
            Runner.run("set fields.is_candidate_key " + row + " true");
        }
        // Row 3, items.qty, is marked as the entry link field.
        Runner.run("set fields.is_entry_fk_field 3 true");
        Host.seen().clear();
        Runner.run("click checkandsave");
        String confirm = Host.seen().get(0);
        assertTrue(confirm.startsWith("confirm[confirmSave]: 以下候选键可能导致实体操作失败："));
        // The list of risky keys separates entries with CRLF and names the dotted keys owner.name
        // and owner.id, but not items.qty.
        assertTrue(confirm.contains("\r\nowner.name") && confirm.contains("\r\nowner.id") && !confirm.contains("items.qty"));
        // Nothing is saved until the confirmation is answered Yes.
        assertNull(savedId(v));
        Runner.run("answer Yes");
        assertTrue(savedId(v) != null);
        // With the dotted keys cleared, the save goes through without a confirmation.
        Runner.run("set fields.is_candidate_key 1 false");
        Runner.run("set fields.is_candidate_key 2 false");
        Host.seen().clear();
        Runner.run("click checkandsave");
        assertEquals("success: 保存成功。", Host.seen().get(1));
    }

    @Test
    public void saveNeedsAMainTableKeyAndOneLinkFieldPerEntry() {
        FormView v = load("number", "items.qty", "items.price", "a.b.c");
        Runner.run("click save");
        // No candidate key without a dot blocks the save with a single tip.
        assertEquals(Arrays.asList("tip: 请至少将一个主表字段（字段名中没有“.”）设为候选键。"), Host.seen());
        Runner.run("set fields.is_candidate_key 0 true");
        Runner.run("click save");
        // Once number is a key, the entry tables still lack a link field, which is reported as an
        // error.
        assertEquals("error: 主从表操作（装载(l1)）没有设置分录表与主表的关联字段。", Host.seen().get(2));
        Runner.run("set fields.is_entry_fk_field 1 true");
        Runner.run("set fields.is_entry_fk_field 2 true");
        Runner.run("click save");
        // Marking both items fields as links gives a duplicate-link error for items, and nothing
        // is saved.
        assertEquals("error: 主从表操作（装载(l1)）的分录字段（items）重复设置与主表的关联字段。", Host.seen().get(3));
        assertNull(savedId(v));
        Runner.run("set fields.is_entry_fk_field 2 false");
        Runner.run("set fields.is_entry_fk_field 3 true");
        Runner.run("click save");
        Map<String, Object> details = ResourceUtil.getDetailsByResId((Long) savedId(v));
        // Each link field is split at its first dot into table and field, so a.b.c becomes a=b.c;
        // the TreeMap gives a fixed order for the comparison.
        assertEquals("{a=b.c, items=qty}", new java.util.TreeMap<>((Map<?, ?>) details.get("entryTableFkFields")).toString());
    }
}
