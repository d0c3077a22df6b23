/*
 * Finds the entity model by its number and type, and reads from the table its merged details name.
 * It builds a SELECT over the required field names, adds filters as a parameterised WHERE, counts
 * the matches, then runs the query. Each DataRow is handed back as a map through a reader that
 * also reports that count.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.QueryFactory;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dp.DatabaseQuery;
import kd.isc.iscx.platform.core.res.meta.dp.QueryUtil;

/**
 * Reads the records of an entity model (by its number) from the table its details name (its
 * number where they name none): the required top-level fields that are columns, under the filters.
 */
public class EntityQueryFactory implements QueryFactory {

    @Override
    public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entityNumber, Map<String, Object> requires,
            List<Map<String, Object>> filters, List<?> orders) {
        // Only the id is loaded; if several models match, the first one is used.
        DynamicObject[] models = BusinessDataServiceHelper.load("iscx_resource", "id",
                new QFilter[] {new QFilter("number", "=", entityNumber).and("type", "=", "DataModel.Entity")}, null);
        if (models.length == 0) {
            throw new IscBizException("实体不存在：" + entityNumber);
        }
        // When the details name no table, the entity number is used as the table name.
        Object table = ResourceUtil.getValue(ResourceUtil.getMergedDetails(models[0]), "table");
        Schema schema = cn.getTable(table == null ? entityNumber : D.s(table));
        StringBuilder sql = QueryUtil.select(schema, requires.keySet());
        sql.append(" FROM ").append(schema.getQuotedName());
        List<Object> values = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        // With null or empty filters, there is no WHERE clause and every row is read.
        if (filters != null && !filters.isEmpty()) {
            sql.append(" WHERE ");
            DatabaseQuery.innerAppendWhere(sql, schema, values, types, null, filters);
        }
        // The count runs the same SQL and parameters before the query itself, so the total is
        // known before the first read.
        int total = (int) DbUtil.executeCount((JdbcConnectionWrapper) cn, sql.toString(), values, types);
        ObjectReader<DataRow> rows = cn.executeQuery(sql.toString(), values, types);
        return new ObjectReader<Map<String, Object>>() {
            @Override
            public Map<String, Object> read() {
                // A null row marks the end, and null is passed on as the end of the maps.
                DataRow row = rows.read();
                return row == null ? null : row.toMap();
            }

            @Override
            public int getTotalCount() {
                return total;
            }

            @Override
            public void close() {
                // Closes only the row reader; the connection stays with the caller.
                rows.close();
            }
        };
    }
}
