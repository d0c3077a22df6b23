/*
 * Exercises the business-event resource form through scripted sets, clicks and picker returns on a
 * database reseeded per test. It covers saving a new event and reading it back by id, the tip when
 * auto-fill has no entity, how picked fields fill select_fields rows without duplicates, and when
 * the entity and event fields are locked. The column helper is shared with the data-compare and
 * field-mapping tests, so two views' entry rows can be compared as lists.
 */
package kd.isc.iscx.formplugin.res.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.Host;
import kd.bos.runner.Runner;

public class BizEventFormPluginTest {

    @Before
    public void setUp() {
        Host.reset(null);
        Runner.run("sqlfile examples/resources.sql");
    }

    /**
     * Reads the rows live from the view's model in row order, one string per row, so an equality
     * check on two results compares order as well as values.
     */
    public static List<String> column(FormView v, String entry, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : v.getModel().getEntryEntity(entry)) {
            values.add(row.getString(field));
        }
        return values;
    }

    @Test
    public void newEventSavesAndBindsBack() {
        FormView v = Host.open("iscx_res_em_bizevent", null);
        Runner.run("set number \"e1\"");
        Runner.run("set entity 1001");
        Runner.run("set event \"save\"");
        Runner.run("set batch_size 50");
        Runner.run("click auto_fill");
        // Auto-fill from entity 1001 is expected to add nine select_fields rows from the seed
        // data.
        assertEquals(9, v.getModel().getEntryEntity("select_fields").size());
        Runner.run("newentry filters");
        Runner.run("select filters 0");
        Runner.run("click filter_column");
        // Simulates the field picker closing with one choice; customData row 0 ties it to the
        // filter row selected above, so items.qty lands in filter_column of row 0.
        Runner.run("return [{\"customData\":{\"row\":0},\"fullnumber\":\"items.qty\"}]");
        Runner.run("click save");
        Object id = ((Map<?, ?>) v.getReturnData()).get("id");

        FormView again = Host.open("iscx_res_em_bizevent", java.util.Collections.singletonMap("id", id));
        assertEquals(1001L, again.getModel().getDataEntity().getLong("entity_id"));
        assertEquals("save", again.getModel().getValue("event"));
        assertEquals(50, again.getModel().getValue("batch_size"));
        // The log level was never set, yet WARN is expected after reopening, so the form must
        // store it by default.
        assertEquals("WARN", String.valueOf(again.getModel().getValue("client_filter_log_level")));
        assertEquals(column(v, "select_fields", "field_name"), column(again, "select_fields", "field_name"));
        assertEquals(Arrays.asList("items.qty"), column(again, "filters", "filter_column"));
        // The event combo is expected to list its options as label(key), audit before save.
        assertTrue(again.<kd.bos.form.field.ComboEdit>getControl("event").state().toString().startsWith("[audit=审核(audit), save=保存(save)]"));
    }

    @Test
    public void autoFillWithoutEntityGivesTip() {
        Host.open("iscx_res_em_bizevent", null);
        Runner.run("click auto_fill");
        assertEquals(Arrays.asList("tip: 请先选择单据实体模型。"), Host.seen());
    }

    @Test
    public void pickedFieldsFillTheRowOnceEach() {
        // Seed resource 2001 already holds one select_fields row with number, so newentry adds row
        // 1, and setting its label makes row 1 the entry's current row.
        FormView v = Host.open("iscx_res_em_bizevent", java.util.Collections.singletonMap("id", 2001));
        Runner.run("newentry select_fields");
        // no row selected: the button's row, the entry's current one
        Runner.run("set select_fields.field_label 1 \"x\"");
        Runner.run("click field_name");
        // The picker request carries row 1 in its customData, the row edited last.
        assertTrue(Host.seen().get(0).contains("{\"row\":1}"));
        Runner.run("close");
        Runner.run("dblclick select_fields field_name 1");
        Runner.run("return [{\"customData\":{\"row\":1},\"fullnumber\":\"number\"}]");
        // Picking number alone gives the "already exists" tip, since row 0 holds it.
        assertTrue(Host.seen().contains("tip: 字段【number】已存在。"));
        Runner.run("dblclick select_fields field_name 1");
        Runner.run("return [{\"customData\":{\"row\":1},\"fullnumber\":\"number\"},{\"customData\":{\"row\":1},\"fullnumber\":\"name\"}]");
        // With number and name picked, number is skipped as a duplicate and only name fills row 1,
        // leaving exactly two rows.
        assertEquals(Arrays.asList("number", "name"), column(v, "select_fields", "field_name"));
    }

    @Test
    public void entityIsLockedWhereATriggerUsesTheEventOrItExtendsAnother() {
        // Seed trigger rows point at event 2001 through fevent_model_id, which disables entity
        // (false); clearing that column leaves it unset (null).
        assertEquals(Boolean.FALSE, Host.open("iscx_res_em_bizevent", java.util.Collections.singletonMap("id", 2001)).isEnabled("entity"));
        Runner.run("sql update t_iscx_data_flow_trigger set fevent_model_id = 0");
        assertEquals(null, Host.open("iscx_res_em_bizevent", java.util.Collections.singletonMap("id", 2001)).isEnabled("entity"));
        // Opening with extends instead of id starts a new event from 2001: entity 1001 is copied
        // and event is disabled.
        FormView ext = Host.open("iscx_res_em_bizevent", java.util.Collections.singletonMap("extends", 2001));
        assertEquals(Boolean.FALSE, ext.isEnabled("event"));
        assertEquals(1001L, ext.getModel().getDataEntity().getLong("entity_id"));
    }
}
