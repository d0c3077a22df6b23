// Replacement of the base library: JDBC queries with typed parameters, and closing.
package kd.isc.iscb.util.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public final class DbUtil {

    private DbUtil() {
    }

    public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<Object> values, List<Integer> types) {
        try {
            PreparedStatement ps = prepare(cn, sql, values, types);
            return new RowReader(ps, ps.executeQuery());
        } catch (SQLException e) {
            throw new IscBizException(e.getMessage() + ": " + sql, e);
        }
    }

    /** The number of rows a query gives. */
    public static long executeCount(kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper cn, String sql, List<Object> values,
            List<Integer> types) {
        try (PreparedStatement ps = prepare(cn.getConnection(), "select count(*) from (" + sql + ") t", values, types);
                ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IscBizException(e.getMessage() + ": " + sql, e);
        }
    }

    static PreparedStatement prepare(Connection cn, String sql, List<Object> values, List<Integer> types) throws SQLException {
        PreparedStatement ps = cn.prepareStatement(sql);
        for (int i = 0; i < values.size(); i++) {
            Object v = values.get(i);
            if (v == null) {
                ps.setNull(i + 1, types.get(i));
            } else {
                ps.setObject(i + 1, v, types.get(i));
            }
        }
        return ps;
    }

    public static void close(AutoCloseable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // nothing to do on close
            }
        }
    }

    /** Closes a connection; the flag says whether it took part in a transaction to roll back. */
    public static void close(Connection cn, boolean rollback) {
        if (cn == null) {
            return;
        }
        try {
            if (rollback && !cn.getAutoCommit()) {
                cn.rollback();
            }
        } catch (SQLException e) {
            // closed below all the same
        }
        close(cn);
    }

    static Object value(Object v) throws SQLException {
        if (v instanceof Clob) {
            Clob c = (Clob) v;
            return c.getSubString(1, (int) c.length());
        }
        return v;
    }

    static final class RowReader implements ObjectReader<DataRow> {
        private final PreparedStatement ps;
        private final ResultSet rs;

        RowReader(PreparedStatement ps, ResultSet rs) {
            this.ps = ps;
            this.rs = rs;
        }

        @Override
        public DataRow read() {
            try {
                if (!rs.next()) {
                    return null;
                }
                ResultSetMetaData md = rs.getMetaData();
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), value(rs.getObject(i)));
                }
                return row.isEmpty() ? null : new DataRow(row);
            } catch (SQLException e) {
                throw new IscBizException(e.getMessage(), e);
            }
        }

        @Override
        public void close() {
            DbUtil.close(rs);
            DbUtil.close(ps);
        }
    }
}
