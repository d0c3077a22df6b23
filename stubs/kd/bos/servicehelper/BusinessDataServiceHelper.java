// Stand-in for the host platform: loads entity rows from their tables as data entities.
package kd.bos.servicehelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /**
     * In this stub, selectFields is ignored and every column of the table is loaded, whereas the
     * platform's load fills only the properties listed there.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> rows = query(entityName, new QFilter[] {new QFilter("id", "=", pk)}, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    static List<DynamicObject> query(String entityName, QFilter[] filters, String orderBy) {
        DynamicObjectType type = DynamicObjectType.of(entityName);
        StringBuilder where = new StringBuilder();
        List<Object> params = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.toSql(type, where, params);
                }
            }
        }
        StringBuilder sql = new StringBuilder("select * from ").append(type.getTableName());
        if (where.length() > 0) {
            sql.append(" where ").append(where);
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sql.append(" order by ").append(QFilter.column(type, orderBy.trim()));
        }
        List<DynamicObject> rows = new ArrayList<>();
        try (Connection cn = TX.getConnection("ISCB", true); PreparedStatement ps = cn.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    DynamicObject row = new DynamicObject(type);
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Object v = rs.getObject(i);
                        row.set(md.getColumnLabel(i).toLowerCase().substring(1), v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : v);
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
        return rows;
    }
}
