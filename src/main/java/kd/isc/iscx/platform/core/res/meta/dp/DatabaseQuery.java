/*
 * test builds a SELECT of the input model's fields that exist as columns in its source table or
 * view. It adds a WHERE clause from details.filters through innerAppendWhere, then reads up to
 * five rows and separately counts all matches with the same SQL and parameters. innerAppendWhere
 * appends to the SQL while filling values and types in step, one entry per "?", so parameters line
 * up with placeholders.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.runtime.Connector;

/**
 * A query of a table or view model (DataExtract.DataQuery) through the connector of its system.
 */
public class DatabaseQuery extends AbstractDataQuery {

    private static final int TEST_ROWS = 5;

    public DatabaseQuery(DynamicObject row, Map<String, Object> details) {
        super(row, details);
    }

    /** Reads at most five records under the query's filters, scripts evaluated on the input: {totalCount, $output}. */
    @SuppressWarnings("unchecked")
    @Override
    public Object test(Object input, Map<String, Connector> connectors) {
        AbstractDataModel model = getInput();
        // The connector is looked up by the number of the model's system, so the model must have a
        // scope and the map must hold that connector.
        try (ConnectionWrapper cn = connectors.get(model.getScope().getNumber()).getConnection()) {
            Schema table = cn.getTable(QueryUtil.getSourceName(model));
            List<String> names = new ArrayList<>();
            for (Field f : model.getDataType().getFields()) {
                names.add(f.getName());
            }
            // Model fields that have no column in the table are left out of the SELECT.
            StringBuilder sql = QueryUtil.select(table, names);
            sql.append(" FROM ").append(table.getQuotedName());
            List<Object> values = new ArrayList<>();
            List<Integer> types = new ArrayList<>();
            List<Map<String, Object>> filters = (List<Map<String, Object>>) getDetails().get("filters");
            if (filters != null && !filters.isEmpty()) {
                sql.append(" WHERE ");
                // The input record is the script context, so "<% ... %>" filter values can use its
                // fields.
                innerAppendWhere(sql, table, values, types, (Map<?, ?>) input, filters);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ObjectReader<DataRow> reader = cn.executeQuery(sql.toString(), values, types)) {
                // Reading stops once five rows are collected; later rows are not read.
                for (DataRow r = reader.read(); r != null && rows.size() < TEST_ROWS; r = reader.read()) {
                    rows.add(r.toMap());
                }
            }
            Map<String, Object> result = new HashMap<>();
            // The count runs the same WHERE clause and parameters again, so totalCount covers all
            // matches and not just the five returned. The cast requires a JDBC-backed connection.
            result.put("totalCount", DbUtil.executeCount((JdbcConnectionWrapper) cn, sql.toString(), values, types));
            result.put("$output", rows);
            return result;
        }
    }

    /**
     * Appends the conditions of a WHERE clause for filter rows (filter_left_bracket, filter_column, filter_compare,
     * filter_value_fixed or filter_value, filter_right_bracket, filter_link), as parameters cast
     * to the column's type: "[a, b]" is a list (IN), "<% script %>" is evaluated on the context.
     */
    public static void innerAppendWhere(StringBuilder sql, Schema table, List<Object> values, List<Integer> types, Map<?, ?> context,
            List<Map<String, Object>> filters) {
        // Each filter yields an optional "(" run, a column test and an optional ")" run, joined to
        // the next filter by its link.
        for (int i = 0; i < filters.size(); i++) {
            Map<String, Object> f = filters.get(i);
            Column column = table.getField(D.s(f.get("filter_column")));
            if (column == null) {
                throw new IscBizException("字段不存在：" + f.get("filter_column"));
            }
            // A missing compare means "="; "!=" comes back as "<>".
            String op = QueryUtil.operator(f.get("filter_compare"));
            // filter_value_fixed wins whenever its key is present, even with a null value.
            Object value = QueryUtil.evaluate(f.containsKey("filter_value_fixed") ? f.get("filter_value_fixed") : f.get("filter_value"), context);
            // brackets accepts only runs of the given character, e.g. "((" opens two groups;
            // anything else throws.
            sql.append(QueryUtil.brackets(f.get("filter_left_bracket"), '(')).append(column.getBinding());
            // A list value, or an in or not in operator, gives an IN list. For example "<>" with
            // "[1, 2]" gives "col NOT IN (?, ?)", and "in" with 3 gives "col IN (?)". Any other
            // operator, such as like, becomes IN when the value is a list.
            if (value instanceof Collection || op.equals("in") || op.equals("not in")) {
                sql.append(op.equals("<>") || op.equals("not in") ? " NOT IN (" : " IN (");
                String sep = "";
                for (Object v : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value)) {
                    sql.append(sep).append('?');
                    sep = ", ";
                    values.add(QueryUtil.castSql(v, column.getDataType()));
                    types.add(column.getDataType());
                }
                sql.append(')');
            } else {
                // A scalar value gives "col op ?", with the value cast to the column's SQL type.
                sql.append(' ').append(op).append(" ?");
                values.add(QueryUtil.castSql(value, column.getDataType()));
                types.add(column.getDataType());
            }
            sql.append(QueryUtil.brackets(f.get("filter_right_bracket"), ')'));
            // The link is read from the current filter, so the last filter's link is ignored. Any
            // link other than OR, compared without case, means AND.
            if (i < filters.size() - 1) {
                sql.append("OR".equalsIgnoreCase(D.s(f.get("filter_link"))) ? " OR " : " AND ");
            }
        }
    }
}
