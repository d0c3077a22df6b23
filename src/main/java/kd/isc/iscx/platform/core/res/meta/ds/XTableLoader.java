/*
 * Writes test records into a table and its entry tables, then undoes every write. test sorts the
 * configured fields into master columns, candidate keys and per-entry column lists, then opens a
 * connection through the connector keyed by the output system's number. For each record, write
 * stores the master row first and then each entry row, copying the master's primary key value into
 * the entry's foreign-key column. The rollback in finally discards all of it, and the rows that
 * were written come back to the caller. write builds either an INSERT or a keyed MERGE from the
 * table schema's column bindings.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dm.DataTable;
import kd.isc.iscx.platform.core.res.runtime.BatchSupportable;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;

/**
 * Loads master-detail records into a table and its entry tables (DataLoad.XTableAction). Its
 * details: input, output (a table model whose entries fields name their table), batch_size,
 * fields (field_name, is_candidate_key) and entryTableFkFields (entry -> its column that holds
 * the master's primary key). A master row with candidate keys is merged on them, else inserted.
 */
public class XTableLoader extends Resource implements DataHandler, BatchSupportable {

    public XTableLoader(DynamicObject row, Map<String, Object> details) {
        super(row, details);
    }

    /** The input model, or null when none is set. */
    @Override
    public AbstractDataModel getInput() {
        // An id of 0 is treated as no input configured and gives null.
        long id = D.l(ResourceUtil.getValue(getDetails(), "input", "id"));
        return id == 0 ? null : (AbstractDataModel) ResourceUtil.getResource(id);
    }

    private DataTable getOutput() {
        // Cast to DataTable because test needs the output's table name, primary key, scope and
        // entry details.
        return (DataTable) ResourceUtil.getResource(D.l(ResourceUtil.getValue(getDetails(), "output", "id")));
    }

    /** The output's system, where it loads. */
    @Override
    public List<SystemInfo> requiredConnectors() {
        // The scope's number is also the key that test uses to pick the connector from the map it
        // is given.
        SystemInfo system = getOutput().getScope();
        return system == null ? Collections.emptyList() : Collections.singletonList(system);
    }

    @Override
    public boolean supportsTest() {
        return true;
    }

    @Override
    public boolean isBatchMode() {
        // A batch size of 1 or less means records come one at a time.
        return D.i(getDetails().get("batch_size")) > 1;
    }

    /** Loads the records in a transaction that is rolled back, and returns the rows it wrote, each with its table. */
    @SuppressWarnings("unchecked")
    @Override
    public Object test(Object input, Map<String, Connector> connectors) throws SQLException {
        DataTable output = getOutput();
        // A single map is wrapped into a list so both modes go through the same loop.
        List<Map<String, Object>> records = input instanceof List ? (List<Map<String, Object>>) input : Collections.singletonList((Map<String, Object>) input);
        Map<String, Object> fks = (Map<String, Object>) getDetails().get("entryTableFkFields");
        List<String> main = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        Map<String, List<String>> entries = new HashMap<>();
        // A dotted name such as "items.qty" adds "qty" to the list for entry "items". A name with
        // no dot becomes a master column, and only master columns can be candidate keys. A leading
        // dot (dot == 0) also counts as a master name.
        for (Map<String, Object> f : (List<Map<String, Object>>) getDetails().get("fields")) {
            String name = D.s(f.get("field_name"));
            int dot = name.indexOf('.');
            if (dot > 0) {
                entries.computeIfAbsent(name.substring(0, dot), k -> new ArrayList<>()).add(name.substring(dot + 1));
            } else if (fks == null || !fks.containsKey(name)) {
                main.add(name);
                if (D.x(f.get("is_candidate_key"))) {
                    keys.add(name);
                }
            }
        }
        List<Map<String, Object>> written = new ArrayList<>();
        // The try-with-resources closes the wrapper after the rollback below has run.
        try (JdbcConnectionWrapper cn = (JdbcConnectionWrapper) connectors.get(output.getScope().getNumber()).getConnection()) {
            Connection jdbc = cn.getConnection();
            // With auto-commit off, the rollback in finally undoes every statement, including
            // those before a failure partway through.
            jdbc.setAutoCommit(false);
            try {
                Schema table = cn.getTable(output.getTableName());
                for (Map<String, Object> record : records) {
                    written.add(write(jdbc, table, output.getTableName(), pick(record, main), keys));
                    // The key value comes from the incoming record, not from the database. If the
                    // record lacks it, the entry rows get null in their foreign-key column.
                    Object pk = record.get(output.getPrimaryKey());
                    for (Map.Entry<String, Object> fk : (fks == null ? Collections.<String, Object>emptyMap() : fks).entrySet()) {
                        List<String> mapped = entries.get(fk.getKey());
                        List<Map<String, Object>> rows = (List<Map<String, Object>>) record.get(fk.getKey());
                        // An entry is skipped when none of its fields are mapped or the record
                        // carries no rows for it.
                        if (mapped == null || rows == null) {
                            continue;
                        }
                        String entryName = entryTable(output, fk.getKey());
                        Schema entryTable = cn.getTable(entryName);
                        for (Map<String, Object> row : rows) {
                            Map<String, Object> values = pick(row, mapped);
                            // With entryTableFkFields {"items": "parent_id"}, the master's key
                            // goes into parent_id, replacing any mapped value of that name.
                            values.put(D.s(fk.getValue()), pk);
                            // Entry rows get no candidate keys, so they are always plain inserts.
                            written.add(write(jdbc, entryTable, entryName, values, Collections.emptyList()));
                        }
                    }
                }
            } finally {
                // Runs on success too, so a test never leaves rows behind.
                jdbc.rollback();
            }
        }
        // For each record, the master row comes first, followed by its entry rows.
        return written;
    }

    /**
     * Keeps the order of names and only the keys the record has; a present null is kept. Absent
     * fields stay out of the statement altogether.
     */
    private static Map<String, Object> pick(Map<String, Object> record, List<String> names) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String n : names) {
            if (record.containsKey(n)) {
                values.put(n, record.get(n));
            }
        }
        return values;
    }

    private static Map<String, Object> write(Connection jdbc, Schema table, String tableName, Map<String, Object> values, List<String> keys)
            throws SQLException {
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        // Every column is checked against the schema first, so an unknown field throws before any
        // SQL runs.
        for (String name : values.keySet()) {
            Column c = table.getField(name);
            if (c == null) {
                throw new IscBizException("字段不存在：" + name);
            }
            cols.append(cols.length() == 0 ? "" : ", ").append(c.getBinding());
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        // With values {code, name} and keys [code], this gives MERGE INTO <table> (code, name) KEY
        // (code) VALUES (?, ?), using the columns' bindings. With no keys, it is a plain INSERT.
        StringBuilder sql = new StringBuilder(keys.isEmpty() ? "INSERT INTO " : "MERGE INTO ").append(table.getQuotedName())
                .append(" (").append(cols).append(")");
        if (!keys.isEmpty()) {
            sql.append(" KEY (");
            for (int i = 0; i < keys.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(table.getField(keys.get(i)).getBinding());
            }
            sql.append(')');
        }
        sql.append(" VALUES (").append(marks).append(')');
        try (PreparedStatement ps = jdbc.prepareStatement(sql.toString())) {
            int i = 1;
            // Parameters line up with the columns because both loops walk the same LinkedHashMap.
            for (Object v : values.values()) {
                ps.setObject(i++, v);
            }
            ps.executeUpdate();
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("table", tableName);
        row.put("row", values);
        return row;
    }

    @SuppressWarnings("unchecked")
    private static String entryTable(AbstractDataModel output, String entry) {
        // Looks up the entry by name among the output model's fields and returns that field's
        // "table" value.
        for (Map<String, Object> f : (List<Map<String, Object>>) output.getDetails().get("fields")) {
            if (entry.equals(f.get("name"))) {
                return D.s(f.get("table"));
            }
        }
        throw new IscBizException("输出模型没有分录：" + entry);
    }
}
